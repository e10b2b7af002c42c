/*
 * Holds a zero-based row and column, set directly or by a reference parser through CellRefTarget,
 * with equality and hashing on both values.
 */
package app.sheet;

/**
 * The position of one cell: a zero-based row and column.
 */
public class CellRef2 implements CellRefTarget
{
	private int m_nRow;
	private int m_nCol;

	public CellRef2()
	{
	}

	public CellRef2(int nRow, int nCol)
	{
		m_nRow = nRow;
		m_nCol = nCol;
	}

	public int getRow()
	{
		return m_nRow;
	}

	public int getCol()
	{
		return m_nCol;
	}

	public void setRow(int nRow)
	{
		m_nRow = nRow;
	}

	public void setCol(int nCol)
	{
		m_nCol = nCol;
	}

	/** CellRefTarget: a single cell has one corner, so the index is not used. */
	public void setRow(int index, int nRow)
	{
		// Because the corner index is dropped, a parser that writes corner 1 overwrites the row
		// written for corner 0.
		m_nRow = nRow;
	}

	/** CellRefTarget: a single cell has one corner, so the index is not used. */
	public void setCol(int index, int nCol)
	{
		m_nCol = nCol;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof CellRef2) && ((CellRef2) o).m_nRow == m_nRow && ((CellRef2) o).m_nCol == m_nCol;
	}

	@Override
	public int hashCode()
	{
		// Example: row 1, column 2 gives 1 × 32768 + 2 = 32770.
		return m_nRow * 32768 + m_nCol;
	}

	@Override
	public String toString()
	{
		return CellRefs.formatRCNr(m_nRow, m_nCol, false);
	}
}
