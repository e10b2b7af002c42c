/*
 * Adds nothing to CellRange2; a range's getBounds returns one.
 */
package app.sheet;

/**
 * The bounding rectangle of something placed on a sheet, such as a pivot table.
 */
public class CellBounds extends CellRange2
{
	public CellBounds()
	{
	}

	public CellBounds(CellRange2 src)
	{
		super(src);
	}
}
