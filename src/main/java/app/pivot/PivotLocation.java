/*
 * Describes where a pivot table lives and builds a new one on demand. One constructor takes an
 * existing range, with its sheet and top left cell from the range's bounds. The other takes a
 * source sheet, source area and start cell, which a view may still change through setSourceRange
 * and setLocation. resolve returns the bound range, or else makes a cache, a range and perhaps a
 * new sheet. If any step of that build throws, it takes them all back and restores the sheet and
 * cell it was given. After a successful resolve the range stays bound, so isExisting turns true
 * and later calls return the same range.
 */
package app.pivot;

import app.collation.XmlParseException;
import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellRef2;
import app.sheet.DrawingContext;
import app.sheet.Workbook;

/**
 * Where a pivot table is made or found: an existing table, or the source cells of a new table and
 * the cell it starts at. Without a target sheet a new sheet is inserted before the source sheet
 * and the table starts at its third row.
 */
public class PivotLocation implements PivotRangeDef
{
	/**
	 * Null until resolve succeeds or bindPivotRange is called; isExisting reports exactly whether
	 * it is set.
	 */
	private PivotRangeImpl pivotRange;
	private final DrawingContext sourceSheet;
	/**
	 * Stays null for a location made from an existing range, because that constructor never sets
	 * it.
	 */
	private CellRange2 sourceRange;
	/**
	 * Null means a new sheet is wanted; resolve replaces it with the sheet it inserts.
	 */
	private DrawingContext targetSheet;
	private int row;
	private int column;

	/**
	 * The location of an existing table.
	 */
	public PivotLocation (PivotRangeImpl pivotRange)
	{
		this.pivotRange = pivotRange;
		this.sourceSheet = pivotRange.getSheet ();
		this.targetSheet = pivotRange.getSheet ();
		// The first row and column of the bounds are the table's top left cell.
		CellRange2 bounds = pivotRange.getBounds ();
		row = bounds.getRow1 ();
		column = bounds.getCol1 ();
	}

	/**
	 * A new table of the cells area of sourceSheet, starting at cell of targetSheet; a null
	 * target sheet or a cell at -1 asks for a new sheet.
	 */
	public PivotLocation (DrawingContext sourceSheet, CellRef2 cell, DrawingContext targetSheet,
		CellArea area)
	{
		this.sourceSheet = sourceSheet;
		this.sourceRange = area != null ? new CellRange2 (area) : null;
		// A cell with a negative row drops the given target sheet, so resolve inserts a new one.
		// For example, a row of -1 leaves targetSheet null.
		this.targetSheet = cell != null && cell.getRow () >= 0 ? targetSheet : null;
		row = cell != null ? cell.getRow () : -1;
		column = cell != null ? cell.getCol () : -1;
	}

	public void bindPivotRange (PivotRangeImpl pivotRange)
	{
		this.pivotRange = pivotRange;
	}

	public boolean isExisting ()
	{
		return pivotRange != null;
	}

	public CellRange2 getSourceRange ()
	{
		return sourceRange;
	}

	public void setSourceRange (CellRange2 range)
	{
		sourceRange = range != null ? new CellRange2 (range) : null;
	}

	public int getLocationRow ()
	{
		return row;
	}

	public int getLocationColumn ()
	{
		return column;
	}

	public void setLocation (int row, int column)
	{
		// targetSheet is left as it is; a negative row or column still makes resolve insert a new
		// sheet.
		this.row = row;
		this.column = column;
	}

	// The sheet the table is on once resolved.
	public DrawingContext getLocationSheet ()
	{
		// Before resolve, with no target, this is the source sheet; once resolve inserts a sheet,
		// it is that sheet.
		return targetSheet != null ? targetSheet : sourceSheet;
	}

	/**
	 * The table of the location. An existing table is returned as it is; otherwise a cache of the
	 * source cells is made and filled, and current, when it has no cache yet, or else a new table
	 * on the target sheet is bound to it.
	 */
	public PivotRangeImpl resolve (PivotRangeImpl current) throws XmlParseException
	{
		// A bound range is returned as it is: the source is not checked and current is ignored.
		if (pivotRange != null)
			return pivotRange;
		if (sourceSheet == null || sourceRange == null)
			throw new PivotError (PivotError.eGeneric);

		// The given sheet and cell are kept so that a failed build can restore them.
		Workbook book = sourceSheet.getBook ();
		DrawingContext givenSheet = targetSheet;
		int givenRow = row, givenColumn = column;
		// A missing sheet or any negative coordinate inserts one sheet at the source sheet's
		// number, which getSheetImpl then returns. The table starts at row 2, column 0.
		if (targetSheet == null || row < 0 || column < 0)
		{
			int sheetNo = sourceSheet.getSheetNumber ();
			book.insertSheets (sheetNo, 1);
			targetSheet = book.getSheetImpl (sheetNo);
			row = 2;
			column = 0;
		}

		// The cache joins the book's pivot group before any step can fail, so the catch block must
		// remove it again.
		PivotCache cache = book.getPivotGroupImpl ().addCache ();
		// current is reused only while it has no cache; a range that already serves a cache gets a
		// new range beside it.
		PivotRangeImpl range = current != null && current.getCache () == null ?
			current : targetSheet.makePivotRange ();
		try
		{
			cache.setSheetSource (sourceSheet.getName (), sourceRange);
			range.setName (targetSheet.getPivotRangeDefaultName (null));
			// The location is the single start cell: row to row, column to column.
			range.setLocation (new CellRange2 (row, column, row, column));
			range.setCache (cache);
			// refreshSource runs last, after the range is bound to the cache. An XmlParseException
			// from any step in this block starts the rollback.
			cache.refreshSource ();
		}
		catch (XmlParseException e)
		{
			// A refused source takes back the cache, the table and the sheet made for them.
			book.removePivotCache (cache);
			// The pivot group is compacted after the cache is removed.
			book.getPivotGroupImpl ().compact ();
			// A sheet counts as made here only when it differs from the given one. Only a range
			// made here is removed; current stays on its sheet.
			if (targetSheet != givenSheet)
				book.deleteSheets (targetSheet.getSheetNumber (), 1);
			else if (range != current)
				targetSheet.removePivotRange (range);
			// With these restored, a later resolve starts again from the same inputs.
			targetSheet = givenSheet;
			row = givenRow;
			column = givenColumn;
			throw e;
		}
		// The anchor is inserted only after the cache has filled without error.
		range.insertAnchor2 ();
		pivotRange = range;
		return range;
	}
} // PivotLocation
