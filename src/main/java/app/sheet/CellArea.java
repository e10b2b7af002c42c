/*
 * Adds no state or behaviour to CellRange2; its constructors pass straight through, and a
 * CellRange2.Array of CellArea yields a CellArea[].
 */
package app.sheet;

/**
 * A rectangle of cells handed between the book and its callers, such as one area of a selection
 * or one range of a conditional format.
 */
public class CellArea extends CellRange2
{
	public CellArea()
	{
	}

	public CellArea(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		super(nRow1, nCol1, nRow2, nCol2);
	}

	public CellArea(CellRange2 src)
	{
		super(src);
	}
}
