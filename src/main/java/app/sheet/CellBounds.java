package app.sheet;

/**
 * The bounding rectangle of something placed on a sheet, such as a pivot table.
 */
public class CellBounds extends CellRange2
{
	public CellBounds()
	{
	}

	public CellBounds(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		super(nRow1, nCol1, nRow2, nCol2);
	}

	public CellBounds(CellRange2 src)
	{
		super(src);
	}
}
