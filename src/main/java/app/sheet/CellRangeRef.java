package app.sheet;

import app.collation.CharTable;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.StringParser;

public class CellRangeRef extends CellRange2 {
    public CellRangeRef() {}

    /**
     * parses for an area ref in fs starting at m_nNext;
     * if a valid area ref was found, returns true and copies the found area
     * into ta, also moving m_nNext behind the read chars,
     * otherwise returns false
     * @param fs
     *            the parser, read from fs.m_weights starting at fs.m_nNext
     * @param ta
     *            where to store the parse results
     * @param bInsertDots
     *            whether the corners of the area are put in ascending order
     * @return true if success
     */
    public boolean cvtArea(  StringParser fs, CellRange2 ta, boolean bInsertDots) { 
        // ta is overwritten only on success.
        boolean bAssigned = cvtArea( fs, bInsertDots);
        if ( bAssigned)
            ta.copy( this);
        return bAssigned;
    }
    
    public boolean cvtArea(  StringParser fs, boolean bInsertDots) {
        final short [] anWc = fs.m_weights;
        boolean singleDot = false;
        
        // Reset so a failed or single-cell parse never reports an area.
        isAreaFlag = false;
        // Every failing path restores this position.
        int nStartPos = fs.m_nNext; // in case to return, reset m_nNext
        if ( parseCellRef(  fs, 0)) {
            // first cell ref is ok, let's go for the second
            int n1Len = fs.m_nNext;
            // look for delimiter ':', '.' or ".."
            if ( !fs.atEnd()) {
                short chDelim = anWc[fs.m_nNext];
                // ':', '.' and ".." are all accepted as delimiters.
                if ( (chDelim == ':') || (chDelim == '.')) {
                    fs.m_nNext++;
                    if ( !fs.atEnd()) {
                         // was it only one dot (~.D5)?
                        if ( chDelim == '.') {
                            // ".." is consumed as one delimiter. A lone '.' is remembered, because
                            // it is allowed only between two full cell refs.
                            if ( anWc[fs.m_nNext] == '.')
                                fs.m_nNext++;
                            else
                                singleDot = true;
                        }
                        if ( parseCellRef( fs, 1)) {
                            if ( bInsertDots) {
                                // Sorts the corners and swaps only the row-absolute bit 0x2 with
                                // them. The XOR moves the bit when the two differ. Example: flags
                                // 0x2 and 0x0 become 0x0 and 0x2.
                                if ( rows[0] > rows[1]) {
                                    int tmp = rows[0]; rows[0] = rows[1]; rows[1] = tmp;
                                    byte tmpb = (byte)((relativeFlags[0] ^ relativeFlags[1]) & 0x2);
                                    relativeFlags[0] ^= tmpb; relativeFlags[1] ^= tmpb;
                                }
                                if ( columns[0] > columns[1]) {
                                    int tmp = columns[0]; columns[0] = columns[1]; columns[1] = tmp;
                                    byte tmpb = (byte)((relativeFlags[0] ^ relativeFlags[1]) & 0x1);
                                    relativeFlags[0] ^= tmpb; relativeFlags[1] ^= tmpb;
                                 }
                            }
                            isAreaFlag = true;
                        }
                    }
                }
            }
            // Also reached when the second ref failed after a delimiter; resetting m_nNext to
            // n1Len gives the consumed delimiter back.
            if ( !isAreaFlag) {
                // only one cell ref: valid only if it has both a row and a column
                if ( (relativeFlags[0] & 0xc) == 0) {
                    // the second corner equals the first
                    relativeFlags[1] = relativeFlags[0];
                    rows[1] = rows[0];
                    columns[1] = columns[0];
                    // continue right behind the first cell ref
                    fs.m_nNext = n1Len;
                    set( rows[0], columns[0], rows[1], columns[1]);
                    // A lone column ("A") or lone row ("5") is rejected here.
                    return true;
                }
            }
            // if is area
            else {
                // both corners lack the same parts; a single dot only between full cell refs
                if (( (relativeFlags[1] & 0xc) == (relativeFlags[0] & 0xc))
                    && ( !singleDot || (relativeFlags[0] & 0xc) == 0)) {
                    set( rows[0], columns[0], rows[1], columns[1]);
                    // Example: "A:C" (both without rows) and "1:3" pass; "A:3" fails. "A.C" fails
                    // because a single dot needs full refs.
                    return true;
                }
            }
        }    
        // Restores the parser position so the caller can try other parses.
        fs.m_nNext = nStartPos;
        return false;
    }
    /**
     * A clear bit means relative. A missing column or row also sets its bit, so it counts as
     * non-relative.
     */
    public boolean isCol1Relative() { return (relativeFlags[0] & 0x1) == 0; }
    public boolean isCol2Relative() { return (relativeFlags[1] & 0x1) == 0; }
    public boolean isArea() { return isAreaFlag; } // cell or area

    public boolean isRow1Relative() { return (relativeFlags[0] & 0x2) == 0; }
    public boolean isRow2Relative() { return (relativeFlags[1] & 0x2) == 0; }
    
    @Override
    public ContextInstance newInstance(CopyContext xxi) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void copy(CopyTarget in, CopyContext xxi) {
        throw new UnsupportedOperationException();
    }

    /**
     * parse for a cell ref starting at fs.m_nNext and storing each info in relativeFlags, rows, columns
     * at the iAt'th position
     * @param iAt
     *            0-1; position in arrays where to store
     * @return true if a valid cell ref was found, m_nNext is moved to the end of the ref;
     *            otherwise false
     */
    boolean parseCellRef( StringParser fs, int iAt) {
        final int
            DOLLAR    = 0x1,    // $ before column
            COL_ZERO  = 0x8,    // no column
            DOLLAR_ROW= 0x2,    // $ before row
            ROW_ZERO  = 0x4;    // no row
            
        CharTable wt = fs.m_wt;
        int nStartLen = fs.m_nNext;
        int n = 0;
        // With no column letters, this same '$' applies to the row, so "$5" is an absolute row.
        boolean isAbs = fs.clipChar( (short) '$');
        int col = parseColumnLetters( fs);
        // A missing column also sets DOLLAR, besides COL_ZERO.
        if ( col >= 0) {  // column?
            if ( isAbs)
                n |= DOLLAR;
            isAbs = fs.clipChar( (short) '$');
        } else
            n |= DOLLAR | COL_ZERO;

        int row = parseRowNumber(  fs);
        if ( row >= 0) {    // row?
            if ( isAbs)
                n |= DOLLAR_ROW;
        } else {
            // A '$' with no row after it drops the column too, so "A$" is no cell ref.
            if ( isAbs)
                col = -1;
            n |= DOLLAR_ROW | ROW_ZERO;
        }
        
        // valid (sub)string? check next char
        if (( row >= 0) || (col >= 0)) { 
            // the ref must not be followed by a character that belongs to a name
            short wc = fs.getNextWeightWithoutAdvance();
            // Rejects refs that run into a name. For example, "A1B" is no cell ref, and neither is
            // a ref followed by '!'.
            if ( (!wt.isLetterOrDigit( wc)) && (wc != '_') && (wc != '\\') && (wc != '?') &&
                 (wc != '!') && (!wt.isCombiningChar( wc))) {
                // so it is a valid cell ref string, store it
                relativeFlags[iAt] = (byte)n;
                // Missing parts open the range fully: rows 0..0x3fffffff (1073741823, the highest
                // 0-based row) and columns 0..0x7fff (32767).
                rows[iAt] = (row >= 0) ? row : ((iAt != 0) ? 0x3fffffff
                                                          : 0);
                columns[iAt] = (col >= 0) ? col : ((iAt != 0) ? 0x7fff
                                                              : 0);
                return true;
            }
        }
        // Restored so a rejected ref consumes nothing.
        fs.m_nNext = nStartLen; // invalid cell ref
        return false;
    }

    /**
     * reads uppercase letters ('A'-'Z') starting at m_nNext and matches them
     * to an Excel column; if the column is in 1..32768, moves m_nNext to the
     * first non-letter char position
     * @return The 0-based column index or negative, if no match
     */
    static int parseColumnLetters( StringParser fs) {
        final short [] anWc = fs.m_weights;
        int nStartLen = fs.m_nNext;
        // kept as long since the sum may exceed the int range
        long nCount = 0;
        int nLen = nStartLen;
        // Only uppercase 'A'..'Z' count; any other character ends the letters.
        for ( ; nLen < fs.m_nLength; nLen++) {
            short wc = anWc[nLen];
            if (( wc > 'Z') || (wc < 'A'))
                break;
            nCount *= 26;
            // Base-26 with A=1. Example: "AB" = 1*26+2 = 28, returned as column 27.
            nCount += (wc - 0x41 + 1);
        }
        // success if 0 < count <= 32768
        if (( nCount <= 0) || (nCount > 32768)) {
            // m_nNext is not moved, and 0 - 1 makes the result -1.
            nCount = 0;
        } else {
            // also update m_nNext to character ending the column letters
            fs.m_nNext = nLen;
        }
        return (int)nCount - 1;
    }
    
    /** reads a 1-based row number and returns it 0-based, or -1 if there is none */
	static int parseRowNumber( StringParser to) {
		// Accepts 1..1073741824 and returns 0..1073741823.
		if ( to.clipIntWithoutSign( 1, 1073741824))
			return to.m_nInt - 1;
		return -1;
	}
    // per cell ref: 0x1 column absolute or missing, 0x2 row absolute or missing, 0x8 no column, 0x4 no row
    byte [] relativeFlags = new byte[2];
    int [] rows = new int[2];
    int [] columns = new int[2];
    boolean isAreaFlag;     // whether an area ('A1:A10') rather than a single cell was parsed
 }
