/*
 * Stores a resizable grid of CellValue objects in which rows and cells are allocated once and then
 * reused. rowCount and colCount mark the part in use. setSize grows the allocation and clears the
 * cells that come into use, while fastSetSize and clear only move the bounds. copy and compare
 * work cell by cell within the bounds.
 */
package app.collation;

/**
 * A matrix of cell values, as in an array constant or an array formula's result. m_rows holds
 * the rows as allocated, which may be longer than the matrix; every cell inside the matrix holds
 * a CellValue.
 */
public class CellMatrix
		extends ApiBase
{
	/**
	 * Starts with no rows allocated, so the first setSize allocates them all.
	 */
	public CellValue[][] m_rows = new CellValue[0][];

	public CellMatrix ()
	{
	}

	public int getRowCount ()
	{
		return rowCount;
	}

	public int getColCount ()
	{
		return colCount;
	}

	public CellValue getValue (
			int row,
			int col )
	{
		return m_rows[row][col];
	}

	/**
	 * The row as allocated; it may be longer than the matrix.
	 */
	public CellValue[] getRow (
			int row )
	{
		return m_rows[row];
	}

	/**
	 * How many columns are allocated in the row.
	 */
	public int getAllocedColLength (
			int row )
	{
		return (row < m_rows.length && m_rows[row] != null) ? m_rows[row].length : 0;
	}

	/**
	 * Resizes the matrix, allocating what is missing; the values inside both the old and new size
	 * are kept, new cells are empty.
	 */
	public void setSize (
			int rows,
			int cols )
	{
		// The row array only grows; rows beyond the new size keep their allocation for later
		// reuse.
		if (rows > m_rows.length) {
			CellValue[][] newRows = new CellValue[rows][];

			System.arraycopy( m_rows, 0, newRows, 0, m_rows.length );
			m_rows = newRows;
		}
		for (int r = 0; r < rows; ++r) {
			CellValue[] row = m_rows[r];

			// A row is replaced only when it is too short. Its existing CellValue objects move
			// into the new row, so no cell is lost.
			if (row == null || row.length < cols) {
				CellValue[] newRow = new CellValue[cols];

				if (row != null)
					System.arraycopy( row, 0, newRow, 0, row.length );
				// Every newly allocated slot gets its own CellValue, which keeps every cell inside
				// the matrix non-null.
				for (int c = (row != null) ? row.length : 0; c < cols; ++c)
					newRow[c] = new CellValue();
				m_rows[r] = newRow;
			}
			// Cells entering use may hold stale values from an earlier, larger size, so they are
			// cleared. For example, growing 2×2 to 3×3 clears row 2 from column 0 and rows 0 and 1
			// from column 2.
			if (r >= rowCount)
				clearRow( m_rows[r], 0 );
			else if (cols > colCount)
				clearRow( m_rows[r], colCount );
		}
		rowCount = rows;
		colCount = cols;
	}

	/**
	 * Sets the size within what is already allocated, without clearing any cell.
	 */
	public void fastSetSize (
			int rows,
			int cols )
	{
		// The caller must ensure the rows and columns are already allocated. The cells keep
		// whatever they last held.
		rowCount = rows;
		colCount = cols;
	}

	private static void clearRow (
			CellValue[] row,
			int from )
	{
		for (int c = from; c < row.length; ++c)
			row[c].clear();
	}

	@Override
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		CellMatrix src = (CellMatrix) from;

		// setSize allocates and clears; each cell then copies the source cell's type, number and
		// text.
		setSize( src.rowCount, src.colCount );
		for (int r = 0; r < rowCount; ++r)
			for (int c = 0; c < colCount; ++c)
				m_rows[r][c].copy( src.m_rows[r][c] );
	}

	@Override
	public int compare (
			CopyTarget other )
	{
		if (super.compare( other ) != 0) return 1;

		CellMatrix o = (CellMatrix) other;

		// Matrices of different sizes never compare equal, even when the cells they share match.
		if (o.rowCount != rowCount || o.colCount != colCount) return 1;
		for (int r = 0; r < rowCount; ++r)
			for (int c = 0; c < colCount; ++c)
				if (m_rows[r][c].compare( o.m_rows[r][c] ) != 0) return 1;
		return 0;
	}

	@Override
	public void clear ()
	{
		// Only the bounds are reset; the allocated cells stay for reuse by setSize.
		rowCount = 0;
		colCount = 0;
	}

	private int rowCount;
	private int colCount;
}
