/*
 * Adds nothing to SheetCellIterator; the constructor passes the sheet and range straight on.
 */
package app.sheet;

/**
 * Walks the cells that exist in a range of a sheet without creating any.
 */
public class CellEnumerator extends SheetCellIterator
{
	public CellEnumerator(Worksheet sheet, CellRange2 range)
	{
		super(sheet, range);
	}
}
