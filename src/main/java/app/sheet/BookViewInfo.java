/*
 * Holds one view's book-level settings, while each sheet's selected flag lives in that sheet's
 * SheetViewInfo for this view, reached through getSheetViewInfo. The active sheet is kept both as
 * an index and as a sheet reference, activeRef. refreshSheetViews re-finds that reference after
 * sheets move, clamps the indexes to the sheet count and selects the active sheet. Copies go
 * through the copy constructor and sharedCopy, or through copy, which also takes the sheets'
 * settings by sheet number.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;

/**
 * The settings of one view of a book: which sheet is active and which sheets are selected (the
 * sheet group that sheet commands act on), the window, the first tab shown and the tab ratio,
 * and whether sheet tabs and the edit bar show. Each sheet keeps its own settings for the view
 * (Worksheet.getViewInfo), where its selected flag lives. The book keeps a headless view whose
 * settings new views start from; the view's API handle is the view itself (getAPI).
 */
public class BookViewInfo extends CopyableNode implements DuplicateNameException
{
	private final Workbook book;
	private BookListener listener;
	/**
	 * -1 until the book gives the view a slot through setIndex.
	 */
	private int index = -1;
	private boolean released;

	private int activeSheet;
	// the active sheet itself, so the view follows it when sheets are inserted, deleted or moved
	private DrawingContext activeRef;
	private int firstSheet;
	private double tabRatio;
	private int windowLeft;
	private int windowTop;
	private int windowRight;
	private int windowBottom;
	private boolean maximized;
	private boolean minimized;
	private short showTabs;
	private boolean showEditBar;
	private boolean allowDesigner;

	public BookViewInfo(Workbook book, BookListener listener)
	{
		this.book = book;
		this.listener = listener;
		setDefaults();
	}

	protected BookViewInfo(BookViewInfo src, CopyContext context)
	{
		super(src, context);
		SheetCopyContext ctx = SheetCopyContext.getCopyInfo(context, null);
		// Takes the destination book when the copy context names one, otherwise the source's; the
		// fields stay at their defaults until sharedCopy.
		this.book = (ctx.getDstBook() != null) ? ctx.getDstBook() : src.book;
		this.listener = src.listener;
		setDefaults();
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext context)
	{
		return new BookViewInfo(this, context);
	}

	@Override
	protected void sharedCopy(CopyTarget from, CopyContext context)
	{
		BookViewInfo src = (BookViewInfo)from;
		// The book and listener are left as the constructor set them; only settings, slot and
		// released state come across.
		copyFields(src);
		index = src.index;
		released = src.released;
	}

	/**
	 * The view a handle stands for.
	 */
	public static BookViewInfo fromAPI(DuplicateNameException handle)
	{
		// A handle not made by getAPI throws ClassCastException here.
		return (BookViewInfo)handle;
	}

	public DuplicateNameException getAPI()
	{
		return this;
	}

	public Workbook getBook()
	{
		return book;
	}

	// the slot of the view in the book's list of views

	void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * A view is in use until it is released.
	 */
	boolean isUsed()
	{
		return !released;
	}

	/**
	 * Lets go of the view: its listener is dropped and the book may reuse its slot.
	 */
	void release()
	{
		released = true;
		// Dropping the listener means the view keeps no reference to it after release.
		listener = null;
	}

	private void setDefaults()
	{
		// activeRef and the sheets' selected flags are not touched here.
		activeSheet = 0;
		firstSheet = 0;
		tabRatio = 0.6;
		windowLeft = windowTop = windowRight = windowBottom = 0;
		maximized = minimized = false;
		showTabs = 1;
		showEditBar = true;
		allowDesigner = true;
	}

	/**
	 * The settings of a new book: the first sheet active and the only one selected.
	 */
	public void init()
	{
		setDefaults();
		// The refresh clamps the active sheet to the sheets present and marks it selected.
		refreshSheetViews();
	}

	/**
	 * The window settings read from a file.
	 */
	public void init(int left, int top, int right, int bottom, int nActiveSheet, int nFirstSheet,
		double dTabRatio, boolean bMaximized, boolean bMinimized, short nShowTabs)
	{
		windowLeft = left;
		windowTop = top;
		windowRight = right;
		windowBottom = bottom;
		// A negative first sheet becomes 0; the window values are taken as given.
		firstSheet = Math.max(0, nFirstSheet);
		tabRatio = dTabRatio;
		maximized = bMaximized;
		minimized = bMinimized;
		showTabs = nShowTabs;
		// Set last, so the active sheet's clamping and the selection use the sheet count.
		setActiveSheet(nActiveSheet);
	}

	/**
	 * Back to the settings of a new view.
	 */
	@Override
	public void clear()
	{
		// activeRef is kept, so a later refreshSheetViews moves activeSheet back to that sheet
		// when the book still has it.
		setDefaults();
	}

	/**
	 * Takes over the settings of another view of the same book, the sheets' settings included.
	 */
	public void copy(BookViewInfo src)
	{
		copy(src, null);
	}

	/**
	 * Takes over the settings of another view. The sheets' settings are taken by sheet number,
	 * for the sheets both books have.
	 */
	public void copy(BookViewInfo src, SheetCopyContext context)
	{
		// Nothing happens for a null source or for the view itself.
		if (src == null || src == this)
			return;
		copyFields(src);
		// Only the sheets both books have: with 5 sheets in src and 3 here, sheets 0 to 2 are
		// copied.
		int n = Math.min(sheetCount(), src.sheetCount());
		for (int j = 0; j < n; j++)
			book.getSheetImpl(j).copyViewInfo(src.getSheetViewInfo(j), this);
		// Needed because the copied activeSheet may exceed this book's sheets, and activeRef may
		// name a sheet of the other book.
		refreshSheetViews();
	}

	private void copyFields(BookViewInfo src)
	{
		activeSheet = src.activeSheet;
		activeRef = src.activeRef;
		firstSheet = src.firstSheet;
		tabRatio = src.tabRatio;
		windowLeft = src.windowLeft;
		windowTop = src.windowTop;
		windowRight = src.windowRight;
		windowBottom = src.windowBottom;
		maximized = src.maximized;
		minimized = src.minimized;
		showTabs = src.showTabs;
		showEditBar = src.showEditBar;
		allowDesigner = src.allowDesigner;
	}

	private int sheetCount()
	{
		// A view without a book counts as having no sheets, so the range checks reject every
		// index.
		return (book != null) ? book.getSheetCount() : 0;
	}

	/**
	 * Brings the view in line with the book's sheets after sheets were added, removed or
	 * moved: the active sheet is a sheet of the book and is selected.
	 */
	void refreshSheetViews()
	{
		int n = sheetCount();
		// With no sheets, the index and activeRef are left unchanged.
		if (n == 0)
			return;
		// Looking up the reference first lets the view follow its sheet: with sheet 2 active and a
		// sheet inserted at 0, find gives 3.
		int found = (activeRef != null) ? book.find(activeRef) : -1;
		if (found >= 0)
			activeSheet = found;
		// With 4 sheets and activeSheet 6, the active sheet becomes 3.
		if (activeSheet >= n)
			activeSheet = n - 1;
		if (activeSheet < 0)
			activeSheet = 0;
		// Clamped only from above; init and setDefaults keep it at 0 or more.
		if (firstSheet >= n)
			firstSheet = n - 1;
		activeRef = book.getSheetImpl(activeSheet);
		// The active sheet always ends up selected.
		getSheetViewInfo(activeSheet).setSelected(true);
	}

	// sheets

	/**
	 * The settings of the sheet in this view.
	 */
	public SheetViewInfo getSheetViewInfo(int nSheet)
	{
		// Each sheet keeps settings per view, looked up by this view.
		return book.getSheetImpl(nSheet).getViewInfo(this);
	}

	public int getActiveSheetIndex()
	{
		return activeSheet;
	}

	public DrawingContext getActiveSheet()
	{
		// null when the index is past the last sheet, as in a book without sheets.
		return (activeSheet < sheetCount()) ? book.getSheetImpl(activeSheet) : null;
	}

	/**
	 * Makes the sheet the active one. It becomes the only selected sheet unless it is already
	 * selected.
	 */
	public void setActiveSheet(int nSheet)
	{
		int n = sheetCount();
		// With 3 sheets, 7 becomes 2 and -1 becomes 0; with no sheets a negative index becomes 0
		// and others stay as given.
		activeSheet = Math.max(0, (n > 0) ? Math.min(nSheet, n - 1) : nSheet);
		activeRef = (activeSheet < n) ? book.getSheetImpl(activeSheet) : null;
		// Activating a sheet already in the selection keeps the sheet group; any other sheet
		// becomes the only selected one.
		if (n > 0 && !isSheetSelected(activeSheet))
		{
			for (int j = 0; j < n; j++)
				getSheetViewInfo(j).setSelected(j == activeSheet);
		}
	}

	public boolean isSheetSelected(int nSheet)
	{
		return nSheet >= 0 && nSheet < sheetCount() && getSheetViewInfo(nSheet).isSelected();
	}

	public void setSheetSelected(int nSheet, boolean bSelected)
	{
		setSheetSelected(nSheet, bSelected, true);
	}

	/**
	 * Selects the sheet or takes it out of the selection. With bKeepValid, taking out the last
	 * selected sheet leaves the active one selected.
	 */
	public void setSheetSelected(int nSheet, boolean bSelected, boolean bKeepValid)
	{
		// Indexes out of range are ignored.
		if (nSheet < 0 || nSheet >= sheetCount())
			return;
		getSheetViewInfo(nSheet).setSelected(bSelected);
		// The refresh re-selects the active sheet, so with bKeepValid taking it out of the
		// selection does not last.
		if (bKeepValid)
			refreshSheetViews();
	}

	public int getSelectedSheetCount()
	{
		int count = 0;
		for (int j = sheetCount(); --j >= 0;)
		{
			if (isSheetSelected(j))
				count++;
		}
		return count;
	}

	/**
	 * Same as getSelectedSheetCount.
	 */
	public int countSheetsSelected()
	{
		return getSelectedSheetCount();
	}

	/**
	 * True when the selected sheets are one unbroken run of sheets.
	 */
	public boolean hasAdjacentSelection()
	{
		int first = -1;
		int last = -1;
		int count = 0;
		for (int j = 0; j < sheetCount(); j++)
		{
			if (isSheetSelected(j))
			{
				if (first < 0)
					first = j;
				last = j;
				count++;
			}
		}
		// Sheets 1, 2 and 3 selected give 3 - 1 + 1 = 3 = count, true; sheets 1 and 3 give 3
		// against 2, false; no selection is false.
		return count > 0 && last - first + 1 == count;
	}

	// window and bars

	public int getFirstSheet()
	{
		return firstSheet;
	}

	public double getTabRatio()
	{
		return tabRatio;
	}

	public short getShowTabs()
	{
		return showTabs;
	}

	public void setShowTabs(short mode)
	{
		showTabs = mode;
	}

	public void setShowEditBar(boolean b)
	{
		showEditBar = b;
	}

	public boolean isAllowDesigner()
	{
		return allowDesigner;
	}

	public boolean isMinimized()
	{
		return minimized;
	}

	public int getWindowLeft()
	{
		return windowLeft;
	}

	public int getWindowTop()
	{
		return windowTop;
	}

	public int getWindowRight()
	{
		return windowRight;
	}

	public int getWindowBottom()
	{
		return windowBottom;
	}
}
