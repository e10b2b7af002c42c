/*
 * Wraps a SheetGroup for the API: the bound getters read only the group's first area, and setEntry
 * walks every sheet, then every area, then every row and column, writing the same text into each
 * cell.
 */
package app.sheet;

import app.collation.XmlParseException;

/**
 * The API handle of a SheetGroup. It reads the bounds of the group's first area and enters values
 * into every cell of its areas on each of its sheets.
 */
public class RangeApi implements SheetRangeHandle
{
	private final SheetGroup range;

	RangeApi(SheetGroup range)
	{
		this.range = range;
	}

	SheetGroup getGroup()
	{
		return range;
	}

	public int getRow1()
	{
		// -1 means the group has no areas; the other three getters report it the same way.
		return range.getAreaCount() > 0 ? range.getAreaConst(0).getRow1() : -1;
	}

	public int getCol1()
	{
		return range.getAreaCount() > 0 ? range.getAreaConst(0).getCol1() : -1;
	}

	public int getRow2()
	{
		return range.getAreaCount() > 0 ? range.getAreaConst(0).getRow2() : -1;
	}

	public int getCol2()
	{
		return range.getAreaCount() > 0 ? range.getAreaConst(0).getCol2() : -1;
	}

	/**
	 * Enters the text into each cell of each area on each sheet. A formula is parsed at each
	 * cell as it is typed, so every cell refers to the same cells. Whole rows and columns are
	 * filled up to the last cell the sheet holds.
	 */
	public void setEntry(String entry) throws XmlParseException
	{
		for (int s = 0; s < range.getSheetCount(); s++)
		{
			DrawingContext sheet = range.getSheet(s);
			for (int a = 0; a < range.getAreaCount(); a++)
			{
				SelectionArea area = range.getAreaConst(a);
				int row2 = area.getRow2();
				int col2 = area.getCol2();
				// Whole columns stop at the sheet's last row, but never above the area's first
				// row, so at least one row is written: rows 0 to the sheet maximum with last row 9
				// give rows 0 to 9.
				if (area.isWholeCols())
					row2 = Math.min(row2, Math.max(area.getRow1(), sheet.getLastRow()));
				if (area.isWholeRows())
					col2 = Math.min(col2, Math.max(area.getCol1(), sheet.getLastCol()));
				// The lock check covers the whole clipped block and runs before any cell of this
				// area is written.
				sheet.checkCellsLocked(area.getRow1(), area.getCol1(), row2, col2);
				for (int r = area.getRow1(); r <= row2; r++)
				{
					for (int c = area.getCol1(); c <= col2; c++)
						sheet.setEntry(r, c, entry);
				}
			}
		}
	}
}
