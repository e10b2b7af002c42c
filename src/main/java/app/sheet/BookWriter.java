/*
 * Holds the state a book writer builds before writing parts. prepareBook takes the book from the
 * model and fixes font and format numbering. m_strings gathers cell text unless inline mode is on.
 * topLeft gives the anchor cell that rules spanning several areas are written from.
 */
package app.sheet;

import app.packaging.PackageArchive;

/**
 * What the .xlsx and .xlsb book writers share: the book being written, its shared strings in
 * order of first use and the choice of writing cell text inline.
 */
abstract class BookWriter extends BaseReader
{
	/** The actions a sheet protection allows or locks, in the order both formats list them. */
	static final int[] PROTECTION_FLAGS = {
		Worksheet.RWSheetImpl.eObjects, Worksheet.RWSheetImpl.eScenarios,
		Worksheet.RWSheetImpl.eFormatCells, Worksheet.RWSheetImpl.eFormatColumns,
		Worksheet.RWSheetImpl.eFormatRows, Worksheet.RWSheetImpl.eInsertColumns,
		Worksheet.RWSheetImpl.eInsertRows, Worksheet.RWSheetImpl.eInsertHyperlinks,
		Worksheet.RWSheetImpl.eDeleteColumns, Worksheet.RWSheetImpl.eDeleteRows,
		Worksheet.RWSheetImpl.eSelectLockedCells, Worksheet.RWSheetImpl.eSort,
		Worksheet.RWSheetImpl.eAutoFilter, Worksheet.RWSheetImpl.ePivotTables,
		Worksheet.RWSheetImpl.eSelectUnlockedCells
	};

	/**
	 * False by default, so text goes to the shared strings until setInlineMode(true).
	 */
	protected boolean m_bInline;
	/**
	 * null until prepareBook runs, so that call must come before anything reads it.
	 */
	protected Workbook m_book;

	/**
	 * One table per writer, filled as cells are written.
	 */
	protected final SharedStrings m_strings = new SharedStrings();

	BookWriter(PackageArchive pa, WorkbookModel model)
	{
		super(pa, model);
	}

	/** Cell text goes into the cells themselves instead of the shared strings part. */
	public void setInlineMode(boolean inline)
	{
		m_bInline = inline;
	}

	/** The first row and the first column of the areas, { row, col }: where relative references of rules start. */
	static int[] topLeft(CellRange2[] areas)
	{
		// Row and column may come from different areas: areas starting at (2, 1) and (4, 0) give {
		// 2, 0 }. An empty array gives Integer.MAX_VALUE for both.
		int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE;
		for (int j = 0; j < areas.length; j++) {
			top = Math.min(top, areas[j].getRow1());
			left = Math.min(left, areas[j].getCol1());
		}
		return new int[] { top, left };
	}

	/** Takes the model's book and numbers its fonts and formats as they stand. */
	protected void prepareBook()
	{
		m_book = model.bookImpl();
		// Each table is renumbered by the same call, before any part that refers to fonts or
		// formats is written.
		m_book.m_fonts.setNewIndexToIdentity();
		m_book.m_formats.setNewIndexToIdentity();
		m_book.m_valFormats.setNewIndexToIdentity();
	}
}
