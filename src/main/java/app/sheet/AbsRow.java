/*
 * A row of cells stored in an array indexed by column, with m_nSize as the used length.
 */
package app.sheet;

/**
 * A row of a sheet as a list of cells by column; slots without a cell are null.
 */
public abstract class AbsRow
{
	/** The cells by column; the array may be longer than the row's size. */
	public Cell[] m_cells = new Cell[0];

	/** How many columns the row holds (the last used column + 1). */
	int m_nSize;

	/** The cell at the column, or null. */
	public Cell getCell(int nCol)
	{
		// The bound is m_nSize, not the array length. For example, with size 3, column 5 gives
		// null even when the array has 8 slots.
		return (nCol >= 0 && nCol < m_nSize) ? m_cells[nCol] : null;
	}

	public int getSize()
	{
		return m_nSize;
	}
}
