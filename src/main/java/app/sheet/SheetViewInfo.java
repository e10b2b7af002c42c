/*
 * Holds the per-view settings of one sheet: display toggles, scroll bar modes, zoom levels for
 * three view modes, pane split or freeze geometry, and up to four pane selections. Readers fill it
 * through initView, setViewOptions, setPane and the zoom setters, which clamp or mask values into
 * range. SheetSelection writes the active pane's selection through getSelection. The page layout
 * view and the page break preview are mutually exclusive; turning either one on switches the other
 * off. copy duplicates everything, giving the copy its own pane selections.
 */
package app.sheet;

import app.collation.LocaleRef;
import app.drawing.ColorValue;

/**
 * The settings of one sheet in one view of the book (Worksheet.getViewInfo): whether the sheet is
 * selected, what is shown (formulas, grid lines, headings, zeros, outline symbols, scroll bars),
 * the reading direction, the zoom of the normal, page layout and page break views, the first row
 * and column shown, the frozen or split panes, and the selection of each pane as a file keeps it.
 * Panes are numbered as in the files: 0 lower right, 1 upper right, 2 lower left, 3 upper left,
 * the only pane of an unsplit view.
 */
public class SheetViewInfo
{
	/**
	 * The sheet these settings belong to; it is fixed at construction.
	 */
	private final DrawingContext m_sheet;

	private boolean m_bSelected;

	private boolean m_bShowFormulas;
	/**
	 * These defaults (grid, headings, zeros and outlines shown) apply until a file or a setter
	 * changes them.
	 */
	private boolean m_bShowGridLines = true;
	private boolean m_bShowRowHeading = true;
	private boolean m_bShowColHeading = true;
	private boolean m_bShowZeroValues = true;
	private boolean m_bDefaultGridColor = true;
	/**
	 * A null value means no explicit colour was given; m_bDefaultGridColor records whether the
	 * default colour is in use.
	 */
	private ColorValue m_gridColor;
	private boolean m_bRightToLeft;
	private boolean m_bShowOutlines = true;

	/** Scroll bars: 0 off, 1 on, 2 automatic. */
	private short m_nShowHScrollbar = 2;
	private short m_nShowVScrollbar = 2;

	/** Zoom of the normal view in percent. */
	private int m_nScale = 100;
	private boolean m_bPageLayoutView;
	private int m_nPageLayoutZoom = 100;
	private boolean m_bPageBreakPreview;
	private int m_nPageBreakZoom = 100;

	// panes
	private boolean m_bFrozen;
	private boolean m_bFrozenNoSplit;
	private int m_nSplitCol;
	private int m_nSplitRow;
	private int m_nTopRow;
	private int m_nLeftCol;
	/**
	 * Defaults to the upper-left pane, which is the only pane of an unsplit view.
	 */
	private int m_nActivePane = 3;

	/**
	 * Indexed by pane number; an entry stays null until getSelectionDirect creates it.
	 */
	private final Selection[] m_selections = new Selection[4];

	public SheetViewInfo(DrawingContext sheet)
	{
		m_sheet = sheet;
	}

	/** Takes over every setting of src, the selections as copies. */
	public void copy(SheetViewInfo src)
	{
		m_bSelected = src.m_bSelected;
		m_bShowFormulas = src.m_bShowFormulas;
		m_bShowGridLines = src.m_bShowGridLines;
		m_bShowRowHeading = src.m_bShowRowHeading;
		m_bShowColHeading = src.m_bShowColHeading;
		m_bShowZeroValues = src.m_bShowZeroValues;
		m_bDefaultGridColor = src.m_bDefaultGridColor;
		// The colour is assigned by reference, while the pane selections below are deep-copied.
		m_gridColor = src.m_gridColor;
		m_bRightToLeft = src.m_bRightToLeft;
		m_bShowOutlines = src.m_bShowOutlines;
		m_nShowHScrollbar = src.m_nShowHScrollbar;
		m_nShowVScrollbar = src.m_nShowVScrollbar;
		m_nScale = src.m_nScale;
		m_bPageLayoutView = src.m_bPageLayoutView;
		m_nPageLayoutZoom = src.m_nPageLayoutZoom;
		m_bPageBreakPreview = src.m_bPageBreakPreview;
		m_nPageBreakZoom = src.m_nPageBreakZoom;
		m_bFrozen = src.m_bFrozen;
		m_bFrozenNoSplit = src.m_bFrozenNoSplit;
		m_nSplitCol = src.m_nSplitCol;
		m_nSplitRow = src.m_nSplitRow;
		m_nTopRow = src.m_nTopRow;
		m_nLeftCol = src.m_nLeftCol;
		m_nActivePane = src.m_nActivePane;
		// Null entries stay null, and each present selection gets its own copy, so edits on one
		// view do not reach the other.
		for (int i = 0; i < m_selections.length; i++) {
			if (src.m_selections[i] == null)
				m_selections[i] = null;
			else {
				m_selections[i] = new Selection();
				m_selections[i].copy(src.m_selections[i]);
			}
		}
	}

	// ---- what a file gives --------------------------------------------------------

	/**
	 * Takes the window settings of a file, in the order of their bits there: formulas shown,
	 * grid lines, row and column headings, frozen panes, zeros shown, default grid colour,
	 * right to left, outline symbols, frozen panes without a split, sheet selected, and the first
	 * row and column shown. gridColor is the grid colour when it is not the default one, or null.
	 */
	public void initView(boolean bFormulas, boolean bGridLines, boolean bHeadings, boolean bFrozen,
		boolean bZeros, boolean bDefaultGridColor, boolean bRightToLeft, boolean bOutlines,
		boolean bFrozenNoSplit, boolean bSelected, int nTopRow, int nLeftCol, ColorValue gridColor)
	{
		m_bShowFormulas = bFormulas;
		m_bShowGridLines = bGridLines;
		// A single file flag controls both row and column headings.
		m_bShowRowHeading = m_bShowColHeading = bHeadings;
		m_bFrozen = bFrozen;
		m_bShowZeroValues = bZeros;
		m_bDefaultGridColor = bDefaultGridColor;
		m_bRightToLeft = bRightToLeft;
		m_bShowOutlines = bOutlines;
		m_bFrozenNoSplit = bFrozenNoSplit;
		m_bSelected = bSelected;
		// Negative positions are raised to 0, so the first row and column shown are never
		// negative.
		m_nTopRow = Math.max(0, nTopRow);
		m_nLeftCol = Math.max(0, nLeftCol);
		m_gridColor = gridColor;
	}

	/** The same as initView, under the name the .xlsx reader uses. */
	public void setViewOptions(boolean bFormulas, boolean bGridLines, boolean bHeadings, boolean bFrozen,
		boolean bZeros, boolean bDefaultGridColor, boolean bRightToLeft, boolean bOutlines,
		boolean bFrozenNoSplit, boolean bSelected, int nTopRow, int nLeftCol, ColorValue gridColor)
	{
		initView(bFormulas, bGridLines, bHeadings, bFrozen, bZeros, bDefaultGridColor, bRightToLeft,
			bOutlines, bFrozenNoSplit, bSelected, nTopRow, nLeftCol, gridColor);
	}

	/**
	 * Sets the panes. bFrozen freezes them rather than splitting them, bFrozenNoSplit marks
	 * frozen panes that are not split after unfreezing; nSplitCol and nSplitRow are where the
	 * split lies (0 for none in that direction), nTopRow and nLeftCol the first row and column
	 * shown in the lower right pane, and nActivePane the pane that has the focus.
	 */
	public void setPane(boolean bFrozen, boolean bFrozenNoSplit, int nSplitCol, int nSplitRow,
		int nTopRow, int nLeftCol, int nActivePane)
	{
		m_bFrozen = bFrozen;
		m_bFrozenNoSplit = bFrozenNoSplit;
		m_nSplitCol = Math.max(0, nSplitCol);
		m_nSplitRow = Math.max(0, nSplitRow);
		m_nTopRow = Math.max(0, nTopRow);
		m_nLeftCol = Math.max(0, nLeftCol);
		// Masking keeps the pane index within 0 to 3. For example, 5 becomes 1 and -1 becomes 3.
		m_nActivePane = nActivePane & 3;
	}

	/** The selection of the pane, made empty on first use. */
	public Selection getSelectionDirect(int nPane)
	{
		// The same mask as setPane, so any int selects one of the four slots.
		int i = nPane & 3;
		if (m_selections[i] == null)
			m_selections[i] = new Selection();
		return m_selections[i];
	}

	/** The selection of the active pane. */
	public Selection getSelection()
	{
		// This is the selection that SheetSelection.store writes into.
		return getSelectionDirect(m_nActivePane);
	}

	// ---- selected --------------------------------------------------------------------

	public boolean isSelected()
	{
		return m_bSelected;
	}

	public void setSelected(boolean bSelected)
	{
		m_bSelected = bSelected;
	}

	// ---- what is shown ---------------------------------------------------------------

	public boolean isShowFormulas()
	{
		return m_bShowFormulas;
	}

	public boolean isShowGridLines()
	{
		return m_bShowGridLines;
	}

	public void setShowGridLines(boolean b)
	{
		m_bShowGridLines = b;
	}

	public boolean isShowRowHeading()
	{
		return m_bShowRowHeading;
	}

	public void setShowRowHeading(boolean b)
	{
		m_bShowRowHeading = b;
	}

	public boolean isShowColHeading()
	{
		return m_bShowColHeading;
	}

	public void setShowColHeading(boolean b)
	{
		m_bShowColHeading = b;
	}

	public boolean isShowZeroValues()
	{
		return m_bShowZeroValues;
	}

	public void setShowZeroValues(boolean b)
	{
		m_bShowZeroValues = b;
	}

	public boolean isShowOutlines()
	{
		return m_bShowOutlines;
	}

	public void setShowOutlines(boolean b)
	{
		m_bShowOutlines = b;
	}

	public boolean isDefaultGridColor()
	{
		return m_bDefaultGridColor;
	}

	/** The grid colour when it is not the default one, or null. */
	public ColorValue getGridColor()
	{
		return m_gridColor;
	}

	public boolean isRightToLeft()
	{
		return m_bRightToLeft;
	}

	public void setRightToLeft(boolean b)
	{
		m_bRightToLeft = b;
	}

	/** 0 off, 1 on, 2 automatic. */
	public short getShowHScrollbar()
	{
		return m_nShowHScrollbar;
	}

	public void setShowHScrollbar(short nMode)
	{
		m_nShowHScrollbar = nMode;
	}

	public short getShowVScrollbar()
	{
		return m_nShowVScrollbar;
	}

	public void setShowVScrollbar(short nMode)
	{
		m_nShowVScrollbar = nMode;
	}

	// ---- zoom and views --------------------------------------------------------------

	/** The zoom of the normal view in percent. */
	public int getScale()
	{
		return m_nScale;
	}

	public void setScale(int nScale)
	{
		m_nScale = nScale;
	}

	/** Sets the zoom of the normal view in percent, as a file gives it. */
	public void setZoom(short nZoom, LocaleRef li)
	{
		// A zero or negative zoom is ignored and the previous scale kept.
		if (nZoom > 0)
			m_nScale = nZoom;
	}

	public boolean isPageLayoutView()
	{
		return m_bPageLayoutView;
	}

	public int getPageLayoutZoom()
	{
		return m_nPageLayoutZoom;
	}

	/**
	 * Turns the page layout view on or off; it replaces the page break preview. bRedraw asks a
	 * view to show the change, which a headless view has no need of.
	 */
	public void setPageLayoutView(boolean bRedraw, boolean bOn)
	{
		// Only turning the view on clears the preview; turning it off leaves the preview as it
		// was.
		m_bPageLayoutView = bOn;
		if (bOn)
			m_bPageBreakPreview = false;
	}

	/** The same as setPageLayoutView, under the name the .xlsb reader uses. */
	public void setLayoutView(boolean bRedraw, boolean bOn)
	{
		setPageLayoutView(bRedraw, bOn);
	}

	/** Sets the zoom of the page layout view and turns the view on or off. */
	public void setLayoutZoom(short nZoom, boolean bOn)
	{
		// A zero or negative zoom keeps the previous layout zoom, but the view flag is still set.
		if (nZoom > 0)
			m_nPageLayoutZoom = nZoom;
		setPageLayoutView(true, bOn);
	}

	public boolean isPageBreakPreview()
	{
		return m_bPageBreakPreview;
	}

	public int getPageBreakZoom()
	{
		return m_nPageBreakZoom;
	}

	/** Turns the page break preview on or off; it replaces the page layout view. */
	public void setPageBreakPreview(boolean bRedraw, boolean bOn)
	{
		// Symmetric with setPageLayoutView: only turning the preview on clears the layout view.
		m_bPageBreakPreview = bOn;
		if (bOn)
			m_bPageLayoutView = false;
	}

	/** Sets the zoom of the page break preview and turns the preview on or off. */
	public void setPageBreakPreview(short nZoom, boolean bOn)
	{
		// A zero or negative zoom keeps the previous preview zoom, but the preview flag is still
		// set.
		if (nZoom > 0)
			m_nPageBreakZoom = nZoom;
		setPageBreakPreview(true, bOn);
	}

	/** The same as setPageBreakPreview(short, boolean), under the name the .xlsb reader uses. */
	public void setPageBreakZoom(short nZoom, boolean bOn)
	{
		setPageBreakPreview(nZoom, bOn);
	}

	// ---- panes -----------------------------------------------------------------------

	public boolean isFrozenPanes()
	{
		return m_bFrozen;
	}

	public boolean isFrozenNoSplit()
	{
		return m_bFrozenNoSplit;
	}

	/** Where the panes are split: the first column right of the split, 0 for none. */
	public int getSplitCol()
	{
		return m_nSplitCol;
	}

	/** Where the panes are split: the first row below the split, 0 for none. */
	public int getSplitRow()
	{
		return m_nSplitRow;
	}

	public int getActivePane()
	{
		return m_nActivePane;
	}

	/** The first row shown in the pane that scrolls: the lower right one, or the only one. */
	public int getTopRowInActivePane()
	{
		return m_nTopRow;
	}

	public int getLeftColInActivePane()
	{
		return m_nLeftCol;
	}
}
