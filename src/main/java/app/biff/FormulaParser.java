/*
 * Turns formula text into a token list written through a TokenWriter in postfix order. parse
 * resets the per-call state from its flag bits and the locale, then nextToken scans one token at a
 * time into shared fields (m_eToken, m_value, m_ref, m_nam, m_posFunc). The recursive parseLevel,
 * parseToken and parseFunction methods consume those fields and emit operands before their
 * operators. Sheet, book, table and defined-name prefixes are resolved while scanning; they leave
 * the supporting-book context m_ecp and the sheet range m_iSupSheet1/m_iSupSheet2 for the token
 * writers. After parsing, finishFormula can demand that the result be a reference of an allowed
 * kind, evaluating and converting the formula when it is not one already.
 */
package app.biff;

import app.sheet.Cell;
import app.sheet.CellRange2;
import app.sheet.CellRangeRef;
import app.sheet.DefinedName;
import app.sheet.ExternalNames;
import app.sheet.FormulaException;
import app.sheet.RegionRef;
import app.sheet.Table;
import app.sheet.TableManager;
import app.sheet.Workbook;
import app.sheet.Worksheet;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.CharTable;
import app.collation.DecimalSeparator;
import app.collation.ErrorCode;
import app.collation.LocaleDefaults;
import app.collation.LocaleFormatSpec;
import app.collation.LocalizedName;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All parsing state lives in fields that parse resets at its start, so an instance works on one
 * formula at a time.
 */
class FormulaParser extends BaseParser
{
    /**
     * Bits given to parse: the low 0x7ff bits tell finishFormula which result kinds are
     * acceptable, and higher bits switch on the modes copied into the booleans below.
     */
    int m_nFlags;
    boolean m_bInArray;
    boolean m_bDefineNames;
    boolean m_bAppend;
    boolean m_bConvert;
    boolean m_bAbsolute;
    boolean m_bCreateMissing;
    /**
     * Enables the '#' '#' number form that nextToken reads with clipBase32EncodedDouble.
     */
    boolean m_bSpecialDouble;
    /**
     * Operand class the current function argument expects, one of the class values 32, 64 or 96
     * that adjustClass compares against; parse starts it at 64 in append mode and 32 otherwise,
     * and parseFunction sets and restores it per argument.
     */
    short m_nRefClass;
    boolean m_bSpecial;
    /**
     * Current lookahead token. Values from 16385 up are parser-only punctuation: parenthesis
     * 16385/16386, separator 16387, operator 16388, array start 16392, end 16393. Lower values are
     * token codes that the writer receives, possibly after adjustClass.
     */
    short m_eToken;
    /**
     * Number of enclosing function calls. nextToken reports the list separator as an argument
     * separator only while this is nonzero, and a parenthesized group sets it to 0 for its
     * contents.
     */
    int m_nDepth;
    ParseOp m_enumOp;
    /**
     * Descriptor of the most recently matched function; parseFunction keeps a local copy because
     * its nested arguments overwrite this field.
     */
    FormulaPosition m_posFunc;
    /**
     * Sheet range of the last sheet prefix: after parseSheetRef, m_iSupSheet2 holds the lower
     * index and m_iSupSheet1 the higher; -1 marks a book-level external reference and -2 a
     * whole-book reference.
     */
    int m_iSupSheet1;
    int m_iSupSheet2;
    /**
     * First failure code recorded by fail; later failures leave it unchanged, and parse resets it
     * to 0.
     */
    short m_nError;
    /**
     * Index of a number format suggested for the result, -1 when none; parse copies it to the
     * caller's aenmFormats[0].
     */
    short m_enumFormat;
    /**
     * Set once a referenced cell has supplied a format, so later references cannot replace it.
     */
    boolean m_bConverted;
    DefinedName m_nam;
    BadFormula m_bad;
    /**
     * Coordinates of the last cell or area read. When not in absolute mode, relative parts hold
     * offsets from the current cell, wrapped to 20 bits for rows and 14 bits for columns.
     */
    CellRange2 m_ref;
    StringParser m_ps;
    CharTable m_ct;
    BiffString m_bsz;
    CellValue m_value;
    CellRangeRef m_bt;
    FormulaContext m_fc;
    TokenWriter m_rw;
    LocaleFormatSpec m_li;
    FuncLists m_fl;
    /**
     * Characters treated as list separator and as array column and row separators; parse takes
     * them from the locale, or uses ',' and ';' for internal locales.
     */
    DecimalSeparator m_ctInput;
    DecimalSeparator m_ctArrayCol;
    DecimalSeparator m_ctArrayRow;
    char[] m_chInput;
    /**
     * Class of the last parsed operand: 32 for references, 64 for values, 96 for array constants,
     * or a function's return type.
     */
    int m_nResult;
    /**
     * 0, 1 or 2. parseLevel turns a nonzero value into 2 while reading operands, parseFunction
     * sets 1 for aggregate arguments, and adjustClass uses it to choose between value and array
     * classes.
     */
    int m_nForceClass;
    boolean m_bCreateArray;
    boolean m_bSloppy;
    ExternalNames m_extNames;
    CopyContext m_ecp;
    GenericRef m_gf;
    FormulaParser m_pfbParent;
    TableManager m_nmmTables;

    /**
     * Creates the work objects once per instance; m_ct is the string parser's own char table, so
     * weights from both compare alike.
     */
    FormulaParser(FormulaContext fc)
    {
        super();
        m_fc = fc;
        m_ref = new CellRange2();
        m_ps = new StringParser(m_fc.m_group);
        m_ct = m_ps.m_wt;
        m_bsz = new BiffString();
        m_value = new CellValue();
        m_bt = new CellRangeRef();
    }

    /**
     * Stores eError only if no earlier code is stored, then always throws the generic bad-formula
     * exception, so no caller continues past a call; the detailed reason stays in m_nError.
     */
    void fail(short eError)
            throws FormulaException
    {
        if (m_nError == 0) {
            m_nError = eError;
        }
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * Collects the table name maps from every sheet's list objects. It runs only when m_book is
     * set, and m_nmmTables stays null when no sheet has any, which makes nextToken skip table
     * matching.
     */
    void buildTableManager()
    {
        if (m_book != null) {
            m_nmmTables = null;

            int cSheets = m_book.getSheetCount();
            ArrayList l = new ArrayList();
            HashMap m = new HashMap();

            for (int i = 0; i < cSheets; i++) {
                m_book.getSheetImpl(i).getListObjects().getNameMaps(l, m);
            }

            if (l.size() > 0) {
                m_nmmTables = new TableManager(l, m);
            }
        }
    }

    /**
     * Writes an operator token once its operands are already written, which keeps the output in
     * postfix order.
     */
    void pushOp(ParseOp op)
    {
        m_rw.addOperator(op, extraFlags());
    }

    /**
     * Parses the formula text held by ps under the given flags and locale and returns the finished
     * token formula, or throws FormulaException. m_nError then holds the reason code when fail
     * raised it.
     */
    Formula parse(StringParser ps, int nFlags, short[] aenmFormats,
                  LocaleFormatSpec li)
            throws FormulaException
    {
        // the negated flag value selects lenient parsing of unterminated strings
        if (nFlags == 0xffffd000) {
            // 0xffffd000 is -0x3000 as an int, so negating gives 0x3000, which sets the
            // define-names bit 0x1000 and the append bit 0x2000 read below.
            nFlags = -nFlags;
            m_bSloppy = true;
        } else {
            m_bSloppy = false;
        }

        m_nFlags = nFlags;
        // The builder taken here is given back in the finally block, unless finishFormula has
        // already given it back and nulled m_rw.
        m_rw = m_fc._getFormulaBuilder();

        try {
            buildTableManager();

            m_enumFormat = -1;
            m_bConverted = false;

            // Bit 0x4000 marks an array formula; the builder must know this before the first token
            // is added.
            m_bInArray = ((nFlags & 0x4000) != 0);
            m_rw.startTokens(m_bInArray);

            m_nError = 0;

            m_ps.copy(ps);

            m_bAppend = ((nFlags & 0x2000) != 0);
            m_bConvert = ((nFlags & 0x100000) != 0);
            m_bAbsolute = ((nFlags & 0x200000) != 0);
            m_bCreateMissing = ((nFlags & 0x10000) != 0);
            // Append mode expects value-class operands and starts with no forced class; otherwise
            // references are expected and class forcing starts at 1.
            m_nRefClass = (m_bAppend) ? (short) 64 : (short) 32;
            m_bDefineNames = ((nFlags & 0x1000) != 0);
            m_bSpecial = false;
            m_bSpecialDouble = ((nFlags & 0x40000) != 0);

            m_bCreateArray = !m_bAppend;

            m_nForceClass = (m_bAppend) ? 0 : 1;
            m_li = li;

            // For a user locale the separators come from the locale, so the list separator may be
            // ';' where the decimal separator is ','.
            if (!LocaleDefaults.isAnyInternalLocale(m_li.m_lcidFormat)) {
                m_ctInput = m_li.m_ctListSeparator;
                m_chInput = m_li.m_listSepAsArray;

                m_ctArrayCol = m_li.m_ctArrayColSeparator;
                m_ctArrayRow = m_li.m_ctArrayRowSeparator;
            } else {
                m_ctInput = m_ctArrayCol = new DecimalSeparator(m_fc.m_group, li.m_lcidUI, ',');
                m_ctArrayRow = new DecimalSeparator(m_fc.m_group, li.m_lcidUI, ';');
                m_chInput = new char[1];
                m_chInput[0] = ',';
            }

            // The function names are looked up for the UI locale, so localized function names
            // match in matchBuiltin.
            m_fl = FuncLists.getFuncLists(m_fc.m_group, li.m_lcidUI);

            m_nDepth = 0;

            // Primes the lookahead: every parse routine expects m_eToken to hold the next token
            // already. False means the input holds no token at all.
            if (!nextToken((short) 0)) {
                throw new FormulaException(FormulaException.eBadFormula);
            }

            // 9 is the loosest precedence level; parseLevel descends to 0 for single operands.
            parseLevel(9);

            // Text left over, such as an unmatched ')', stops parseLevel before the end token, so
            // it is rejected here.
            if (m_eToken != 16393) {
                throw new FormulaException(FormulaException.eBadFormula);
            }

            if ((nFlags & 0x8000) != 0) {
                m_rw.applyFlag();
            }

            return finishFormula();
        } finally {
            // Runs on success and on failure, so the pooled builder is given back exactly once.
            if (m_rw != null) {
                m_fc.release(m_rw);
            }

            m_rw = null;

            // The format index is reported even when parsing failed; it is -1 if no format was
            // found.
            if (aenmFormats != null) {
                aenmFormats[0] = m_enumFormat;
            }
        }
    }

    /**
     * Returns the formula unchanged when no result kind is required (low 0x7ff bits all clear) or
     * when its tokens already form an acceptable reference. Bits 0x7 accept a cell, 0x6 an area,
     * 0x4 a region or several references, 0x10 base token 32 and 0x8 a constant. Otherwise it
     * evaluates the formula and rebuilds it from the result.
     */
    private Formula finishFormula()
            throws FormulaException
    {
        Formula formula = (Formula)m_rw.finishTokens();

        if ((m_nFlags & 0x7ff) == 0) {
            return formula;
        }

        check:
        {
            // Bit 0x800 turns off the name path, so a leading name then goes straight to
            // evaluation and conversion.
            if ((formula.m_firstToken.isNameToken())
                    && ((m_nFlags & 0x800) == 0)) {
                // In postfix order the names come as name, name, 16, name, 16 and so on; any other
                // token leaves the check block.
                Label tFirst = formula.m_firstToken.m_next;

                // names joined by union operators
                while (tFirst != null) {
                    if (!tFirst.isNameToken()) {
                        break check;
                    }

                    tFirst = tFirst.m_next;
                    if ((tFirst == null) || (tFirst.m_eToken != 16)) {
                        break check;
                    }

                    tFirst = tFirst.m_next;
                }

                // Names are evaluated at the current cell to learn what they stand for. If the
                // kind is not allowed, control falls through to the conversion below.
                FormulaResult r = (FormulaResult)m_fc.evaluate(formula, m_sheet, getRow(), getCol(), false);

                if (r.isCell()) {
                    if ((m_nFlags & 0x7) != 0) {
                        return formula;
                    }
                } else if ((r.isArea()) || (r.isArea3d())) {
                    if ((m_nFlags & 0x6) != 0) {
                        return formula;
                    }
                } else if (r.isRegion()) {
                    if ((m_nFlags & 0x4) != 0) {
                        return formula;
                    }
                }
            } else if ((formula.m_firstToken.m_next == null)
                    && (formula.m_firstToken.isReference())) {
                if (formula.m_firstToken.isRefToken()) {
                    if ((m_nFlags & 0x7) != 0) {
                        return formula;
                    }
                } else if (formula.m_firstToken.isAreaToken()) {
                    if ((m_nFlags & 0x6) != 0) {
                        return formula;
                    }
                } else if (formula.m_firstToken.getBaseToken() == 32) {
                    if ((m_nFlags & 0x10) != 0) {
                        return formula;
                    }
                } else if ((formula.isConstant()) && ((m_nFlags & 0x8) != 0)) {
                    return formula;
                }
            } else if ((formula.m_firstToken.isReference()) && ((m_nFlags & 0x4) != 0)) {
                Label tFirst = formula.m_firstToken.m_next;

                while (tFirst != null) {
                    if (!tFirst.isReference()) {
                        break check;
                    }

                    tFirst = tFirst.m_next;
                    if ((tFirst == null) || (!tFirst.isReference())) {
                        break check;
                    }

                    tFirst = tFirst.m_next;
                }

                return formula;
            }
        }

        // The builder is given back here and m_rw nulled, so the finally block in parse does not
        // give it back again.
        m_fc.release(m_rw);
        m_rw = null;
        FormulaResult r = (FormulaResult)m_fc.evaluate(formula, m_sheet, getRow(), getCol(), false);

        // A single cell or area result becomes a new formula for that range; a region result needs
        // bit 0x4.
        if (r.isCell()) {
            if ((m_nFlags & 0x7) != 0) {
                r.getArea(m_ref);
                return (Formula)m_fc.areaToFormula(r.getSheet(), m_book, m_ref);
            }
        } else if ((r.isArea()) || (r.isArea3d())) {
            if ((m_nFlags & 0x6) != 0) {
                r.getArea(m_ref);
                return (Formula)m_fc.areaToFormula(r.getSheet(), m_book, m_ref);
            }
        } else if (r.isRegion()) {
            if ((m_nFlags & 0x4) != 0) {
                RegionRef region = r.getRegion();
                return (Formula)m_fc.regionToFormula(r.getSheet(), m_book, region);
            }
        }

        // The result is no reference of any allowed kind.
        throw new FormulaException(ErrorCode.eGeneric);
    }

    /**
     * Reads the operand that must follow an operator; a ')' or separator there, as in "1+)", fails
     * with code 1.
     */
    void checkArgEnd()
            throws FormulaException
    {
        nextToken((short) 0);
        if ((m_eToken == 16386) || (m_eToken == 16387)) {
            fail((short)1);
        }
    }

    /**
     * Precedence climbing over levels 9 down to 0. A level parses the next lower level, then loops
     * over operators of its own level. For operands a, b and c joined by two binary operators of
     * one level, the loop writes a b op c op, grouping from left to right.
     */
    void parseLevel(int nDepth)
            throws FormulaException
    {
        // A prefix operator of this level recurses at the same level, so prefix operators can
        // stack, and writes itself after its operand.
        if ((m_eToken == 16388) && (nDepth == m_enumOp.m_nLevel)
                && (m_enumOp.m_bPrefix)) {
            ParseOp op = m_enumOp;

            checkArgEnd();
            parseLevel(nDepth);
            pushOp(op);
            m_nResult = ((op.m_bReference) ? 32 : 64);
        } else {
            if (nDepth > 0) {
                parseLevel(nDepth - 1);
            } else {
                int nOldClass = m_nForceClass;

                // A nonzero force class becomes 2 while a single operand is read and is restored
                // afterwards.
                m_nForceClass = ((m_nForceClass != 0) ? 2 : 0);
                parseToken();
                m_nForceClass = nOldClass;
            }

            while ((m_eToken == 16388) && (nDepth == m_enumOp.m_nLevel)) {
                ParseOp op = m_enumOp;

                if (op.m_bPostfix) {
                    pushOp(op);
                    m_nResult = ((op.m_bReference) ? 32 : 64);

                    // After a postfix operator another operator is expected, so the scan runs in
                    // mode 1.
                    nextToken((short) 1);
                } else {
                    int nOldClass = m_nForceClass;

                    m_nForceClass = ((m_nForceClass != 0) ? 2 : 0);

                    // The right operand is read one level lower, so an operator of the same level
                    // is left for this loop; that keeps left-to-right grouping.
                    checkArgEnd();
                    if (nDepth > 0) {
                        parseLevel(nDepth - 1);
                    } else {
                        parseToken();
                    }

                    m_nForceClass = nOldClass;

                    pushOp(op);
                    m_nResult = (!op.m_bReference ? 64 : 32);
                }
            }
        }
    }

    /**
     * Flags passed with every token written; here always 0.
     */
    int extraFlags()
    {
        return 0;
    }

    /**
     * Takes the number format of the first cell that the current reference points at. Relative
     * parts are stored as offsets, so the current position is added back. For example, at row 10 a
     * reference to row 7 was stored as (7-10)&0xfffff = 0xffffd, and (10+0xffffd)&0xfffff gives 7
     * again. The first cell whose format the book knows wins.
     */
    void applyCellFormat(Worksheet sheet)
    {
        if ((sheet != null) && (!m_bConverted)) {
            Cell cell = sheet.getCell(
                    (m_bt.isRow1Relative()) ?
                            (getRow() + m_ref.getRow1() & 0xfffff) : m_ref.getRow1(), (m_bt.isCol1Relative()) ?
                            (getCol() + m_ref.getCol1() & 0x3fff) : m_ref.getCol1());

            if (cell != null) {
                ValueFormat vf = cell.getValueFormat();
                m_enumFormat = ((short)sheet.m_book.findValueFormat(vf));
                m_bConverted = (m_enumFormat >= 0);
            }
        }
    }

    /**
     * Takes the function's own format only when no format is chosen yet. Format numbers 18 and 19
     * are replaced by the locale's preferred time format index, looked up with false and with
     * true.
     */
    void resolveBuiltinFormat()
    {
        if ((m_posFunc != null) && (m_enumFormat < 0)) {
            m_enumFormat = m_posFunc.m_nFormat;
            switch (m_enumFormat) {
                case 18:
                    m_enumFormat = m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false);
                    break;
                case 19:
                    m_enumFormat = m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true);
            }
        }
    }

    /**
     * Reads one operand (a constant, reference, name, function call, parenthesized group or array
     * constant) from the current token, writes it, sets m_nResult to its class, and finally moves
     * to the next token in operator mode.
     */
    void parseToken()
            throws FormulaException
    {
        // Token codes below 16385 are mapped through getTokenType before the switch; parser-only
        // codes are used as they are.
        int nType = (m_eToken < 16385) ? getTokenType(m_eToken) : m_eToken;
        boolean bConsume = true;

        switch (nType) {
            case 23:
            case 28:
            case 29:
            case 31:
                // A constant (string, error, boolean or number) is already in m_value from
                // nextToken.
                m_rw.putTokenValue(m_value, extraFlags());
                m_nResult = 64;
                break;

            case 33:
            case 34:
                // The format is resolved while m_posFunc still describes this function, before its
                // arguments are read.
                resolveBuiltinFormat();
                parseFunction();
                break;
            case 35:
                emitName(false);
                m_nResult = 32;
                break;
            case 36:
                // In absolute mode the relative flags are cleared, and the stored coordinates are
                // kept.
                m_rw.addRef(m_ref.getRow1(), m_ref.getCol1(),
                        ((!m_bAbsolute) && (m_bt.isRow1Relative())), ((!m_bAbsolute) && (m_bt.isCol1Relative())),
                        m_eToken, extraFlags());

                m_nResult = 32;
                applyCellFormat(m_sheet);
                break;
            case 37:
                m_rw.addArea(m_ref.getRow1(), m_ref.getCol1(),
                        m_ref.getRow2(), m_ref.getCol2(),
                        ((!m_bAbsolute) && (m_bt.isRow1Relative())), ((!m_bAbsolute) && (m_bt.isCol1Relative())),
                        ((!m_bAbsolute) && (m_bt.isRow2Relative())), ((!m_bAbsolute) && (m_bt.isCol2Relative())),
                        m_eToken, extraFlags());

                m_nResult = 32;
                applyCellFormat(m_sheet);
                break;
            // The relative flags are fixed at 0, so a table reference is always written as
            // absolute, with token code 59 and the range left in m_ref by matchTableRef.
            case 6424:
                int row1Relative = 0;
                int col1Relative = 0;
                int row2Relative = 0;
                int col2Relative = 0;

                int iTable = m_nmmTables.listIndex;
                int type = m_nmmTables.columns;
                int item = m_nmmTables.rowType;
                int item1 = m_nmmTables.colFirst;
                int item2 = m_nmmTables.colLast;

                m_rw.addTableRef(m_ecp,
                                 iTable, type, item, item1, item2,
                                 m_ref.getRow1(), m_ref.getCol1(),
                                 m_ref.getRow2(), m_ref.getCol2(),
                                 ((!m_bAbsolute) && (row1Relative != 0)), ((!m_bAbsolute) && (col1Relative != 0)),
                                 ((!m_bAbsolute) && (row2Relative != 0)), ((!m_bAbsolute) && (col2Relative != 0)),
                                 (short) 59, extraFlags());

                m_nResult = 32;
                break;
            case 57:
                emitName(true);
                m_nResult = 32;
                break;
            case 58:
                // The format is taken from the first sheet of the range, and only when the
                // supporting book is loaded; the -1 and -2 range markers fail the >= 0 test.
                m_rw.addExternalRef(m_ecp, m_ref.getRow1(), m_ref.getCol1(),
                        ((!m_bAbsolute) && (m_bt.isRow1Relative())), ((!m_bAbsolute) && (m_bt.isCol1Relative())),
                        m_eToken, extraFlags());
                m_nResult = 32;
                if ((m_ecp.m_supBook.m_book != null)
                        && (m_iSupSheet2 >= 0)
                        && (m_iSupSheet2 < m_ecp.m_supBook.m_book.getSheetCount())) {
                    applyCellFormat(m_ecp.m_supBook.m_book.getSheetImpl(m_iSupSheet2));
                }
                break;

            case 60:
                m_rw.addExternalRef(m_ecp, m_ref.getRow1(), m_ref.getCol1(),
                        ((!m_bAbsolute) && (m_bt.isRow1Relative())), ((!m_bAbsolute) && (m_bt.isCol1Relative())),
                        m_eToken, extraFlags());
                m_nResult = 32;
                if ((m_ecp.m_supBook.m_book != null)
                        && (m_iSupSheet2 >= 0)
                        && (m_iSupSheet2 < m_ecp.m_supBook.m_book.getSheetCount())) {
                    applyCellFormat(m_ecp.m_supBook.m_book.getSheetImpl(m_iSupSheet2));
                }
                break;
            case 59:
                m_rw.addExternalArea(m_ecp, m_ref.getRow1(), m_ref.getCol1(),
                        m_ref.getRow2(), m_ref.getCol2(),
                        ((!m_bAbsolute) && (m_bt.isRow1Relative())), ((!m_bAbsolute) && (m_bt.isCol1Relative())),
                        ((!m_bAbsolute) && (m_bt.isRow2Relative())), ((!m_bAbsolute) && (m_bt.isCol2Relative())),
                        m_eToken, extraFlags());
                m_nResult = 32;
                if ((m_ecp.m_supBook.m_book != null)
                        && (m_iSupSheet2 >= 0)
                        && (m_iSupSheet2 < m_ecp.m_supBook.m_book.getSheetCount())) {
                    applyCellFormat(m_ecp.m_supBook.m_book.getSheetImpl(m_iSupSheet2));
                }
                break;

            case 2176:
                m_rw.addNameIndex(m_eToken, m_extNames.getCurrentIndex(), extraFlags());
                m_nResult = 64;
                break;
            case 2464:
                m_rw.addGenericRef(m_gf, m_eToken, extraFlags());
                m_nResult = 32;
                break;
            case 2688:
                m_nResult = 64;
                break;
            // A ')' or separator writes nothing and stays current, so the caller decides whether
            // an empty operand is allowed there.
            case 16386:
                bConsume = false;
                break;
            case 16387:
                bConsume = false;
                break;
            case 16385:
                // Depth 0 inside the parentheses makes the list separator an operator, so
                // "(A1,B1)" is parsed as a union, not as two arguments.
                int nOldDepth = m_nDepth;
                m_nDepth = 0;

                nextToken((short) 0);
                // Empty parentheses fail with code 1, a missing ')' with code 2.
                if (m_eToken == 16386) {
                    fail((short)1);
                }
                parseLevel(9);

                if (m_eToken != 16386) {
                    fail((short)2);
                }

                // The parenthesis token follows its contents, in postfix order.
                m_rw.addParentheses();
                m_nDepth = nOldDepth;
                break;
            case 16392:
                // Array constants are refused with code 18 while external names are being parsed.
                if (m_extNames != null) {
                    fail((short)18);
                }

                int nRows = 0;
                int nCols = 0;
                int nColumn = 0;

                CellMatrix array = new CellMatrix();
                boolean bReading = true;
                // Only constants may appear inside the braces. With ',' and ';' as separators,
                // {1,2;3,4} gives nCols = 2 at the ';' and is checked again at the '}', which
                // builds a 2 by 2 matrix; {1,2;3} fails at the '}' because its last row has 1
                // column.
                do {
                    nextToken((short) 0);
                    switch (m_eToken) {
                        case 23:
                        case 28:
                        case 29:
                        case 31:
                            // The matrix grows as needed, so the first row fixes no size in
                            // advance.
                            if ((nRows >= array.getRowCount()) || (nColumn >= array.getColCount())) {
                                array.setSize(Math.max(nRows + 1, array.getRowCount()), Math.max(nColumn + 1, array.getColCount()));
                            }
                            array.getValue(nRows, nColumn).copy(m_value);
                            nColumn++;

                            m_ps.clipWhiteSpace();

                            short eWeight = m_ps.getNextWeight();
                            if (eWeight != m_ctArrayCol.m_nWeight) {
                                if (eWeight == m_ctArrayRow.m_nWeight || eWeight == 0x7d) {
                                    // The first row end records the column count, and each later
                                    // row end must match it. nRows counts the completed rows.
                                    if (nRows++ == 0) {
                                        nCols = nColumn;
                                    } else if (nColumn != nCols) {
                                        fail((short)1);
                                    }

                                    if (eWeight == 0x7d) {
                                        // The closing '}' also ends a row, and then the whole
                                        // matrix is written; its class 96 marks an array.
                                        m_rw.addArray(array, true, adjustClass(m_posFunc, (short) 64),
                                                extraFlags());
                                        m_nResult = 96;
                                        bReading = false;
                                    } else {
                                        nColumn = 0;
                                    }
                                } else {
                                    fail((short)1);
                                }
                            }
                            break;
                        default:
                            fail((short)1);
                            return;
                    }
                } while (bReading);
                break;
            default:
                fail((short)1);
                break;
        }

        // After an operand an operator is expected, so the scan runs in mode 1.
        if (bConsume) {
            nextToken((short) 1);
        }
    }

    /**
     * Writes the current name: a local name wraps m_nam in an EventListenerList; an external one
     * wraps the supporting book, m_nam and the unresolved-name entry m_bad in a CompoundReader.
     */
    void emitName(boolean bExternal)
    {
        if (!bExternal) {
            m_rw.addNameToken(new EventListenerList(m_nam, m_eToken, extraFlags()), 1);
        } else {
            m_rw.addNameToken(
                    new CompoundReader(m_ecp.m_supBook, m_nam, m_bad, m_eToken, extraFlags()), 1);
        }
    }

    /**
     * Matches the name against five function names, ignoring case; when one of them is called as
     * an unknown function, parseFunction gives each of its arguments reference class 32.
     */
    boolean isRangeFunction(DefinedName nam) {
        String strNamName = nam.getName();
        if (strNamName.equalsIgnoreCase("AverageIF")
        ||  strNamName.equalsIgnoreCase("AVERAGEIFS")
        ||  strNamName.equalsIgnoreCase("IFERROR")
        ||  strNamName.equalsIgnoreCase("COUNTIFS")
        ||  strNamName.equalsIgnoreCase("sumifs")) {
            return true;
        }
        
        return false;
    }

    /**
     * Reads the parenthesized argument list of the function in m_posFunc, which must be current on
     * entry. It sets the argument class and force state per argument, checks the argument count
     * against the descriptor, and writes the function token after its arguments. Errors: 3 for a
     * missing '(', 7 for too few arguments, 2 for too many or a missing ')', 18 for a restricted
     * function among external names.
     */
    void parseFunction()
            throws FormulaException
    {
        FormulaPosition posFunc = m_posFunc;
        // Function number 255 is a call by name with no fixed descriptor, so its argument counts
        // are not checked.
        boolean bNoCheckArgCount = posFunc.m_eFuncNum == 255;
        boolean bRangeFunction = (posFunc.m_eFuncNum == 255)
                && (m_nam != null)
                && (m_nam.getName() != null)
                && isRangeFunction(m_nam);
        short eFunc = posFunc.m_eFuncNum;
        short eToken = m_eToken;
        int nCount = 0;
        // Raising the depth makes nextToken report separators as argument separators inside this
        // call.
        m_nDepth += 1;
        short nOldClass = m_nRefClass;

        if ((m_extNames != null) && (posFunc.m_bRestricted)) {
            fail((short) 18);
        }

        if ((!nextToken((short) 0))
                || (m_eToken != 16385)) {
            fail((short) 3);
        }

        while (true) {
            // Argument positions are 1-based in the descriptor, hence nCount + 1.
            if (bRangeFunction) {
                m_nRefClass = 32;
            } else {
                m_nRefClass = posFunc.getArgType(nCount + 1);
            }

            m_bSpecial = posFunc.getSpecial(nCount + 1);

            int nOldForce = m_nForceClass;

            // An aggregate argument forces class 1; otherwise a force of 1 becomes 2 for this
            // argument. Both are restored after the argument.
            if (posFunc.getAggregate(nCount + 1)) {
                m_nForceClass = 1;
            } else if (m_nForceClass == 1) {
                m_nForceClass = 2;
            }

            boolean bMustCreateArray = m_bCreateArray;

            m_bCreateArray = (!m_bAppend
                    || (m_bInArray && (m_bCreateArray || posFunc.getAggregate(nCount + 1))));

            // Functions of kind 2 turn off both class forcing and array creation for their
            // arguments.
            if (posFunc.m_eKind == 2) {
                m_nForceClass = 0;
                m_bCreateArray = false;
            }

            // False means the input ended inside the call; the loop stops and the ')' check below
            // fails with code 2.
            if (!nextToken((short) 0)) {
                break;
            }

            // A ')' right after a separator, as in "f(a,)", counts as one more, missing argument
            // (token 22); "f()" has zero arguments.
            if (m_eToken == 16386) {
                if (nCount != 0) {
                    m_rw.addSimpleToken((short) 22, extraFlags(), 1);

                    nCount++;
                }

                if ((!bNoCheckArgCount)
                        && (nCount < posFunc.m_nMinArgs)) {
                    fail((short) 7);
                }
            } else {
                if ((!bNoCheckArgCount)
                        && (nCount == posFunc.m_nMaxArgs)) {
                    fail((short) 2);
                }

                // A separator where an argument should be is an empty argument, written as token
                // 22, while the maximum leaves room for it.
                if ((m_eToken == 16387)
                        && ((bNoCheckArgCount) || (nCount + 1 < posFunc.m_nMaxArgs))) {
                    m_rw.addSimpleToken((short) 22, extraFlags(), 1);

                    nCount++;
                } else {
                    parseLevel(9);
                    nCount++;
                }

                // An argument that the descriptor marks as needing a reference must have produced
                // class 32.
                if ((posFunc.getNeedsReference(nCount)) && (m_nResult != 32)) {
                    fail((short) 1);
                }
            }

            m_bCreateArray = bMustCreateArray;
            m_nForceClass = nOldForce;

            // For function numbers 1 and 100, an if or a choose attribute is written after the
            // first argument and a skip attribute after each later one.
            if ((eFunc == 1) || (eFunc == 100)) {
                if (nCount != 1) {
                    m_rw.addAttrSkip();
                } else if (eFunc == 1) {
                    m_rw.addAttrIf();
                } else {
                    m_rw.addAttrChoose();
                }

            }

            // Only a separator continues the list; any other token ends it and must then be ')'.
            if (m_eToken != 16387) {
                break;
            }

            if ((!bNoCheckArgCount)
                    && (nCount == posFunc.m_nMaxArgs)) {
                fail((short) 2);
            }
        }

        if (!bNoCheckArgCount) {
            if (nCount < posFunc.m_nMinArgs) {
                fail((short) 7);
            } else if (nCount > posFunc.m_nMaxArgs) {
                fail((short) 2);
            }
        }

        if (m_eToken != 16386) {
            fail((short) 2);
        }

        // Unknown functions and functions with a variable count carry the count in the token; a
        // fixed count needs only the function number.
        if ((bNoCheckArgCount) || (posFunc.m_nMinArgs != posFunc.m_nMaxArgs)) {
            if (bNoCheckArgCount) {
                // A call by name counts one more argument: the name token written before the
                // arguments. "f(a,b)" is written with count 3.
                nCount++;
            }

            m_rw.addFunctionVar(eFunc, nCount, eToken, extraFlags());
            m_nResult = posFunc.getReturnType();
        } else {
            m_rw.addFunction((int)eFunc, eToken, extraFlags());
            m_nResult = posFunc.getReturnType();
        }

        // Restores the caller's argument state and m_posFunc, which the nested arguments may have
        // changed.
        m_nRefClass = nOldClass;

        m_bSpecial = false;
        m_nDepth -= 1;
        m_posFunc = posFunc;
    }

    /**
     * Reads a number. Digits followed by a colon are no number but the first row of a row range
     * ("1:3"), which convertArea reads.
     */
    private boolean clipNumber()
    {
        int nMark = m_ps.m_nNext;
        if (!m_ps.clipDouble(m_li.m_ctDecimalSeparator)) {
            return false;
        }
        if (m_ps.getNextWeightWithoutAdvance() == 58) {
            m_ps.m_nNext = nMark;
            return false;
        }
        return true;
    }

    /**
     * Scans one token into m_eToken and the value fields. Mode 0 expects an operand and tries
     * numbers, names and references; mode 1 expects an operator. Returns false at the end of the
     * input, with m_eToken set to 16393. The token's class is adjusted before return.
     */
    boolean nextToken(short nMode)
            throws FormulaException
    {
        FormulaPosition posOldFunc = m_posFunc;
        int nMark = m_ps.m_nNext;

        // In mode 1 a single leading space is noted: before '(' or a name it becomes the
        // intersection operator.
        boolean bLeftParenExpected = (nMode == 1) && (m_ps.clipChar((short) 32));

        m_ps.clipWhiteSpace();

        boolean bResult = true;
        short eWeight = m_ps.getNextWeightWithoutAdvance();

        scan:
        {
            // Numbers are read only where an operand is expected.
            if ((nMode == 0)
                    && (clipNumber())) {
                m_eToken = 31;

                m_value.setValue(m_ps.m_nDouble);
            } else if ((eWeight == m_ctInput.m_nWeight)
                    && (m_nDepth != 0)) {
                m_eToken = 16387;

                m_ps.advance();
            } else if (eWeight == 123) {
                m_eToken = 16392;

                m_ps.advance();
            } else if (eWeight == 40) {
                if (bLeftParenExpected) {
                    // a space before the parenthesis acts as the intersection operator
                    m_eToken = 16388;
                    m_enumOp = ParseOp.getOp((short) 15);
                    // Only the space is consumed; the '(' is read again as the next token.
                    m_ps.m_nNext = (nMark + 1);
                } else {
                    m_eToken = 16385;

                    m_ps.advance();
                }
            } else if (eWeight == 41) {
                m_eToken = 16386;

                m_ps.advance();
            } else if (eWeight == 34) {
                m_ps.advance();

                BiffString bsz = m_value.makeEmptyText(0);
                short eReclaim;

                while (true) {
                    if ((eReclaim = m_ps.getNextWeight()) == 0) {
                        if (!m_bSloppy) {
                            m_ps.m_nNext = nMark;
                            fail((short) 5);
                        }
                        m_eToken = 23;
                        break;
                    } else if (eReclaim == 34) {
                        if (m_ps.getNextWeightWithoutAdvance() != 34) {
                            m_eToken = 23;
                            break;
                        }

                        m_ps.advance();
                    } else if (bsz.m_nLength > 255) {
                        m_ps.m_nNext = nMark;
                        fail((short) 6);
                    }

                    bsz.append(m_ps.getCharFromOffset(-1));
                }
            } else {
                // When "##" is not followed by an encoded number, the position goes back to the
                // first '#' so that the usual matchers can try it.
                if ((m_bSpecialDouble) && (eWeight == 35)) {
                    int nHashMark = m_ps.m_nNext++;
                    if ((m_ps.clipChar((short) 35))
                            && (m_ps.clipBase32EncodedDouble())) {
                        m_value.setValue(m_ps.m_nDouble);
                        m_eToken = 31;
                        break scan;
                    }
                    m_ps.m_nNext = nHashMark;
                }

                if (eWeight != 0) {
                    // An identifier or any text that starts no operator is tried as an operand.
                    // Matchers are tried in order and the first match wins: builtin function or
                    // boolean, quoted or sheet-prefixed reference, cell reference, table
                    // reference, then defined name. So "A1" is read as a cell before it could
                    // match a name.
                    if ((m_ct.isLetter(eWeight)) || (!matchOperator(nMode))) {
                        if (nMode == 0) {
                            if ((matchBuiltin())
                                    || ((m_extNames == null) && (parseQuotedSheet()))
                                    || ((m_extNames == null) && (convertArea(false)))
                                    || ((m_nmmTables != null) && (matchTableRef(m_book, null)))
                                    || ((m_extNames == null) && (parseDefinedName(m_book, null)))) {
                                break scan;
                            }

                            // While external names are parsed, sheet, reference and defined-name
                            // matching is skipped, and their index tokens are tried instead.
                            if ((m_extNames != null) && (m_extNames.getNextIndexToken(m_ps))) {
                                m_eToken = m_extNames.getCurrentTokenID();
                                break scan;
                            }

                            if (m_value.getErrorToken(m_ps)) {
                                m_eToken = 28;
                                break scan;
                            }
                        } else if (bLeftParenExpected) {
                            m_eToken = 16388;
                            m_enumOp = ParseOp.getOp((short) 15);
                            m_ps.m_nNext = (nMark + 1);
                            break scan;
                        }

                        // Nothing matched, so the position goes back to the token start before
                        // failing with code 1.
                        m_ps.m_nNext = nMark;
                        fail((short) 1);
                        m_eToken = 16393;
                        bResult = false;
                    }
                } else {
                    m_eToken = 16393;
                    bResult = false;
                }
            }
        }

        // The class is adjusted against the function that was current before this token, not a
        // function this token has just matched.
        m_eToken = adjustClass(posOldFunc, m_eToken);
        return bResult;
    }

    /**
     * Changes only tokens whose class bits (0x60) equal 64, moving them by 32 between classes;
     * other tokens are returned unchanged. Tokens 65 and 66 are function tokens. For example, with
     * append off, m_nRefClass 32, force 1 and no special flag, token 68 becomes 36; with force 2
     * it becomes 100.
     */
    short adjustClass(FormulaPosition posFunc, short nToken)
    {
        if ((nToken & 0x60) == 64) {
            boolean bOp = (nToken == 65) || (nToken == 66);

            // In append mode outside an array formula the expected argument class decides, with
            // force 2 or force 1 raising a value to an array.
            if ((m_bAppend) && (!m_bInArray)) {
                if ((m_nRefClass == 96)
                        && ((!bOp) || (m_posFunc.m_nReturnClass == 96))) {
                    nToken = (short)(nToken + 32);
                } else if ((m_nRefClass == 32)
                        && ((!bOp) || (m_posFunc.m_nReturnClass == 32))) {
                    nToken = (short)(nToken - 32);

                    if (nToken == 32) {
                        nToken = (m_nForceClass == 0) ?
                                (short) 64 : (short) 96;
                    }
                } else if ((m_nRefClass == 64)
                        && (!bOp)
                        && (m_nForceClass == 2)) {
                    nToken = (short)(nToken + 32);
                } else if ((nToken == 64)
                        && (!bOp)
                        && (m_nForceClass != 0)) {
                    nToken = 96;
                }
            } else if ((bOp)
                    && (m_posFunc.m_eKind != 2)
                    && ((m_bCreateArray) || ((m_nRefClass == 96) && ((m_posFunc.m_nReturnClass == 96)
                    || (m_posFunc.m_nReturnClass == 79)))))
                    /* if op token param class is value array return array token */

            {
                nToken = (short)(nToken + 32);
            } else if ((!bOp)
                    && ((m_nForceClass == 2)
                    || (m_nRefClass == 96) || ((nToken == 64)
                    && (m_nForceClass == 1)) || (m_bSpecial))) {
                nToken = (short)(nToken + 32);
            } else if ((m_nRefClass == 32)
                    && ((!bOp) || ((bOp) && (m_posFunc.m_eKind == 2)))
                    && (((m_nForceClass == 0) && (nToken != 64))
                    || (m_nForceClass == 1))) {
                nToken = (short)(nToken - 32);
            }
        }

        return nToken;
    }

    /**
     * Walks the operator list in order and takes the first operator whose characters match the
     * input. Mode 0 accepts only prefix operators and mode 1 only the others, so one character can
     * be a prefix operator in one mode and binary in the other. The operator with code 16 is
     * matched with the locale list separator.
     */
    boolean matchOperator(short nMode)
    {
        m_enumOp = ParseOp.s_first;
        while (m_enumOp != null) {
            char[] ma = (m_enumOp.m_eOpToken != 16) ?
                    m_enumOp.m_chars : m_chInput;

            boolean bMatch = true;
            for (int i = 0; (i < ma.length) && (bMatch); i++) {
                short e = m_ct.getParseWeight(ma[i]);
                if (e != m_ps.getWeightFromOffset(i)) {
                    bMatch = false;
                }
            }

            if ((bMatch)
                    && ((nMode != 0) ? !m_enumOp.m_bPrefix : m_enumOp.m_bPrefix)) {
                m_ps.skip(ma.length);
                m_eToken = 16388;
                return true;
            }

            m_enumOp = m_enumOp.m_next;
        }

        return false;
    }

    /**
     * Compares the input with one localized name from offset 1, since matchBuiltin has already
     * compared the first character. After the name, white space is skipped: a '(' makes a function
     * token, 66 for variable arguments or 65 otherwise. A following letter or digit means a longer
     * name and no match. Without '(' only function numbers 34 and 35 match, as the booleans true
     * and false.
     */
    boolean matchFunctionName(FormulaPosition pos, LocalizedName name)
    {
        boolean bLetter = false;

        for (int i = 1; ; i++) {
            short eWeight = m_ps.getWeightFromOffset(i);

            if (i == name.m_weights.length) {
                bLetter = m_ct.isLetterOrDigit(eWeight);

                while (m_ps.isWhiteSpaceAtOffset(i)) {
                    i++;
                }

                if (m_ps.getWeightFromOffset(i) == 40) {
                    m_posFunc = pos;
                    m_eToken = (pos.m_bVarArgs) ?
                            ((short)66) : ((short)65);
                    m_ps.skip(i);
                    return true;
                }

                if (bLetter) {
                    return false;
                }

                if (pos.m_eFuncNum == 34) {
                    m_value.setValue(true);
                    m_eToken = 29;
                    m_ps.skip(i);
                    return true;
                }

                if (pos.m_eFuncNum == 35) {
                    m_value.setValue(false);
                    m_eToken = 29;
                    m_ps.skip(i);
                    return true;
                }

                return false;
            }

            if (name.m_weights[i] != eWeight) {
                return false;
            }
        }
    }

    /**
     * Relies on the name list being ordered by first weight: it skips to the first entry at or
     * above the input's first weight and tries entries only while their first weight is equal,
     * stopping at the first that differs.
     */
    boolean matchBuiltin()
    {
        short eFirst = m_ps.getNextWeightWithoutAdvance();
        LocalizedName[] names = m_fl.m_builtInNames;
        FormulaPosition[] posFuncs = m_fl.m_builtInFuncs;

        for (int i = 0; i < names.length; i++) {
            if (eFirst <= names[i].m_weights[0]) {
                for (; i < names.length; i++) {
                    if (eFirst != names[i].m_weights[0]) {
                        return false;
                    }

                    if (matchFunctionName(posFuncs[i], names[i])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Takes the first supporting sheet whose name matches at the position and is followed by ':'
     * or the end of the text; otherwise the position goes back and the next sheet is tried.
     */
    private ClientAnchor matchSheetRef(SupBook fbr, StringParser ps)
    {
        for (int i = 0; i < fbr.getSupSheetCount(); i++) {
            ClientAnchor anchor = fbr.getSupSheet(i);
            int nMark = ps.m_nNext;
            if ((anchor != null) && (ps.clipToken(anchor.m_name))) {
                switch (ps.getNextCharWithoutAdvance()) {
                    case ':':
                    case '\000':
                        return anchor;
                }

                ps.m_nNext = nMark;
            }
        }

        return null;
    }

    /**
     * Finds an entry by name first. Text that reads as an integer is an entry index, where 0 means
     * this book. Any other text, or an index with no entry, gets a new entry with no book
     * attached. The pooled parser is released on every path.
     */
    private SupBook findSupBookByName(String strName)
    {
        SupBook fbr = m_fc.findSupBook(strName);
        if (fbr != null) {
            return fbr;
        }

        StringParser psName = m_fc.m_group.getStringParser(strName);

        if (!psName.clipInt()) {
            m_fc.m_group.release(psName);
            return m_fc.addSupBook(null, false, strName, m_book);
        }

        if (psName.m_nInt == 0) {
            fbr = m_fc.addSupBook(m_book, false, null, m_book);

            m_fc.m_group.release(psName);
            return fbr;
        }

        fbr = m_fc.findSupBook(psName.m_nInt);
        if (fbr != null) {
            m_fc.m_group.release(psName);
            return fbr;
        }

        m_fc.m_group.release(psName);
        return m_fc.addSupBook(null, false, strName, m_book);
    }

    /**
     * On first use of a book, a new entry is registered with all its sheet names, so matchSheetRef
     * can match them.
     */
    private SupBook findSupBookForBook(Workbook book)
    {
        SupBook fbr = m_fc.lookupSupBook(book);
        if (fbr == null) {
            fbr = m_fc.addSupBook(book, false, null, m_book);

            for (int i = 0; i < book.getSheetCount(); i++) {
                String strSheetName = book.getSheet(i).getName();
                fbr.addSheetName(strSheetName);
            }

            m_fc.checkSupBooks();
        }

        return fbr;
    }

    /**
     * Parses a sheet prefix without its '!': an optional "[book]" followed by a sheet or a
     * sheet:sheet range. It sets m_iSupSheet2 to the lower and m_iSupSheet1 to the higher sheet
     * index and returns the supporting book, or null when the text is no sheet prefix.
     */
    private SupBook parseSheetRef(StringParser ps)
    {
        SupBook fbr = null;
        int nMark = ps.m_nNext;
        boolean bExternal = false;

        int bracket = ps.findChar((short) 91);
        if (bracket >= 0) {
            ps.getString(0, bracket);

            int bracket2 = ps.findChar((short) 93);
            if (bracket2 < 0) {
                return null;
            }

            String strTarget = ps.getString(bracket + 1, bracket2 - bracket - 1);

            // A bracketed name of an open book resolves to that book; only other names count as
            // external, and only when the '[' starts the text.
            Workbook book = m_fc.m_books.findBook(strTarget);
            if (book != null) {
                fbr = findSupBookForBook(book);
            }

            if (fbr == null) {
                fbr = findSupBookByName(strTarget);
                if (fbr == null) {
                    return null;
                }

                if (bracket != nMark) {
                    return null;
                }

                bExternal = true;
            }

            ps.m_nNext = (bracket2 + 1);
        } else {
            fbr = findSupBookForBook(m_book);
        }

        ClientAnchor anchor1 = matchSheetRef(fbr, ps);

        // Sheet names taken from the text are added only for an external book with no book
        // attached.
        if ((anchor1 == null) && bExternal && (fbr.m_book == null) && !ps.atEnd()) {
            // the sheets of a book known only by its name are learnt from its references
            int nColon = ps.findChar((short) 58);
            int nEnd = (nColon >= 0) ? nColon : ps.m_nLength;
            fbr.addNewSheetName(ps.getString(ps.m_nNext, nEnd - ps.m_nNext));
            if (nColon >= 0) {
                fbr.addNewSheetName(ps.getString(nColon + 1, ps.m_nLength - nColon - 1));
            }
            anchor1 = matchSheetRef(fbr, ps);
        }

        if (anchor1 == null) {
            if (bExternal) {
                m_iSupSheet1 = -1;
                m_iSupSheet2 = -1;
                return fbr;
            }

            Workbook book;
            // With no sheet matched and nothing consumed, the whole text may name an open book; -2
            // marks a whole-book reference.
            if ((ps.m_nNext == nMark)
                    && ((book = m_fc.m_books.findBook(ps)) != null)) {
                m_iSupSheet1 = -2;
                m_iSupSheet2 = -2;
                return findSupBookForBook(book);
            }

            return null;
        }

        ClientAnchor anchor2 = anchor1;

        if (!ps.atEnd()) {
            if (ps.getNextWeightWithoutAdvance() != 58) {
                // matchSheetRef returns only at ':' or the end, so anything left here starts with
                // ':'.
                throw new AssertionError();
            }

            ps.advance();

            if ((anchor2 = matchSheetRef(fbr, ps)) == null) {
                return null;
            }
        }

        fbr.m_sheetMap.setNewIndexToIdentity();

        m_iSupSheet2 = anchor1.getLegacyNewIndex();
        m_iSupSheet1 = anchor2.getLegacyNewIndex();

        // For "Sheet3:Sheet1" with indexes 2 and 0, the swap leaves m_iSupSheet2 = 0 and
        // m_iSupSheet1 = 2.
        if (m_iSupSheet2 > m_iSupSheet1) {
            int nTemp = m_iSupSheet2;
            m_iSupSheet2 = m_iSupSheet1;
            m_iSupSheet1 = nTemp;
        }

        return fbr;
    }

    /**
     * Reads a cell or area reference into m_ref and sets its token: 68 or 69 for this sheet, 90 or
     * 91 when external. In convert mode a reference on the current sheet is also made external.
     * Relative parts become offsets from the current cell: at row 10 a relative row 7 is stored as
     * (7-10)&0xfffff = 0xffffd.
     */
    boolean convertArea(boolean bExternal)
    {
        if (!m_bt.cvtArea(m_ps, m_ref, true)) {
            return false;
        }

        if ((!bExternal)
                && (m_bConvert)
                && (m_sheet != null)) {
            int iSheet = m_sheet.getSheetNumber();

            m_ecp = m_fc.getCopyContext(m_book, iSheet, iSheet,
                    m_book);

            bExternal = true;
        }

        m_eToken = ((bExternal) ? (short) 90 : (short) 68);

        if (!m_bAbsolute) {
            if (m_bt.isRow1Relative()) {
                m_ref.setRow1(m_ref.getRow1() - getRow() & 0xfffff);
            }

            if (m_bt.isCol1Relative()) {
                m_ref.setCol1(m_ref.getCol1() - getCol() & 0x3fff);
            }
        }

        if (m_bt.isArea()) {
            m_eToken = ((bExternal) ? (short) 91 : (short) 69);

            if (!m_bAbsolute) {
                if (m_bt.isRow2Relative()) {
                    m_ref.setRow2(m_ref.getRow2() - getRow() & 0xfffff);
                }

                if (m_bt.isCol2Relative()) {
                    m_ref.setCol2(m_ref.getCol2() - getCol() & 0x3fff);
                }
            }

            return true;
        }

        return true;
    }

    /**
     * Reads a sheet prefix ending in '!', quoted or not, and the reference, name or error value
     * that follows it. Inside quotes a doubled quote gives one quote, so "'My ''Q'' Sheet'!A1"
     * names the sheet My 'Q' Sheet. Any failure puts the position back at the start.
     */
    boolean parseQuotedSheet()
    {
        boolean bResult = false;

        int nMark = m_ps.m_nNext;

        boolean bQuoted = m_ps.clipChar((short) 39);

        m_bsz.clear();
        short ch;
        while (true) {
            ch = m_ps.getNextWeight();

            if ((bQuoted) && (ch == 39)) {
                ch = m_ps.getNextWeight();

                if (ch != 39) {
                    if (ch != 33) {
                        break;
                    }
                    bQuoted = false;
                } else {
                    m_bsz.append('\'');
                    continue;
                }
            }

            if ((bQuoted) || (ch != 33)) {
                if (ch == 0) {
                    break;
                }
                m_bsz.append(m_ps.getCharFromOffset(-1));
            } else {
                StringParser ps = m_fc.m_group.getStringParser(m_bsz);

                SupBook fbr = parseSheetRef(ps);
                if (fbr == null) {
                    int spos1 = ps.findChar((short) 91);
                    int spos2 = ps.findChar((short) 93);

                    // A '[' with no ']' yet means the '!' belongs to the book name: for
                    // "[a!b]S!A1", reading continues past the first '!' to "[a!b]S".
                    if ((spos1 >= 0) && (spos2 < 0)) {
                        m_fc.m_group.release(ps);
                        m_bsz.append(m_ps.getCharFromOffset(-1));
                        continue;
                    }
                }

                m_fc.m_group.release(ps);

                if (fbr != null) {
                    // The context spans the sheets from m_iSupSheet2 to m_iSupSheet1; the
                    // reference, name or error value after the '!' is read through it.
                    m_ecp = m_fc.getSupBookContext(fbr, m_iSupSheet2, m_iSupSheet1);

                    if (convertArea(true)) {
                        bResult = true;
                    } else if (parseDefinedName(fbr.m_book, m_ecp.m_supBook)) {
                        bResult = true;
                    } else if (m_value.getErrorToken(m_ps)) {
                        m_eToken = 60;
                        bResult = true;
                    }
                }
                break;
            }
        }

        if (!bResult) {
            m_ps.m_nNext = nMark;
        }

        return bResult;
    }

    /**
     * Records strFormula as an unresolved name on fbr, scoped to sheetThis or to the whole book
     * (-1), and marks the token as 89.
     */
    private void reportBadFormula(String strFormula, SupBook fbr, Worksheet sheetThis)
    {
        // one entry per name and sheet of the book: the tokens write its index
        m_bad = fbr.addBadFormula(m_fc.m_group, strFormula,
                (sheetThis != null) ? sheetThis.getSheetNumber() : -1);

        m_eToken = 89;
    }

    /**
     * Reads a name and resolves it in book, through fbr when a sheet prefix gave one. A name may
     * start with a letter, '_' or '\' and continue with letters, digits, '_', '.', '\', '?' or
     * combining characters, 255 characters at most. A '(' after the name turns it into a function
     * call by name. Returns false when no name was read or none resolved.
     */
    boolean parseDefinedName(Workbook book, SupBook fbr)
    {
        boolean bResult = false;

        short eFirst = m_ps.getNextWeightWithoutAdvance();

        int nNameLength = 0;

        if ((eFirst == 95) || (eFirst == 92) || (m_ct.isLetter(eFirst))) {
            do {
                eFirst = m_ps.getWeightFromOffset(++nNameLength);
            }

            while (((m_ct.isLetterOrDigit(eFirst)) || (eFirst == 95) || (eFirst == 46) || (eFirst == 92) || (eFirst == 63) || (m_ct.isCombiningChar(eFirst)))

                    && (nNameLength < 255));
        }

        if (nNameLength != 0) {
            String strTarget = new String(m_ps.m_chars, m_ps.m_nNext, nNameLength);

            app.sheet.DrawingContext sheetThis = m_sheet;

            // In create-missing mode a local name is routed through a context on the current
            // sheet, as if it had a sheet prefix.
            if ((fbr == null) && (m_bCreateMissing)) {
                int iSheet = m_sheet.getSheetNumber();
                m_iSupSheet1 = iSheet;
                m_iSupSheet2 = iSheet;

                m_ecp = m_fc.getCopyContext(book, iSheet, iSheet,
                        m_book);

                fbr = m_ecp.m_supBook;
            }

            if (fbr != null) {
                // Through a supporting book, the name is scoped to a single loaded sheet; a sheet
                // range or an unloaded book gives book scope (null).
                sheetThis = ((m_iSupSheet2 >= 0) && (m_iSupSheet2 == m_iSupSheet1) && (fbr.m_book != null)) ?
                        fbr.m_book.getSheetImpl(m_iSupSheet2) : null;
            }

            if (book == null) {
                // A book with no loaded workbook is reached only in define-names mode.
                if (!m_bDefineNames) {
                    throw new AssertionError();
                }

                reportBadFormula(strTarget, fbr, sheetThis);
                m_ps.skip(nNameLength);

                m_ps.clipWhiteSpace();

                bResult = true;

                // A call to a name in an unloaded book is written as an external name with
                // function number 255; m_eToken becomes 34, one of the values parseToken's
                // function case lists.
                if (m_ps.getNextWeightWithoutAdvance() == 40) {
                    m_posFunc = FormulaPosition.m_funcs[255];
                    m_eToken = 57;
                    m_nam = null;

                    emitName(true);

                    m_eToken = 34;
                }
            } else {
                m_nam = book.findBestDefinedName(strTarget, sheetThis);

                if (m_nam == null) {
                    // In define-names mode an unknown name is created empty and looked up again;
                    // if creation throws, m_nam stays null and the name counts as not found.
                    if (m_bDefineNames) {
                        try {
                            book.setDefinedName(null, null, 0, 0, strTarget, null,
                                    book.getGroup().getBasicLocaleInfo(536870912));

                            m_nam = book.findBestDefinedName(strTarget, sheetThis);
                        }
                        catch (XmlParseException e) {
                        }
                    }
                }

                if (m_nam != null) {
                    m_ps.skip(nNameLength);

                    if (fbr != null) {
                        DefinedName nam = m_nam;

                        // A name in this book needs no unresolved entry; a name in another book is
                        // written through its entry, and m_nam is cleared.
                        if (fbr.m_book == m_book) {
                            m_bad = null;
                        } else {
                            m_bad = fbr.addBadFormula(book.getGroup(), strTarget,
                                    (sheetThis != null) ? sheetThis.getSheetNumber() : -1);
                            m_nam = null;
                        }

                        // A book-level name reached through a sheet context is switched to a
                        // whole-book context (-2, -2).
                        if ((nam.m_sheet == null)
                                && ((m_ecp.m_iSupSheet1 != -2)
                                || (m_ecp.m_iSupSheet2 != -2))) {
                            m_ecp = m_fc.getCopyContext(fbr.m_book, -2, -2,
                                    m_book);
                        }

                        m_eToken = 89;
                    } else {
                        m_eToken = 67;
                    }

                    bResult = true;

                    if (m_ps.getNextWeightWithoutAdvance() == 40) {
                        if (fbr != null) {
                            m_posFunc = FormulaPosition.m_funcs[255];
                            emitName(true);
                        } else if ((m_posFunc = FormulaPosition.getAddin(m_fl, strTarget, m_fc.m_group)) != null
                                && !m_nam.isKnownName()) {

                            m_eToken = 57;
                            m_ecp = m_fc.getSupBookContext(m_fc.addSupBook(null, true, "", m_book), -2, -2);

                            m_bad = m_ecp.m_supBook.addBadFormula(book.getGroup(), strTarget, -1);
                            m_nam = null;

                            emitName(true);
                        } else {
                            m_posFunc = FormulaPosition.m_funcs[255];
                            emitName(false);
                        }

                        m_eToken = 34;
                    }


                }
                else if ((fbr == null)) {
                    m_ps.skip(nNameLength);

                    m_ps.clipWhiteSpace();
                    if (m_ps.getNextWeightWithoutAdvance() == 40)
                    {
                        if ((m_posFunc = FormulaPosition.getAddin(m_fl, strTarget, m_fc.m_group)) != null) {
                            m_eToken = 57;
                            m_ecp = m_fc.getSupBookContext(m_fc.addSupBook(null, true, "", m_book), -2, -2);

                            m_bad = m_ecp.m_supBook.addBadFormula(book.getGroup(), strTarget, -1);
                            m_nam = null;

                  
                            emitName(true);
                            bResult = true;

                            m_eToken = 34;
                        }
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Reads a table reference, either a table name with an optional bracketed part, or a bare
     * bracketed part inside the table that holds the current cell. On success m_ref holds the
     * converted range, m_ecp a context on the table's sheet and m_eToken 6424; otherwise the
     * position goes back. For "Table1[Col]", "Col" is converted and four characters are skipped,
     * the closing ']' included.
     */
    boolean matchTableRef(Workbook book, SupBook fbr)
    {
        boolean bResult = false;
        int nNameLength = 0;
        int nMark = m_ps.m_nNext;
        int nTableLength = 0;
        Table tt = null;
        boolean bBracket = true;

        short eFirst = m_ps.getNextWeightWithoutAdvance();

        if (eFirst == 91)
        {
            // A bare '[' counts only when the current cell lies inside a table, which is then the
            // table used.
            if (m_nmmTables.isContainCell(m_nRow, m_nCol))
            {
                tt = m_nmmTables.getTable(m_nRow, m_nCol);
                m_ps.advance();
                nTableLength = bracketSpan(m_ps.m_nNext, m_ps.m_nNext) - m_ps.m_nNext;
            }
        }
        else
        {
            if ((eFirst == 95) || (eFirst == 92) || (m_ct.isLetter(eFirst))) {
                do {
                    eFirst = m_ps.getWeightFromOffset(++nNameLength);
                }

                while (((m_ct.isLetterOrDigit(eFirst)) || (eFirst == 95) || (eFirst == 46) || (eFirst == 92) || (eFirst == 63) || (m_ct.isCombiningChar(eFirst)))

                        && (nNameLength < 255));
            }

            if (nNameLength != 0) {
                String strTarget = new String(m_ps.m_chars, m_ps.m_nNext, nNameLength);

                if (book != null) {
                    tt = m_nmmTables.getTable(strTarget);
                    if (tt != null) {
                        m_ps.skip(nNameLength);
                        bResult = true;
                        
                        m_ps.clipSpaces();
                        if (m_ps.getNextWeight() == 91) {
                            nTableLength = bracketSpan(m_ps.m_nNext, m_ps.m_nNext) - m_ps.m_nNext;
                            bResult = (nTableLength >= 0);
                        } else {
                            // a bare table name is its data; nothing follows it to skip
                            m_ps.backup();
                            bBracket = false;
                        }
                    }
                }
            }
        }

        // A negative length means no closing bracket was found, and the match fails.
        if (nTableLength >= 0 && tt != null) {
            Worksheet sheet = tt.getWorksheet();
            String tableString = new String(m_ps.m_chars, m_ps.m_nNext, nTableLength);

            StringParser ps = m_fc.m_group.getStringParser(tableString);

            CellRange2 areaT = m_nmmTables.cvtNams33Range(tt, ps, m_nRow, m_nCol);

            m_ref.set(areaT.getRow1(), areaT.getCol1(), areaT.getRow2(), areaT.getCol2());

            bResult = true;

            int iSheet = sheet.getSheetNumber();
            m_ecp = m_fc.getCopyContext(m_book, iSheet, iSheet, m_book);
            m_eToken = 6424;
            m_ps.skip(bBracket ? nTableLength + 1 : 0);
        }

        if (!bResult) {
            m_ps.m_nNext = nMark;
        }

        return bResult;
    }

    /**
     * Returns the position of the ']' that closes a bracket opened before nStart. m_ps.m_nNext is
     * moved only for the search and restored. After the outer '[' of "[[x]]", with the inner '['
     * at 10, the first ']' is at 12; the nested '[' makes the search continue from 13, giving 13,
     * so the bracketed text is "[x]".
     */
    int bracketSpan(int nStart, int nEnd) {
            int nMark = m_ps.m_nNext;

            m_ps.m_nNext = nStart;
            int r1 = m_ps.findChar((short) 91);

            m_ps.m_nNext = nEnd;
            int r2 = m_ps.findChar((short) 93);

            // nested brackets extend the span to the matching closing bracket
            if ((r1 > 0) && (r1 < r2)) {
                r2 = bracketSpan(r1 + 1, r2 + 1);
            }

            m_ps.m_nNext = nMark;
            return r2;
    }
}
