/*
 * Models a multi-sheet range: a set of sheets and a list of rectangular areas applied to each of
 * them, plus three header flags that mark whole rows, whole columns or the whole sheet. Callers
 * build it through the constructors and the add overloads. They read it back by index or through
 * the lazily made RangeApi handle, and copy transfers everything from another range, remapping
 * sheets across books. checkLocked walks every sheet against every area, so the number of
 * protection checks is sheets times areas.
 */
package app.sheet;

import app.collation.EngineContext;
import app.collation.XmlParseException;

import java.util.ArrayList;

/**
 * A range over a group of sheets: the same areas on each sheet of the group, plus whether the
 * row headers, the column headers or the top-left corner are selected (whole rows, whole columns
 * or the whole sheet). A view's selection is one; ranges handed to the API are others
 * (getRangeAPI). The sheets are kept in the order they were added.
 */
public class SheetGroup
{
	private final EngineContext group;
	/**
	 * Holds DrawingContext objects with no duplicates, because add rejects a sheet already
	 * present.
	 */
	private final ArrayList sheets = new ArrayList();
	/**
	 * Holds SelectionArea objects whose first corner is always the top-left one, since add
	 * normalizes the corners.
	 */
	private final ArrayList areas = new ArrayList();
	private boolean rowHeaderSelected;
	private boolean colHeaderSelected;
	private boolean topLeftHeaderSelected;
	/**
	 * Made on first request by getRangeAPI and then reused, so the handle stays identical for this
	 * range.
	 */
	private RangeApi api;

	/**
	 * An empty range of the group.
	 */
	public SheetGroup(EngineContext group)
	{
		this.group = group;
	}

	/**
	 * A range on one sheet, without areas.
	 */
	public SheetGroup(DrawingContext sheet)
	{
		// A null sheet gives a null group, and the add call below ignores the null, leaving the
		// range empty.
		this(sheet != null ? sheet.getGroup() : null);
		add(sheet);
	}

	/**
	 * The given area of one sheet.
	 */
	public SheetGroup(DrawingContext sheet, CellRange2 area)
	{
		this(sheet);
		// A null area leaves the range with its sheet but no areas.
		if (area != null)
			add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	/**
	 * The range an API handle stands for.
	 */
	public static SheetGroup fromAPI(SheetGroupHandle handle)
	{
		// The handle must be a RangeApi; any other SheetGroupHandle implementation fails this cast
		// with ClassCastException.
		return ((RangeApi)handle).getGroup();
	}

	/**
	 * The handle of this range for API callers; the same one on every call.
	 */
	public RangeApi getRangeAPI()
	{
		if (api == null)
			api = new RangeApi(this);
		return api;
	}

	public EngineContext getGroup()
	{
		return group;
	}

	// sheets

	public int getSheetCount()
	{
		return sheets.size();
	}

	public DrawingContext getSheet(int index)
	{
		return (DrawingContext)sheets.get(index);
	}

	/**
	 * The sheets of the group as a new array.
	 */
	public DrawingContext[] getSheets()
	{
		// The array is freshly allocated, so changing it does not alter the group's sheet list.
		return (DrawingContext[])sheets.toArray(new DrawingContext[sheets.size()]);
	}

	/**
	 * Adds a sheet to the group; a sheet already in it is not added again.
	 */
	public void add(DrawingContext sheet)
	{
		// The containment test is linear, which is acceptable because groups hold few sheets.
		if (sheet != null && !sheets.contains(sheet))
			sheets.add(sheet);
	}

	public void clearSheets()
	{
		sheets.clear();
	}

	// areas

	public int getAreaCount()
	{
		return areas.size();
	}

	/**
	 * The area of the given index, which the caller must not change.
	 */
	public SelectionArea getAreaConst(int index)
	{
		return (SelectionArea)areas.get(index);
	}

	/**
	 * Adds the single cell as an area.
	 */
	public void add(int nRow, int nCol)
	{
		add(nRow, nCol, nRow, nCol);
	}

	/**
	 * Adds the rectangle as an area.
	 */
	public void add(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		// Corners may arrive in any order. For example, add(5, 3, 2, 7) stores rows 2 to 5 and
		// columns 3 to 7.
		areas.add(new SelectionArea(Math.min(nRow1, nRow2), Math.min(nCol1, nCol2),
			Math.max(nRow1, nRow2), Math.max(nCol1, nCol2)));
	}

	public void clearAreas()
	{
		areas.clear();
		// The header flags describe the areas, so they are cleared together with them.
		rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
	}

	/**
	 * The top row of the first area, or -1 without areas.
	 */
	public int getRow1()
	{
		return areas.isEmpty() ? -1 : getAreaConst(0).getRow1();
	}

	/**
	 * The left column of the first area, or -1 without areas.
	 */
	public int getCol1()
	{
		return areas.isEmpty() ? -1 : getAreaConst(0).getCol1();
	}

	// headers

	public boolean isRowHeaderSelected()
	{
		return rowHeaderSelected;
	}

	public void setRowHeaderSelected(boolean b)
	{
		rowHeaderSelected = b;
	}

	public boolean isColHeaderSelected()
	{
		return colHeaderSelected;
	}

	public void setColHeaderSelected(boolean b)
	{
		colHeaderSelected = b;
	}

	public boolean isTopLeftHeaderSelected()
	{
		return topLeftHeaderSelected;
	}

	public void setTopLeftHeaderSelected(boolean b)
	{
		topLeftHeaderSelected = b;
	}

	/**
	 * Empties the range: no sheets, no areas.
	 */
	public void clear()
	{
		clearSheets();
		clearAreas();
	}

	/**
	 * Takes over the sheets, areas and header flags of src. A context of another book maps the
	 * sheets to the destination book's sheets of the same numbers.
	 */
	public void copy(SheetGroup src, SheetCopyContext context)
	{
		// This guard matters because clearing the sheets first would otherwise empty the source as
		// well.
		if (src == this)
			return;
		sheets.clear();
		Workbook dstBook = (context != null) ? context.getDstBook() : null;
		for (int i = 0; i < src.sheets.size(); i++)
		{
			DrawingContext sheet = (DrawingContext)src.sheets.get(i);
			// Remaps a sheet that belongs to another book to the destination sheet with the same
			// number. For example, sheet 2 maps to the destination's sheet 2 when the destination
			// has at least 3 sheets; a number past the destination's count keeps the original
			// sheet.
			if (dstBook != null && sheet.m_book != dstBook
				&& sheet.getSheetNumber() < dstBook.getSheetCount())
			{
				sheet = dstBook.getSheetImpl(sheet.getSheetNumber());
			}
			add(sheet);
		}
		areas.clear();
		for (int i = 0; i < src.areas.size(); i++)
			areas.add(new SelectionArea((SelectionArea)src.areas.get(i)));
		rowHeaderSelected = src.rowHeaderSelected;
		colHeaderSelected = src.colHeaderSelected;
		topLeftHeaderSelected = src.topLeftHeaderSelected;
	}

	/**
	 * Throws when an area of a sheet of the group holds cells that its protection locks against
	 * the action.
	 */
	public void checkLocked(short nAction) throws XmlParseException
	{
		// Every sheet is checked against every area, and the first locked hit throws and ends the
		// scan.
		for (int i = 0; i < sheets.size(); i++)
		{
			DrawingContext sheet = (DrawingContext)sheets.get(i);
			for (int j = 0; j < areas.size(); j++)
			{
				SelectionArea area = (SelectionArea)areas.get(j);
				sheet.checkLocked(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), nAction);
			}
		}
	}

	/**
	 * The pivot tables' view of this range.
	 */
	public app.pivot.PivotSelection getPivotRangeRange()
	{
		// A new PivotSelection is built on each call around this live range.
		return new app.pivot.PivotSelection(this);
	}
}
