package app.sheet;

import app.drawing.DeviceContext;
import app.drawing.TextRuns;
import app.drawing.EdgeRect;
import app.drawing.Font;
import app.model.PrintDocument;
import app.printing.ClientPainter;
import app.printing.PrintClient;
import app.collation.PrintException;
import app.collation.XmlParseException;
import app.collation.BiffString;
import app.collation.StringParser;
import app.collation.DateTimeHelper;
import app.collation.ValueFormat;
import app.collation.CellValue;
import app.collation.TextBuffer;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

//-----------------------------------------------------------------------------
//	PRINTING SHEET
//-----------------------------------------------------------------------------
public class SheetPrinter extends PrintDocument implements PrintClient
{
	//-------------------------------------------------------------------------
	private transient PageLayout pageLayout;	// Reused layout object for printing.
	private transient Workbook book;
	private transient DrawingContext sheet;
	ShapeOwner view;		// View to print.
	private transient RegionRef printRegion;
	private transient RegionRef titleRegion;
	private transient int pageCount;
	private transient EdgeRect marginRect = new EdgeRect();
	private transient EdgeRect paperRect = new EdgeRect();
	private transient EdgeRect printClipRect = new EdgeRect();
	private transient int marginOffsetX;
	private transient int marginOffsetY;
	private transient int paperWidthDev;
	private transient int paperHeightDev;
	private transient AreaPages areaPages[];

	// Text rendering of headers and footers.
	private transient BiffString sectionTexts[];
	private transient TextRuns sectionRenderers[];
	private Font pendingFont = null;
	private Font baseFont = null;
	private int inset;	// Text inset from margins.

	//-------------------------------------------------------------------------
	public SheetPrinter(ShapeOwner view, boolean bSaveDialog, PrinterJob printerJob)
	{
		super(view.getAdapter(), view,
			view.getSheet().pageSetup, bSaveDialog, printerJob);
		this.view = view;

		book = view.getBook();
		sheet = view.getSheet();
	}

	//-------------------------------------------------------------------------
	/**
	 * Print the sheet of the view.
	 *
	 * @param bSaveDialog passed on to the base print routine.
	 * @param printRequestAttributeSet the print request attributes
	 */
	public void filePrint(boolean bSaveDialog, PrintRequestAttributeSet printRequestAttributeSet) throws XmlParseException
	{
		// The lock is held for the whole print and is released in the finally block, even when
		// init or printing throws.
		getLock();
		try {

			// These steps must finish before super.filePrint, which asks for page counts and
			// pages.
			refreshAdapter();
			enableRecalc();
			init();
			super.filePrint(bSaveDialog, true, printRequestAttributeSet);
		}
		finally {
			releaseLock();
		}
	}

	//-------------------------------------------------------------------------
	// Set up preferences and obtain information for printing.
	public void init() throws PrintException
	{
		// Determine region to be printed.
		sheet.getPrintRegion(printRegion = new RegionRef());

		// A sheet with no print area has nothing to print, so printing stops here with
		// eNothingToPrint.
		if (printRegion.getAreaCount() == 0) {
			throw new PrintException(PrintException.eNothingToPrint);
		}

		// Column and Row titles to repeat on all pages.
		sheet.getPrintTitles(titleRegion = new RegionRef());

		// Setup page layout.
		PageLayout pi = getPageLayout();
		// This creates the page layout that getPrintRect, getNumPages, print and setupPage all use
		// without a null check, so init must run before any of them.
		pi.initialize(sheet, view.getBookViewInfo(),	view, view.getAdapter(), true, true);

		// Set up printing specific items.
		pi.noColor = sheet.pageSetup.m_bNoColor;

		// Fit-to-page is set up here, but the real shrinking happens in computePages.
		if (sheet.pageSetup.m_bFitToPage) {
			pi.fitToPage();
		}
	} // SheetPrinter::init

	//-------------------------------------------------------------------------
	/** @return the painter of the page layout */
	public ClientPainter getClientPainter()
	{
		return getPageLayout();
	}

	//-------------------------------------------------------------------------
	public EdgeRect getPrintClipRect()
	{
		return printClipRect;
	}

	//-------------------------------------------------------------------------
	public EdgeRect getPrintRect()
	{
		// pageLayout is null until init or getPageLayout has run.
		return pageLayout.printRect;
	}

	//-------------------------------------------------------------------------
	// Compute total number of pages.
	public int getNumPages(DeviceContext painter)
	{
		getLock();

		// Start from the configured scale.
		pageLayout.scale = sheet.pageSetup.m_sScale;

		try {
			// The lock is released on both paths below. A parse failure reports zero pages instead
			// of throwing.
			computePages(painter);
			releaseLock();
		}
		catch (XmlParseException ex) {
			pageCount = 0;
			releaseLock();
		}

		return pageCount;
	}	// SheetPrinter::getNumPages

	//-------------------------------------------------------------------------
	// Print a single page.
	@Override
	public void print(DeviceContext painter, int pageNumber)
	{
		getLock();
		try {

		// setupPage must run first: setPrintPosition and the header and footer positions use the
		// paper and margin sizes it sets.
		setupPage(painter);
		setPrintPosition(pageNumber);

		int nY;

		// Draw header and footer.
		nY = inch2DevY(painter, sheet.pageSetup.getHeaderMargin()) - marginOffsetX;
		// The header line is clamped so it never starts above the top of the paper.
		if (nY < 0) {
			nY = 0;
		}
		drawHeaderFooter(painter, paperRect, true, nY,
			sheet.pageSetup.header, pageNumber, pageCount);

		// The footer line is measured up from the bottom of the paper and clamped so it never
		// falls below the paper.
		nY = paperHeightDev - inch2DevY(painter, sheet.pageSetup.getFooterMargin()) +
			marginOffsetY;
		if (nY > paperHeightDev) {
			nY = paperHeightDev;
		}
		drawHeaderFooter(painter, paperRect, false, nY,
			sheet.pageSetup.footer, pageNumber, pageCount);

		pageLayout.prepare(71);

		// Calculate effective area.
		EdgeRect rect = new EdgeRect(0, 0, pageLayout.m_colList.extent + 1,
			pageLayout.m_rowList.extent + 1);

		// The grid starts at the top-left margin.
		int nXOffset = marginRect.left;
		int nYOffset = marginRect.top;

		if (sheet.pageSetup.m_bHCenter) {
			// Centering adds half the spare space. For example, a print width of 1000 and a grid
			// width of 600 shift the grid right by 200. A grid wider than the print area gives a
			// negative shift.
			nXOffset += (pageLayout.printRect.right - rect.right) / 2;
		}

		if (sheet.pageSetup.m_bVCenter) {
			nYOffset += (pageLayout.printRect.bottom - rect.bottom) / 2;
		}

		painter.setViewportOrg(nXOffset, nYOffset);

		// The clip area leaves out the row and column headings.
		printClipRect.copy(rect);
		// The clip starts past the headings, so cell content is not drawn over the row and column
		// headings.
		if (sheet.pageSetup.isShowRowHeading()) {
			printClipRect.left = pageLayout.m_colList.headingSize;
		}
		if (sheet.pageSetup.isShowColHeading()) {
			printClipRect.top = pageLayout.m_rowList.headingSize;
		}

		// When we render, let's use the full dimensions of the print rectangle.
		pageLayout.setBounds(pageLayout.printRect.left, pageLayout.printRect.top,
			pageLayout.printRect.getWidth(), pageLayout.printRect.getHeight());

		// Actually do the drawing of the page.
		super.print(painter, pageNumber);

		// Draw border around area for gridlines, row/col headers.
		if (sheet.pageSetup.isShowGridLines() || sheet.pageSetup.isShowRowHeading() ||
			sheet.pageSetup.isShowColHeading()) {
			// The border is drawn as four filled strips: top, bottom, left, then right. Each strip
			// is half a grid line outside the grid edge, so it lines up with the gridlines.
			int nGridWidth1 = pageLayout.gridWidth1;
			int nGridHeight1 = pageLayout.gridHeight1;
			int nGridWidth2 = pageLayout.gridWidth2;
			int nGridHeight2 = pageLayout.gridHeight2;

			// Draw the four edges of the border.
			painter.blackness(rect.left - nGridWidth1 / 2,
				rect.top - nGridHeight1 / 2,
				(rect.right - rect.left) + (nGridWidth1 - nGridWidth2),
				nGridHeight1);

			painter.blackness(rect.left - nGridWidth1 / 2,
				rect.bottom - nGridHeight2,
				(rect.right - rect.left) + (nGridWidth1 - nGridWidth2),
				nGridHeight1);

			painter.blackness(rect.left - nGridWidth1 / 2,
				rect.top - nGridHeight1 / 2,
				nGridWidth1,
				(rect.bottom - rect.top) + (nGridHeight1 - nGridHeight2));

			painter.blackness(rect.right - nGridWidth2,
				rect.top - nGridHeight1 / 2,
				nGridWidth1,
				(rect.bottom - rect.top) + (nGridHeight1 - nGridHeight2));
		}

		// Clean up the layout.
		pageLayout.cleanup();
		}
		finally {
			// The lock is released in the finally block, even if anything above throws.
			releaseLock();
		}

	} // SheetPrinter::print

	//-------------------------------------------------------------------------
	PageLayout getPageLayout()
	{
		// The layout is created lazily and then reused by every page.
		if (pageLayout == null) {
			pageLayout = new PageLayout();
		}

		return pageLayout;
	}

	//-------------------------------------------------------------------------
	// Collects the page ranges of a row or column list between the given
	// indexes.
	private void fillRows(LineList hr, PageRanges rt,
		int nFirst, int nLast) throws XmlParseException
	{
		int current, firstNew, lastNew;

		// The last index is set first, so layoutPage never lays out past the end of the area.
		hr.setLast(nLast);
		current = nFirst;

		while (current <= nLast) {
			// Skip indexes where no page starts.
			if (!hr.startsPage(current)) {
				current++;
				continue;
			}

			// Lay out the page from here and record its range.
			hr.setFirst(current);
			hr.layoutPage();

			firstNew = hr.rangeStart.getIndex();
			lastNew = hr.rangeEnd;
			// The range is added as (first, last). setPrintPosition reads them back as row and
			// column of the stored CellRef.
			rt.add(firstNew, lastNew);

			// Continue after this page.
			current = lastNew + 1;
		}

	}	// SheetPrinter::fillRows

	//-------------------------------------------------------------------------
	// Setup page layout and determine the pages of each print area, lowering
	// the scale while fit-to-page limits are exceeded.
	private void computePages(DeviceContext painter) throws XmlParseException
	{
		setupPage(painter);

		// Margins that meet or cross leave no printable area, so the sheet has zero pages.
		if ((marginRect.left >= marginRect.right) ||
			(marginRect.top >= marginRect.bottom)) {
			pageCount = 0;
			return;
		}

		pageLayout.printRect.right = pageLayout.m_colList.pageSize = (marginRect.right - marginRect.left);
		pageLayout.printRect.bottom = pageLayout.m_rowList.pageSize = (marginRect.bottom - marginRect.top);

		// Every pass recounts all pages at the current scale. The loop ends when the fit limits
		// are met or the scale reaches 10.
		while (true) {
			pageCount = 0;
			int nMaxRows = 0;
			int nMaxCols = 0;

			areaPages = new AreaPages[printRegion.getAreaCount()];

			// Set up the repeated title rows and columns.
			for (int nArea = 0; nArea < titleRegion.getAreaCount(); nArea++) {
				CellRange2 area = titleRegion.getArea(nArea);
				if (area.isWholeRows()) {
					pageLayout.m_rowList.setTitles(area.getRow1(), area.getNrRows());
				}
				else if (area.isWholeCols()) {
					pageLayout.m_colList.setTitles(area.getCol1(), area.getNrCols());
				}
			}

			for (int nArea = 0; nArea < printRegion.getAreaCount(); nArea++) {
				AreaPages pl = areaPages[nArea];

				if (pl == null) {
					pl = new AreaPages();
					areaPages[nArea] = pl;
				}

				CellRange2 area = printRegion.getArea(nArea);

				// Columns are paged before rows, and both use the same scale for this pass.
				fillRows(pageLayout.m_colList, pl.colPages, area.getCol1(), area.getCol2());
				fillRows(pageLayout.m_rowList, pl.rowPages, area.getRow1(), area.getRow2());

				if (pl.rowPages.getSize() > nMaxRows) {
					nMaxRows = pl.rowPages.getSize();
				}

				if (pl.colPages.getSize() > nMaxCols) {
					nMaxCols = pl.colPages.getSize();
				}

				// Each area's pages form a grid. For example, 3 column pages times 4 row pages
				// gives 12 pages.
				pl.pageCount = pl.colPages.getSize() * pl.rowPages.getSize();
				pageCount += pl.pageCount;
			}

			// A fit height or width below 1 puts no limit on that direction. The scale drops by 1
			// per pass and never below 10.
			if (pageLayout.scale > 10 &&
				sheet.pageSetup.m_bFitToPage &&
				((sheet.pageSetup.m_iFitHeight >= 1 &&
				nMaxRows > sheet.pageSetup.m_iFitHeight) ||
				(sheet.pageSetup.m_iFitWidth >= 1 && nMaxCols > sheet.pageSetup.m_iFitWidth))) {
				pageLayout.scale--;
				pageLayout.rescale();
			}
			else {
				return;
			}
		}

	} // SheetPrinter::computePages

	//-------------------------------------------------------------------------
	// Set up rows to be printed based on selected page.
	private void setPrintPosition(int nCurrent)
	{
		// Find the print area holding the page.
		int nCopy = 0;

		// This walks the areas, subtracting each area's page count. For example, with areas of 6
		// and 4 pages, page 7 is local page 1 of area 1. The page number must be below pageCount,
		// or the index runs past the array.
		for (; nCurrent >= areaPages[nCopy].pageCount; nCurrent -= areaPages[nCopy].pageCount, nCopy++) {
		}

		AreaPages pi = areaPages[nCopy];

		int iCol, iRow;

		// In left-to-right order, column pages vary fastest. For example, with 3 column pages,
		// local page 4 is column 1, row 1. Otherwise row pages vary fastest.
		if (sheet.pageSetup.m_bLeftToRight) {
			iCol = nCurrent % pi.colPages.getSize();
			iRow = nCurrent / pi.colPages.getSize();
		}
		else {
			iCol = nCurrent / pi.rowPages.getSize();
			iRow = nCurrent % pi.rowPages.getSize();
		}

		// In each stored range, row holds the first index and column holds the last.
		CellRef ref = pi.colPages.get(iCol);

		pageLayout.m_colList.setFirst(ref.row);
		pageLayout.m_colList.setLast(ref.column);

		ref = pi.rowPages.get(iRow);
		pageLayout.m_rowList.setFirst(ref.row);
		pageLayout.m_rowList.setLast(ref.column);

	}	// SheetPrinter::setPrintPosition

	//-------------------------------------------------------------------------
	/**
	 * Notify adapter of an active child.
	 */
	private void refreshAdapter()
	{
		view.getAdapter().childIsActive();
	}

	//-------------------------------------------------------------------------
	private void enableRecalc()
	{
		book.checkRecalc(true);
	}

	//-------------------------------------------------------------------------
	// Current or first-time actual font, used to change one run at a time.
	private Font currentFont()
	{
		// The font is cloned once and later setters change the same copy. The copy starts from the
		// last applied font, or from the book's default font if none has been applied yet.
		if (pendingFont == null) {
			if (baseFont == null) {
				pendingFont = (Font) book.getDefaultFont().clone((SheetCopyContext) null);
			}
			else {
				pendingFont = (Font) baseFont.clone((SheetCopyContext) null);
			}
		}

		return pendingFont;
	}

	//-------------------------------------------------------------------------
	private void setBold(boolean bBold)
	{
		currentFont().m_bBold = bBold;
	}

	//-------------------------------------------------------------------------
	private void setItalic(boolean bItalic)
	{
		currentFont().m_bItalic = bItalic;
	}

	//-------------------------------------------------------------------------
	private void setUnderline(boolean bUnderline)
	{
		currentFont().m_bUnderline = bUnderline;
	}

	//-------------------------------------------------------------------------
	private void setStrikeout(boolean bStrikeout)
	{
		currentFont().m_bStrikeout = bStrikeout;
	}

	//-------------------------------------------------------------------------
	private void setFontName(String pszFontName)
	{
		currentFont().setFontName(pszFontName);
	}

	//-------------------------------------------------------------------------
	private void appendText(int nSection, String text)
	{
		// Null text is ignored. A pending font covers only the characters just appended. It then
		// becomes the base for the toggle codes, and the next font change clones again.
		if (text != null) {
			sectionTexts[nSection].append(text);

			if (pendingFont != null) {
				int nLength = sectionTexts[nSection].length();
				int nAppendLength = text.length();

				sectionRenderers[nSection].setFont(pendingFont,
					nLength - nAppendLength, nAppendLength, nLength);
				baseFont = pendingFont;
				pendingFont = null;
			}
		}
	}

	//-------------------------------------------------------------------------
	private void drawHeaderFooter(DeviceContext painter, EdgeRect paper,
		boolean bHeader, int nY, String pszFormat, int nCurrentPage, int nNow)
	{
		int nCurrentSection;
		// pageNumber is zero-based. For example, page index 2 prints as 3 with auto numbering, or
		// as 7 with a start page number of 5.
		int nCurrentPageToUse = nCurrentPage +
			(sheet.pageSetup.isAutoPageNumbering() ?
				1 : sheet.pageSetup.getStartPageNumber());
		// Font codes take effect only while this flag is true. Section switches set it, and the
		// inserted fields &&, &A, &D, &T, &F and &P clear it.
		boolean bFirstInSection = true;
		char c;		// Current character.

		// Instantiate a string parser for the specified format string.
		StringParser parser =
			book.getGroup().getStringParser(pszFormat);

		// Parse it character by character, watching out for tokens we
		// recognize.

		// Create and initialize text segments for writing out to paper.
		if (sectionRenderers == null) {
			// The arrays are allocated once, but their contents are rebuilt on every call. This
			// keeps the previous header's text and fonts from leaking into this one.
			sectionTexts = new BiffString[3];
			sectionRenderers = new TextRuns[3];
		}

		for (int i = 0; i < 3; i++) {
			sectionTexts[i] = new BiffString();
			sectionRenderers[i] = new TextRuns();
			sectionRenderers[i].setFont((Font) book.getDefaultFont().clone(
				book.getNullCopyInfo()));
		}

		// Start with center justification.
		nCurrentSection = 1;
		pendingFont = null;

		for (; ;) {
			// A '\0' character marks the end of the format string. It is also the only way out of
			// this loop.
			c = parser.getNextChar();

			switch (c) {
				case '\0':
					// Render header or footer.
					for (int i = 0; i < 3; i++) {
						// Empty sections draw nothing.
						if (sectionTexts[i].getLength() == 0) {
							continue;
						}

						// Create a rectangle in which to draw header/footer.
						EdgeRect rect = new EdgeRect(paper.left + inset,
							paper.top + inset,
							paper.right - inset,
							paper.bottom - inset);

						// Text drawing flags; the alignment depends on the section.
						long nFlags = (i == 0) ? 1L :
							((i == 1) ? 2L : 4L);
						// A header's box starts at nY and a footer's box ends at nY.
						if (bHeader) {
							rect.top = nY;
							nFlags |= 0x10L;
						}
						else {
							rect.bottom = nY;
							nFlags |= 0x40L;
						}

						// Render the header or footer to the paper.
						pageLayout.textDrawer.drawText(sectionTexts[i], rect, nFlags | 0x100L,
							sectionRenderers[i]);
					}

					// Done parsing.
					book.getGroup().release(parser);
					return;

				case '&':
					// Parse special code.
					c = Character.toUpperCase(parser.getNextChar());

					switch (c) {
						// The form is &"name,attributes". The name ends at the comma and the
						// attributes end at the closing quote. If the string ends first, the
						// attributes are not applied.
						case '"':
							// Font specification: font name, then attributes.
							int nBase = parser.m_nNext;
							String sAttributes = null;
							int nTrickyFontCheck;

							do {
								nTrickyFontCheck = parser.getNextChar();

								switch (nTrickyFontCheck) {
									case ',':
										// End of the font name.
										if (bFirstInSection) {
											// The length subtracts 1 so the comma is left out of
											// the name.
											setFontName(parser.getString(nBase,
												parser.m_nNext - nBase - 1));
										}

										nBase = parser.m_nNext;
										break;

									case '"':
										// End of the attributes.
										if (bFirstInSection) {
											sAttributes = parser.getString(nBase,
												parser.m_nNext - nBase - 1);

											// Well known attributes?
											if (sAttributes.equalsIgnoreCase("Regular")) {
												setBold(false);
												setItalic(false);
											}
											else if (sAttributes.equalsIgnoreCase("Bold")) {
												setBold(true);
												setItalic(false);
											}
											else if (sAttributes.equalsIgnoreCase("Italic")) {
												setBold(false);
												setItalic(true);
											}
											else if (sAttributes.equalsIgnoreCase("Bold Italic")) {
												setBold(true);
												setItalic(true);
											}
										}

										// Terminate loop.
										break;
								}
							} while (nTrickyFontCheck != '\0' &&
								nTrickyFontCheck != '"');
							break;

						case '&':
							bFirstInSection = false;
							appendText(nCurrentSection, "&");
							break;

						case 'A':
							appendText(nCurrentSection, sheet.getName());
							bFirstInSection = false;
							break;

						case 'B':
							if (bFirstInSection) {
								// &B toggles bold relative to the last applied font. It turns bold
								// on if no font has been applied yet. &I, &S and &U work the same
								// way.
								setBold(baseFont == null ? true : !baseFont.m_bBold);
							}
							break;

						// &L, &C and &R switch to sections 0, 1 and 2, and font codes become
						// allowed again.
						case 'C':
							bFirstInSection = true;
							nCurrentSection = 1;
							break;

						case 'D':
						case 'T':
							// Date or time.
							DateTimeHelper dateTime = new DateTimeHelper();

							ValueFormat valueFormat;

							if (c == 'D') {
								dateTime.getDate(book.getGroup());
								dateTime.dateToNumber();
								valueFormat = book.getValueFormat(14);
							}
							else {
								dateTime.getTime(book.getGroup());
								dateTime.timeToNumber(true);
								valueFormat = book.getValueFormat(
									sheet.getBook().getGroup().
										getExtendedLocaleInfo().
										getPreferredTimeFormatIndex(false));
							}

							// Apply the selected format to our number.
							CellValue value = new CellValue();

							// The date or time is formatted as a number through the chosen value
							// format.
							value.setValue(dateTime.m_nNumber);

							TextBuffer textBuffer = new TextBuffer();

							valueFormat.format(book.getGroup(),
								value, textBuffer);
							appendText(nCurrentSection, textBuffer.toString());
							bFirstInSection = false;
							break;

						case 'E':      // Ignored codes.
						case 'H':
						case 'O':
						case 'X':
						case 'Y':
							break;

						case 'F':
							appendText(nCurrentSection, book.getName());
							bFirstInSection = false;
							break;

						case 'I':
							if (bFirstInSection) {
								setItalic(baseFont == null ? true : !baseFont.m_bItalic);
							}
							break;

						case 'L':
							bFirstInSection = true;
							nCurrentSection = 0;
							break;

						case 'N':
							// &N prints the total page count that the caller passes in.
							appendText(nCurrentSection, Integer.toString(nNow));
							break;

						case 'P':
							// Page number with optional + or -.
							int nAdjustedPage;
							char cTest = parser.getNextCharWithoutAdvance();
							nAdjustedPage = nCurrentPageToUse;

							// An optional signed offset is added to the page number. For example,
							// &P+2 on page 3 prints 5. If no integer follows, the offset is
							// dropped.
							if (cTest == '-' || cTest == '+') {
								if (parser.clipInt()) {
									nAdjustedPage += parser.m_nInt;
								}
							}

							appendText(nCurrentSection, Integer.toString(nAdjustedPage));
							bFirstInSection = false;
							break;

						case 'R':
							bFirstInSection = true;
							nCurrentSection = 2;
							break;

						case 'S':
							if (bFirstInSection) {
								setStrikeout(baseFont == null ? true : !baseFont.m_bStrikeout);
							}
							break;

						case 'U':
							if (bFirstInSection) {
								setUnderline(baseFont == null ? true : !baseFont.m_bUnderline);
							}
							break;

						case '\0':
							// For a trailing '&', the parser backs up so the outer loop sees the
							// end and renders.
							parser.backup();
							break;

						default:
							// Integer: font height in points.
							parser.backup();

							if (parser.clipInt()) {
								if (bFirstInSection) {
									// Heights are stored in twentieths of a point, so &12 sets
									// 240.
									currentFont().m_nHeight = parser.m_nInt * 20;
								}
							}
							break;
					}
					break;

				default:
					// Append this character to appropriate section.
					appendText(nCurrentSection, Character.toString(c));
					break;
			}
		}

	} // SheetPrinter::drawHeaderFooter

	//-------------------------------------------------------------------------
	private void setupPage(DeviceContext painter)
	{
		// Get sizes of paper and margins.
		inset = inch2DevX(painter, 0.75);
		paperWidthDev = pts2DevX(painter, getPaperWidth());
		paperHeightDev = pts2DevY(painter, getPaperHeight());
		marginOffsetX = 0;
		marginOffsetY = 0;
		paperRect.set(0, 0, paperWidthDev, paperHeightDev);
		marginRect.left = pts2DevX(painter, getLeftMargin()) - marginOffsetX;
		marginRect.top = pts2DevY(painter, getTopMargin()) - marginOffsetY;
		marginRect.right = paperWidthDev -
				pts2DevX(painter, getRightMargin()) + marginOffsetX;
		marginRect.bottom = paperHeightDev -
				pts2DevY(painter, getBottomMargin()) + marginOffsetY;

		// Clip to fit entire page in page rectangle.
		if (marginRect.left < 0) {
			marginRect.left = 0;
		}

		if (marginRect.top < 0) {
			marginRect.top = 0;
		}

		if (marginRect.right > paperWidthDev) {
			marginRect.right = paperWidthDev;
		}

		if (marginRect.bottom > paperHeightDev) {
			marginRect.bottom = paperHeightDev;
		}

		// pageLayout must already exist, so init has to run first.
		pageLayout.setPainter(painter);
		pageLayout.printRect.right = pageLayout.m_colList.pageSize = (marginRect.right - marginRect.left);
		pageLayout.printRect.bottom = pageLayout.m_rowList.pageSize = (marginRect.bottom - marginRect.top);

	} // SheetPrinter::setupPage
}
// SheetPrinter
