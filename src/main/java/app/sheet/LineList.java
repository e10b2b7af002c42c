/*
 * Exact sizes are products of twips, dpi and scale, and only their sums are rounded to device
 * units, so rounding does not pile up across lines. Before layoutPage runs, init, setScale,
 * setTitles, setFirst, setLast, pageSize and headingSize must hold the values for the current
 * pass. layoutPage then reads the sheet's row heights or column widths and its page breaks, and
 * fills rangeStart, rangeEnd and extent.
 */
package app.sheet;

import app.model.PrintInfo;

/**
 * The rows (or the columns) of a sheet as a printed page lays them out, in device units at the
 * print scale: a page takes the repeated title lines, then the lines from its first one while
 * they fit into pageSize, up to the last line of the print area or a manual page break. The
 * page layout owns one list for the rows and one for the columns; init binds a list to its sheet
 * and device, setScale to the scale of the current pass.
 */
public class LineList
{
	/**
	 * A line of the list: its index on the sheet and its position on the page.
	 */
	public static class Line
	{
		int m_nIndex;
		int m_nPos;

		public int getIndex()
		{
			return m_nIndex;
		}
	}

	/** The room for lines on a page, in device units. */
	public int pageSize;

	/** The size the laid out page takes, headings and titles included. */
	public int extent;

	/** The size of the printed row (column) headings, 0 when they are not printed. */
	public int headingSize;

	/** The first line of the laid out page. */
	public final Line rangeStart = new Line();

	/** The last line of the laid out page. */
	public int rangeEnd;

	private final boolean m_bRows;
	private DrawingContext m_sheet;
	private int m_nDpi = 96;
	private int m_nScale = 100;
	private int m_nFirst;
	private int m_nLast = -1;
	private int m_nTitleFirst = -1;
	private int m_nTitleCount;

	/** A list of the rows (bRows) or of the columns. */
	public LineList(boolean bRows)
	{
		m_bRows = bRows;
	}

	/** Binds the list to the sheet printed and to the resolution of the device, in dots per inch. */
	public void init(DrawingContext sheet, int nDpi)
	{
		m_sheet = sheet;
		// A resolution of 0 or less falls back to 96; init also drops the titles, so setTitles
		// must come after it.
		m_nDpi = (nDpi > 0) ? nDpi : 96;
		m_nTitleFirst = -1;
		m_nTitleCount = 0;
	}

	/** The print scale in percent. */
	public void setScale(int nScale)
	{
		m_nScale = (nScale > 0) ? nScale : 100;
	}

	/** The lines first to first + count - 1 are repeated at the top (left) of every page. */
	public void setTitles(int nFirst, int nCount)
	{
		m_nTitleFirst = nFirst;
		m_nTitleCount = Math.max(0, nCount);
	}

	/** The page starts at the line. */
	public void setFirst(int n)
	{
		m_nFirst = n;
	}

	/** No line past this one is printed. */
	public void setLast(int n)
	{
		m_nLast = n;
	}

	/** Whether a page can start at the line: it is not hidden. */
	public boolean startsPage(int n)
	{
		return getExactSize(n) > 0;
	}

	/**
	 * The size of the line in 1/144000 device units at the scale (device units times 1440 twips
	 * times 100 percent); 0 for a hidden line. Rows are measured in twips, columns in 1/256 of
	 * the width of a digit, which the book turns into twips.
	 */
	public long getExactSize(int n)
	{
		// No sheet, or a negative index, measures 0, like a hidden line.
		if (m_sheet == null || n < 0)
			return 0;
		long twips;
		if (m_bRows)
			twips = m_sheet.getRowHeight(n);
		else {
			int width = m_sheet.getColWidth(n);
			// A zero width needs no conversion; without a book the raw width is used unconverted.
			twips = (width == 0 || m_sheet.m_book == null) ? width : m_sheet.m_book.convertColWidth(width, true);
		}
		// E.g. a row of 300 twips at 96 dpi and 100% gives 2,880,000, which toDevice turns into 20
		// device units.
		return twips * m_nDpi * m_nScale;
	}

	/** A size or position in the units of getExactSize, rounded to device units. */
	public static int toDevice(long exact)
	{
		// Adding 72000, half of 144000, rounds to the nearest unit, with halves going up.
		return (int) ((exact + 72000L) / 144000L);
	}

	/**
	 * Lays out a page from the first line: the headings, the titles when the page starts after
	 * them, then the lines while they fit. A manual page break ends the page before the line it
	 * is set at; a page takes one line at least. Sets rangeStart, rangeEnd and extent.
	 */
	public void layoutPage()
	{
		long exact = 0;
		// Titles count only when the page starts past the first title line, and only the title
		// lines before the page's first line; e.g. titles 0 and 1 with a page from row 1 repeat
		// only row 0.
		if (m_nTitleFirst >= 0 && m_nFirst > m_nTitleFirst) {
			int titleEnd = Math.min(m_nTitleFirst + m_nTitleCount, m_nFirst);
			for (int n = m_nTitleFirst; n < titleEnd; n++)
				exact += getExactSize(n);
		}
		PrintInfo.PageBreaks breaks = null;
		if (m_sheet != null && m_sheet.pageSetup != null)
			breaks = m_bRows ? m_sheet.pageSetup.getRowBreaks() : m_sheet.pageSetup.getColBreaks();
		// Without page breaks nextBreak is -1, which the loop's test skips.
		int nextBreak = (breaks != null) ? breaks.getNextBreak(m_nFirst) : -1;

		rangeStart.m_nIndex = m_nFirst;
		rangeStart.m_nPos = headingSize + toDevice(exact);
		int last = m_nFirst;
		// The first line is taken even when it alone overflows, so every page moves on by at least
		// one line.
		exact += getExactSize(m_nFirst);
		for (int n = m_nFirst + 1; n <= m_nLast; n++) {
			if (nextBreak >= 0 && n >= nextBreak)
				break;
			long size = getExactSize(n);
			// A hidden line of size 0 never ends the page; a visible line that would push the
			// rounded size past pageSize starts the next page.
			if (headingSize + toDevice(exact + size) > pageSize && size > 0)
				break;
			exact += size;
			last = n;
		}
		rangeEnd = last;
		extent = headingSize + toDevice(exact);
	}
}
