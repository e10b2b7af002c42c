/*
 * first sets the book and the direction and lands on the first formula cell; next goes on scanning
 * from the current row and column. startSheet picks the next sheet that exists in the walk's
 * direction and sets row and col just outside its first cell. findFormula scans from there and
 * calls startSheet again whenever a sheet runs out. Once the walk has ended, sheet is null and
 * next keeps giving false.
 */
package app.sheet;

/**
 * A walk over the formula cells of one book: sheet by sheet, row by row and column by column,
 * forward from the first sheet or backward from the last. It stands on one formula cell at a
 * time.
 */
public class FormulaPosition
{
	private Workbook book;
	private boolean forward;
	private int sheetIndex = -1;
	private int row;
	private int col;
	private Worksheet sheet;
	private Cell cell;

	public FormulaPosition()
	{
	}

	/**
	 * Stands on the first formula cell of the book in the given direction; false when it has
	 * none.
	 */
	public boolean first(Workbook book, boolean forward)
	{
		this.book = book;
		this.forward = forward;
		// For an empty book going backward this gives -1, which startSheet turns down at once.
		sheetIndex = forward ? 0 : book.getSheetCount() - 1;
		sheet = null;
		cell = null;
		if (!startSheet())
			return false;
		return findFormula();
	}

	/**
	 * Moves to the next formula cell; false when the book has no more.
	 */
	public boolean next()
	{
		// Before first, or after the walk has ended, there is nowhere to go on from.
		if (book == null || sheet == null)
			return false;
		return findFormula();
	}

	// the sheet at sheetIndex, or the next one in the walk that exists
	private boolean startSheet()
	{
		while (sheetIndex >= 0 && sheetIndex < book.getSheetCount()) {
			sheet = book.getSheetImpl(sheetIndex);
			if (sheet != null) {
				row = forward ? 0 : sheet.getRowCount() - 1;
				// col sits just before the first cell to scan: -1 going forward, and going
				// backward a value that findFormula clamps to the row's size.
				col = forward ? -1 : Integer.MAX_VALUE;
				return true;
			}
			sheetIndex += forward ? 1 : -1;
		}
		sheet = null;
		cell = null;
		return false;
	}

	// moves past the current place (a new sheet starts before its first cell) to the next cell
	// that has a formula
	private boolean findFormula()
	{
		while (sheet != null) {
			while (forward ? row < sheet.getRowCount() : row >= 0) {
				RowData r = sheet.getUncheckedRow(row);
				if (r != null) {
					// Forward resumes right after the last hit, backward right before it; min
					// clamps a start past the row to its last cell, e.g. col MAX_VALUE in a row of
					// 5 cells gives c = 4.
					int c = forward ? col + 1 : Math.min(col, r.getSize()) - 1;
					for (; forward ? c < r.getSize() : c >= 0; c += forward ? 1 : -1) {
						Cell x = r.getCell(c);
						if (x != null && x.isFormula()) {
							col = c;
							cell = x;
							return true;
						}
					}
				}
				row += forward ? 1 : -1;
				col = forward ? -1 : Integer.MAX_VALUE;
			}
			sheetIndex += forward ? 1 : -1;
			if (!startSheet())
				return false;
		}
		return false;
	}

	public Worksheet getSheet()
	{
		return sheet;
	}

	public Cell getCell()
	{
		return cell;
	}

	public int getRow()
	{
		return row;
	}

	public int getCol()
	{
		return col;
	}

	/**
	 * The cell holding the formula.
	 */
	public FormulaContainer getFormulaContainer()
	{
		return cell;
	}
}
