/*
 * Walks a rectangular block of cells in row-major order and creates any cell that is still missing
 * as it goes. Callers must call first() to position on the top-left cell before calling next(),
 * and they read the current cell from the package-visible fields. The range defaults to the whole
 * addressable grid unless a constructor narrows it.
 */
package app.sheet;

import app.collation.ApiBase;

/**
 * Iterate through a range, creating the cells that are required.
 */
class CellRangeIterator extends ApiBase {
    Worksheet sheet;
    Cell cell;
    RowData rowCells;
    
    int row;
    int col;
    private CellRange2 copy;
    private CellRange2 range;

    CellRangeIterator() {
        range = new CellRange2(0, 0, 0x3fffffff, 32767);
        copy = new CellRange2();
    }
    
    CellRangeIterator(Worksheet ws) {
        this();
        sheet = ws;
    }
    
    CellRangeIterator(Worksheet ws, int row1, int col1, int row2, int col2) {
        this(ws);
        range.set(row1, col1, row2, col2);
    }
    
    CellRangeIterator(Worksheet ws, CellRange2 rr) {
        this(ws, rr.getRow1(), rr.getCol1(), rr.getRow2(), rr.getCol2());
    }
    
    /**
     * Iteration runs over a snapshot of the range, so the bounds stay fixed for the whole pass.
     * Rows up to the last one are grown before the first row is loaded.
     */
    boolean first() {
        copy.copy(range);
        sheet.growRows(copy.getRow2());
        row = copy.getRow1();
        return loadCell();
    }
    
    /**
     * Moves to the first column of the current row. The row's cell array is grown up to the last
     * column, so the next() steps along this row index safely. A missing cell is created with the
     * sheet's format for that position and stamped with a fresh change count.
     */
    boolean loadCell() {
        rowCells = sheet.initRow(row);
        col = copy.getCol1();
        rowCells.growCells(copy.getCol2());
        cell = rowCells.m_cells[col];
        if(cell == null) {
            rowCells.m_cells[col] = cell = new Cell(sheet, sheet.getCellFormat(row, col));
            cell.setLastChangeCount(sheet.m_book.m_relatedBooks.getNewChangeCount());
        }
        return true;
    }
    
    /**
     * Returns false only after the bottom-right cell. For example, rows 2–3 by columns 1–2 visit
     * (2,1), (2,2), (3,1) and (3,2), and the fifth call returns false.
     */
    boolean next() {
        if(col == copy.getCol2()) {
            if(row == copy.getRow2())
                return false;
            row ++;
            loadCell();
        } else {
            cell = rowCells.m_cells[++col];
            if(cell == null) {
                rowCells.m_cells[col] = cell = new Cell(sheet, sheet.getCellFormat(row, col));
                cell.setLastChangeCount(sheet.m_book.m_relatedBooks.getNewChangeCount());
            }
        }
        return true;
    }
    
}
