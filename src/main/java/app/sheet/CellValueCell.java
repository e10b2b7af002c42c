/*
 * Adds no members; the constructor hands the sheet and format straight to Cell.
 */
package app.sheet;

/**
 * A cell as the file readers and the formula cells make it: a Cell under the name the readers
 * use. It holds nothing beyond what Cell holds.
 */
public class CellValueCell extends Cell
{
	public CellValueCell(Worksheet sheet, FormatAttributes format)
	{
		super(sheet, format);
	}
}
