/*
 * A CellArea subtype that only passes its constructors on, so selection code can name its areas by
 * a type of their own.
 */
package app.sheet;

/**
 * One area of a sheet selection.
 */
public class SelectionArea extends CellArea
{
	public SelectionArea()
	{
	}

	public SelectionArea(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		super(nRow1, nCol1, nRow2, nCol2);
	}

	public SelectionArea(CellRange2 src)
	{
		super(src);
	}
}
