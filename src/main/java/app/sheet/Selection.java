/*
 * Keeps one pane's selection as an active cell plus a list of rectangles, each stored with its
 * smaller row and column first. Areas only pile up through setSelection. copy is the only call
 * that clears them, and it fills the list with new CellArea copies so that later changes to either
 * selection stay apart.
 */
package app.sheet;

import java.util.ArrayList;

/**
 * The selection of one pane of a sheet as a file keeps it: the active cell and the selected
 * areas. The readers set it through SheetViewInfo.getSelectionDirect, area by area, and the
 * writers read it back.
 */
public class Selection
{
	private int m_nActiveRow;
	private int m_nActiveCol;
	private final ArrayList m_areas = new ArrayList();

	public Selection()
	{
	}

	/** Makes the cell the active one. */
	public void setActive(int nRow, int nCol)
	{
		m_nActiveRow = nRow;
		m_nActiveCol = nCol;
	}

	public int getActiveRow()
	{
		return m_nActiveRow;
	}

	public int getActiveCol()
	{
		return m_nActiveCol;
	}

	/** Adds an area to the selection; the corners may come in any order. */
	public void setSelection(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		// The corners are put in order first, so (5,3) and (2,7) give rows 2 to 5 and columns 3 to
		// 7.
		m_areas.add(new CellArea(Math.min(nRow1, nRow2), Math.min(nCol1, nCol2),
			Math.max(nRow1, nRow2), Math.max(nCol1, nCol2)));
	}

	public int getAreaCount()
	{
		return m_areas.size();
	}

	public CellArea getArea(int index)
	{
		return (CellArea) m_areas.get(index);
	}

	/** Takes over the active cell and copies of the areas of src. */
	public void copy(Selection src)
	{
		m_nActiveRow = src.m_nActiveRow;
		m_nActiveCol = src.m_nActiveCol;
		// The old areas are cleared first, so the result holds only src's areas and not a mix of
		// both.
		m_areas.clear();
		for (int i = 0; i < src.m_areas.size(); i++)
			m_areas.add(new CellArea((CellArea) src.m_areas.get(i)));
	}
}
