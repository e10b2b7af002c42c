/*
 * Keeps a view's cell selection on its active sheet. It adds to SheetGroup an active cell, a
 * selected text span, and a nesting counter for bulk area changes. Each setter mirrors the result
 * into the active pane's selection of the sheet's view settings through store. load reads that
 * stored selection back without writing it. A beginSheetRefresh and endSheetRefresh pair lets
 * outside code rewrite the areas and then restores the invariant that the active cell lies inside
 * an area. checkProtection moves the selection off locked cells when the sheet forbids selecting
 * them.
 */
package app.sheet;

import app.collation.EngineContext;

/**
 * The selection of cells of a view on its active sheet: the selected areas, the active cell
 * and, while a cell is being edited, the selected text of the cell (textStart to textEnd, both
 * included). The sheets of the view are kept by its BookViewInfo, so the selection holds areas
 * only; sheetHolder is the view whose active sheet the areas are on.
 */
public class SheetSelection extends SheetGroup implements SelectionModel
{
	/** The view whose active sheet holds the selection. */
	public final ShapeOwner sheetHolder;

	/** The selected text of the cell being edited; -1 when no text is selected. */
	public int textStart = -1;
	/**
	 * Together with textStart this holds character positions inside the active cell's text, and
	 * both are reset to -1 whenever the cell selection changes.
	 */
	public int textEnd = -1;

	/**
	 * The active cell is kept inside one of the areas by setActiveCell and endSheetRefresh.
	 */
	private int activeRow;
	private int activeCol;
	// depth of beginSheetRefresh and endSheetRefresh
	private int refreshDepth;

	public SheetSelection(ShapeOwner view)
	{
		// The superclass receives no group because getGroup is overridden to follow the view's
		// current book.
		super((EngineContext)null);
		sheetHolder = view;
	}

	/** The lock group of the view's book. */
	@Override
	public EngineContext getGroup()
	{
		// A view without a book yields null, so callers must allow for a missing group.
		return (sheetHolder != null && sheetHolder.getBook() != null) ? sheetHolder.getGroup() : null;
	}

	public int getActiveRow()
	{
		return activeRow;
	}

	public int getActiveCol()
	{
		return activeCol;
	}

	/**
	 * Selects one area with the active cell, the cell that takes entries; a headless view keeps
	 * no anchor. Headers and selected text are no longer selected.
	 */
	public void setSelection(int nRow1, int nCol1, int nRow2, int nCol2, int nAnchorRow, int nAnchorCol,
		int nActiveRow, int nActiveCol)
	{
		// Clearing also drops the header flags, so a new selection never keeps stale whole-row or
		// whole-column marks.
		clearAreas();
		add(nRow1, nCol1, nRow2, nCol2);
		activeRow = nActiveRow;
		activeCol = nActiveCol;
		textStart = textEnd = -1;
		// Writing the selection back keeps the view settings, which the writers save, in step with
		// it.
		store();
	}

	/** Selects the one cell, which becomes the anchor and the active cell. */
	public void setSelection(int nRow, int nCol)
	{
		setSelection(nRow, nCol, nRow, nCol, nRow, nCol, nRow, nCol);
	}

	/**
	 * Makes the cell the active one. A cell inside the selection keeps the selection; a cell
	 * outside it becomes the selection.
	 */
	public void setActiveCell(int nRow, int nCol)
	{
		// An active cell outside every area would break the invariant, so in that case it becomes
		// the whole selection.
		if (findArea(nRow, nCol) < 0)
		{
			setSelection(nRow, nCol);
			return;
		}
		activeRow = nRow;
		activeCol = nCol;
		textStart = textEnd = -1;
		store();
	}

	/**
	 * Takes the selection that the view settings of the active sheet keep, as a file gave it,
	 * without storing it back; the active cell alone where they keep no areas.
	 */
	public void load(Selection kept)
	{
		clearAreas();
		for (int i = 0; i < kept.getAreaCount(); i++)
		{
			CellArea a = kept.getArea(i);
			add(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2());
		}
		activeRow = kept.getActiveRow();
		activeCol = kept.getActiveCol();
		// A stored selection with no areas would leave nothing selected, so the active cell
		// becomes the single area.
		if (getAreaCount() == 0)
			add(activeRow, activeCol);
		textStart = textEnd = -1;
	}

	// keeps the selection in the view settings of the active sheet, which the writers write
	private void store()
	{
		// With no active sheet there are no view settings to write into, so nothing is stored.
		if (sheetHolder.getSheet() == null)
			return;
		// A fresh Selection is filled and then copied in, so the view settings never share objects
		// with this selection.
		Selection kept = new Selection();
		kept.setActive(activeRow, activeCol);
		for (int i = 0; i < getAreaCount(); i++)
		{
			SelectionArea a = getAreaConst(i);
			kept.setSelection(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2());
		}
		// The selection goes to the active pane only; the other panes keep theirs.
		sheetHolder.getSheetViewInfo().getSelection().copy(kept);
	}

	// the index of the first area holding the cell, or -1
	private int findArea(int nRow, int nCol)
	{
		for (int i = 0; i < getAreaCount(); i++)
		{
			if (getAreaConst(i).contains(nRow, nCol))
				return i;
		}
		return -1;
	}

	/** Copies of the selected areas, as CellArea. */
	public CellRange2.Array getAreas()
	{
		// Each area is copied, so callers may change the returned ranges freely.
		CellRange2.Array areas = new CellRange2.Array(CellArea.class);
		for (int i = 0; i < getAreaCount(); i++)
			areas.add(new CellArea(getAreaConst(i)));
		return areas;
	}

	/**
	 * Whether text of the active cell is selected for editing rather than cells: the cell holds
	 * text and no formula, and a text range is set.
	 */
	public boolean hasTextSelection(Worksheet sheet)
	{
		// An empty span (-1) or a reversed one means no text is selected.
		if (textStart < 0 || textEnd < textStart || sheet == null)
			return false;
		Cell c = sheet.getCell(activeRow, activeCol);
		return c != null && c.isText() && !c.isFormula();
	}

	/**
	 * Starts a change of the areas made from outside (such as a copy of another range); the
	 * selection is brought in order at the matching endSheetRefresh.
	 */
	public void beginSheetRefresh()
	{
		refreshDepth++;
	}

	/**
	 * Ends a change of the areas: the selected text is dropped, and an active cell outside the
	 * areas moves to the first cell of the first area. Without areas the active cell is selected.
	 */
	public void endSheetRefresh()
	{
		// Only the outermost end does the work. With depth 2, the first end lowers it to 1 and
		// returns, and the second end reaches 0 and proceeds. An unmatched end at depth 0 also
		// proceeds.
		if (refreshDepth > 0 && --refreshDepth > 0)
			return;
		textStart = textEnd = -1;
		if (getAreaCount() == 0)
		{
			// With no areas left, the active cell alone becomes the selection, and setSelection
			// stores it.
			setSelection(activeRow, activeCol);
			return;
		}
		// For example, if the areas are rows 4 to 6 by columns 2 to 3 and the active cell is (0,
		// 0), the active cell moves to (4, 2).
		if (findArea(activeRow, activeCol) < 0)
		{
			SelectionArea a = getAreaConst(0);
			activeRow = a.getRow1();
			activeCol = a.getCol1();
		}
		store();
	}

	/**
	 * Brings the selection in line with the protection of the active sheet: where a protected
	 * sheet refuses the selection of locked cells and the active cell is locked, the first
	 * unlocked cell of the used part of the sheet is selected instead, when there is one.
	 */
	public void checkProtection()
	{
		DrawingContext sheet = (sheetHolder != null && sheetHolder.getBook() != null) ? sheetHolder.getSheet() : null;
		// Nothing is done unless the sheet is protected and locked cells may not be selected.
		if (sheet == null || !sheet.isProtected()
			|| sheet.isAllowed(Worksheet.RWSheetImpl.eSelectLockedCells))
			return;
		textStart = textEnd = -1;
		if (!isLocked(sheet, activeRow, activeCol))
			return;
		// The scan covers the used part plus one row and one column beyond it, starting from 0
		// even for an empty sheet. For example, a last row of 9 scans rows 0 to 10. If every
		// scanned cell is locked, the selection stays as it is.
		int lastRow = Math.max(0, sheet.getLastRow()) + 1;
		int lastCol = Math.max(0, sheet.getLastCol()) + 1;
		for (int r = 0; r <= lastRow; r++)
		{
			for (int c = 0; c <= lastCol; c++)
			{
				if (!isLocked(sheet, r, c))
				{
					setSelection(r, c);
					return;
				}
			}
		}
	}

	private static boolean isLocked(DrawingContext sheet, int nRow, int nCol)
	{
		FormatAttributes f = sheet.getTmpFormat(nRow, nCol, 0);
		// A cell with no format is treated as locked.
		return f == null || f.m_bLocked;
	}
}
