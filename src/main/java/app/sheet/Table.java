/*
 * Represents a table over a worksheet rectangle, with one TableColumn per sheet column, each named
 * by the text in the rectangle's first row. addCalculatedColumn widens the rectangle by one column
 * and fills it. setTotalRow adds or removes a trailing total row tracked by totalRowCount, and
 * setColumnTotalsFunc writes a subtotal formula into that row. These methods edit the shared
 * location object and the worksheet directly; exceptions from the sheet are printed and swallowed,
 * so a failed write leaves earlier changes in place.
 */
package app.sheet;

import com.selnotia.enums.TableBuiltInStyles;

import java.util.ArrayList;

import app.collation.XmlParseException;

public class Table implements com.selnotia.ITable {
    private String name;
    private String displayName;
    private CellRange location;
    private Worksheet worksheet;

    private boolean columnStripes;
    private boolean rowStripes;
    private String tableType = "worksheet";
    private int index;
    private int insertRowShift;
    private ArrayList columns;
    private boolean totalRowShown = false;
    /**
     * setTotalRow keeps this at 0 or 1, but setTotalRowCount can store any value, and
     * setColumnTotalsFunc only checks that it is above 0.
     */
    private int totalRowCount = 0;
    private TableBuiltInStyles tableBuiltInStyles;
    /**
     * Reset to null whenever setLocation replaces the range.
     */
    public String AutoFilterStream;

    public Table(String name, CellRange location, int index) {
        // The sheet comes from the range's first sheet and is fixed here; the worksheet field is
        // never reassigned.
        this.worksheet = (Worksheet) location.getSheet1();
        this.name = name;
        this.displayName = name;
        this.location = location;
        this.index = index;

        int row1 = location.getRow1();

        columns = new ArrayList();
        int col2 = location.getCol2();
        for (int i = location.getCol1(); i <= col2; i++) {
            String colName = worksheet.getText(row1, i);
            // Each column gets a 1-based table position and a 1-based sheet column; a range
            // starting at sheet column 2 gives its first column position 1 and index 3.
            TableColumn column = new TableColumn(colName, columns.size() + 1, this, i + 1);
            columns.add(column);
        }
    }

    public void addCalculatedColumn(String name, String formula) {
        int collast = location.getCol2();
        // collast + 2 is the 1-based index of the column just past the range: collast 4 gives
        // index 6, which is sheet column 5, and setCol2 then brings that column into the range.
        TableColumn column = new TableColumn(name, columns.size() + 1, this, collast + 2);
        columns.add(column);

        location.setCol2(location.getCol2() + 1);
        column.setCalculatedFormula(formula);
        Worksheet worksheet = (Worksheet) location.getSheet1();
        try {
            int rowfirst = location.getRow1();
            int rowsecond = location.getRow2();
            location.getCol1();
            int colsecond = location.getCol2();

            // Header text goes in the first row; every later row through row2 gets the formula,
            // including a total row if one exists.
            worksheet.setText(rowfirst, colsecond, name);
            for (int i = rowfirst + 1; i <= rowsecond; i++) {
                worksheet.setFormula(i, colsecond, formula);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If several columns match, ignoring case, the last match is used. id indexes
     * AggregateFunction.values(). The formula goes into the cell at row2 in the column's sheet
     * column (its 1-based index - 1), and
     * only when id is nonzero and a total row exists.
     */
    public void setColumnTotalsFunc(String colname, int id) {
        TableColumn column = null;
        for (int i = 0; i < columns.size(); i++) {
            TableColumn column1 = (TableColumn) columns.get(i);
            if (column1.getName().equalsIgnoreCase(colname)) {
                column = column1;
            }
        }
        // A name that matches no column leaves column null, so this call throws
        // NullPointerException; an id outside AggregateFunction.values() throws on the next line.
        column.setTotalcalculation(id);
        int function = AggregateFunction.values()[id].getFuncId();
        // getIndex is 1-based, hence the -1 to reach the sheet column.
        CellRange totalrange = new CellRange(location.getRow2(), column.getIndex() - 1, location.getSheet1());
        Worksheet worksheet = (Worksheet) totalrange.getSheet1();
        if (id != 0 && totalRowCount > 0) {
            // For example, a function id of 9 and column Sales yield subtotal(9,[Sales]).
            String formula = "subtotal(" + function + ",[" + colname + "])";
            try {
                worksheet.setFormula(totalrange.getRow1(), totalrange.getCol1(), formula);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * totalRowCount tracks the state, so repeating the same call does nothing. Adding grows
     * location by one row and writes "Total" in its first column. Removing clears that row and shrinks
     * location by one.
     */
    public void setTotalRow(boolean b, String name) {
        Worksheet worksheet = (Worksheet) location.getSheet1();
        try {
            if (totalRowCount == 0 && b) {
                totalRowCount = 1;
                // row2 grows first, so it addresses the new row when "Total" is written.
                location.setRow2(location.getRow2() + 1);
                worksheet.setText(location.getRow2(), location.getCol1(), "Total");
            } else if (totalRowCount > 0 && !b) {
                totalRowCount = 0;
                // Clears before shrinking, so row2 still points at the total row being removed.
                worksheet.clearRange(location.getRow2(), location.getCol1(), location.getRow2(), location.getCol2(),(short)7);
                location.setRow2(location.getRow2()-1);
            }
        } catch (XmlParseException e) {
            e.printStackTrace();
        }
    }

    public TableBuiltInStyles getTableBuiltInStyles() {
        return tableBuiltInStyles;
    }

    public void setTableBuiltInStyles(TableBuiltInStyles firstColTableStyle) {
        this.tableBuiltInStyles = firstColTableStyle;
    }

    public ArrayList getColumns() {
        return columns;
    }

    public boolean isColumnStripes() {
        return columnStripes;
    }

    public void setColumnStripes(boolean columnStripes) {
        this.columnStripes = columnStripes;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tabletype) {
        this.tableType = tabletype;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayname) {
        this.displayName = displayname;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getInsertRowShift() {
        return insertRowShift;
    }

    public void setInsertRowShift(int insertRowShift) {
        this.insertRowShift = insertRowShift;
    }

    public CellRange getLocation() {
        return location;
    }

    public void setLocation(CellRange location) {
        this.location = location;
        this.AutoFilterStream = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRowStripes() {
        return rowStripes;
    }

    public void setRowStripes(boolean rowStripes) {
        this.rowStripes = rowStripes;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public boolean isTotalRowShown() {
        return totalRowShown;
    }

    public void setTotalRowShown(boolean totalRowShown) {
        this.totalRowShown = totalRowShown;
    }

    public Worksheet getWorksheet() {
        return worksheet;
    }
}
