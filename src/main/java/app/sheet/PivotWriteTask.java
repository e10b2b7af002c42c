package app.sheet;

import app.collation.BiffString;
import app.collation.CopyableNode;
import app.collation.LocaleFormatSpec;
import app.collation.ValueFormat;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.io.ByteArrayStream;
import app.io.OleStorage;
import app.io.OleStream;
import app.pivot.PivotCacheWriter3;
import app.pivot.PivotRangeImpl;
import app.shapes.CommentShape;
import app.shapes.PictureShape;
import app.shapes.Shape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes a book as an Excel 97-2003 file: an OLE2 compound file whose Workbook stream holds the
 * BIFF8 records that CompoundReader reads. The global records come first (FILEPASS when the save
 * options give an open password, XOR or RC4 as they choose, then the window, fonts, number
 * formats, XFs, the pivot caches, the sheet list, the supporting books, the names, the drawing
 * group and the shared strings), then one substream per sheet: its settings, autofilter, cells
 * (numbers as RK where it holds them), pivot views, drawing (embedded charts with their chart
 * substreams, notes, text boxes, check boxes, list and combo boxes, pictures), view and panes,
 * merged cells, conditional formats (colour scales, data bars and icon sets as CF12 records),
 * hyperlinks and validations. A chart sheet's substream is its chart (ChartBiffWriter) with the
 * sheet's header and footer, protection and view around it. The records of the pivot caches go
 * into streams of the _SX_DB_CUR storage beside the Workbook stream, the document properties
 * into the two property set streams.
 */
class PivotWriteTask extends AbstractPivotTask
{
	private OleStream m_output;
	private OleStorage m_storage;
	private Stream m_stream;
	private PivotCacheWriter3 m_pivotWriter;

	/** The last row and column an Excel 97 sheet holds. */
	private static final int MAX_ROW = 0xffff;
	private static final int MAX_COL = 0xff;

	// shared strings, in order of first use
	private final SharedStrings m_strings = new SharedStrings();

	// the shapes each sheet's drawing writes, the pictures of the book and the fonts of charts
	// that are not the book's
	private ArrayList[] m_sheetShapes;
	private final ArrayList m_blips = new ArrayList();
	private final ArrayList m_blipTypes = new ArrayList();
	private final ArrayList m_extraFonts = new ArrayList();
	// the chart sheet whose substream is being written
	private DrawingContext m_chartSheet;

	PivotWriteTask(Workbook wb, OleStream fcStream, SaveOptions context)
	{
		super(wb, context);
		m_output = fcStream;
	}

	@Override
	public boolean write() throws Exception
	{
		super.write();

		book.m_fonts.setNewIndexToIdentity();
		book.m_formats.setNewIndexToIdentity();
		book.m_valFormats.setNewIndexToIdentity();

		m_storage = OleStorage.create(m_output, 18);
		m_stream = new Stream();
		m_stream.getFormulaWriter().prepareAllTablesForWrite();
		if (book.hasPivotGroup()) {
			book.getPivotGroupImpl().resetIndexes();
			m_pivotWriter = new PivotCacheWriter3(m_stream);
		}
		collectStrings();
		collectShapes();

		int nSheets = book.getSheetCount();
		int[] boundSheetPos = writeGlobals(nSheets);
		int[] sheetPos = new int[nSheets];
		for (int i = 0; i < nSheets; i++) {
			sheetPos[i] = m_stream.getStreamPos();
			DrawingContext sheet = book.getSheetImpl(i);
			ChartObject chart = sheetChart(sheet);
			if (chart != null)
				writeChartSheet(sheet, chart);
			else
				writeSheet(sheet);
		}

		byte[] data = m_stream.toByteArray();
		for (int i = 0; i < nSheets; i++)
			m_stream.patchInt(data, boundSheetPos[i], sheetPos[i]);

		OleStorage storage = m_storage;
		ByteArrayStream ws = storage.createStream("Workbook", 18);
		ws.write(data, 0, data.length);
		ws.release();
		writeDocumentProperties(storage);
		m_storage = null;
		storage.release();
		return true;
	}

	@Override
	public void close() throws Exception
	{
		m_stream = null;
		m_pivotWriter = null;
		m_storage = null;
		m_output = null;
	}

	/**
	 * The document properties as the two property set streams beside the Workbook stream:
	 * SummaryInformation with the summary section, DocumentSummaryInformation with the document
	 * section and, when the book has custom properties, the user-defined one.
	 */
	private void writeDocumentProperties(OleStorage storage) throws Exception
	{
		document.DocumentProperties props = book.getBuiltInDocumentProperties();
		document.CustomDocumentProperties custom = book.getCustomDocumentProperties();
		if (!props.hasProppeties() && custom.getCount() == 0)
			return;
		document.PropertySection summary = new document.PropertySection(props.GuidSummary);
		document.PropertySection doc = new document.PropertySection(props.GuidDocument);
		props.Serialize(summary, doc);
		document.PropertySetStream summaryStream = new document.PropertySetStream();
		summaryStream.getSections().add(summary);
		document.PropertySetStream docStream = new document.PropertySetStream();
		docStream.getSections().add(doc);
		if (custom.getCount() > 0) {
			document.PropertySection user = new document.PropertySection(custom.GuidCustom);
			custom.Serialize(user);
			docStream.getSections().add(user);
		}
		writeStream(storage, "\u0005SummaryInformation", summaryStream.toByteArray());
		writeStream(storage, "\u0005DocumentSummaryInformation", docStream.toByteArray());
	}

	private static void writeStream(OleStorage storage, String name, byte[] data) throws Exception
	{
		ByteArrayStream s = storage.createStream(name, 18);
		s.write(data, 0, data.length);
		s.release();
	}

	//
	// globals
	//

	/** Writes the global records and returns where each BOUNDSHEET keeps its sheet's position. */
	private int[] writeGlobals(int nSheets) throws Exception
	{
		Stream rs = m_stream;
		writeBOF(0x0005);

		String password = context != null && context.getSecurity() != null
			? context.getSecurity().getOpenPassword() : null;
		if (password != null && password.length() > 0) {
			// RC4 unless the options ask for the XOR obfuscation of older files
			short eCipher = context.getSecurity().getDocumentEncryption().isStrongEncryption() ? (short)2 : (short)1;
			WorkbookCipher cipher = new WorkbookCipher(book.getGroup(), 8, eCipher,
				rs.getStreamPos() + 4, password);
			byte[] fp = new byte[64];
			int n = cipher.getFILEPASS(fp, 0);
			rs.writeRecord(0x2F, fp, n);
			rs.setCipher(cipher);
		}

		rs.start(0x42);		// CODEPAGE
		rs.putShort(1200);
		rs.write();

		if (book.isProtected()) {
			int prot = book.getProtectionFlags();
			rs.start(0x19);	// WINDOWPROTECT
			rs.putShort((prot & 0x40000000) != 0 ? 1 : 0);
			rs.write();
			rs.start(0x12);	// PROTECT
			rs.putShort((prot & 0x80000000) != 0 ? 1 : 0);
			rs.write();
			rs.start(0x13);	// PASSWORD
			rs.putShort(book.protectionPassword);
			rs.write();
		}

		// WINDOW1: the window, scroll bars and tabs shown, the active, first and selected sheets,
		// the width of the tab bar in 1/1000 of the window
		BookViewInfo view = bookView();
		rs.start(0x3D);
		rs.putShort(0);
		rs.putShort(0);
		rs.putShort(0x4000);
		rs.putShort(0x2000);
		rs.putShort((view.isMinimized() ? 0x02 : 0) | 0x08 | 0x10 | (view.getShowTabs() != 0 ? 0x20 : 0));
		rs.putShort(view.getActiveSheetIndex());
		rs.putShort(view.getFirstSheet());
		rs.putShort(Math.max(1, view.getSelectedSheetCount()));
		rs.putShort((int)Math.round(view.getTabRatio() * 1000));
		rs.write();

		rs.start(0x22);		// DATEMODE
		rs.putShort(0);
		rs.write();

		writeFonts();
		writeFormats();
		writeXFs();

		rs.start(0x293);	// STYLE: the built-in Normal style
		rs.putShort(0x8000);
		rs.put((byte)0);
		rs.put((byte)0xff);
		rs.write();

		// SXSTREAMID, SXVS and the source of each pivot cache; its records go into _SX_DB_CUR
		if (m_pivotWriter != null)
			m_pivotWriter.writeCaches();

		int[] pos = new int[nSheets];
		for (int i = 0; i < nSheets; i++) {
			DrawingContext sheet = book.getSheetImpl(i);
			rs.start(0x85);	// BOUNDSHEET
			pos[i] = rs.getStreamPos() + 4;
			rs.putInt(0);
			rs.put((byte)(sheet.getHiddenState() & 0x03));
			rs.put((byte)(sheetChart(sheet) != null ? 0x02 : 0));	// a chart sheet, else a worksheet
			rs.writeShortString(sheet.getName());
			rs.write();
		}

		// the names' formulas are made first, so that every extern sheet they use is listed
		ArrayList names = prepareNames();
		FormulaWriter fw = rs.getFormulaWriter();
		fw.writeSupBooks(rs);
		fw.writeExternSheets(null, rs);
		writeNames(names);

		writeDrawingGroup();
		writeSST();

		rs.start(0x0A);		// EOF
		rs.write();
		return pos;
	}

	/** The book's defined names with the bytes of their formulas, in the book's order. */
	private ArrayList prepareNames()
	{
		ArrayList list = new ArrayList();
		int n = book.getDefinedNameCount();
		for (int i = 0; i < n; i++) {
			DefinedName nam = book.getDefinedName(i);
			if (nam == null || nam.getName() == null)
				continue;
			FormulaWriter fw = m_stream.getFormulaWriter();
			int cce = 0;
			byte[] bytes = new byte[0];
			if (nam.getFormula() != null) {
				if (fw.prepareFormula(nam.getFormula(), 0, 0, 0, 0) == 2)
					m_stream.setLostData();
				cce = fw.getPostfixSize();
				bytes = new byte[fw.getTotalSize()];
				System.arraycopy(fw.getPostfix(), 0, bytes, 0, bytes.length);
			}
			list.add(new Object[] { nam, Integer.valueOf(cce), bytes });
		}
		return list;
	}

	/**
	 * One NAME record per name: the flags, the key, the lengths of name and formula, the sheet
	 * (from 1, 0 for the book), the name (a built-in one as its one-character code) and the
	 * formula.
	 */
	private void writeNames(ArrayList names) throws Exception
	{
		Stream rs = m_stream;
		for (int i = 0; i < names.size(); i++) {
			Object[] entry = (Object[])names.get(i);
			DefinedName nam = (DefinedName)entry[0];
			int cce = ((Integer)entry[1]).intValue();
			byte[] bytes = (byte[])entry[2];
			String name = nam.getName();
			boolean bBuiltIn = false;
			for (int k = 0; k < 32; k++) {
				String builtin = DefinedName.getBuiltinName(k);
				if (builtin != null && builtin.equalsIgnoreCase(name)) {
					name = String.valueOf((char)k);
					bBuiltIn = true;
					break;
				}
			}
			int cch = Math.min(name.length(), 255);
			rs.start(0x18);
			rs.putShort((nam.isHidden() ? 0x01 : 0) | (nam.isFunction() ? 0x02 : 0) | (nam.isProc() ? 0x08 : 0)
				| (bBuiltIn ? 0x20 : 0) | (nam.getFunctionGroup() & 0x3f) << 6);
			rs.put((byte)0);
			rs.put((byte)cch);
			rs.putShort(cce);
			rs.putShort(0);
			rs.putShort(nam.m_sheet != null ? nam.m_sheet.getSheetNumber() + 1 : 0);
			rs.putInt(0);
			rs.prepareString(name, cch);
			rs.writeString();
			if (bytes.length > 0)
				rs.put(bytes, 0, bytes.length);
			rs.write();
		}
	}

	private void writeBOF(int dt) throws Exception
	{
		Stream rs = m_stream;
		rs.start(0x809);
		rs.putShort(0x600);
		rs.putShort(dt);
		rs.putShort(0x0DBB);
		rs.putShort(0x07CC);
		rs.putInt(0x000100C1);
		rs.putInt(0x00000406);
		rs.write();
	}

	private void writeFonts() throws Exception
	{
		int nBook = book.getFontCount();
		int n = nBook + m_extraFonts.size();
		for (int i = 0; i < n; i++) {
			if (i == 4 && i < nBook)
				continue;
			Font f = i < nBook ? book.getFont(i) : (Font)m_extraFonts.get(i - nBook);
			if (f == null)
				f = book.getFont(0);
			Stream rs = m_stream;
			rs.start(0x31);
			rs.putShort(f.m_nHeight);
			int grbit = (f.m_bItalic ? 0x02 : 0) | (f.m_bStrikeout ? 0x08 : 0)
				| (f.m_bOutline ? 0x10 : 0) | (f.m_bShadow ? 0x20 : 0);
			rs.putShort(grbit);
			// the automatic font colour, index 0x7FFF, stays so (getIndex gives it as 0)
			ColorValue color = f.getColor();
			boolean bAuto = color != null && color.isIndexOnly() && color.getRGB() == 0x7fff;
			rs.putShort(bAuto ? 0x7fff : colorIndex(color, 0x7fff));
			rs.putShort(f.m_bBold ? 700 : 400);
			rs.putShort(f.m_bSuperscript ? 1 : f.m_bSubscript ? 2 : 0);
			rs.put((byte)(f.m_bUnderline ? (f.m_iUnderline != 0 ? f.m_iUnderline : 1) : 0));
			rs.put((byte)f.m_iFamily);
			rs.put((byte)f.m_iCharSet);
			rs.put((byte)0);
			rs.writeShortString(f.m_name != null ? f.m_name : "Arial");
			rs.write();
		}
	}

	/** The palette index of a colour of the book, def for an automatic one. */
	private int colorIndex(ColorValue c, int def)
	{
		if (c == null || c.isAuto())
			return def;
		if (c.isIndexOnly())
			return c.getIndex() & 0xff;
		return m_stream.getNearestPaletteIndex(c.getRGB() & 0xffffff, def);
	}

	private void writeFormats() throws Exception
	{
		LocaleFormatSpec lfs = book.getGroup().getBasicLocaleInfo(1073741825);
		int n = book.getValueFormatCount();
		for (int i = 5; i < n; i++) {
			ValueFormat vf = book.getValueFormat(i);
			if (vf == null)
				continue;
			BiffString code = new BiffString();
			vf.unparse(book.getGroup(), lfs, code);
			if (code.length() == 0)
				continue;
			Stream rs = m_stream;
			rs.start(0x41E);
			rs.putShort(i);
			rs.writeString(code.toString());
			rs.write();
		}
	}

	private static int indexOf(Object o, int def)
	{
		if (o instanceof CopyableNode) {
			int i = ((CopyableNode)o).getLegacyNewIndex();
			return i >= 0 ? i : def;
		}
		return def;
	}

	private void writeXFs() throws Exception
	{
		int n = Math.max(book.getFormatCount(), 16);
		for (int i = 0; i < n; i++) {
			FormatAttributes cf = book.safeGetFormat(i);
			boolean style = cf.m_parent == null && i != 15 && (i < 15 || cf.m_nParentIndex == 4095);
			Stream rs = m_stream;
			rs.start(0xE0);
			rs.putShort(indexOf(cf.getFont(), 0));
			rs.putShort(indexOf(cf.getValueFormat(), 0));
			int parent = style ? 0xfff : (cf.m_nParentIndex != 4095 ? cf.m_nParentIndex : 0);
			rs.putShort((cf.m_bLocked ? 0x01 : 0) | (cf.m_bHidden ? 0x02 : 0) | (style ? 0x04 : 0)
				| (parent << 4));
			rs.put((byte)((cf.getHorizontalAlignment() & 0x07) | (cf.m_bWrap ? 0x08 : 0)
				| ((cf.m_eVAlignment & 0x07) << 4)));
			rs.put((byte)cf.m_eOrientation);
			rs.put((byte)((cf.getIndent() & 0x0f) | (cf.m_bShrinkToFit ? 0x10 : 0)
				| ((cf.m_eReadingOrder & 0x03) << 6)));
			int used = (cf.m_bUseFormat ? 0x04 : 0) | (cf.m_bUseFont ? 0x08 : 0)
				| (cf.m_bUseAlignmentAndWrap ? 0x10 : 0) | (cf.m_bUseBorder ? 0x20 : 0)
				| (cf.m_bUsePattern ? 0x40 : 0) | (cf.m_bUseLockedAndHidden ? 0x80 : 0);
			rs.put((byte)used);
			app.drawing.BorderData b = cf.m_border;
			int b1 = (b.m_nLeftStyle & 0x0f) | (b.m_nRightStyle & 0x0f) << 4
				| (b.m_nTopStyle & 0x0f) << 8 | (b.m_nBottomStyle & 0x0f) << 12
				| (colorIndex(b.m_nLeftColor, 64) & 0x7f) << 16
				| (colorIndex(b.m_nRightColor, 64) & 0x7f) << 23
				| (b.m_bDiagonalDown ? 0x40000000 : 0) | (b.m_bDiagonalUp ? 0x80000000 : 0);
			int b2 = (colorIndex(b.m_nTopColor, 64) & 0x7f)
				| (colorIndex(b.m_nBottomColor, 64) & 0x7f) << 7
				| (colorIndex(b.m_nDiagonalColor, 64) & 0x7f) << 14
				| (b.m_nDiagonalStyle & 0x0f) << 21
				| ((cf.m_nFillPattern & 0x3f) == 0x33 ? 1 : (cf.m_nFillPattern & 0x3f)) << 26;
			rs.putInt(b1);
			rs.putInt(b2);
			rs.putShort((colorIndex(cf.m_nFGColor, 64) & 0x7f) | (colorIndex(cf.m_nBGColor, 65) & 0x7f) << 7);
			rs.write();
		}
	}

	//
	// shared strings
	//

	private void collectStrings()
	{
		int nSheets = book.getSheetCount();
		for (int s = 0; s < nSheets; s++) {
			DrawingContext sheet = book.getSheetImpl(s);
			int nRows = sheet.getRowCount();
			for (int r = 0; r < nRows; r++) {
				RowData rd = sheet.getRow(r);
				if (rd == null)
					continue;
				for (int c = 0; c < rd.getSize(); c++) {
					Cell cell = rd.getCell(c);
					if (cell != null && cell.isText() && !cell.isFormula())
						stringIndex(cell.m_text.toString());
				}
			}
		}
	}

	private int stringIndex(String s)
	{
		return m_strings.add(s);
	}

	/**
	 * The SST record: the counts, then the strings. A string that does not fit goes on in a
	 * CONTINUE record, which starts again with the option byte.
	 */
	private void writeSST() throws Exception
	{
		Stream rs = m_stream;
		int max = RecordStream.MAX_BODY;
		rs.start(0xFC);
		rs.putInt(m_strings.getRefCount());
		rs.putInt(m_strings.size());
		for (int i = 0; i < m_strings.size(); i++) {
			String s = (String)m_strings.get(i);
			boolean wide = false;
			for (int k = 0; k < s.length(); k++)
				if (s.charAt(k) > 0xff)
					wide = true;
			int cb = wide ? 2 : 1;
			// the count and option byte stay together with at least one character
			if (rs.position() + 3 + cb > max) {
				rs.write(false);
				rs.start(DataInputRecord.CONTINUE);
			}
			rs.putShort(s.length());
			rs.put((byte)(wide ? 1 : 0));
			int k = 0;
			while (k < s.length()) {
				if (rs.position() + cb > max) {
					rs.write(false);
					rs.start(DataInputRecord.CONTINUE);
					rs.put((byte)(wide ? 1 : 0));
				}
				char ch = s.charAt(k++);
				rs.put((byte)ch);
				if (wide)
					rs.put((byte)(ch >> 8));
			}
		}
		rs.write(false);
	}

	//
	// sheets
	//

	private void writeSheet(DrawingContext sheet) throws Exception
	{
		Stream rs = m_stream;
		writeBOF(0x0010);

		rs.start(0x0C);		// CALCCOUNT: the most steps of an iteration
		rs.putShort(book.getIterationMax());
		rs.write();
		rs.start(0x11);		// ITERATION
		rs.putShort(book.isIterationEnabled() ? 1 : 0);
		rs.write();
		rs.start(0x10);		// DELTA: the change that ends an iteration
		rs.putDouble(book.getIterationMaxChange());
		rs.write();

		int nRows = sheet.getRowCount();
		int lastRow = -1;
		int lastCol = -1;
		for (int r = 0; r < nRows; r++) {
			RowData rd = sheet.getRow(r);
			if (rd == null || rd.isEmpty())
				continue;
			lastRow = r;
			lastCol = Math.max(lastCol, rd.getSize() - 1);
		}
		app.model.PrintInfo pi = sheet.getPrintInfo();
		if (pi != null) {
			rs.start(0x2A);	// PRINTHEADERS
			rs.putShort(pi.isShowRowHeading() || pi.isShowColHeading() ? 1 : 0);
			rs.write();
			rs.start(0x2B);	// PRINTGRIDLINES
			rs.putShort(pi.isShowGridLines() ? 1 : 0);
			rs.write();
		}

		int nDefHeight = sheet.getDefaultRowHeight();
		rs.start(0x225);	// DEFAULTROWHEIGHT
		rs.putShort(0);
		rs.putShort(nDefHeight);
		rs.write();

		rs.start(0x81);		// WSBOOL: summary rows below and columns right unless set otherwise
		rs.putShort(0x0401 | (sheet.m_rowInfo.summaryBeforeDetail ? 0 : 0x40)
			| (sheet.m_colInfo.summaryBeforeDetail ? 0 : 0x80) | (pi != null && pi.isFitToPage() ? 0x100 : 0));
		rs.write();

		if (pi != null)
			writePageSetup(pi);
		writeProtection(sheet);

		int nDefWidth = sheet.getDefaultColWidth();
		rs.start(0x55);		// DEFCOLWIDTH, in characters
		rs.putShort((nDefWidth + 128) / 256);
		rs.write();

		rs.start(0x99);		// STANDARDWIDTH, in 1/256 of a character
		rs.putShort(Math.min(nDefWidth, 0xffff));
		rs.write();

		for (RowColInfo info = sheet.m_colInfo.first(); info != null; info = info.getNext()) {
			if (!isSet(info, nDefWidth) || info.getFirstRC() > 255)
				continue;
			rs.start(0x7D);	// COLINFO
			rs.putShort(info.getFirstRC());
			rs.putShort(Math.min(info.getLastRC(), 255));
			rs.putShort(Math.min(info.getSize(), 0xffff));
			rs.putShort(info.hasFormat() ? indexOf(info.getFormat(), 15) : 15);
			rs.putShort((info.isHidden() ? 0x01 : 0) | (info.isCustomSize() ? 0x02 : 0)
				| (info.getLevel() & 0x07) << 8 | (info.isCollapsed() ? 0x1000 : 0));
			rs.putShort(0);
			rs.write();
		}

		// FILTERMODE while the filter hides rows, AUTOFILTERINFO and one AUTOFILTER per column
		// with criteria; the range is the sheet's _FilterDatabase name
		R.AutoFilterManager filters = sheet.getDataFilter();
		if (filters.getAutoFilterCount() > 0) {
			if (filters.isHidingData()) {
				rs.start(0x9B);
				rs.write();
			}
			filters.write(rs);
		}

		// the rows whose height, format or state was set, with or without cells
		boolean[] rowSet = new boolean[Math.max(lastRow + 1, 0)];
		for (RowColInfo info = sheet.m_rowInfo.first(); info != null; info = info.getNext()) {
			if (!isSet(info, nDefHeight) || info.getFirstRC() > 0xffff || info.getLastRC() > 0xffff)
				continue;
			if (info.getLastRC() >= rowSet.length)
				rowSet = java.util.Arrays.copyOf(rowSet, info.getLastRC() + 1);
			for (int r = info.getFirstRC(); r <= info.getLastRC(); r++)
				rowSet[r] = true;
		}
		for (int r = 0; r <= lastRow; r++) {
			RowData rd = sheet.getRow(r);
			if (rd != null && !rd.isEmpty())
				rowSet[r] = true;
		}
		int nLastRow = Math.max(lastRow, rowSet.length - 1);

		rs.start(0x200);	// DIMENSIONS
		rs.putInt(0);
		rs.putInt(nLastRow + 1);
		rs.putShort(0);
		rs.putShort(lastCol + 1);
		rs.putShort(0);
		rs.write();

		// rows in blocks of 32: the ROW records, then the cells of the block
		for (int block = 0; block <= nLastRow && block <= 0xffff; block += 32) {
			int end = Math.min(Math.min(block + 31, nLastRow), 0xffff);
			for (int r = block; r <= end; r++) {
				if (rowSet[r])
					writeRow(sheet, r, sheet.getRow(r), nDefHeight);
			}
			for (int r = block; r <= end && r <= lastRow; r++) {
				RowData rd = sheet.getRow(r);
				if (rd == null)
					continue;
				int n = Math.min(rd.getSize(), 256);
				for (int c = 0; c < n; c++) {
					Cell cell = rd.getCell(c);
					if (cell == null)
						continue;
					// two or more numbers side by side that RK holds go into one MULRK
					int run = 0;
					while (c + run < n && toRK(rd.getCell(c + run)) != -1L)
						run++;
					if (run >= 2) {
						writeMulRK(r, c, rd, run);
						c += run - 1;
					} else {
						writeCell(sheet, r, c, cell);
					}
				}
			}
		}

		// the pivot views of the sheet, SXVIEW and the records that follow it, ahead of the window
		if (m_pivotWriter != null) {
			for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
				PivotRangeImpl p = sheet.getPivotRangeImpl(i);
				if (p != null)
					m_pivotWriter.write(p);
			}
		}

		writeDrawing(sheet);
		writeWindow(sheet);

		writeMerges(sheet);
		writeConditionalFormats(sheet);
		writeHyperlinks(sheet);
		writeValidations(sheet);
		writeEnhancedProtection(sheet);
		writeTabColor(sheet);

		rs.start(0x0A);
		rs.write();
	}

	/**
	 * SHEETEXT: the sheet's tab colour, its palette index and, for a colour given by its RGB
	 * value, that value too.
	 */
	private void writeTabColor(DrawingContext sheet) throws Exception
	{
		ColorValue c = sheet.getSheetTabColor();
		if (c == null || c.isAuto())
			return;
		int icv = c.getIndex() & 0x7f;
		Stream rs = m_stream;
		rs.start(0x862);
		rs.putShort(0x862);
		rs.putShort(0);
		rs.putInt(0);
		rs.putInt(0);
		rs.putInt(c.isIndexOnly() ? 0x14 : 0x28);
		rs.putInt(icv);
		if (!c.isIndexOnly()) {
			rs.putInt(icv | 0x80);
			putCfColor(c.getRGB());
		}
		rs.write();
	}

	/**
	 * The chart a chart sheet shows: the first chart of its drawing (where the readers and
	 * ChartBiffWriter place it), else the one the sheet keeps; null for a sheet of cells or a
	 * chart sheet without a chart.
	 */
	private static ChartObject sheetChart(DrawingContext sheet)
	{
		if (!sheet.isChartSheet())
			return null;
		SheetDrawing dg = sheet.getDrawingImpl();
		for (int i = 0; i < dg.getShapeCount(); i++)
			if (dg.getShapeImpl(i) instanceof ChartObject)
				return (ChartObject)dg.getShapeImpl(i);
		return sheet.getChartSheetFcChartImpl();
	}

	/**
	 * The substream of a chart sheet: BOF of a chart, the header and footer of its page setup,
	 * then the chart as ChartBiffWriter writes a chart sheet's: the rest of the page setup, the
	 * fonts, the sheet's protection (Stream.writeDrawing), the chart records and the cached
	 * values, the sheet's view (Stream.writeSheetRecords) and EOF (Stream.writeChartObject).
	 */
	private void writeChartSheet(DrawingContext sheet, ChartObject chart) throws Exception
	{
		Stream rs = m_stream;
		writeBOF(0x0020);
		app.model.PrintInfo pi = chart.getChart().m_printInfo;
		String[] texts = { pi.getHeader(), pi.getFooter() };
		for (int i = 0; i < 2; i++) {
			String text = texts[i] != null ? texts[i] : "";
			rs.start(0x14 + i);	// HEADER, FOOTER
			if (text.length() > 0)
				rs.writeString(text.length() > 255 ? text.substring(0, 255) : text);
			rs.write();
		}
		m_chartSheet = sheet;
		try {
			new ChartBiffWriter(chart, rs, true).writeChartBody();
		} finally {
			m_chartSheet = null;
		}
	}

	/**
	 * The view whose settings the file keeps: the first one open on the book (a WorkbookModel's),
	 * else the book's own headless one.
	 */
	private BookViewInfo bookView()
	{
		BookViewInfo headless = book.getHeadlessBookViewInfo();
		for (int i = 0; i < book.getBookViewInfoCount(); i++) {
			BookViewInfo vi = book.bookViewInfoAt(i);
			if (vi != null && vi != headless && vi.isUsed())
				return vi;
		}
		return headless;
	}

	/**
	 * WINDOW2 with what the sheet shows, its first row and column and its grid colour; PLV for the
	 * page layout view; SCL for a zoom other than 100%; PANE for frozen or split panes, with the
	 * first row and column of the lower right pane and the active pane; SELECTION of that pane.
	 */
	private void writeWindow(DrawingContext sheet) throws Exception
	{
		BookViewInfo view = bookView();
		int iSheet = book.find(sheet);
		SheetViewInfo svi = view.getSheetViewInfo(iSheet);
		boolean bSplit = svi.getSplitRow() > 0 || svi.getSplitCol() > 0;
		int grbit = (svi.isShowFormulas() ? 0x01 : 0) | (svi.isShowGridLines() ? 0x02 : 0)
			| (svi.isShowRowHeading() && svi.isShowColHeading() ? 0x04 : 0)
			| (bSplit && svi.isFrozenPanes() ? 0x08 : 0) | (svi.isShowZeroValues() ? 0x10 : 0)
			| (svi.isDefaultGridColor() ? 0x20 : 0) | (svi.isRightToLeft() ? 0x40 : 0)
			| (svi.isShowOutlines() ? 0x80 : 0) | (bSplit && svi.isFrozenNoSplit() ? 0x100 : 0)
			| (svi.isSelected() ? 0x200 : 0) | (iSheet == view.getActiveSheetIndex() ? 0x400 : 0)
			| (svi.isPageBreakPreview() ? 0x800 : 0);
		Stream rs = m_stream;
		rs.start(0x23E);
		rs.putShort(grbit);
		rs.putShort(bSplit ? 0 : Math.min(svi.getTopRowInActivePane(), MAX_ROW));
		rs.putShort(bSplit ? 0 : Math.min(svi.getLeftColInActivePane(), MAX_COL));
		rs.putInt(svi.isDefaultGridColor() ? 64 : colorIndex(svi.getGridColor(), 64));
		rs.putShort(svi.isPageBreakPreview() || svi.getPageBreakZoom() != 100 ? svi.getPageBreakZoom() : 0);
		rs.putShort(svi.getScale() != 100 ? svi.getScale() : 0);
		rs.putInt(0);
		rs.write();

		if (svi.isPageLayoutView()) {
			rs.start(0x88B);	// PLV: its future record header, the zoom and the view on
			rs.putShort(0x88B);
			rs.putShort(0);
			rs.putInt(0);
			rs.putInt(0);
			rs.putShort(svi.getPageLayoutZoom());
			rs.putShort(1);
			rs.write();
		}

		if (svi.getScale() != 100 && svi.getScale() > 0) {
			rs.start(0xA0);	// SCL: the zoom as a fraction
			rs.putShort(svi.getScale());
			rs.putShort(100);
			rs.write();
		}
		if (bSplit) {
			// frozen panes scroll from the split on; freezing keeps the window's first row and column
			boolean bFrozen = svi.isFrozenPanes();
			rs.start(0x41);	// PANE
			rs.putShort(svi.getSplitCol());
			rs.putShort(svi.getSplitRow());
			rs.putShort(Math.min(bFrozen ? Math.max(svi.getTopRowInActivePane(), svi.getSplitRow()) : svi.getTopRowInActivePane(), MAX_ROW));
			rs.putShort(Math.min(bFrozen ? Math.max(svi.getLeftColInActivePane(), svi.getSplitCol()) : svi.getLeftColInActivePane(), MAX_COL));
			rs.putShort(svi.getActivePane());
			rs.write();
		}
		Selection sel = svi.getSelectionDirect(svi.getActivePane());
		if (sel.getAreaCount() > 0) {
			rs.start(0x1D);	// SELECTION: the pane, the active cell, the area holding it and the areas
			rs.put((byte)svi.getActivePane());
			rs.putShort(Math.min(sel.getActiveRow(), MAX_ROW));
			rs.putShort(Math.min(sel.getActiveCol(), MAX_COL));
			rs.putShort(0);
			rs.putShort(sel.getAreaCount());
			for (int i = 0; i < sel.getAreaCount(); i++) {
				CellArea a = sel.getArea(i);
				rs.putShort(Math.min(a.getRow1(), MAX_ROW));
				rs.putShort(Math.min(a.getRow2(), MAX_ROW));
				rs.put((byte)Math.min(a.getCol1(), MAX_COL));
				rs.put((byte)Math.min(a.getCol2(), MAX_COL));
			}
			rs.write();
		}
	}

	/**
	 * WINDOW2 of a chart sheet, in its short form: whether the sheet is selected and whether it
	 * is the active one.
	 */
	private void writeChartSheetWindow(DrawingContext sheet) throws Exception
	{
		BookViewInfo view = bookView();
		int iSheet = book.find(sheet);
		SheetViewInfo svi = view.getSheetViewInfo(iSheet);
		Stream rs = m_stream;
		rs.start(0x23E);
		rs.putShort((svi.isSelected() ? 0x200 : 0) | (iSheet == view.getActiveSheetIndex() ? 0x400 : 0));
		rs.putShort(0);
		rs.putShort(0);
		rs.putInt(0);
		rs.write();
	}

	/**
	 * The manual page breaks, HEADER and FOOTER when set, the centring, the four margins and SETUP: paper, scale, first
	 * page, fit to pages, the flags (over then down, portrait, no colour, first page number used),
	 * header and footer margins and the number of copies.
	 */
	private void writePageSetup(app.model.PrintInfo pi) throws Exception
	{
		Stream rs = m_stream;
		writeBreaks(0x1B, pi.getRowBreaks(), 0xFFFF, 0xFF);	// HORIZONTALPAGEBREAKS
		writeBreaks(0x1A, pi.getColBreaks(), 0xFF, 0xFFFF);	// VERTICALPAGEBREAKS
		String header = pi.getHeader();
		if (header != null && header.length() > 0) {
			rs.start(0x14);
			rs.writeString(header.length() > 255 ? header.substring(0, 255) : header);
			rs.write();
		}
		String footer = pi.getFooter();
		if (footer != null && footer.length() > 0) {
			rs.start(0x15);
			rs.writeString(footer.length() > 255 ? footer.substring(0, 255) : footer);
			rs.write();
		}
		rs.start(0x83);		// HCENTER
		rs.putShort(pi.isHCenter() ? 1 : 0);
		rs.write();
		rs.start(0x84);		// VCENTER
		rs.putShort(pi.isVCenter() ? 1 : 0);
		rs.write();
		double[] margins = { pi.getLeftMargin(), pi.getRightMargin(), pi.getTopMargin(), pi.getBottomMargin() };
		for (int i = 0; i < 4; i++) {
			rs.start(0x26 + i);	// LEFTMARGIN, RIGHTMARGIN, TOPMARGIN, BOTTOMMARGIN
			rs.putDouble(margins[i]);
			rs.write();
		}
		rs.start(0xA1);		// SETUP
		rs.putShort(pi.getPaperSize());
		rs.putShort(pi.getScale());
		rs.putShort(pi.getStartPageNumber());
		rs.putShort(pi.getFitWidth());
		rs.putShort(pi.getFitHeight());
		rs.putShort((pi.isLeftToRight() ? 0x01 : 0) | (pi.isLandscape() ? 0 : 0x02) | (pi.isNoColor() ? 0x08 : 0)
			| (pi.isAutoPageNumbering() ? 0 : 0x80));
		rs.putShort(600);
		rs.putShort(600);
		rs.putDouble(pi.getHeaderMargin());
		rs.putDouble(pi.getFooterMargin());
		rs.putShort(pi.getNumCopies());
		rs.write();
	}

	/** The manual page breaks before the rows or columns that fit the file, each across the whole sheet. */
	private void writeBreaks(int id, app.model.PrintInfo.PageBreaks breaks, int max, int across) throws Exception
	{
		int n = 0;
		for (int at = breaks.getNextBreak(-1); at >= 0 && at <= max; at = breaks.getNextBreak(at))
			n++;
		if (n == 0)
			return;
		Stream rs = m_stream;
		rs.start(id);
		rs.putShort(n);
		for (int at = breaks.getNextBreak(-1); at >= 0 && at <= max; at = breaks.getNextBreak(at)) {
			rs.putShort(at);
			rs.putShort(0);
			rs.putShort(across);
		}
		rs.write();
	}

	/** PROTECT, SCENPROTECT, OBJPROTECT and PASSWORD of a protected sheet. */
	private void writeProtection(DrawingContext sheet) throws Exception
	{
		Worksheet.RWSheetImpl ws = sheet.getRWSheet();
		if (!ws.isSheetLocked())
			return;
		Stream rs = m_stream;
		rs.start(0x12);
		rs.putShort(1);
		rs.write();
		rs.start(0xDD);
		rs.putShort(sheet.isAllowed(Worksheet.RWSheetImpl.eScenarios) ? 0 : 1);
		rs.write();
		rs.start(0x63);
		rs.putShort(sheet.isAllowed(Worksheet.RWSheetImpl.eObjects) ? 0 : 1);
		rs.write();
		rs.start(0x13);
		rs.putShort(ws.getProtectionPassword());
		rs.write();
	}

	/**
	 * FEATHEADR with the actions a protected sheet still allows, one bit each in the order of the
	 * sheet's protection flags.
	 */
	private void writeEnhancedProtection(DrawingContext sheet) throws Exception
	{
		if (!sheet.getRWSheet().isSheetLocked())
			return;
		int allowed = 0;
		for (int bit = 0; bit < 15; bit++)
			if (sheet.isAllowed(1 << bit))
				allowed |= 1 << bit;
		Stream rs = m_stream;
		rs.start(0x867);
		rs.putShort(0x867);
		rs.putShort(0);
		rs.putInt(0);
		rs.putInt(0);
		rs.putShort(2);
		rs.put((byte)1);
		rs.putInt(-1);
		rs.putInt(allowed);
		rs.write();
	}

	/** Whether a run of rows or columns differs from a line that was never touched. */
	private static boolean isSet(RowColInfo info, int nDefault)
	{
		return info.isHidden() || info.isCustomSize() || info.hasFormat() || info.getLevel() > 0
			|| info.isCollapsed() || info.getSize() != nDefault;
	}

	/**
	 * A ROW record: the row, its first and past-last column, the height in twips, then the flags
	 * (outline level, collapsed, hidden, custom height, formatted) and the XF of the row.
	 */
	private void writeRow(DrawingContext sheet, int row, RowData rd, int nDefHeight) throws Exception
	{
		RowColInfo info = sheet.getRowInfo(row);
		int first = 0;
		int last = 0;
		if (rd != null) {
			int n = Math.min(rd.getSize(), 256);
			first = -1;
			for (int c = 0; c < n; c++) {
				if (rd.getCell(c) != null) {
					if (first < 0)
						first = c;
					last = c + 1;
				}
			}
			if (first < 0)
				first = 0;
		}
		int height = info != null ? info.getSize() : nDefHeight;
		Stream rs = m_stream;
		rs.start(0x208);
		rs.putShort(row);
		rs.putShort(first);
		rs.putShort(last);
		rs.putShort((height & 0x7fff) | (info == null || !isSet(info, nDefHeight) ? 0x8000 : 0));
		rs.putShort(0);
		rs.putShort(0);
		int flags = 0x100;
		int ixfe = 15;
		if (info != null) {
			flags |= (info.getLevel() & 0x07) | (info.isCollapsed() ? 0x10 : 0) | (info.isHidden() ? 0x20 : 0)
				| (info.isCustomSize() || height != nDefHeight ? 0x40 : 0) | (info.hasFormat() ? 0x80 : 0);
			if (info.hasFormat())
				ixfe = indexOf(info.getFormat(), 15);
		}
		rs.putShort(flags);
		rs.putShort(ixfe & 0x0fff);
		rs.write();
	}

	// the class ids of the hyperlink object and of its URL and file monikers
	static final byte[] CLSID_STD_HYPERLINK = { (byte)0xD0, (byte)0xC9, (byte)0xEA, 0x79, (byte)0xF9, (byte)0xBA,
		(byte)0xCE, 0x11, (byte)0x8C, (byte)0x82, 0x00, (byte)0xAA, 0x00, 0x4B, (byte)0xA9, 0x0B };
	static final byte[] CLSID_URL_MONIKER = { (byte)0xE0, (byte)0xC9, (byte)0xEA, 0x79, (byte)0xF9, (byte)0xBA,
		(byte)0xCE, 0x11, (byte)0x8C, (byte)0x82, 0x00, (byte)0xAA, 0x00, 0x4B, (byte)0xA9, 0x0B };
	static final byte[] CLSID_FILE_MONIKER = { 0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xC0, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x46 };

	/**
	 * One HLINK per hyperlink of the sheet: its cells and the hyperlink object, which holds the
	 * text shown, then a URL moniker (a web or mail address), a file moniker (a file, absolute or
	 * relative) or the place in the book; HLINKTOOLTIP follows a link with a tip.
	 */
	private void writeHyperlinks(DrawingContext sheet) throws Exception
	{
		HyperlinkApi[] links = sheet.getHyperlinks();
		Stream rs = m_stream;
		for (int i = 0; i < links.length; i++) {
			HyperlinkApi h = links[i];
			if (h.getRow1() > MAX_ROW || h.getCol1() > MAX_COL || h.getAddress() == null)
				continue;
			int type = h.getLinkType();
			String text = h.getText();
			rs.start(0x1B8);
			putRef8(h.getRow1(), h.getRow2(), h.getCol1(), h.getCol2());
			rs.put(CLSID_STD_HYPERLINK);
			rs.putInt(2);
			int flags = type == 0 ? 0x08 : (type == 4 ? 0x01 : 0x03);
			if (text != null)
				flags |= 0x14;
			rs.putInt(flags);
			if (text != null)
				putHyperlinkString(text);
			if (type == 0) {
				putHyperlinkString(h.getAddress());
			} else if (type == 3 || type == 4) {
				String path = h.getAddress();
				rs.put(CLSID_FILE_MONIKER);
				rs.putShort(0);
				rs.putInt(path.length() + 1);
				for (int k = 0; k < path.length(); k++)
					rs.put((byte)(path.charAt(k) < 0x100 ? path.charAt(k) : '?'));
				rs.put((byte)0);
				rs.putShort(0xffff);
				rs.putShort(0xdead);
				rs.putZeros(20);
				rs.putInt(6 + 2 * path.length());
				rs.putInt(2 * path.length());
				rs.putShort(3);
				for (int k = 0; k < path.length(); k++)
					rs.putShort(path.charAt(k));
			} else {
				String url = h.getAddress();
				rs.put(CLSID_URL_MONIKER);
				rs.putInt(2 * (url.length() + 1));
				for (int k = 0; k < url.length(); k++)
					rs.putShort(url.charAt(k));
				rs.putShort(0);
			}
			rs.write();

			String tip = h.getTip();
			if (tip != null && tip.length() > 0) {
				rs.start(0x800);
				rs.putShort(0x800);
				putRef8(h.getRow1(), h.getRow2(), h.getCol1(), h.getCol2());
				for (int k = 0; k < tip.length(); k++)
					rs.putShort(tip.charAt(k));
				rs.putShort(0);
				rs.write();
			}
		}
	}

	private void putRef8(int r1, int r2, int c1, int c2)
	{
		Stream rs = m_stream;
		rs.putShort(r1);
		rs.putShort(Math.min(r2, MAX_ROW));
		rs.putShort(c1);
		rs.putShort(Math.min(c2, MAX_COL));
	}

	/** A string of a hyperlink object: its length with the closing 0, then the UTF-16 characters and the 0. */
	private void putHyperlinkString(String s)
	{
		Stream rs = m_stream;
		rs.putInt(s.length() + 1);
		for (int k = 0; k < s.length(); k++)
			rs.putShort(s.charAt(k));
		rs.putShort(0);
	}

	//
	// conditional formats and validations
	//

	/**
	 * One CONDFMT per set of conditional formats, with its areas and the box around them, then
	 * a CF per rule: cell value or formula, the operator, the format it gives (font, border,
	 * fill) and its formulas for the top left cell of the areas. A set with a colour scale, data
	 * bar or icon set goes as CONDFMT12 and CF12 records instead. After all the sets comes a CFEX
	 * per CF rule with its priority and a number format. Other kinds of rule (top ten and the
	 * like) are left out.
	 */
	private void writeConditionalFormats(DrawingContext sheet) throws Exception
	{
		Stream rs = m_stream;
		int priority = 0;
		ArrayList exts = new ArrayList();	// the CFEX of each CF rule: the rule, its set id, index and priority, the box
		for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++) {
			ConditionalFormatInfo info = sheet.getConditionalFormatInfo(i);
			CellRange2[] areas = info.getAreas();
			ArrayList rules = new ArrayList();
			ConditionalFormat[] formats = info.getFormats();
			boolean bExtended = false;
			for (int j = 0; j < formats.length; j++) {
				int type = formats[j].getType();
				if (type == 1 || type == 2 || type == 3 || type == 4 || type == 6) {
					rules.add(formats[j]);
					bExtended |= type > 2;
				} else {
					rs.setLostData();
				}
			}
			if (areas.length == 0 || rules.isEmpty())
				continue;
			int r1 = MAX_ROW, c1 = MAX_COL, r2 = 0, c2 = 0;
			for (int j = 0; j < areas.length; j++) {
				r1 = Math.min(r1, areas[j].getRow1());
				c1 = Math.min(c1, areas[j].getCol1());
				r2 = Math.max(r2, Math.min(areas[j].getRow2(), MAX_ROW));
				c2 = Math.max(c2, Math.min(areas[j].getCol2(), MAX_COL));
			}
			rs.start(bExtended ? 0x879 : 0x1B0);
			if (bExtended) {
				rs.putShort(0x879);	// the future record header: its type, a range follows
				rs.putShort(1);
				putRef8(r1, r2, c1, c2);
			}
			rs.putShort(rules.size());
			rs.putShort((i + 1) << 1);
			putRef8(r1, r2, c1, c2);
			rs.putShort(areas.length);
			for (int j = 0; j < areas.length; j++)
				putRef8(areas[j].getRow1(), areas[j].getRow2(), areas[j].getCol1(), areas[j].getCol2());
			rs.write();
			for (int j = 0; j < rules.size(); j++) {
				if (bExtended)
					writeConditionalRule12((ConditionalFormat)rules.get(j), ++priority, r1, r2, c1, c2);
				else {
					writeConditionalRule((ConditionalFormat)rules.get(j), r1, c1);
					exts.add(new Object[] { rules.get(j), new int[] { i + 1, j, ++priority, r1, r2, c1, c2 } });
				}
			}
		}
		for (int k = 0; k < exts.size(); k++) {
			Object[] e = (Object[])exts.get(k);
			int[] a = (int[])e[1];
			writeConditionalRuleEx((ConditionalFormat)e[0], a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
		}
	}

	/**
	 * CFEX: the priority and stop flag of the CF rule at index icf of the CONDFMT with id nID
	 * (the CONDFMT's field holds it shifted by one bit), and its template: a rule with a text to
	 * contain is a contains-text one, whose text is the one in its formula.
	 */
	private void writeConditionalRuleEx(ConditionalFormat cf, int nID, int icf, int priority, int r1, int r2,
		int c1, int c2) throws Exception
	{
		Stream rs = m_stream;
		rs.start(0x87B);
		rs.putShort(0x87B);
		rs.putShort(1);
		putRef8(r1, r2, c1, c2);
		rs.putInt(0);
		rs.putShort(nID);
		rs.putShort(icf);
		rs.put((byte)(cf.getType() == 1 ? cf.getOperator() : 0));
		rs.put((byte)(cf.getType() == 1 ? 0 : cf.getContainText() != null ? 8 : 1));	// the template: cell value, formula, contains text
		rs.putShort(priority);
		rs.put((byte)(0x01 | (cf.m_stopIfTrue ? 0x02 : 0)));
		// a format of its own, with the number format the CF cannot give; else the CF's gives it
		rs.put((byte)(cf.isValueFormatDefined() ? 1 : 0));
		if (cf.isValueFormatDefined()) {
			rs.putInt(dxfnSize(cf, true));
			putDxfn(cf, true);
		}
		rs.put((byte)16);
		rs.putZeros(16);
		rs.write();
	}

	/**
	 * CF12: a rule of a CONDFMT12 set: the future record header, kind and operator, the format a
	 * cell value or formula rule gives (the DXFN of a CF, with its size ahead), its formulas, the
	 * stop flag, the priority, the template of the kind, then for a colour scale its points and
	 * colours, for a data bar its lengths, colour and two points, for an icon set the set and its
	 * thresholds.
	 */
	private void writeConditionalRule12(ConditionalFormat cf, int priority, int r1, int r2, int c1, int c2)
		throws Exception
	{
		Stream rs = m_stream;
		int type = cf.getType();
		int op = type == 1 ? cf.getOperator() : 0;
		byte[][] rgce = type == 1 || type == 2 ? ruleFormulas(cf, type, op, r1, c1) : new byte[2][];
		rs.start(0x87A);
		rs.putShort(0x87A);
		rs.putShort(1);
		putRef8(r1, r2, c1, c2);
		rs.put((byte)type);
		rs.put((byte)op);
		rs.putShort(rgce[0] != null ? rgce[0].length : 0);
		rs.putShort(rgce[1] != null ? rgce[1].length : 0);
		if ((type == 1 || type == 2) && (cf.isFontDefined() || cf.isPatternDefined())) {
			rs.putInt(dxfnSize(cf, false));
			putDxfn(cf, false);
		} else {
			rs.putInt(0);
			rs.putShort(0);
		}
		for (int k = 0; k < 2; k++)
			if (rgce[k] != null)
				rs.put(rgce[k], 0, rgce[k].length);
		rs.putShort(0);		// no formula that turns the rule on
		rs.put((byte)(cf.m_stopIfTrue ? 0x02 : 0));
		rs.putShort(priority);
		rs.putShort(type == 1 ? 0 : type == 2 ? 1 : type == 3 ? 2 : type == 4 ? 3 : 4);
		rs.put((byte)16);
		rs.putZeros(16);
		switch (type) {
			case 3: {
				ArrayList criteria = cf.getColorScale().getCriteria();
				int n = criteria.size();
				rs.putShort(0);
				rs.put((byte)0);
				rs.put((byte)n);
				rs.put((byte)n);
				rs.put((byte)0x03);	// clamped, a background colour
				for (int k = 0; k < n; k++) {
					putCfvo((Cfvo)criteria.get(k), r1, c1);
					rs.putDouble(n > 1 ? (double)k / (n - 1) : 0);
				}
				for (int k = 0; k < n; k++) {
					rs.putDouble(n > 1 ? (double)k / (n - 1) : 0);
					ColorValue c = ((ColorFormat)criteria.get(k)).getFormatColorRGB();
					putCfColor(c != null ? c.getRGB() : 0);
				}
				break;
			}
			case 4: {
				DataBarSettings bar = cf.getDatabar();
				rs.putShort(0);
				rs.put((byte)0);
				rs.put((byte)(bar.getShowValue() ? 0 : 0x01));
				rs.put((byte)bar.getPercentMin());
				rs.put((byte)bar.getPercentMax());
				java.awt.Color c = bar.getBarColor();
				putCfColor(c != null ? c.getRGB() : 0);
				putCfvo(bar.getMinPoint() != null ? bar.getMinPoint() : new Cfvo(1, null), r1, c1);
				putCfvo(bar.getMaxPoint() != null ? bar.getMaxPoint() : new Cfvo(2, null), r1, c1);
				break;
			}
			case 6: {
				IconSetRule icons = cf.getIconSet();
				Cfvo[] criteria = icons.getIconCriteria();
				rs.putShort(0);
				rs.put((byte)0);
				rs.put((byte)criteria.length);
				rs.put((byte)icons.getIconSet());
				rs.put((byte)((icons.getShowIconOnly() ? 0x01 : 0) | (icons.getReverseOrder() ? 0x04 : 0)));
				for (int k = 0; k < criteria.length; k++) {
					putCfvo(criteria[k] != null ? criteria[k] : new Cfvo(3, "0"), r1, c1);
					rs.put((byte)1);	// the value is reached at the threshold itself
					rs.putInt(0);
				}
				break;
			}
			default:
				break;
		}
		rs.write();
	}

	/**
	 * A threshold of a colour scale, data bar or icon set: the file's kind (1 number, 2 lowest,
	 * 3 highest, 4 percent, 5 percentile, 7 formula), a formula, and the number when there is no
	 * formula and the kind needs one. A value that is no number goes as a formula.
	 */
	private void putCfvo(Cfvo cfvo, int top, int left) throws Exception
	{
		Stream rs = m_stream;
		int type = cfvo.getType();
		int kind = type == 4 ? 7 : type == 5 ? 5 : type + 1;
		String value = cfvo.getValue();
		double number = 0;
		FormulaRef f = null;
		if (value != null && kind != 2 && kind != 3) {
			try {
				number = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				f = FormulaCompiler.compile(book, value, top, left, book.getGroup().getBasicLocaleInfo(536870912));
			}
			if (kind == 7 && f == null)
				f = FormulaCompiler.compile(book, value, top, left, book.getGroup().getBasicLocaleInfo(536870912));
		}
		rs.put((byte)kind);
		int cce = rs.prepareFormula(f, top, left, 0);
		rs.putShort(cce);
		rs.writeFormula();
		if (cce == 0 && kind != 2 && kind != 3)
			rs.putDouble(number);
	}

	/** A colour of a conditional format given by its RGB value: the kind, red, green, blue, alpha, no tint. */
	private void putCfColor(int rgb)
	{
		Stream rs = m_stream;
		rs.putInt(2);
		rs.put((byte)(rgb >> 16));
		rs.put((byte)(rgb >> 8));
		rs.put((byte)rgb);
		rs.put((byte)0xff);
		rs.putDouble(0);
	}

	/**
	 * The token bytes of a rule's formulas, relative to the cell at row, col; the second only
	 * where the operator takes two values (between, not between). A formula left out is null.
	 */
	private byte[][] ruleFormulas(ConditionalFormat cf, int type, int op, int row, int col) throws Exception
	{
		Stream rs = m_stream;
		byte[][] rgce = new byte[2][];
		FormulaRef[] f = { cf.m_formula1 != null ? cf.m_formula1.m_formula : null,
			cf.m_formula2 != null && type == 1 && (op == 1 || op == 2) ? cf.m_formula2.m_formula : null };
		for (int k = 0; k < 2; k++) {
			if (f[k] == null)
				continue;
			FormulaWriter fw = rs.getFormulaWriter();
			if (fw.prepareFormula(f[k], row, col, 0, 0) == 2)
				rs.setLostData();
			rgce[k] = java.util.Arrays.copyOf(fw.getPostfix(), fw.getTotalSize());
		}
		return rgce;
	}

	private void writeConditionalRule(ConditionalFormat cf, int top, int left) throws Exception
	{
		Stream rs = m_stream;
		int type = cf.getType();
		int op = type == 1 ? cf.getOperator() : 0;
		byte[][] rgce = ruleFormulas(cf, type, op, top, left);
		rs.start(0x1B1);
		rs.put((byte)type);
		rs.put((byte)op);
		rs.putShort(rgce[0] != null ? rgce[0].length : 0);
		rs.putShort(rgce[1] != null ? rgce[1].length : 0);
		putDxfn(cf, false);
		for (int k = 0; k < 2; k++)
			if (rgce[k] != null)
				rs.put(rgce[k], 0, rgce[k].length);
		rs.write();
	}

	/** The size of the DXFN putDxfn writes for a rule, with its number format where bNumber (a CF's cannot hold one). */
	private static int dxfnSize(ConditionalFormat cf, boolean bNumber)
	{
		return 6 + (bNumber ? 2 : 0) + (cf.isFontDefined() ? 118 : 0) + (cf.isBorderDefined() ? 8 : 0)
			+ (cf.isPatternDefined() ? 4 : 0);
	}

	private void putDxfn(ConditionalFormat cf, boolean bNumber)
	{
		Stream rs = m_stream;
		boolean bFont = cf.isFontDefined();
		boolean bBorder = cf.isBorderDefined();
		boolean bPattern = cf.isPatternDefined();
		// DXFN: what is left unchanged (all of alignment and protection; the number format, the
		// sides of the border, the fill and font parts unless given), which parts follow, then
		// the parts
		boolean bFore = bPattern && cf.isPatternFGDefined();
		boolean bBack = bPattern && (cf.isPatternBGDefined() || bFore && (!cf.isFillPatternDefined() || cf.getFillPattern() == 1));
		int sides = !bBorder ? 0 : (cf.isLeftBorderDefined() ? 0x400 : 0) | (cf.isRightBorderDefined() ? 0x800 : 0)
			| (cf.isTopBorderDefined() ? 0x1000 : 0) | (cf.isBottomBorderDefined() ? 0x2000 : 0);
		int flags = 0x003FFFFF & ~(bPattern ? 0x10000 : 0) & ~(bFore ? 0x20000 : 0) & ~(bBack ? 0x40000 : 0)
			& ~(bNumber ? 0x80000 : 0) & ~sides | (bNumber ? 0x02000000 : 0) | (bFont ? 0x04000000 : 0)
			| (bBorder ? 0x10000000 : 0) | (bPattern ? 0x20000000 : 0) | 0x80000000;
		rs.putInt(flags);
		rs.putShort(0x8000);
		if (bNumber) {
			rs.put((byte)0);
			rs.put((byte)indexOf(cf.getValueFormat(), 0));
		}
		if (bFont) {
			rs.put((byte)0);
			rs.putZeros(63);
			rs.putInt(-1);		// height unchanged
			rs.putInt((cf.isFontItalic() ? 0x02 : 0) | (cf.isFontStrikeout() ? 0x80 : 0));
			rs.putShort(cf.isFontBold() ? 700 : 400);
			rs.putShort(0);
			rs.put((byte)(cf.isFontUnderlineDefined() && cf.getFontUnderline() != 0 ? 1 : 0));
			rs.put((byte)0);
			rs.put((byte)0);
			rs.put((byte)0);
			rs.putInt(cf.isFontColorDefined() ? colorIndex(cf.getFontColor(), -1) : -1);
			rs.putInt(0);
			rs.putInt((cf.isFontItalicDefined() ? 0 : 0x02) | (cf.isFontStrikeoutDefined() ? 0 : 0x80));
			rs.putInt(1);
			rs.putInt(cf.isFontUnderlineDefined() ? 0 : 1);
			rs.putInt(cf.isFontBoldDefined() || cf.isFontBold() ? 0 : 1);
			rs.putInt(0);
			rs.putInt(0);
			rs.putInt(0);
			rs.putShort(1);
		}
		if (bBorder) {
			app.drawing.BorderData b = cf.getBorder();
			rs.putInt((b.m_nLeftStyle & 0x0f) | (b.m_nRightStyle & 0x0f) << 4 | (b.m_nTopStyle & 0x0f) << 8
				| (b.m_nBottomStyle & 0x0f) << 12 | (colorIndex(b.m_nLeftColor, 64) & 0x7f) << 16
				| (colorIndex(b.m_nRightColor, 64) & 0x7f) << 23);
			rs.putInt((colorIndex(b.m_nTopColor, 64) & 0x7f) | (colorIndex(b.m_nBottomColor, 64) & 0x7f) << 7);
		}
		if (bPattern) {
			int fls = cf.isFillPatternDefined() ? cf.getFillPattern() & 0x3f : 1;
			// a solid fill keeps its colour as the background too
			int fore = cf.isPatternFGDefined() ? colorIndex(cf.getFGColor(), 64) : 64;
			int back = cf.isPatternBGDefined() ? colorIndex(cf.getBGColor(), 65) : (fls == 1 ? fore : 65);
			rs.putShort(fls << 10);
			rs.putShort((fore & 0x7f) | (back & 0x7f) << 7);
		}
	}

	/**
	 * DVAL with the number of validations, then a DV per validation: its kind, error style,
	 * operator and flags, the prompt and error titles and texts, its two formulas and its areas.
	 */
	private void writeValidations(DrawingContext sheet) throws Exception
	{
		int n = sheet.m_validations.size();
		if (n == 0)
			return;
		Stream rs = m_stream;
		rs.start(0x1B2);
		rs.putShort(0);
		rs.putInt(0);
		rs.putInt(0);
		rs.putInt(-1);
		rs.putInt(n);
		rs.write();
		for (int i = 0; i < n; i++) {
			DataValidation v = (DataValidation)sheet.m_validations.get(i);
			CellRange2[] areas = (CellRange2[])sheet.m_validationAreas.get(i);
			int op = v.getOperator();
			// as seen from the top-left cell of the first area, so that the tokens hold its cells
			String[] formulas = { v.getFormula1(areas[0].getRow1(), areas[0].getCol1()),
				v.getFormula2(areas[0].getRow1(), areas[0].getCol1()) };
			// a typed list (fStrLookup) goes as one string of its items with a NUL between each
			boolean typed = v.getType() == 3 && formulas[0] != null && formulas[0].startsWith("\"");
			rs.start(0x1BE);
			rs.putInt((v.getType() & 0x0f) | (v.getErrorStyle() & 0x07) << 4 | 0x100 | 0x40000 | 0x80000
				| (typed ? 0x80 : 0) | (op >= 0 && op < 8 ? op : 0) << 20);
			String[] texts = { v.getPromtBoxTitle(), v.getErrorBoxTitle(), v.getPromtBoxText(), v.getErrorBoxText() };
			for (int k = 0; k < texts.length; k++)
				rs.writeString(texts[k] != null && texts[k].length() > 0 ? texts[k] : "\0");
			for (int k = 0; k < 2; k++) {
				FormulaRef f = null;
				if (formulas[k] != null) {
					String text = formulas[k].startsWith("=") ? formulas[k].substring(1) : formulas[k];
					f = FormulaCompiler.compile(book, text, 0, 0, book.getGroup().getBasicLocaleInfo(536870912));
				}
				int cce = rs.prepareFormula(f, 0, 0, 0);
				rs.putShort(cce);
				rs.putShort(0);
				if (k == 0 && typed) {
					rs.put((byte)0x17);
					rs.writeShortString(formulas[0].substring(1, formulas[0].length() - 1).replace("\"\"", "\"")
						.replace(',', '\0'));
				} else
					rs.writeFormula();
			}
			rs.putShort(areas.length);
			for (int k = 0; k < areas.length; k++)
				putRef8(areas[k].getRow1(), areas[k].getRow2(), areas[k].getCol1(), areas[k].getCol2());
			rs.write();
		}
	}

	//
	// drawings: the escher records of charts, notes and pictures
	//

	/**
	 * The shapes each sheet's drawing writes: embedded charts, the notes of cells, text boxes,
	 * check boxes, list and combo boxes, and pictures the blip store holds; the pictures of the
	 * book, and the chart and text fonts the book's font table lacks. Shapes of other kinds are
	 * left out, transient ones (filter buttons) quietly.
	 */
	private void collectShapes()
	{
		int nSheets = book.getSheetCount();
		m_sheetShapes = new ArrayList[nSheets];
		for (int s = 0; s < nSheets; s++) {
			DrawingContext sheet = book.getSheetImpl(s);
			ArrayList list = new ArrayList();
			ChartObject sheetChart = sheetChart(sheet);
			if (sheetChart != null) {
				// the chart is the sheet's substream; the fonts of its texts go into the table
				sheetChart.getChart().prepareForFile();
				collectFonts(sheetChart.getChart().getFonts());
				m_sheetShapes[s] = list;
				continue;
			}
			// a chart sheet without a chart is written as an empty worksheet
			if (sheet.isChartSheet())
				m_stream.setLostData();
			SheetDrawing dg = sheet.getDrawingImpl();
			for (int i = 0; i < dg.getShapeCount(); i++) {
				Shape shape = dg.getShapeImpl(i);
				if (shape.isTransient())
					continue;
				if (!(shape.getClientAnchor() instanceof RangeArea)) {
					m_stream.setLostData();
					continue;
				}
				if (shape instanceof ChartObject) {
					// prepared first, so the fonts of its texts are all there
					((ChartObject)shape).getChart().prepareForFile();
					collectFonts(((ChartObject)shape).getChart().getFonts());
					list.add(shape);
				} else if (shape instanceof CommentShape && shape.m_eShape == Shape.eComment) {
					list.add(shape);
				} else if (shape instanceof PictureShape && blipType((PictureShape)shape) != 0) {
					byte[] data = ((PictureShape)shape).getImageData();
					if (m_blips.indexOf(data) < 0) {
						m_blips.add(data);
						m_blipTypes.add(Integer.valueOf(blipType((PictureShape)shape)));
					}
					list.add(shape);
				} else if (objectType(shape) != 0) {
					if (shape.m_ct != null)
						collectRunFonts(shape.m_ct.getMFText().getRuns());
					list.add(shape);
				} else {
					m_stream.setLostData();
				}
			}
			// charts last: their substreams then end the drawing, which some readers require
			ArrayList charts = new ArrayList();
			for (int i = list.size(); i-- > 0;)
				if (list.get(i) instanceof ChartObject)
					charts.add(0, list.remove(i));
			list.addAll(charts);
			m_sheetShapes[s] = list;
		}
	}

	/** Chart fonts that are not the book's go after the book's fonts in the file's table. */
	private void collectFonts(app.collation.ObjectList fonts)
	{
		for (int i = 0; i < fonts.getSize(); i++)
			collectFont((Font)fonts.getObject(i));
	}

	private void collectFont(Font f)
	{
		int k = book.m_fonts.find(f);
		if (k >= 0) {
			f.setLegacyNewIndex(k);
		} else if (m_extraFonts.indexOf(f) < 0) {
			// the file skips index 4, so the index of the next font is the count of fonts written, past 4 plus one
			int written = Math.min(book.getFontCount(), 4) + Math.max(book.getFontCount() - 5, 0) + m_extraFonts.size();
			f.setLegacyNewIndex(written < 4 ? written : written + 1);
			m_extraFonts.add(f);
		}
	}

	/** The fonts of the runs of a text box's text. */
	private void collectRunFonts(app.drawing.TextRuns runs)
	{
		if (runs == null)
			return;
		for (int i = 0; i < runs.getNumFonts(); i++)
			if (runs.getFont(i) != null)
				collectFont(runs.getFont(i));
	}

	/**
	 * The object type an OBJ gives a shape that is neither chart, note nor picture: 6 a text
	 * box, 11 a check box, 18 a list box, 20 a combo box; 0 for one the file does not hold.
	 */
	private static int objectType(Shape shape)
	{
		if (shape instanceof ControlHost) {
			int kind = ((ControlHost)shape).m_eControl;
			return kind == 11 || kind == 18 || kind == 20 ? kind : 0;
		}
		if (shape instanceof CommentShape && (shape.m_eShape == 3 || shape.m_eShape == 5))
			return 6;
		return 0;
	}

	/**
	 * The blip type of a picture: 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB (a BMP file), 17
	 * TIFF; 0 for a kind the blip store does not hold (GIF).
	 */
	private static int blipType(PictureShape pic)
	{
		return blipType(pic.getImageData(), pic.getImageType());
	}

	private static int blipType(byte[] d, int imageType)
	{
		if (d == null || d.length < 4)
			return 0;
		switch (imageType) {
			case PictureShape.eEmf: return 2;
			case PictureShape.eWmf: return 3;
			case PictureShape.eJpeg: return 5;
			case PictureShape.eBmp: return d.length > 54 ? 7 : 0;
			case PictureShape.eGif: return 0;
			default:
				break;
		}
		if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return 6;
		if (d[0] == 'I' && d[1] == 'I' && d[2] == 42 && d[3] == 0
			|| d[0] == 'M' && d[1] == 'M' && d[2] == 0 && d[3] == 42)
			return 17;
		// a PICT: 512 bytes of header, the size, the frame, then the version opcode 0x0011
		if (d.length > 524 && d[522] == 0 && d[523] == 0x11)
			return 4;
		return 0;
	}

	/** The drawing id of sheet s, from 1 among the sheets with shapes; 0 for none. */
	private int drawingId(int s)
	{
		int id = 0;
		for (int i = 0; i <= s; i++)
			if (!m_sheetShapes[i].isEmpty())
				id++;
		return m_sheetShapes[s].isEmpty() ? 0 : id;
	}

	/**
	 * MSODRAWINGGROUP: the drawing group container with the shape id clusters of the drawings,
	 * the pictures' blip store and the default shape properties.
	 */
	private void writeDrawingGroup() throws Exception
	{
		int nDrawings = 0;
		int nShapes = 0;
		int maxId = 0;
		for (int s = 0; s < m_sheetShapes.length; s++) {
			if (m_sheetShapes[s].isEmpty())
				continue;
			nDrawings++;
			nShapes += m_sheetShapes[s].size() + 1;
			maxId = drawingId(s);
		}
		if (nDrawings == 0)
			return;
		Escher dgg = new Escher();
		dgg.atom(0, 0, 0xF006, 16 + 8 * nDrawings);
		dgg.putInt((maxId + 1) * 1024);
		dgg.putInt(nDrawings + 1);
		dgg.putInt(nShapes);
		dgg.putInt(nDrawings);
		for (int s = 0; s < m_sheetShapes.length; s++) {
			if (m_sheetShapes[s].isEmpty())
				continue;
			dgg.putInt(drawingId(s));
			dgg.putInt(m_sheetShapes[s].size() + 2);
		}
		if (!m_blips.isEmpty()) {
			Escher store = new Escher();
			for (int i = 0; i < m_blips.size(); i++)
				store.put(blipEntry((byte[])m_blips.get(i), ((Integer)m_blipTypes.get(i)).intValue()));
			dgg.container(0xF001, m_blips.size(), store);
		}
		dgg.opt(new int[][] { { 0x00BF, 0x00080008 }, { 0x0181, 0x08000041 }, { 0x01C0, 0x08000040 } });
		dgg.atom(0, 4, 0xF11E, 16);
		dgg.putInt(0x0800000D);
		dgg.putInt(0x0800000C);
		dgg.putInt(0x08000017);
		dgg.putInt(0x100000F7);
		Escher group = new Escher();
		group.container(0xF000, 0, dgg);
		m_stream.writeRecord(0xEB, group.toByteArray(), group.size());
	}

	/**
	 * A BSE of the blip store holding a picture: the kind (a metafile for Macintosh as PICT), an
	 * id of the data, its size, one reference, then the blip. A bitmap blip holds the id, a tag
	 * and the image (a DIB without the file header of its BMP); a metafile blip holds the id,
	 * its bounds and size in EMUs and the metafile compressed with deflate (a WMF without its
	 * placeable header, a PICT without its 512-byte header).
	 */
	private static byte[] blipEntry(byte[] data, int type) throws Exception
	{
		Escher blip = new Escher();
		byte[] uid;
		if (type == 2 || type == 3 || type == 4) {
			int[] bounds = new int[4];
			int[] size = new int[2];
			byte[] body = metafileBody(data, type, bounds, size);
			uid = java.security.MessageDigest.getInstance("MD5").digest(body);
			java.util.zip.Deflater deflater = new java.util.zip.Deflater();
			deflater.setInput(body);
			deflater.finish();
			java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished())
				packed.write(buf, 0, deflater.deflate(buf));
			deflater.end();
			blip.atom(0, type == 2 ? 0x3D4 : type == 3 ? 0x216 : 0x542, 0xF018 + type, 16 + 34 + packed.size());
			blip.put(uid);
			blip.putInt(body.length);
			for (int i = 0; i < 4; i++)
				blip.putInt(bounds[i]);
			blip.putInt(size[0]);
			blip.putInt(size[1]);
			blip.putInt(packed.size());
			blip.put((byte)0);	// compressed with deflate
			blip.put((byte)0xFE);
			blip.put(packed.toByteArray());
		} else {
			byte[] body = type == 7 ? java.util.Arrays.copyOfRange(data, 14, data.length) : data;
			uid = java.security.MessageDigest.getInstance("MD5").digest(body);
			int inst = type == 5 ? 0x46A : type == 6 ? 0x6E0 : type == 7 ? 0x7A8 : 0x6E4;
			blip.atom(0, inst, 0xF018 + type, 17 + body.length);
			blip.put(uid);
			blip.put((byte)0xff);
			blip.put(body);
		}
		Escher bse = new Escher();
		bse.atom(2, type, 0xF007, 36 + blip.size());
		bse.put((byte)type);
		bse.put((byte)(type == 2 || type == 3 ? 4 : type));
		bse.put(uid);
		bse.putShort(0xff);
		bse.putInt(blip.size());
		bse.putInt(1);
		bse.putInt(0);
		bse.putInt(0);
		bse.put(blip.toByteArray());
		return bse.toByteArray();
	}

	/**
	 * The metafile a blip holds, with its bounds (left, top, right, bottom) and its size in EMUs:
	 * an EMF as it is, its bounds and frame from its header; a WMF after its placeable header,
	 * whose box and units per inch give both; a PICT after its 512-byte header, its frame in
	 * points.
	 */
	private static byte[] metafileBody(byte[] d, int type, int[] bounds, int[] size)
	{
		if (type == 2) {
			for (int i = 0; i < 4; i++)
				bounds[i] = d.length >= 24 ? le32(d, 8 + 4 * i) : 0;
			// the frame is in hundredths of a millimetre, 360 EMUs each
			if (d.length >= 40) {
				size[0] = (le32(d, 32) - le32(d, 24)) * 360;
				size[1] = (le32(d, 36) - le32(d, 28)) * 360;
			}
			return d;
		}
		if (type == 3) {
			boolean placeable = (d[0] & 0xff) == 0xD7 && (d[1] & 0xff) == 0xCD && d.length > 22;
			if (!placeable)
				return d;
			for (int i = 0; i < 4; i++)
				bounds[i] = (short)((d[6 + 2 * i] & 0xff) | (d[7 + 2 * i] & 0xff) << 8);
			int inch = (d[14] & 0xff) | (d[15] & 0xff) << 8;
			if (inch > 0) {
				size[0] = (int)((long)(bounds[2] - bounds[0]) * 914400 / inch);
				size[1] = (int)((long)(bounds[3] - bounds[1]) * 914400 / inch);
			}
			return java.util.Arrays.copyOfRange(d, 22, d.length);
		}
		// PICT: the frame as top, left, bottom, right, big-endian, in points of 12700 EMUs
		int[] frame = new int[4];
		for (int i = 0; i < 4; i++)
			frame[i] = (short)((d[514 + 2 * i] & 0xff) << 8 | (d[515 + 2 * i] & 0xff));
		bounds[0] = frame[1];
		bounds[1] = frame[0];
		bounds[2] = frame[3];
		bounds[3] = frame[2];
		size[0] = (frame[3] - frame[1]) * 12700;
		size[1] = (frame[2] - frame[0]) * 12700;
		return java.util.Arrays.copyOfRange(d, 512, d.length);
	}

	private static int le32(byte[] b, int i)
	{
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/**
	 * The drawing of a sheet: one MSODRAWING per shape, the first one opening the drawing and its
	 * group, each followed by the shape's OBJ; a chart then has its chart substream, a note, a
	 * text box or a check box its text (TXO). The NOTE records of the notes follow the last shape.
	 */
	private void writeDrawing(DrawingContext sheet) throws Exception
	{
		int s = book.find(sheet);
		ArrayList shapes = m_sheetShapes[s];
		if (shapes.isEmpty())
			return;
		int dgId = drawingId(s);
		int spidBase = dgId * 1024;
		Escher[][] parts = new Escher[shapes.size()][];
		int total = 0;
		for (int i = 0; i < shapes.size(); i++) {
			parts[i] = shapeContainer((Shape)shapes.get(i), spidBase + 1 + i);
			total += parts[i][0].size() + (parts[i][1] != null ? parts[i][1].size() : 0);
		}
		// the group shape that holds them
		Escher patriarch = new Escher();
		patriarch.atom(1, 0, 0xF009, 16);
		patriarch.putZeros(16);
		patriarch.atom(2, 0, 0xF00A, 8);
		patriarch.putInt(spidBase);
		patriarch.putInt(0x005);
		Escher head = new Escher();
		head.containerHeader(0xF002, 0, 16 + 8 + 8 + patriarch.size() + total);
		head.atom(0, dgId, 0xF008, 8);
		head.putInt(shapes.size() + 1);
		head.putInt(spidBase + shapes.size());
		head.containerHeader(0xF003, 0, 8 + patriarch.size() + total);
		head.container(0xF004, 0, patriarch);

		Stream rs = m_stream;
		ArrayList notes = new ArrayList();
		for (int i = 0; i < shapes.size(); i++) {
			Shape shape = (Shape)shapes.get(i);
			Escher first = parts[i][0];
			if (i == 0) {
				head.put(first.toByteArray());
				first = head;
			}
			rs.writeRecord(0xEC, first.toByteArray(), first.size());
			int objId = i + 1;
			if (shape instanceof ChartObject) {
				writeObj(5, objId, null);
				new ChartBiffWriter((ChartObject)shape, rs, false).writeChartBody();
			} else if (shape instanceof PictureShape) {
				writeObj(8, objId, null);
			} else if (objectType(shape) != 0) {
				writeDrawnObject(shape, objId, parts[i][1]);
			} else {
				writeObj(0x19, objId, null);
				rs.writeRecord(0xEC, parts[i][1].toByteArray(), parts[i][1].size());
				writeTextObject(shape);
				notes.add(new Object[] { shape, Integer.valueOf(objId) });
			}
		}
		for (int i = 0; i < notes.size(); i++) {
			Object[] n = (Object[])notes.get(i);
			CommentShape note = (CommentShape)n[0];
			rs.start(0x1C);		// NOTE: the cell, shown or not, the object, the author
			rs.putShort(note.getRow());
			rs.putShort(note.getCol());
			rs.putShort(note.isVisible() ? 0x02 : 0);
			rs.putShort(((Integer)n[1]).intValue());
			rs.writeString(note.getAuthor() != null ? note.getAuthor() : "");
			rs.put((byte)0);
			rs.write();
		}
	}

	/**
	 * The shape container of a shape: the shape (kind, id, flags), its properties, its anchor in
	 * cells with offsets in 1/1024 of a column and 1/256 of a row, and its client data; for a
	 * note, a text box or a check box, the client text box header, which goes in a drawing record
	 * of its own.
	 */
	private Escher[] shapeContainer(Shape shape, int spid) throws Exception
	{
		int type;
		int[][] props;
		if (shape instanceof ChartObject) {
			type = 201;
			props = new int[][] { { 0x007F, 0x01040104 }, { 0x00BF, 0x00080008 }, { 0x0181, 0x0800004E },
				{ 0x0183, 0x0800004D }, { 0x01BF, 0x00110010 }, { 0x01C0, 0x0800004D }, { 0x01FF, 0x00080008 },
				{ 0x023F, 0x00020000 }, { 0x03BF, 0x00080000 } };
		} else if (shape instanceof PictureShape) {
			type = 75;
			props = new int[][] { { 0x007F, 0x00800080 },
				{ 0x4104, m_blips.indexOf(((PictureShape)shape).getImageData()) + 1 }, { 0x03BF, 0x00080000 } };
		} else if (objectType(shape) != 0) {
			type = objectType(shape) == 6 ? 202 : 201;
			props = drawnObjectProperties(shape);
		} else {
			type = 202;
			props = new int[][] { { 0x0080, 0 }, { 0x00BF, 0x00080008 }, { 0x0158, 0 }, { 0x0181, 0x08000050 },
				{ 0x0183, 0x08000050 }, { 0x01BF, 0x00110010 }, { 0x0201, 0 }, { 0x023F, 0x00030003 },
				{ 0x03BF, ((CommentShape)shape).isVisible() ? 0x00020000 : 0x00020002 } };
		}
		RangeArea a = (RangeArea)shape.getClientAnchor();
		Escher body = new Escher();
		body.atom(2, type, 0xF00A, 8);
		body.putInt(spid);
		body.putInt(0xA00);
		body.opt(props, shape instanceof CommentShape && shape.m_eShape == Shape.eComment ? null : shape.getName());
		body.atom(0, 0, 0xF010, 18);
		body.putShort(shape instanceof ChartObject ? 0 : 0x02);
		body.putShort(Math.min(a.getCol1(), MAX_COL));
		body.putShort(a.m_nC1);
		body.putShort(Math.min(a.getRow1(), MAX_ROW));
		body.putShort(a.m_nR1);
		body.putShort(Math.min(a.getCol2(), MAX_COL));
		body.putShort(a.m_nC2);
		body.putShort(Math.min(a.getRow2(), MAX_ROW));
		body.putShort(a.m_nR2);
		body.atom(0, 0, 0xF011, 0);
		Escher textbox = null;
		int len = body.size();
		if (type == 202 || objectType(shape) == 11) {
			textbox = new Escher();
			textbox.atom(0, 0, 0xF00D, 0);
			len += textbox.size();
		}
		Escher sp = new Escher();
		sp.containerHeader(0xF004, 0, len);
		sp.put(body.toByteArray());
		return new Escher[] { sp, textbox };
	}

	/**
	 * OBJ: the common object data (kind, id, locked, printed, filled and lined automatically),
	 * then for a note its note data, for a picture its clipboard format and picture flags.
	 */
	private void writeObj(int ot, int id, byte[] extra) throws Exception
	{
		Stream rs = m_stream;
		rs.start(0x5D);
		rs.putShort(0x15);
		rs.putShort(0x12);
		rs.putShort(ot);
		rs.putShort(id);
		rs.putShort(ot == 0x19 ? 0x4011 : 0x6011);
		rs.putZeros(12);
		if (ot == 0x19) {
			rs.putShort(0x0D);	// ftNts
			rs.putShort(0x16);
			rs.putZeros(22);
		} else if (ot == 8) {
			rs.putShort(0x07);	// ftCf
			rs.putShort(0x02);
			rs.putShort(0xffff);
			rs.putShort(0x08);	// ftPioGrbit
			rs.putShort(0x02);
			rs.putShort(0x0001);
		}
		rs.putInt(0);		// ftEnd
		rs.write();
	}

	/**
	 * TXO of a note, text box or check box: the alignment (horizontal in bits 1-3, vertical in
	 * bits 4-6) and the lock of the text, its orientation, the length of the text and of its
	 * formatting runs; then CONTINUE records with the text and one with the runs: the position
	 * and font of each run, and a last one at the end of the text.
	 */
	private void writeTextObject(Shape shape) throws Exception
	{
		String text = shape.getText();
		if (text == null)
			text = "";
		TextContent ct = shape.m_ct;
		TextContent.MFText mf = ct != null ? ct.getMFText() : null;
		int grbit = mf != null ? (mf.getHorizontalAlignment() & 0x07) << 1 | (mf.getVerticalAlignment() & 0x07) << 4
			| (ct.lockText ? 0x200 : 0) : 0x0012;
		app.drawing.TextRuns runs = mf != null ? mf.getRuns() : null;
		int nRuns = runs != null && text.length() > 0 ? runs.getNumFonts() : 0;
		ArrayList pos = new ArrayList();
		ArrayList fonts = new ArrayList();
		for (int i = 0; i < nRuns; i++) {
			int ich = runs.getFontPos(i);
			// runs inside the text, in order, each with its font
			if (ich >= text.length() || runs.getFont(i) == null
				|| !pos.isEmpty() && ich <= ((Integer)pos.get(pos.size() - 1)).intValue())
				continue;
			if (pos.isEmpty() && ich > 0) {
				pos.add(Integer.valueOf(0));
				fonts.add(Integer.valueOf(0));
			}
			pos.add(Integer.valueOf(ich));
			fonts.add(Integer.valueOf(indexOf(runs.getFont(i), 0)));
		}
		if (pos.isEmpty()) {
			pos.add(Integer.valueOf(0));
			fonts.add(Integer.valueOf(0));
		}
		Stream rs = m_stream;
		rs.start(0x1B6);
		rs.putShort(grbit);
		rs.putShort(mf != null ? mf.getOrientationType() & 0x03 : 0);
		rs.putZeros(6);
		rs.putShort(text.length());
		rs.putShort(text.length() > 0 ? 8 * (pos.size() + 1) : 0);
		rs.putInt(0);
		rs.write();
		if (text.length() == 0)
			return;
		// the text goes on in further CONTINUE records, each starting with its own option byte
		boolean wide = false;
		for (int k = 0; k < text.length(); k++)
			if (text.charAt(k) > 0xff)
				wide = true;
		int per = (RecordStream.MAX_BODY - 1) / (wide ? 2 : 1);
		for (int k = 0; k < text.length(); k += per) {
			rs.start(DataInputRecord.CONTINUE);
			rs.put((byte)(wide ? 1 : 0));
			for (int j = k; j < Math.min(text.length(), k + per); j++) {
				rs.put((byte)text.charAt(j));
				if (wide)
					rs.put((byte)(text.charAt(j) >> 8));
			}
			rs.write();
		}
		rs.start(DataInputRecord.CONTINUE);
		for (int i = 0; i < pos.size(); i++) {
			rs.putShort(((Integer)pos.get(i)).intValue());
			rs.putShort(((Integer)fonts.get(i)).intValue());
			rs.putInt(0);
		}
		rs.putShort(text.length());
		rs.putShort(0);
		rs.putInt(0);
		rs.write();
	}

	/**
	 * The properties of a text box or control shape: a text box's text id, its fill colour (as
	 * blue, green, red; the window's colour when automatic), its line, the line's colour (the
	 * window text's colour when automatic) and width in EMUs; a control is drawn by itself, with
	 * no fill or line of the shape.
	 */
	private static int[][] drawnObjectProperties(Shape shape)
	{
		ArrayList list = new ArrayList();
		if (objectType(shape) == 6) {
			list.add(new int[] { 0x0080, 0 });
			list.add(new int[] { 0x00BF, 0x00080008 });
			int rgb = shape.getFillColor();
			list.add(new int[] { 0x0181, rgb == -1 ? 0x08000041 : bgr(rgb) });
			list.add(new int[] { 0x01BF, 0x00100010 });
			rgb = shape.getLineColor();
			list.add(new int[] { 0x01C0, rgb == -1 ? 0x08000040 : bgr(rgb) });
			if (shape.getLineWidth() >= 0)
				list.add(new int[] { 0x01CB, shape.getLineWidth() * 12700 });
			list.add(new int[] { 0x01FF, 0x00080008 });
		} else {
			list.add(new int[] { 0x007F, 0x01040104 });
			if (objectType(shape) == 11)
				list.add(new int[] { 0x0080, 0 });
			list.add(new int[] { 0x00BF, 0x00080008 });
			list.add(new int[] { 0x01BF, 0x00010000 });
			list.add(new int[] { 0x01FF, 0x00080000 });
		}
		list.add(new int[] { 0x03BF, 0x00080000 });
		return (int[][])list.toArray(new int[list.size()][]);
	}

	/** An RGB colour as an escher colour: blue, green, red. */
	private static int bgr(int rgb)
	{
		return (rgb >> 16 & 0xff) | (rgb & 0xff00) | (rgb & 0xff) << 16;
	}

	/**
	 * The OBJ of a text box or control, then for a text box or check box its client text box
	 * and TXO. A check box has its box, the formula of its cell link and its state; a list or
	 * combo box its scroll bar, the formula of its cell link and its list data: the formula of
	 * its input range, the number of items, the chosen one, and for a combo box its drop-down.
	 */
	private void writeDrawnObject(Shape shape, int id, Escher textbox) throws Exception
	{
		int ot = objectType(shape);
		ListControlModel model = shape instanceof ControlHost ? ((ControlHost)shape).getModel() : null;
		byte[] link = model != null ? objectFormula(model.getSecondaryFormula()) : null;
		byte[] range = model != null && ot != 11 ? objectFormula(model.getPrimaryFormula()) : null;
		if (model != null && model.getSecondaryFormula() == null && model.getFormulaText() != null)
			m_stream.setLostData();
		Stream rs = m_stream;
		rs.start(0x5D);
		rs.putShort(0x15);	// ftCmo
		rs.putShort(0x12);
		rs.putShort(ot);
		rs.putShort(id);
		rs.putShort(0x6011);
		rs.putZeros(12);
		boolean no3d = model != null && !model.has3DShading();
		if (ot == 11) {
			rs.putShort(0x0A);	// ftCbls
			rs.putShort(0x0C);
			rs.putZeros(12);
		} else if (ot != 6) {
			rs.putShort(0x0C);	// ftSbs: the scroll bar of the list
			rs.putShort(0x14);
			rs.putInt(0);
			rs.putShort(model.m_scrollbarValue);
			rs.putShort(model.m_scrollbarMinValue);
			rs.putShort(model.m_scrollbarMaxValue);
			rs.putShort(model.m_scrollbarIncrement);
			rs.putShort(model.m_scrollbarPage);
			rs.putShort(model.m_scrollbarHorizontal);
			rs.putShort(model.m_scrollbarWidth);
			rs.putShort(0x0001 | (no3d ? 0x0008 : 0));
		}
		if (link != null) {
			rs.putShort(ot == 11 ? 0x14 : 0x0E);	// ftCblsFmla, ftSbsFmla
			putObjectFormula(link);
		}
		if (ot == 11) {
			rs.putShort(0x12);	// ftCblsData
			rs.putShort(0x08);
			rs.putShort(model.getCheckStateWithLinkCell());
			rs.putShort(0);
			rs.putShort(0);
			rs.putShort(no3d ? 0x0001 : 0);
		} else if (ot != 6) {
			int nItems = Math.min(model.getNumItems(), 0x7fff);
			rs.putShort(0x13);	// ftLbsData
			// a drop-down's is marked so; a list's gives the size of what follows
			rs.putShort(ot == 20 ? 0x1FEE : (range != null ? 8 + (range.length + 1 & ~1) : 2) + 8);
			putObjectFormula(range);
			rs.putShort(nItems);
			rs.putShort(Math.max(0, Math.min(model.getSelection(), nItems)));
			rs.putShort((no3d ? 0x0008 : 0) | 0x0100);	// one choice, a list of cells
			rs.putShort(0);
			if (ot == 20) {
				rs.putShort(0);		// a plain drop-down
				rs.putShort(8);		// the lines it shows
				rs.putShort(0);
				rs.putShort(0);		// its text: none, and a byte that keeps the size even
				rs.put((byte)0);
				rs.put((byte)0);
			}
		}
		rs.putInt(0);		// ftEnd
		rs.write();
		if (textbox != null) {
			rs.writeRecord(0xEC, textbox.toByteArray(), textbox.size());
			writeTextObject(shape);
		}
	}

	/**
	 * The tokens of the formula of an object (a cell link, an input range), as references rather
	 * than values; null when there is none.
	 */
	private byte[] objectFormula(FormulaRef f)
	{
		if (f == null)
			return null;
		FormulaWriter fw = m_stream.getFormulaWriter();
		if (fw.prepareFormula(f, 0, 0, 0, 0) == 2)
			m_stream.setLostData();
		byte[] b = java.util.Arrays.copyOf(fw.getPostfix(), fw.getPostfixSize());
		int ptg = b.length > 0 ? b[0] & 0xff : 0;
		int base = ptg & 0x1f | 0x20;
		int[] sizes = { 0x24, 5, 0x25, 9, 0x3A, 7, 0x3B, 11 };
		for (int i = 0; i < sizes.length; i += 2)
			if (ptg >= 0x20 && base == sizes[i] && b.length == sizes[i + 1])
				b[0] = (byte)base;
		return b;
	}

	/**
	 * An ObjFmla: its size, then the size of the tokens, four unused bytes and the tokens, and
	 * a byte that keeps the size even; just its size of 0 when there is none.
	 */
	private void putObjectFormula(byte[] rgce)
	{
		Stream rs = m_stream;
		if (rgce == null) {
			rs.putShort(0);
			return;
		}
		int cb = 6 + rgce.length;
		int pad = cb & 1;
		rs.putShort(cb + pad);
		rs.putShort(rgce.length);
		rs.putInt(0);
		rs.put(rgce, 0, rgce.length);
		if (pad != 0)
			rs.put((byte)0);
	}

	/** Escher records built in memory, low byte first. */
	static final class Escher
	{
		private byte[] m_data = new byte[64];
		private int m_nSize;

		int size()
		{
			return m_nSize;
		}

		byte[] toByteArray()
		{
			return java.util.Arrays.copyOf(m_data, m_nSize);
		}

		void put(byte b)
		{
			if (m_nSize == m_data.length)
				m_data = java.util.Arrays.copyOf(m_data, m_data.length * 2);
			m_data[m_nSize++] = b;
		}

		void put(byte[] b)
		{
			for (int i = 0; i < b.length; i++)
				put(b[i]);
		}

		void putShort(int v)
		{
			put((byte)v);
			put((byte)(v >> 8));
		}

		void putInt(int v)
		{
			putShort(v);
			putShort(v >> 16);
		}

		void putZeros(int n)
		{
			for (int i = 0; i < n; i++)
				put((byte)0);
		}

		/** A record header: version and instance, type, length of the body. */
		void atom(int ver, int inst, int type, int len)
		{
			putShort(ver | inst << 4);
			putShort(type);
			putInt(len);
		}

		void containerHeader(int type, int inst, int len)
		{
			atom(0xF, inst, type, len);
		}

		void container(int type, int inst, Escher body)
		{
			containerHeader(type, inst, body.size());
			put(body.toByteArray());
		}

		/** A property table: id and value of each property, in id order. */
		void opt(int[][] props)
		{
			opt(props, null);
		}

		/**
		 * A property table with the shape's name, when it has one, as the complex property
		 * 0x0380 (its UTF-16 characters and a closing 0 after the table), put in id order.
		 */
		void opt(int[][] props, String name)
		{
			int n = props.length + (name != null ? 1 : 0);
			int cb = name != null ? 2 * name.length() + 2 : 0;
			atom(3, n, 0xF00B, 6 * n + cb);
			boolean bNamed = false;
			for (int i = 0; i <= props.length; i++) {
				if (name != null && !bNamed && (i == props.length || (props[i][0] & 0x3fff) > 0x0380)) {
					putShort(0x8380);
					putInt(cb);
					bNamed = true;
				}
				if (i < props.length) {
					putShort(props[i][0]);
					putInt(props[i][1]);
				}
			}
			if (name != null) {
				for (int i = 0; i < name.length(); i++)
					putShort(name.charAt(i));
				putShort(0);
			}
		}
	}

	/** MERGEDCELLS records, at most 1026 areas each. */
	private void writeMerges(DrawingContext sheet) throws Exception
	{
		ArrayList areas = new ArrayList();
		for (int i = 0; i < sheet.getMergedCellCount(); i++) {
			CellRange2 m = (CellRange2)sheet.m_merged.get(i);
			if (m.getRow1() <= 0xffff && m.getCol1() <= 255)
				areas.add(m);
		}
		Stream rs = m_stream;
		for (int i = 0; i < areas.size(); i += 1026) {
			int n = Math.min(1026, areas.size() - i);
			rs.start(0xE5);
			rs.putShort(n);
			for (int k = i; k < i + n; k++) {
				CellRange2 m = (CellRange2)areas.get(k);
				rs.putShort(m.getRow1());
				rs.putShort(Math.min(m.getRow2(), 0xffff));
				rs.putShort(m.getCol1());
				rs.putShort(Math.min(m.getCol2(), 255));
			}
			rs.write();
		}
	}

	private void writeCell(DrawingContext sheet, int row, int col, Cell cell) throws Exception
	{
		Stream rs = m_stream;
		int ixfe = indexOf(cell.m_format, 15);
		if (cell.isFormula()) {
			int cce = rs.prepareFormula(cell.getFormula(), row, col, 0);
			rs.start(0x06);
			rs.putShort(row);
			rs.putShort(col);
			rs.putShort(ixfe);
			switch (cell.m_eType) {
				case 1:
					rs.putDouble(cell.m_nNumber);
					break;
				case 2:
					putSpecialResult(0, 0);
					break;
				case 3:
					putSpecialResult(1, (int)cell.m_nNumber);
					break;
				case 4:
					putSpecialResult(2, Cell.cvtToExcelError((short)cell.m_nNumber));
					break;
				default:
					putSpecialResult(3, 0);
					break;
			}
			rs.putShort(0x02);
			rs.putInt(0);
			rs.putShort(cce);
			rs.writeFormula();
			rs.write();
			if (cell.m_eType == 2) {
				rs.start(0x207);	// STRING
				rs.writeString(cell.m_text.toString());
				rs.write();
			}
			return;
		}

		switch (cell.m_eType) {
			case 1: {
				long rk = toRK(cell);
				rs.start(rk != -1L ? 0x27E : 0x203);	// RK, else NUMBER
				rs.putShort(row);
				rs.putShort(col);
				rs.putShort(ixfe);
				if (rk != -1L)
					rs.putInt((int)rk);
				else
					rs.putDouble(cell.m_nNumber);
				break;
			}
			case 2:
				rs.start(0xFD);
				rs.putShort(row);
				rs.putShort(col);
				rs.putShort(ixfe);
				rs.putInt(m_strings.indexOf(cell.m_text.toString()));
				break;
			case 3:
			case 4:
				rs.start(0x205);
				rs.putShort(row);
				rs.putShort(col);
				rs.putShort(ixfe);
				if (cell.m_eType == 3) {
					rs.put((byte)(cell.m_nNumber != 0 ? 1 : 0));
					rs.put((byte)0);
				} else {
					rs.put((byte)Cell.cvtToExcelError((short)cell.m_nNumber));
					rs.put((byte)1);
				}
				break;
			default:
				rs.start(0x201);
				rs.putShort(row);
				rs.putShort(col);
				rs.putShort(ixfe);
				break;
		}
		rs.write();
	}

	/** MULRK: the row, the first column, an XF and an RK number per cell, then the last column. */
	private void writeMulRK(int row, int col, RowData rd, int n) throws Exception
	{
		Stream rs = m_stream;
		rs.start(0xBD);
		rs.putShort(row);
		rs.putShort(col);
		for (int i = 0; i < n; i++) {
			Cell cell = rd.getCell(col + i);
			rs.putShort(indexOf(cell.m_format, 15));
			rs.putInt((int)toRK(cell));
		}
		rs.putShort(col + n - 1);
		rs.write();
	}

	/** The RK form of a number cell without a formula, or -1 when the cell is none or RK can't hold it. */
	private static long toRK(Cell cell)
	{
		if (cell == null || cell.m_eType != 1 || cell.isFormula())
			return -1L;
		return toRK(cell.m_nNumber);
	}

	/**
	 * The RK form of d, or -1 when it has none. An RK is 32 bits: bit 0 says the value is a
	 * hundredth of what the rest gives, bit 1 that the rest is a 30-bit signed integer rather than
	 * the high 30 bits of a double. The plainest form that gives d back exactly is taken.
	 */
	static long toRK(double d)
	{
		long bits = Double.doubleToLongBits(d);
		for (int form = 0; form < 4; form++) {
			int x100 = form >> 1;
			double v = x100 != 0 ? d * 100 : d;
			int rk;
			if ((form & 1) == 0) {
				if (v != Math.rint(v) || v < -0x20000000 || v >= 0x20000000)
					continue;
				rk = (int)v << 2 | 0x02 | x100;
			} else {
				long vbits = Double.doubleToLongBits(v);
				if ((vbits & 0x3ffffffffL) != 0)
					continue;
				rk = (int)(vbits >>> 32) | x100;
			}
			if (Double.doubleToLongBits(CompoundReader.decodeRK(rk)) == bits)
				return rk & 0xffffffffL;
		}
		return -1L;
	}

	// A formula result that is not a number: its kind, its value, then 0xFFFF.
	private void putSpecialResult(int kind, int value)
	{
		Stream rs = m_stream;
		rs.put((byte)kind);
		rs.put((byte)0);
		rs.put((byte)value);
		rs.put((byte)0);
		rs.put((byte)0);
		rs.put((byte)0);
		rs.putShort(0xffff);
	}

	/**
	 * The record stream of this write, with the storage of the file for the pivot caches. For a
	 * chart sheet's chart it gives the sheet's protection before the chart's records, its view
	 * and EOF after them; a drawing of shapes within a chart, other shapes of a chart sheet and
	 * client records are left out.
	 */
	private class Stream extends RecordStream
	{
		Stream()
		{
			super(book, context);
		}

		public OleStorage getRootStorage()
		{
			return m_storage;
		}

		public void writeSheetRecords(DrawingContext sheet, boolean bChart) throws Exception
		{
			if (bChart)
				writeChartSheetWindow(sheet);
			else
				writeSheet(sheet);
		}

		/** Ends the substream of a chart sheet, after its chart and view. */
		public void writeChartObject(Object chart) throws Exception
		{
			start(0x0A);	// EOF
			write();
		}

		/**
		 * Comes after the fonts of a chart sheet's chart, where the sheet's protection goes;
		 * the drawing itself (the chart sheet's other shapes, or shapes within a chart) is not
		 * written.
		 */
		public void writeDrawing(Object drawing, Object parent, Object owner) throws Exception
		{
			if (m_chartSheet != null)
				writeProtection(m_chartSheet);
			if (!(drawing instanceof SheetDrawing) || owner != m_chartSheet) {
				setLostData();
				return;
			}
			SheetDrawing dg = (SheetDrawing)drawing;
			for (int i = 0; i < dg.getShapeCount(); i++)
				if (!dg.getShapeImpl(i).isTransient())
					setLostData();
		}

		public void writeClientData(output.ByteOutput out, Object sheetObj, Object shape) throws Exception
		{
			setLostData();
		}

		public void writeClientTextbox(output.ByteOutput out, Object o, Object shape) throws Exception
		{
			setLostData();
		}
	}
}
