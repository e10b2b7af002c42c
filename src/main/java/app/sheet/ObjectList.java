package app.sheet;

import app.collation.LocaleFormatSpec;
import app.collation.XmlParseException;

import java.util.ArrayList;

/**
 * The edit actions of a view (SheetController.getAction): each acts on the sheets selected in
 * the view, the sheet group, and refuses cells that a sheet's protection locks. After an edit the
 * book is recalculated when automatic recalculation is on.
 *
 * It is also the walk over the group's sheets: start, then getNext until it gives false, with
 * sheet (and currentSheet) the sheet of the step. workbook, selection and currentIndex are the
 * view's book, selection and view settings, taken at start.
 */
public class ObjectList
{
	// action flags of Worksheet.checkLocked, as RWSheetImpl numbers them
	private static final short ACTION_FORMAT_COLUMNS = 0x8;
	private static final short ACTION_FORMAT_ROWS = 0x10;

	private final ShapeOwner view;

	/** The view's book. */
	public BookHandle workbook;

	/** The view's selection. */
	public SheetSelection selection;

	/** The sheet of the current step. */
	public DrawingContext sheet;

	/** Same as sheet. */
	public DrawingContext currentSheet;

	/** The view whose settings of the sheets the steps reach. */
	public BookViewInfo currentIndex;

	private final ArrayList groupSheets = new ArrayList();
	private int step;
	private boolean protectionEnabled = true;

	public ObjectList(ShapeOwner view)
	{
		this.view = view;
	}

	// walking the sheet group

	/**
	 * Starts a walk over the sheets selected in the view; without a selected sheet the view's
	 * sheet is the group.
	 */
	public void start()
	{
		Workbook book = view.getBook();
		workbook = book;
		selection = view.getSelection();
		currentIndex = view.getBookViewInfo();
		groupSheets.clear();
		for (int j = 0; j < book.getSheetCount(); j++)
		{
			if (currentIndex != null && currentIndex.isSheetSelected(j))
				groupSheets.add(book.getSheetImpl(j));
		}
		DrawingContext active = view.getSheet();
		if (active != null && !groupSheets.contains(active))
			groupSheets.add(0, active);
		step = -1;
		sheet = currentSheet = null;
	}

	/**
	 * Goes to the next sheet of the group; false after the last one.
	 */
	public boolean getNext()
	{
		if (++step < groupSheets.size())
		{
			sheet = currentSheet = (DrawingContext)groupSheets.get(step);
			return true;
		}
		sheet = currentSheet = null;
		return false;
	}

	/**
	 * Throws when a protected sheet of the group refuses the action on the selected areas.
	 */
	public void checkLocked(short nAction) throws XmlParseException
	{
		start();
		while (getNext())
		{
			for (int i = 0; i < selection.getAreaCount(); i++)
			{
				SelectionArea area = selection.getAreaConst(i);
				checkAction(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), nAction);
			}
		}
	}

	// refuses the edit of the range when a locked cell of a protected sheet is in it
	private void checkCellsLocked(DrawingContext s, int nRow1, int nCol1, int nRow2, int nCol2)
		throws SheetException
	{
		if (protectionEnabled)
			s.checkCellsLocked(nRow1, nCol1, nRow2, nCol2);
	}

	// lifts the protection of the sheet for an edit when the actions ignore protection; the
	// result goes back to resumeProtection
	private int suspend(DrawingContext s)
	{
		return protectionEnabled ? 0 : s.suspendProtection();
	}

	private void edited() throws XmlParseException
	{
		Workbook book = view.getBook();
		book.invalidateRecalc();
		book.modified(true);
		book.checkRecalc(true);
	}

	// cell contents

	// a change to one sheet's cell
	private interface CellEdit
	{
		void apply(DrawingContext sheet) throws XmlParseException;
	}

	// makes the change on each sheet of the group, past the sheet's protection once the cell's is checked
	private void editCell(int nRow, int nCol, CellEdit edit) throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkCellsLocked(sheet, nRow, nCol, nRow, nCol);
			int saved = suspend(sheet);
			try
			{
				edit.apply(sheet);
			}
			finally
			{
				sheet.resumeProtection(saved);
			}
		}
		// the sheet's setters have marked the book modified and told its listeners
		view.getBook().checkRecalc(true);
	}

	public void setText(int nRow, int nCol, String text) throws XmlParseException
	{
		editCell(nRow, nCol, s -> s.setText(nRow, nCol, text));
	}

	public void setNumber(int nRow, int nCol, double value) throws XmlParseException
	{
		editCell(nRow, nCol, s -> s.setNumber(nRow, nCol, value));
	}

	/**
	 * Sets the formula of the cell on each sheet of the group. bArray enters it as an array
	 * formula into the cell alone.
	 */
	public void setFormula(int nRow, int nCol, boolean bArray, String formula, LocaleFormatSpec li)
		throws XmlParseException
	{
		editCell(nRow, nCol, s -> s.setFormula(nRow, nCol, bArray, formula, li));
	}

	/**
	 * Clears the range on each sheet of the group. nWhat: 1 values and formulas, 2 formats, 4
	 * comments, as Worksheet.clearRange takes them.
	 */
	public void clearRange(int nRow1, int nCol1, int nRow2, int nCol2, boolean bUndo, short nFlags,
		short nWhat, boolean bRecalc) throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkCellsLocked(sheet, nRow1, nCol1, nRow2, nCol2);
			sheet.clearRange(nRow1, nCol1, nRow2, nCol2, nWhat);
		}
		if (bRecalc)
			edited();
	}

	// copying

	private static RangeArea area(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		RangeArea a = new RangeArea();
		a.set(nRow1, nCol1, nRow2, nCol2);
		return a;
	}

	/**
	 * Copies the source range of the view's sheet to the destination range of the same sheet.
	 * The mode's low two bits choose what is copied.
	 */
	public void copyRange(RangeArea src, RangeArea dst, short nFlags, boolean bMove, short nMode)
		throws XmlParseException
	{
		DrawingContext s = view.getSheet();
		checkCellsLocked(s, dst.getRow1(), dst.getCol1(), dst.getRow2(), dst.getCol2());
		s.copyRange(src, s, dst, null, nFlags, bMove, nMode, false);
		edited();
	}

	/**
	 * Fills each selected area downwards from its first row.
	 */
	public void copyDown() throws XmlParseException
	{
		fill(true);
	}

	/**
	 * Fills each selected area to the right from its first column.
	 */
	public void copyRight() throws XmlParseException
	{
		fill(false);
	}

	private void fill(boolean bDown) throws XmlParseException
	{
		start();
		while (getNext())
		{
			for (int i = 0; i < selection.getAreaCount(); i++)
			{
				SelectionArea a = selection.getAreaConst(i);
				if (bDown ? a.getRow2() <= a.getRow1() : a.getCol2() <= a.getCol1())
					continue;
				int row2 = a.isWholeCols() ? Math.min(a.getRow2(), Math.max(a.getRow1(), sheet.getLastRow())) : a.getRow2();
				int col2 = a.isWholeRows() ? Math.min(a.getCol2(), Math.max(a.getCol1(), sheet.getLastCol())) : a.getCol2();
				RangeArea src = bDown ? area(a.getRow1(), a.getCol1(), a.getRow1(), col2)
									  : area(a.getRow1(), a.getCol1(), row2, a.getCol1());
				RangeArea dst = bDown ? area(a.getRow1() + 1, a.getCol1(), row2, col2)
									  : area(a.getRow1(), a.getCol1() + 1, row2, col2);
				checkCellsLocked(sheet, dst.getRow1(), dst.getCol1(), row2, col2);
				sheet.copyRange(src, sheet, dst, null, (short)6, false, (short)7, false);
			}
		}
		edited();
	}

	// inserting and deleting cells

	/**
	 * Inserts cells at the range on the view's sheet. shift: 1 moves the cells right, 2 down,
	 * 3 inserts whole rows and 4 whole columns. Bits 0x10 and 0x20 are ignored.
	 */
	public void insertRange(int nRow1, int nCol1, int nRow2, int nCol2, short shift)
		throws XmlParseException
	{
		DrawingContext s = view.getSheet();
		shiftCells(s, nRow1, nCol1, nRow2, nCol2, shift & 0xf, true);
		edited();
	}

	/**
	 * Deletes the cells of the range on the view's sheet. shift: 1 moves the cells on the right
	 * left, 2 the cells below up, 3 deletes whole rows and 4 whole columns.
	 */
	public void deleteRange(int nRow1, int nCol1, int nRow2, int nCol2, short shift,
		boolean bMaintainFormats) throws XmlParseException
	{
		DrawingContext s = view.getSheet();
		shiftCells(s, nRow1, nCol1, nRow2, nCol2, shift, false);
		edited();
	}

	/**
	 * Moves the cells behind the range by the range's height (vertical) or width, one row or
	 * column at a time from the far end, so no cell is overwritten before it moved, then clears
	 * what was left behind.
	 */
	private void shiftCells(DrawingContext s, int nRow1, int nCol1, int nRow2, int nCol2, int shift,
		boolean bInsert) throws XmlParseException
	{
		boolean bVertical = (shift == 2 || shift == 3);
		if (shift == 3)
		{
			nCol1 = 0;
			nCol2 = CellRange2.MAX_COL;
		}
		else if (shift == 4)
		{
			nRow1 = 0;
			nRow2 = CellRange2.MAX_ROW;
		}
		int lastRow = s.getLastRow();
		int lastCol = s.getLastCol();
		int row2 = Math.min(nRow2, Math.max(nRow1, lastRow));
		int col2 = Math.min(nCol2, Math.max(nCol1, lastCol));

		if (bVertical)
		{
			int n = nRow2 - nRow1 + 1;
			checkCellsLocked(s, nRow1, nCol1, Math.max(lastRow, nRow2), col2);
			// the formulas of the book follow the cells before they move
			s.m_book.getCalcEngine().fixupCells(s.m_book, s, nRow1, nCol1, nRow2, nCol2, bInsert ? n : -n, 0);
			s.shiftAreas(nRow1, nCol1, nRow2, nCol2, bInsert ? n : -n, 0);
			if (bInsert)
			{
				for (int r = lastRow; r >= nRow1; r--)
				{
					if (r + n <= CellRange2.MAX_ROW)
						s.copyRange(area(r, nCol1, r, col2), s, area(r + n, nCol1, r + n, col2), null, (short)6, true, (short)7, false);
				}
				s.clearRange(nRow1, nCol1, nRow2, col2, (short)7);
			}
			else
			{
				for (int r = nRow2 + 1; r <= lastRow; r++)
					s.copyRange(area(r, nCol1, r, col2), s, area(r - n, nCol1, r - n, col2), null, (short)6, true, (short)7, false);
				int from = Math.max(nRow1, lastRow - n + 1);
				if (from <= lastRow)
					s.clearRange(from, nCol1, lastRow, col2, (short)7);
			}
		}
		else
		{
			int n = nCol2 - nCol1 + 1;
			checkCellsLocked(s, nRow1, nCol1, row2, Math.max(lastCol, nCol2));
			s.m_book.getCalcEngine().fixupCells(s.m_book, s, nRow1, nCol1, nRow2, nCol2, 0, bInsert ? n : -n);
			s.shiftAreas(nRow1, nCol1, nRow2, nCol2, 0, bInsert ? n : -n);
			if (bInsert)
			{
				for (int c = lastCol; c >= nCol1; c--)
				{
					if (c + n <= CellRange2.MAX_COL)
						s.copyRange(area(nRow1, c, row2, c), s, area(nRow1, c + n, row2, c + n), null, (short)6, true, (short)7, false);
				}
				s.clearRange(nRow1, nCol1, row2, nCol2, (short)7);
			}
			else
			{
				for (int c = nCol2 + 1; c <= lastCol; c++)
					s.copyRange(area(nRow1, c, row2, c), s, area(nRow1, c - n, row2, c - n), null, (short)6, true, (short)7, false);
				int from = Math.max(nCol1, lastCol - n + 1);
				if (from <= lastCol)
					s.clearRange(nRow1, from, row2, lastCol, (short)7);
			}
		}
	}

	// rows and columns

	public void setColWidth(int nCol1, int nCol2, int nWidth, boolean bIgnoreStandard)
		throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkAction(sheet, 0, nCol1, CellRange2.MAX_ROW, nCol2, ACTION_FORMAT_COLUMNS);
			sheet.setColWidth(nCol1, nCol2, nWidth, bIgnoreStandard);
		}
		edited();
	}

	public void setColHidden(int nCol1, int nCol2, boolean bHidden) throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkAction(sheet, 0, nCol1, CellRange2.MAX_ROW, nCol2, ACTION_FORMAT_COLUMNS);
			sheet.setColHidden(nCol1, nCol2, bHidden);
		}
		edited();
	}

	/**
	 * Sets the height of the rows. With bUseMax a row keeps its height when that is larger. A
	 * height of -1 changes only whether the height follows the contents.
	 */
	public void setRowHeight(int nRow1, int nRow2, int nHeight, boolean bUseMax, boolean bAuto)
		throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkAction(sheet, nRow1, 0, nRow2, CellRange2.MAX_COL, ACTION_FORMAT_ROWS);
			if (nHeight < 0 || bUseMax)
			{
				for (int r = nRow1; r <= nRow2; r++)
				{
					int h = sheet.getRowHeight(r);
					if (nHeight >= 0)
						h = Math.max(h, nHeight);
					sheet.setRowHeight(r, r, h, bAuto);
				}
			}
			else
				sheet.setRowHeight(nRow1, nRow2, nHeight, bAuto);
		}
		edited();
	}

	public void setRowHidden(int nRow1, int nRow2, boolean bHidden) throws XmlParseException
	{
		start();
		while (getNext())
		{
			checkAction(sheet, nRow1, 0, nRow2, CellRange2.MAX_COL, ACTION_FORMAT_ROWS);
			sheet.setRowHidden(nRow1, nRow2, bHidden);
		}
		edited();
	}

	// protection

	/**
	 * Whether the actions obey the protection of the sheets. Turned off, they edit locked cells
	 * of protected sheets too, as a designer may.
	 */
	public void setEnableProtection(boolean bEnable)
	{
		protectionEnabled = bEnable;
	}

	public boolean isProtectionEnabled()
	{
		return protectionEnabled;
	}

	// Worksheet.checkLocked unless protection is turned off
	private void checkAction(DrawingContext s, int nRow1, int nCol1, int nRow2, int nCol2, short nAction)
		throws XmlParseException
	{
		if (protectionEnabled)
			s.checkLocked(nRow1, nCol1, nRow2, nCol2, nAction);
	}
}
