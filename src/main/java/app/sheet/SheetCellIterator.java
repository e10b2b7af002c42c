/*
 * Iterates the existing cells of a sheet in rows m_nRow1 to m_nRow2 and columns m_nCol1 to
 * m_nColMax. getFirst moves to just before the first row and calls getNextRow; getNext scans right
 * in the current row and falls through to getNextRow. The public fields hold the current row,
 * column and cell between calls, and each row's last column is cut to the row's size.
 */
package app.sheet;

/**
 * Walks the cells that exist in a rectangle of one sheet, row by row and left to right; rows and
 * columns without a cell are skipped.
 */
public class SheetCellIterator
{
	public DrawingContext m_sheet;
	public RowData m_row;
	public Cell m_cell;
	public int m_nRow;
	public int m_nCol;
	public int m_nRow1;
	public int m_nRow2 = CellRange2.MAX_ROW;
	public int m_nCol1;
	/** The last column to visit in the current row: the range's last column or the row's. */
	public int m_nCol2 = CellRange2.MAX_COL;
	/** The last column of the range. */
	int m_nColMax = CellRange2.MAX_COL;

	public SheetCellIterator()
	{
	}

	public SheetCellIterator(Worksheet sheet, CellRange2 range)
	{
		m_sheet = (DrawingContext) sheet;
		if (range != null) {
			m_nRow1 = range.getRow1();
			m_nRow2 = range.getRow2();
			m_nCol1 = range.getCol1();
			m_nColMax = m_nCol2 = range.getCol2();
		}
	}

	/** Goes to the first cell; false when there is none. */
	public boolean getFirst()
	{
		// Starts one row early because getNextRow adds one before reading.
		m_nRow = m_nRow1 - 1;
		m_row = null;
		m_cell = null;
		return getNextRow();
	}

	/** Goes to the next cell; false when there is none. */
	public boolean getNext()
	{
		if (m_row != null) {
			// m_nCol2 was cut to this row's size by getNextRow, so ++m_nCol stays inside m_cells.
			while (m_nCol < m_nCol2) {
				m_cell = m_row.m_cells[++m_nCol];
				if (m_cell != null)
					return true;
			}
		}
		return getNextRow();
	}

	/** Goes to the first cell of the next row that has one in the columns. */
	public boolean getNextRow()
	{
		if (m_sheet == null)
			return false;
		// Stops at the sheet's last row even when the range runs further; a sheet with no rows
		// gives -1, so nothing is visited.
		int nRows = Math.min(m_nRow2, m_sheet.getRowCount() - 1);
		while (m_nRow < nRows) {
			m_row = m_sheet.getUncheckedRow(++m_nRow);
			if (m_row == null)
				continue;
			// For a range ending at column 10 and a row with 4 slots, only columns up to 3 are
			// visited.
			m_nCol2 = Math.min(m_nColMax, m_row.getSize() - 1);
			for (m_nCol = m_nCol1; m_nCol <= m_nCol2; m_nCol++) {
				m_cell = m_row.m_cells[m_nCol];
				if (m_cell != null)
					return true;
			}
		}
		m_row = null;
		m_cell = null;
		return false;
	}
}
