/*
 * Turns structured table references in formula text into plain cell ranges, using an ordered list
 * of table names and a map from name to Table, gathered from every sheet of a workbook or handed
 * in. cvtNams2Range rewrites the references inside a formula string and returns the new text, with
 * help from columnIndex, columnRangeRef and the two range printers. cvtNams33Range instead parses
 * the bracket part for one table into the public result fields and then calls getListArea, which
 * reads and may rewrite colFirst and colLast to build a CellRange2. After clear(), both
 * collections are null: hasTables() returns false, and any lookup that walks the map throws
 * NullPointerException.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.StringParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TableManager
{
    /**
     * Table names in the order cvtNams2Range tries them; each name is looked up in tablesByName.
     */
    private ArrayList tableNames;
    /**
     * Maps a name to its Table; the cell and index lookups walk its values in HashMap order.
     */
    private HashMap tablesByName;

    // results
    public int listIndex;
    /**
     * 0 means the whole table width, 1 means one column, and 2 means a range from colFirst to
     * colLast.
     */
    public int columns;
    /**
     * Sum of flags from the parsed items: 1 for #All, 2 for #Headers, 4 for #Data, 8 for #Totals
     * and 16 for #This Row or @. For example, #Headers with #Data gives 6.
     */
    public int rowType;
    /**
     * colFirst and colLast are offsets from the table's first column; -1 means no column has been
     * named yet.
     */
    public int colFirst;
    public int colLast;

    public TableManager(Workbook book)
    {
		// One list and one map are passed to every sheet's getNameMaps, in sheet order.
		int count = book.getSheetCount();
		ArrayList names = new ArrayList();
		HashMap namesHash = new HashMap();
		for (int i = 0; i < count; i++) {
			book.getSheetImpl(i).getListObjects().getNameMaps(names, namesHash);
		}
		this.tableNames = names;
		this.tablesByName = namesHash;
    }

    /**
     * Keeps the given collections themselves, so a later clear() also empties the caller's list
     * and map.
     */
    public TableManager(ArrayList names, HashMap namesMap)
    {
		this.tableNames = names;
		this.tablesByName = namesMap;
    }

    public void clear()
    {
		if (this.tableNames != null) {
			this.tableNames.clear();
			this.tableNames = null;
		}
		if (this.tablesByName != null) {
			this.tablesByName.clear();
			this.tablesByName = null;
		}
    }

    public boolean isContainCell(int rw, int cl)
    {
		Iterator it = this.tablesByName.values().iterator();
		while (it.hasNext()) {
			Table table = (Table) it.next();
			CellRange range = table.getLocation();
			// Bounds are inclusive on all four sides. For a table at rows 2 to 10 and columns 1 to
			// 4, cell (10, 4) is inside and (11, 4) is not.
			if (range.startRow <= rw && range.startCol <= cl && range.endRow >= rw && range.endCol >= cl) {
				return true;
			}
		}
		return false;
    }

    /**
     * When tables overlap, the one returned is the first in HashMap iteration order, which HashMap
     * does not define; null means no table holds the cell.
     */
    public Table getTable(int rw, int cl)
    {
        Iterator it = this.tablesByName.values().iterator();
        while (it.hasNext()) {
            Table table = (Table) it.next();
            CellRange range = table.getLocation();
            if (range.startRow <= rw && range.startCol <= cl && range.endRow >= rw && range.endCol >= cl)
                return table;
        }
        return null;
    }

    /**
     * Matches Table.getIndex(), not the position in tableNames; returns null if nothing matches.
     */
    public Table getTable(int tableIndex)
    {
    	Iterator it = this.tablesByName.values().iterator();
    	while (it.hasNext()) {
			Table table = (Table) it.next();
			if (table.getIndex() == tableIndex) {
				return table;
			}
    	}
    	return null;
    }
    
    public boolean hasTables()
    {
    	return this.tableNames != null && this.tableNames.size() > 0;
    }
    
    /**
     * Exact key lookup; unlike column names, no case folding is done here.
     */
    public Table getTable(String name)
    {
    	return (Table) this.tablesByName.get(name);
    }

    /**
     * Rewrites each Name[...] reference in the parser's text to a sheet range, one table name at a
     * time, and then resolves one leftover [Name] column reference against the table that holds
     * (rw, cl). Returns the rewritten formula, or the text rewritten so far if a listed name has
     * no Table in the map.
     */
    public String cvtNams2Range(StringParser p, int rw, int cl)
    {

        BiffString out = new BiffString();
        String formula = p.toString();      // source formula

        Iterator iterat = tableNames.iterator();
        while (iterat.hasNext()) {
            String tableName = (String) iterat.next();
            String tabRef = tableName;
            int nStartPos = 0;
            int index = 0;
            // Repeats while the name followed by '[' still occurs. A name with no '[' after it
            // ends the loop for that name.
            while ((nStartPos = formula.indexOf(tabRef + "[")) != -1) {
                // Each pass rebuilds the output from scratch; the p.init call below reloads the
                // parser with the new text, so the next indexOf search sees the rewritten formula.
                out.clear();
                Table tab = (Table) tablesByName.get(tableName);
                if (tab == null)
                    return formula;
                Worksheet sheet = tab.getWorksheet();
                CellRange range = tab.getLocation();
                int nChars;
                int bracketBegin;
                int bracketEnd;
                int commaPos;
                int firstLeft;
                int beginCol;
                int endCol;
                int beginRow;
                int lastCol;

                // find Table Ref "TABLE1" ( TABLE1 )
                p.advanceTo(nStartPos);
                p.clipString(tabRef);
                nChars = p.m_nFound;

                p.advanceTo(p.m_nNext);   // just past the table name
                // Positions from findChar are used as offsets into the whole formula, and
                // getString takes a start and a length, as the tail copy below shows.
                bracketBegin = p.findChar((short) '[');
                if (bracketBegin >= 0) {
                    firstLeft = p.m_nNext;
                    bracketEnd = findClosingBracket(p, bracketBegin, bracketBegin, 1);
                    p.advanceTo(firstLeft);
                    commaPos = p.findChar((short) ',');

                    // Keeps the first nChars characters of the formula ahead of the replacement.
                    out.append(p.getString(0, nChars));
                    if (commaPos != -1 && commaPos < bracketEnd) { // found "[[#This Row],[Name]]"
                        // For T1[[#This Row],[Qty]], the outer [ is at 2, the comma at 14 and the
                        // final ] at 20. The row text therefore starts at 4 with length 14 - 2 - 3
                        // = 9, which is #This Row, and the column text starts at 16 with length 20
                        // - 3 - 14 = 3, which is Qty.
                        endCol = commaPos - bracketBegin - 3;
                        String strRow = p.getString(bracketBegin + 2, endCol);
                        beginCol = commaPos + 2;
                        lastCol = bracketEnd - 3 - commaPos;
                        String strCol = p.getString(beginCol, lastCol);
                        beginRow = 0;
                        endCol = 0;
                        // Only #This Row or @ sets the row; other row text leaves row 0. In this
                        // branch the result is always a single cell in the named column.
                        if ((strRow.equalsIgnoreCase("#This Row") || strRow.equalsIgnoreCase("@"))) {
                            beginRow = rw;
                        }
                        beginCol = columnIndex(tab, strCol) + range.getCol1();
                        out.append(sheetRangeString(sheet, beginRow, beginCol, beginRow, beginCol));
                    }
                    else {
                        // find "[#Headers]", "[#Data]", "[#All]", "[#Totals]" or "[#This Row]" ref
                        beginCol = 0;
                        // Here beginRow/lastRow hold the first and last row, and beginCol/lastCol
                        // hold the first and last column, matching the argument order at the
                        // append below.
                        lastCol = 0;
                        beginRow = 0;
                        int lastRow = 0;
                        // Here only isTotalRowShown() counts, while columnRangeRef and getListArea
                        // also treat getTotalRowCount() > 0 as a totals row.
                        boolean bTotalsRow = tab.isTotalRowShown();
                        // This is the text between the outer brackets, e.g. "#Data". Any other
                        // text is taken as a column name or a column range over the data rows.
                        String strTemp = p.getString(bracketBegin + 1, bracketEnd - 1 - bracketBegin);
                        if ((strTemp.equalsIgnoreCase("#This Row") || strTemp.equalsIgnoreCase("@"))) {
                            beginRow = rw;
                            lastRow = rw;
                            beginCol = range.startCol;
                            lastCol = range.endCol;
                        }
                        else if (strTemp.equalsIgnoreCase("#All")) {
                            beginRow = range.startRow;
                            lastRow = range.endRow;
                            beginCol = range.startCol;
                            lastCol = range.endCol;
                        }
                        else if (strTemp.equalsIgnoreCase("#Data")) {
                            // With the table at rows 5 to 20 and a totals row shown, #Data covers
                            // rows 6 to 19; without totals it covers rows 6 to 20.
                            beginRow = range.startRow + 1;
                            beginCol = range.startCol;
                            lastCol = range.endCol;
                            if (bTotalsRow)
                                lastRow = range.endRow - 1;
                            else
                                lastRow = range.endRow;
                        }
                        else if (strTemp.equalsIgnoreCase("#Headers")) {
                            beginRow = range.startRow;
                            lastRow = range.startRow;
                            beginCol = range.startCol;
                            lastCol = range.endCol;
                        }
                        else if (strTemp.equalsIgnoreCase("#Totals")) {
                            beginRow = range.endRow;
                            lastRow = range.endRow;
                            beginCol = range.startCol;
                            lastCol = range.endCol;
                        }
                        else {
                            // Any other text is one or two column names. [Qty]:[Price] splits at
                            // the colon into two names, and a name with no colon is used for both
                            // ends, which gives one column over the data rows.
                            int sep = strTemp.indexOf(':');
                            String strCol1 = trimBrackets(sep > 0 ? strTemp.substring(0, sep) : strTemp);
                            String strCol2 = trimBrackets(sep > 0 ? strTemp.substring(sep + 1) : strTemp);
                            beginRow = range.startRow + 1;
                            lastRow = bTotalsRow ? range.endRow - 1 : range.endRow;
                            beginCol = columnIndex(tab, strCol1) + range.startCol;
                            lastCol = columnIndex(tab, strCol2) + range.startCol;
                        }
                        out.append(sheetRangeString(sheet, beginRow, beginCol, lastRow, lastCol));
                    }
                    // Copies everything after the closing bracket, so text that follows the
                    // reference is kept.
                    out.append(p.getString(bracketEnd + 1, p.m_nLength - bracketEnd - 1));
                    formula = out.toString();
                    p.init(formula);
                }
                else
                    break;
            }
        }
        // column Ref "[Name]" ( [Name] )
        int bracketBegin = p.findChar((short) '[');
        // Only the first [ the parser finds after the table-name passes is tried. When
        // columnRangeRef returns null, for example when no column of the holding table has that
        // name, the formula is left as it was.
        if (bracketBegin >= 0) {
            int firstLeft = p.m_nNext;
            int bracketEnd = findClosingBracket(p, bracketBegin, bracketBegin, 1);
            if (bracketEnd != -1) {
                String strColName = p.getString(bracketBegin + 1, bracketEnd - 1 - bracketBegin);
                String colRange = columnRangeRef(strColName, rw, cl);
                if (colRange != null) {
                    out.clear();
                    out.append(p.getString(0, bracketBegin));
                    out.append(colRange);
                    out.append(p.getString(bracketEnd + 1, p.m_nLength - bracketEnd - 1));
                    formula = out.toString();
                    p.init(formula);
                }
            }
        }
        return formula;
    }
    //
    // given the column name of a ref like Table1[CName] - returns a range ref to the column
    // of the table that holds the cell
    //
    private String columnRangeRef(String colName, int rw, int cl)
    {

        String formula = null;
        Table tab;
        CellRange range;
        String tabName;
        boolean bTotalsRow;
        int columnIndex;
        Worksheet sheet;
        ArrayList tabColumns;

        // Only the table whose range holds (rw, cl) is searched; the loop walks tableNames just to
        // reach it.
        Table holder = getTable(rw, cl);
        Iterator it = tableNames.iterator();
        while (it.hasNext()) {
            tabName = (String) it.next();
            tab = (Table) tablesByName.get(tabName);
            if (tab != holder)
                continue;
            range = tab.getLocation();
            tabName = tab.getName();
            bTotalsRow = tab.isTotalRowShown();
            bTotalsRow = (bTotalsRow || (tab.getTotalRowCount() > 0));
            sheet = tab.getWorksheet();
            tabColumns = tab.getColumns();
            for (int i = 0; i < tabColumns.size(); i++) {
                TableColumn col = (TableColumn) tabColumns.get(i);
                // Column names match case-insensitively, and the first match gives absolute column
                // i + startCol.
                if (col.getName().equalsIgnoreCase(colName)) {
                    columnIndex = i + range.startCol;
                    // On the totals row, the reference becomes the column's data rows, printed
                    // without a sheet and with no anchoring. For a table at rows 5 to 20 with
                    // totals, column offset 1 and startCol 2, rw 20 gives rows 6 to 19 of column
                    // 3, while rw 10 gives just cell (10, 3) with the sheet.
                    if (bTotalsRow && rw == range.endRow) {
                        formula = rangeString(range.startRow + 1, columnIndex, range.endRow - 1, columnIndex);
                        return formula;
                    }
                    formula = sheetRangeString(sheet, rw, columnIndex, rw, columnIndex);
                    return formula;
                }
            }
        }
        // Null when no table holds the cell or no column name matches.
        return formula;
    }

    /**
     * Returns the column's offset from the table's first column, not a sheet column, so callers
     * add the start column. The name is unescaped and then matched case-insensitively, and an
     * unknown name returns 0, the same as a match on the first column.
     */
    private int columnIndex(Table table, String colName)
    {
        CellRange range = table.getLocation();
        colName = unescapeName(colName);
        String tabName = table.getName();
        boolean bTotalsRow = table.isTotalRowShown();
        Worksheet sheet = table.getWorksheet();
        ArrayList tabColumns = table.getColumns();
        int columnIndex = range.startCol;
        for (int i = 0; i < tabColumns.size(); i++) {
            TableColumn col = (TableColumn) tabColumns.get(i);
            if (col.getName().equalsIgnoreCase(colName))
                return i;
        }
        return 0;
    }

    /**
     * Undoes escapeName: a quote drops out and the character after it is kept as is, so a'[b gives
     * a[b and '' gives a single quote. A quote at the very end stays.
     */
    private static String unescapeName(String s)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'' && i + 1 < s.length()) {
                ++i;
                ch = s.charAt(i);
                switch (ch) {
                    case '\'':
                    case ']':
                    case '[':
                    case '#':
                        builder.append(ch);
                        break;

                    default:
                        builder.append(ch);
                        break;
                }
            }
            else
                builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * An index past the end is clamped to the last column, so 9 on a four-column table gives index
     * 3. A table with no columns makes the index -1, and ArrayList.get then throws. The name is
     * returned escaped.
     */
    public String getColName(Table tab, int dwCol)
    {
        ArrayList tabColumns = tab.getColumns();
        if (dwCol >= tabColumns.size())
            dwCol = tabColumns.size() - 1;
        TableColumn col = (TableColumn) tabColumns.get(dwCol);

        return escapeName(col.getName());
    }

    /**
     * Puts a quote before each ', ], [ and #, so Q[1] becomes Q'[1']; unescapeName reverses this.
     */
    private static String escapeName(String s)

    {

        StringBuilder builder = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\'':
                case ']':
                case '[':
                case '#':
                    builder.append('\'');
                    break;
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Looks for the ] matching the [ at nPos, returning its position or -1. It finds the next [
     * after nPos and the next ] after nStartOffset; when that [ comes first, a nested pair lies in
     * between, and the search recurses from that pair to skip it. For T[[A]:[B]], it skips [A],
     * then [B], and ends at the outer ]. nLevel is passed along but never changes the result.
     */
    private int findClosingBracket(StringParser p, int nPos, int nStartOffset, int nLevel)
    {
        // find the  matching ']' i.e. pair
        // "Table1[[CName1]:[CName2]]"

        int result = -1;
        p.advanceTo(++nPos);
        int nBracketBegin = p.findChar((short) '[');
        p.advanceTo(++nStartOffset);
        int nBracketEnd = p.findChar((short) ']');
        if (nBracketBegin < nBracketEnd && nBracketBegin != -1) {
            int myOffset = 0;
            myOffset = findClosingBracket(p, nBracketBegin, nBracketEnd, nLevel++);
            nBracketEnd = myOffset;

        }
        result = nBracketEnd;
        return result;
    }

    /**
     * Prints the area with no sheet name and every anchoring flag false.
     */
    private static String rangeString(int beginRow, int beginCol, int lastRow, int lastCol)
    {
        BiffString buf = new BiffString();
        boolean rowAnchored = false;
        boolean columnAnchored = false;

        CellRefs.formatArea(beginRow, beginCol, lastRow, lastCol, rowAnchored, columnAnchored, rowAnchored, columnAnchored, false, buf);

        return buf.toString();
    }

    /**
     * Prints the area with its sheet, anchoring the columns but not the rows.
     */
    private static String sheetRangeString(Worksheet sheet, int beginRow, int beginCol, int lastRow, int lastCol)
    {

        BiffString buf = new BiffString();
        boolean rowAnchored = false;
        boolean columnAnchored = true;

        CellRefs.formatArea(sheet, beginRow, beginCol, lastRow, lastCol, rowAnchored, columnAnchored, rowAnchored, columnAnchored, false, buf);

        return buf.toString();
    }

    // remove leading and trailing brackets "[" "]"

    private String trimBrackets(String s1)
    {
        // Strips one bracket pair only when the trimmed text is longer than two characters and
        // both starts with [ and ends with ]. So " [Qty] " gives Qty, while [] comes back
        // unchanged.
        String data = s1.trim();
        int nLen = data.length();
        if (nLen > 2 && data.charAt(0) == '[' && data.charAt(nLen - 1) == ']') {
            return data.substring(1, nLen - 1);
        }
        else
            return data;
    }
    //
    // given a structured refence like
    //
    // tablename[[col1]:[col2]]
    // tablename[[#all]:[colreference]]
    //
    // return a cell range struct that describes this range or sub-range
    //
    public CellRange2 cvtNams33Range(Table tab, StringParser p, int rw, int cl)
    {

        BiffString out = new BiffString();
        p.toString();

        int nCommaBegin = 0;
        int nCommaCount = 0;
        String data;
        String strCurData;
        int nRangeSepPos;
        out.clear();
        // Every result field is reset before parsing, so nothing from an earlier call carries
        // over; colFirst and colLast start at -1.
        listIndex = tab.getIndex();
        rowType = 0;
        columns = 1;
        colFirst = -1;
        colLast = -1;
        // format of input string "NAME[[cName1]:[cName2]],[[cName3]:[cName4]]...
        p.advanceTo(nCommaBegin);
        do {
            nCommaCount++;   // count the number of "," segments
            // Splits the input at commas: each segment runs from the parser position to the next
            // comma or to the end, and skip(1) below steps over the comma.
            nCommaBegin = p.findChar((short) ',');
            int nLen = p.m_nLength - p.m_nNext;
            if (nCommaBegin != -1)  // not the last segment "[[cName1]:[cName2]],"
                strCurData = p.getString(nCommaBegin - p.m_nNext);
            else                    //  the last segment "[[cName3]:[cName4]]"
                strCurData = p.getString(nLen);
            nRangeSepPos = strCurData.indexOf(':');
            
            // A colon makes the segment a column range, and each side is trimmed of brackets and
            // resolved to an offset. With columns Qty, Price and Tax, the segment [Qty]:[Tax]
            // gives colFirst 0 and colLast 2.
            if (nRangeSepPos > 0) {  // column range "[[cName1]:[cName2]]"
                columns = 2;
                int nLen1 = 1;
                int nLen2 = nRangeSepPos;
                // colFirst column index
                String strCol1 = strCurData.substring(0, nLen2);
                strCol1 = trimBrackets(strCol1);
                colFirst = columnIndex(tab, strCol1);
                nLen1 = nRangeSepPos + 1;
                String strCol2 = strCurData.substring(nLen1);
                strCol2 = trimBrackets(strCol2);
                colLast = columnIndex(tab, strCol2);
            }
            else {
                data = strCurData;
                data = trimBrackets(data);

                // Keywords add their flag to rowType, so several segments combine:
                // [#Headers],[#Data] gives 2 + 4 = 6.
                if (data.equalsIgnoreCase("#This Row") || data.equalsIgnoreCase("@"))
                    rowType += 16;
                else if (data.equalsIgnoreCase("#All"))
                    rowType += 1;
                else if (data.equalsIgnoreCase("#Data"))
                    rowType += 4;
                else if (data.equalsIgnoreCase("#Headers"))
                    rowType += 2;
                else if (data.equalsIgnoreCase("#Totals"))
                    rowType += 8;
                else if (data.startsWith("@")) {
                    // [@Col] is the short form of [[#This Row],[Col]].
                    rowType += 16;
                    // @Qty also names a single column, so colFirst and colLast both take its
                    // offset.
                    colLast = columnIndex(tab, trimBrackets(data.substring(1)));
                    colFirst = colLast;
                }
                else if (data.length() > 0) {
                    // name is probably a column name;
                    colLast = columnIndex(tab, data);
                    colFirst = colLast;
                }
                else {
                    // An empty segment adds nothing and asks for the whole table width.
                    rowType += 0;
                    columns = 0;
                }
            } // end of else this column or just name
            p.skip(1);  // skip past ","
        } while (p.atEnd() == false); // end of main parsing

        // Row items with no column, such as a lone [#Headers] or [#Data], cover the full table width.
        if (colFirst == -1 && colLast == -1)
            columns = 0;  // just headers or totals row and no sub columns

        // getListArea reads the colFirst and colLast fields that were just set.
        CellRange2 range = getListArea(tab, columns, rowType, rw);
        return range;
    }

    //
    // convert rowType, columns type and column indices to a real range.
    //

    public CellRange2 getListArea(Table tab, int columns, int rowType, int currRow)
    {

        // Needs colFirst and colLast set beforehand, as cvtNams33Range does, and may overwrite
        // them; the columns argument hides the field of that name.
        Worksheet sheet = tab.getWorksheet();
        CellRange range = tab.getLocation();
        boolean bRowStripes = tab.isRowStripes();
        boolean bColumnStripes = tab.isColumnStripes();
        boolean bTotalRow = tab.isTotalRowShown();
        // A totals row counts when it is shown or when getTotalRowCount() is above zero.
        bTotalRow = (bTotalRow || tab.getTotalRowCount() > 0);
        CellRange2 areaRange = new CellRange2();
        int beginRow = 0;
        int lastRow = 0;
        int beginCol = range.getCol1();
        int lastCol = range.getCol2();

        // Only the sums handled below are mapped. Any other sum, such as 10 from #Headers with
        // #Totals, prints a message and leaves the rows at 0 to 0.
        if (rowType == 0 || rowType == 4) {// just the data
            // The data rows start below the header row.
            beginRow = range.getRow1() + 1;
            lastRow = bTotalRow ? range.getRow2() - 1 : range.getRow2();
        }
        else if (rowType == 1) { //all
            beginRow = range.getRow1();
            lastRow = range.getRow2();
        }
        else if (rowType == 2) {	// just the header
            beginRow = range.getRow1();
            lastRow = range.getRow1();
        }
        else if (rowType == 6) { //headers and data
            // For headers and data with the table at rows 5 to 20 and a totals row, this gives
            // rows 5 to 19.
            beginRow = range.getRow1();
            lastRow = bTotalRow ? range.getRow2() - 1 : range.getRow2();
        }
        else if (rowType == 8) {	// just the total row
            beginRow = range.getRow2();
            lastRow = range.getRow2();
        }
        else if (rowType == 12) {	// data and totals
            beginRow = range.getRow1() + 1;
            lastRow = range.getRow2();
        }
        else if (rowType == 16) {		// This Row
            beginRow = currRow;
            lastRow = currRow;
        }
        else
            System.out.println("rowTypeN0");

        // With columns 0, the area spans the full width: for columns 2 to 6, the offsets run from
        // 0 to 4.
        if (columns == 0) { // no column selected - whole table width
            colFirst = 0;
            colLast = range.getCol2() - range.getCol1() ;
        }
        if (colFirst == -1) // just the subtable name
            colFirst = 0;
        if (colLast == -1) // just the subtable name
            colLast = range.getCol2() - range.getCol1();

        // Offsets become sheet columns here: with the table starting at column 2, colFirst 1 and
        // colLast 1 give column 3 only.
        areaRange.set(beginRow, range.getCol1() + colFirst, lastRow, range.getCol1() + colLast);

        return areaRange;
    }
}
