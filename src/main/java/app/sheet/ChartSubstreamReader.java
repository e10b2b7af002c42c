/*
 * Turns the BIFF records of one chart substream into a ChartObject on the sheet's drawing. read
 * first builds a record tree with readTree and handles the top-level page setup, size, font basis
 * and literal-value records. It then hands the CHART record's block to readChartBody. That pass
 * reads the sets of axes and plot groups before the series, so makeSeries can place each series in
 * the group that m_groups maps from its chart group index. Data labels are read last, once the
 * series exist. Literal values collected in m_arrays by putValue are consumed in setSeriesData.
 * Every field is decoded by the byte helpers at the end, which yield zero past a record's end.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.DateTimeHelper;
import app.collation.ObjectList;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.drawing.FontBasis;
import app.model.PrintInfo;

import chart2.AxesGroup;
import chart2.Axis;
import chart2.BackDrop;
import chart2.BarOfPie;
import chart2.BaseCategoryScale;
import chart2.CategoryScale;
import chart2.ChartImpl;
import chart2.ChartLine;
import chart2.ChartSeries;
import chart2.ChartText;
import chart2.DataLabel;
import chart2.DataLabelStyle;
import chart2.DataPoint;
import chart2.ErrorBar;
import chart2.FillFormat;
import chart2.LegendItem;
import chart2.LineStyle;
import chart2.Marker;
import chart2.PlotArea;
import chart2.PlotGroup;
import chart2.ThreeDFormat;
import chart2.TimeScale;
import chart2.TrendLine;
import chart2.ValueScale;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the chart substream of a chart embedded in a sheet of an Excel 97 file, from the BOF that
 * follows the chart's OBJ to its EOF, or that of a chart sheet, into a chart on the sheet's
 * drawing: the records ChartBiffWriter writes. The page setup (with a chart sheet's header and
 * footer), the size, the chart area and plot area frames, the series with their formulas (read
 * by the book's formula reader, as cell formulas are), names, literal values, formats, data
 * points, trend lines and error bars, the sets of axes with their scales, ticks, gridlines and
 * titles, the plot groups of each chart type, the 3-D view, the legend, the title, the default
 * texts and the data labels. The records are first read into a tree, each record holding the
 * records of the BEGIN and END block after it.
 */
class ChartSubstreamReader
{
	/** A record of the substream, with the records of the block that follows it. */
	private static class Rec
	{
		final int id;
		final byte[] b;
		/**
		 * The records of the BEGIN…END block after this record, in file order; a record with no
		 * block keeps this list empty.
		 */
		final ArrayList kids = new ArrayList();

		Rec(int id, byte[] b)
		{
			this.id = id;
			this.b = b;
		}

		Rec kid(int i)
		{
			return (Rec)kids.get(i);
		}

		/** The first record of the block with the id, or null. */
		Rec find(int id)
		{
			// A linear scan over the direct children only; records nested in deeper blocks are not
			// searched.
			for (int i = 0; i < kids.size(); i++)
				if (kid(i).id == id)
					return kid(i);
			return null;
		}
	}

	/** A series record read: its formulas, name, formats, chart group, parent and legend entries. */
	private static class SeriesInfo
	{
		/**
		 * Indexed by AI id: 0 name, 1 values, 2 categories, 3 bubble sizes. Each entry is the
		 * array readAI returns (reference type, flags, format index, formula), or null when the
		 * series had no AI with that id.
		 */
		final Object[][] ai = new Object[4][];
		String name;
		/**
		 * DATAFORMAT records, kept whole so they can be read once the series exists. seriesFormat
		 * picks the one whose point word is 0xFFFF.
		 */
		final ArrayList formats = new ArrayList();
		final ArrayList legend = new ArrayList();
		/**
		 * The chart group index from SERTOCRT, looked up in m_groups; it stays 0 when the record
		 * is absent.
		 */
		int group;
		/**
		 * The one-based index of the parent series for a trend line or error bar series, and 0 for
		 * an ordinary series.
		 */
		int parent;
		Rec trend;
		Rec errorBar;
	}

	/** A TEXT record read: where it is, its colour and flags, font, formula, text, frame and link. */
	private static class TextInfo
	{
		int rgb;
		int x, y, dx, dy;
		int grbit;
		/**
		 * The low four bits of the placement word; readDataLabel sets a position only when this is
		 * not 10.
		 */
		int dlp;
		/**
		 * Stays -1 until a FONTX is seen, which tells applyText whether the TEXT gave a font.
		 */
		int ifnt = -1;
		boolean bCustomFormat;
		int ifmt;
		FormulaRef formula;
		String text;
		Rec frame;
		/**
		 * From OBJECTLINK: link is 1 for the title, 2, 3 or 7 for an axis title and 4 for a data
		 * label. var1 is the series and var2 the point.
		 */
		int link, var1, var2;
		/**
		 * Stays -1 unless DATALABEXTCONTENTS gives show flags; when set, these override the flags
		 * in grbit.
		 */
		int extType = -1;
		String separator;
	}

	private final CompoundReader m_reader;
	private final DataInputRecord m_in;
	private final CalcReader m_calc;
	private final Workbook m_book;
	private final DrawingContext m_sheet;

	/**
	 * These four are set by read, and every chart method below relies on them, so they are valid
	 * only during and after read.
	 */
	private ChartObject m_object;
	private ChartImpl m_chart;
	private PlotArea m_plot;
	private ChartDataSource m_data;

	// the plot groups by the chart group index of the file
	private final HashMap m_groups = new HashMap();
	// literal values of the series: by series and value kind, the values by point
	private final HashMap m_arrays = new HashMap();
	/**
	 * Set by any CHART3D record. The plot is made 3-D only after every plot group exists.
	 */
	private boolean m_b3D;

	ChartSubstreamReader(CompoundReader reader, DataInputRecord in, CalcReader calc, Workbook book, DrawingContext sheet)
	{
		m_reader = reader;
		m_in = in;
		m_calc = calc;
		m_book = book;
		m_sheet = sheet;
	}

	/**
	 * Reads the substream whose BOF was read last into a new chart at the anchor, which joins the
	 * sheet's drawing.
	 */
	ChartObject read(AnchoredRange anchor) throws Exception
	{
		// The whole substream is consumed first, so the loops below can look at records regardless
		// of their order in the file.
		Rec root = readTree();

		SheetDrawing dg = m_sheet.getDrawingImpl();
		m_object = new ChartObject(m_sheet, anchor);
		dg.addShape(m_object);
		m_chart = m_object.getChart();
		// the file gives every part: a model without the default plot group
		m_chart.init(false);
		m_plot = m_chart.m_plot;
		m_data = (ChartDataSource)m_object.getDataSource();

		// SIINDEX sets the kind for the NUMBER and LABEL records that follow it. Before any
		// SIINDEX the kind is 0, and putValue drops values of kind 0.
		int kind = 0;
		Rec body = null;
		PrintInfo pi = m_chart.m_printInfo;
		for (int i = 0; i < root.kids.size(); i++) {
			Rec r = root.kid(i);
			byte[] b = r.b;
			switch (r.id) {
				case 0x14:	// HEADER, of a chart sheet
				case 0x15:	// FOOTER
					// The character count is at 0 and the option byte at 2, so text starts at 3. A
					// record of three bytes or fewer leaves the header or footer as it was.
					if (b.length > 3) {
						String text = unicodeString(b, u16(b, 0), 2);
						if (r.id == 0x14)
							pi.setFullHeaderString(text);
						else
							pi.setFullFooterString(text);
					}
					break;
				case 0x83:	// HCENTER
					pi.m_bHCenter = u16(b, 0) != 0;
					break;
				case 0x84:	// VCENTER
					pi.m_bVCenter = u16(b, 0) != 0;
					break;
				case 0x26:	// LEFTMARGIN
					pi.m_dLeftMargin = dbl(b, 0);
					break;
				case 0x27:	// RIGHTMARGIN
					pi.m_dRightMargin = dbl(b, 0);
					break;
				case 0x28:	// TOPMARGIN
					pi.m_dTopMargin = dbl(b, 0);
					break;
				case 0x29:	// BOTTOMMARGIN
					pi.m_dBottomMargin = dbl(b, 0);
					break;
				case 0xA1:	// SETUP
					readSetup(pi, b);
					break;
				case 0x33:	// PRINTSIZE
					pi.m_sPrintSize = (short)u16(b, 0);
					break;
				case 0x1060:	// FBI: the font basis of a font of the chart
					readFontBasis(b);
					break;
				case 0x1002:	// CHART: position and size in points, 16.16 fixed
					// Width and height are at bytes 8 and 12 in points, as 16.16 fixed. Dividing
					// by 65536 gives points, and multiplying by 20 gives twips; for example,
					// 0x01E00000 (480 pt) becomes 9600 twips.
					m_chart.m_twipsCoordinates.setSize((int)Math.round(i32(b, 8) / 65536.0 * 20),
						(int)Math.round(i32(b, 12) / 65536.0 * 20));
					// The CHART block holds the rest of the chart. It is read after this loop, so
					// font bases and literal values found anywhere at the top level are already in
					// place.
					body = r;
					break;
				case 0x1065:	// SIINDEX: the kind of the values that follow
					kind = u16(b, 0);
					break;
				case 0x203:	// NUMBER: a literal value of a series
				case 0x204: {	// LABEL
					CellValue v = new CellValue();
					if (r.id == 0x203)
						v.setValue(dbl(b, 6));
					else
						v.setText(unicodeString(b, u16(b, 6), 8));
					// The word at 2 picks the series and the word at 0 the point; the value is
					// stored under the kind from the last SIINDEX.
					putValue(u16(b, 2), kind, u16(b, 0), v);
					break;
				}
				default:
					break;
			}
		}
		// A substream with no CHART record yields an object carrying only its page setup.
		if (body != null)
			readChartBody(body);
		return m_object;
	}

	/**
	 * The records up to the EOF of the substream, as a tree: a BEGIN opens the block of the
	 * record before it, END closes it.
	 */
	private Rec readTree() throws Exception
	{
		// The root stands for the substream itself; its kids are the top-level records.
		Rec root = new Rec(0x809, new byte[0]);
		ArrayList stack = new ArrayList();
		Rec current = root;
		Rec last = null;
		for (;;) {
			int id = m_in.readRecord();
			// EOF ends the substream (inside a block too, where the file is cut short)
			if (id == -1 || id == 0x0A)
				break;
			if (id == 0x1033) {	// BEGIN
				stack.add(current);
				// A BEGIN with no record before it in the block opens a new record with id 0 that
				// joins no block, so the records inside it are skipped.
				current = last != null ? last : new Rec(0, new byte[0]);
				// Cleared so that a second BEGIN straight after this one does not reopen the
				// record just opened.
				last = null;
			} else if (id == 0x1034) {	// END
				// An END without a matching BEGIN is ignored, and the root stays open.
				if (!stack.isEmpty())
					current = (Rec)stack.remove(stack.size() - 1);
				last = null;
			} else {
				// Every other record becomes a leaf of the open block; a BEGIN right after it
				// turns it into a parent.
				last = new Rec(id, m_in.getRemaining());
				current.kids.add(last);
			}
		}
		return root;
	}

	//
	// the chart
	//

	/**
	 * The records of the chart: the sets of axes with their plot groups come first, as the
	 * series join the groups; then the series, then the texts that refer to them.
	 */
	private void readChartBody(Rec chartRec) throws Exception
	{
		ArrayList series = new ArrayList();
		// A DEFAULTTEXT applies only to the TEXT right after it; the value is reset to -1 after
		// every TEXT.
		int defaultText = -1;
		for (int i = 0; i < chartRec.kids.size(); i++) {
			Rec r = chartRec.kid(i);
			byte[] b = r.b;
			switch (r.id) {
				case 0x1064:	// PLOTGROWTH
					// 16.16 fixed point; for example, 0x00018000 gives 1.5.
					m_plot.m_dPlotGrowthX = i32(b, 0) / 65536.0;
					m_plot.m_dPlotGrowthY = i32(b, 4) / 65536.0;
					break;
				case 0x1032:	// FRAME of the chart area
					readFrame(r, m_chart.m_label);
					break;
				case 0x1003:	// SERIES
					series.add(readSeries(r));
					break;
				case 0x1044: {	// SHTPROPS: visible cells only, size with window, empty cells
					int flags = u16(b, 0);
					m_object.plotVisibleValuesOnly = (flags & 0x02) != 0;
					// A clear 0x04 bit is read as sizing with the window, and a set one as not.
					m_object.sizeWithWindow = (flags & 0x04) == 0;
					m_plot.m_sEmptyValuesType = (short)u8(b, 2);
					break;
				}
				case 0x1024:	// DEFAULTTEXT: the next TEXT is that of all texts (2) or of the plot (3)
					defaultText = u16(b, 0);
					break;
				case 0x1041:	// AXISPARENT
					readAxisParent(r);
					break;
				case 0x1025: {	// TEXT: a default text, or the title
					TextInfo ti = readText(r);
					// 2 and 3 send the TEXT to the chart's or the plot's default label without a
					// location. Otherwise only the title (link 1) is taken here.
					if (defaultText == 2)
						applyText(m_chart.m_label, ti, false);
					else if (defaultText == 3)
						applyText(m_plot.m_label, ti, false);
					else if (ti.link == 1)
						readTitle(ti);
					defaultText = -1;
					break;
				}
				default:
					break;
			}
		}
		// The series still need a plot group when the file has no CHARTFORMAT, so a type-0 group
		// is made on the primary axes. makeSeries can then fall back to the plot's first group.
		if (m_plot.getPlotGroups(false).getSize() == 0)
			m_plot.getAxesImpl(0).makePlotGroup((short)0);
		// This is deferred until all plot groups are made, since CHART3D can sit in any group's
		// block.
		if (m_b3D)
			m_plot.set3Dimensional(true, false);

		makeSeries(series);

		// the data labels, which name their series and point
		for (int i = 0; i < chartRec.kids.size(); i++) {
			Rec r = chartRec.kid(i);
			// A second pass is needed because readDataLabel looks up series by index, and the
			// series exist only after makeSeries.
			if (r.id == 0x1025) {
				TextInfo ti = readText(r);
				if (ti.link == 4)
					readDataLabel(ti);
			}
		}

		// the chart type: that of its plot groups, a combination when they differ
		short type = -1;
		ObjectList groups = m_plot.getPlotGroups(false);
		for (int i = 0; i < groups.getSize(); i++) {
			short t = ((PlotGroup)groups.getObject(i)).getType();
			// The first group's type is kept while every group agrees; a differing type gives 5.
			// For example, a column group (0) followed by a line group (1) gives 5.
			type = type == -1 || type == t ? t : 5;
		}
		m_chart.setChartType(type);
		// Refreshed after every series slot has its formula, text or literals.
		m_data.refreshSeries();
		m_chart.invalidateData();
	}

	/** SETUP of the chart: paper, scale, first page, fit to pages, flags, resolutions, margins, copies. */
	private static void readSetup(PrintInfo pi, byte[] b)
	{
		pi.m_sPaperSize = (short)u16(b, 0);
		pi.m_sScale = (short)u16(b, 2);
		pi.m_iPageStart = s16(b, 4);
		pi.m_iFitWidth = u16(b, 6);
		pi.m_iFitHeight = u16(b, 8);
		int flags = u16(b, 10);
		pi.m_bLeftToRight = (flags & 0x01) != 0;
		// A clear 0x02 bit is taken as landscape and a set one as portrait; bit 0x80 is likewise
		// inverted for automatic page numbering.
		pi.m_bLandscape = (flags & 0x02) == 0;
		pi.m_bNew = (flags & 0x04) != 0;
		pi.m_bNoColor = (flags & 0x08) != 0;
		pi.m_bAutoPageNumbering = (flags & 0x80) == 0;
		pi.m_sRes = (short)u16(b, 12);
		pi.m_sVRes = (short)u16(b, 14);
		pi.m_dHeaderMargin = dbl(b, 16);
		pi.m_dFooterMargin = dbl(b, 24);
		// Header and footer margins are doubles at 16 and 24, so the copy count follows at 32.
		pi.m_iNumCopies = u16(b, 32);
	}

	/** FBI: the size the font of a chart text was made for. */
	private void readFontBasis(byte[] b)
	{
		FontBasis fb = new FontBasis();
		fb.m_sWidth = (short)u16(b, 0);
		fb.m_sHeight = (short)u16(b, 2);
		fb.m_sFontHeight = (short)u16(b, 4);
		fb.m_sScale = (short)u16(b, 6);
		// The font index at byte 8 resolves through the book's reader; when no font is found, the
		// basis is dropped.
		Font font = m_reader.fontOf(u16(b, 8));
		if (font != null)
			font.m_fontBasis = fb;
	}

	/** The chart title: its text or formula, or none when it is deleted. */
	private void readTitle(TextInfo ti)
	{
		applyText(m_chart.m_title, ti, true);
		ChartData.CalcData data = m_data.title;
		// Bit 0x40 of the TEXT flags clears the title data. Otherwise a formula wins over literal
		// text, and with neither the data is left as it was.
		if ((ti.grbit & 0x40) != 0)
			data.clear();
		else if (ti.formula != null)
			data.setFormula(ti.formula);
		else if (ti.text != null)
			data.setText(ti.text);
		ChartData.showTitle(m_chart.m_title, data);
	}

	//
	// axes and plot groups
	//

	/**
	 * AXISPARENT: a set of axes, where its plot lies, its axes with their titles, the plot area
	 * frame and the plot groups drawn on it.
	 */
	private void readAxisParent(Rec r) throws Exception
	{
		// 0 is the primary set; any larger index is clamped to 1, the secondary set.
		int iax = Math.min(u16(r.b, 0), 1);
		m_plot.getAxisLocation(iax).setBounds(i32(r.b, 2), i32(r.b, 6), i32(r.b, 10), i32(r.b, 14));
		AxesGroup axes = m_plot.getAxesImpl(iax);
		Axis axis = null;
		boolean plotFrame = false;
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			switch (k.id) {
				case 0x104F:	// POS of the plot area
					// Only the primary set's POS places the plot area; its bounds are the four
					// ints from byte 4.
					if (iax == 0)
						m_plot.m_label.m_location.setBounds(i32(k.b, 4), i32(k.b, 8), i32(k.b, 12), i32(k.b, 16));
					break;
				case 0x101D:	// AXIS
					axis = readAxis(axes, iax, k);
					break;
				case 0x1025: {	// TEXT: the title of the axis read last
					TextInfo ti = readText(k);
					// A TEXT with no AXIS before it in the block, or one linked to anything other
					// than an axis title, is read and dropped.
					if (axis != null && (ti.link == 2 || ti.link == 3 || ti.link == 7))
						readAxisTitle(axis, iax, ti);
					break;
				}
				case 0x1035:	// PLOTAREA: the frame that follows is the plot area's
					plotFrame = true;
					break;
				case 0x1032:	// FRAME
					if (plotFrame)
						readFrame(k, m_plot.m_label);
					// Reset after every FRAME, so only the frame right after PLOTAREA is taken as
					// the plot area's.
					plotFrame = false;
					break;
				case 0x1014:	// CHARTFORMAT
					readChartFormat(axes, k);
					break;
				default:
					break;
			}
		}
	}

	/** An axis title: its formats, and its text or formula in the chart data. */
	private void readAxisTitle(Axis axis, int iax, TextInfo ti)
	{
		applyText(axis.m_title, ti, true);
		ChartData.CalcData data = m_data.getAxisTexts().get(axis.getType(), iax);
		if (ti.formula != null)
			data.setFormula(ti.formula);
		else if (ti.text != null)
			data.setText(ti.text);
		else
			data.clear();
		ChartData.showTitle(axis.m_title, data);
	}

	/**
	 * AXIS and its block: the scale (category, value, date or series), number format, ticks,
	 * label font, the axis line, gridlines and the walls or floor of a 3-D chart.
	 */
	private Axis readAxis(AxesGroup axes, int iax, Rec r) throws Exception
	{
		int wType = u16(r.b, 0);
		// 0 is the category (X) axis, 1 the value (Y) axis, and any other value the series (Z)
		// axis.
		Axis axis = wType == 0 ? axes.getXAxisImpl() : wType == 1 ? axes.getYAxisImpl() : axes.getZAxisImpl();
		// the writer turns the crossing of a secondary category axis round
		boolean secondary = wType == 0 && iax != 0;

		// the kind of scale first: it makes the scale the other records fill in
		Rec ext = r.find(0x1062);
		// VALUERANGE means a value scale (1), and AXCEXT with bit 0x10 of its word at 16 a date
		// scale (2). Otherwise CATSERRANGE gives a category scale, or the series scale (3) on a Z
		// axis. With none of these the axis keeps the scale type it has.
		if (r.find(0x101F) != null)
			axis.setScaleType((short)1);
		else if (ext != null && (u16(ext.b, 16) & 0x10) != 0)
			axis.setScaleType((short)2);
		else if (r.find(0x1020) != null)
			axis.setScaleType((short)(wType == 2 ? 3 : 0));

		axis.m_majorGrid.m_bVisible = false;	// shown only when the file gives its line
		int lineTarget = -1;
		// Set by TICK when its colour is not automatic. It is applied with the FONTX that follows,
		// or alone after the loop when the block has no FONTX.
		int tickRGB = -1;
		boolean fontRead = false;
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			byte[] b = k.b;
			switch (k.id) {
				case 0x1020: {	// CATSERRANGE
					if (!(axis.m_scale instanceof BaseCategoryScale))
						break;
					BaseCategoryScale sc = (BaseCategoryScale)axis.m_scale;
					sc.m_dIntersection = u16(b, 0);
					// Frequencies below 1 become 1, so a written 0 labels and ticks every
					// category.
					sc.m_iLabelFrequency = Math.max(1, u16(b, 2));
					sc.m_iTickFrequency = Math.max(1, u16(b, 4));
					int flags = u16(b, 6);
					sc.m_bCrossBetween = (flags & 0x01) != 0;
					// Comparing with secondary flips the bit for a secondary category axis, so a
					// set bit there means a crossing at the minimum.
					sc.m_bCrossMax = ((flags & 0x02) != 0) != secondary;
					// the record has no automatic flag: the first category is where an automatic crossing is written
					sc.m_bAutoIntersection = !sc.m_bCrossMax && sc.m_dIntersection <= 1;
					sc.m_bReverseOrder = (flags & 0x04) != 0;
					break;
				}
				case 0x101F: {	// VALUERANGE
					ValueScale vs = axis.getValueScaleImpl();
					if (vs == null)
						break;
					// The flags are at byte 40. The five doubles before them are read only where
					// the matching automatic bit is clear, so an automatic setting keeps the
					// scale's own value.
					int flags = u16(b, 40);
					vs.m_bAutoMin = (flags & 0x01) != 0;
					vs.m_bAutoMax = (flags & 0x02) != 0;
					vs.m_bAutoMajor = (flags & 0x04) != 0;
					vs.m_bAutoMinor = (flags & 0x08) != 0;
					vs.m_bAutoIntersection = (flags & 0x10) != 0;
					vs.m_bLogarithmic = (flags & 0x20) != 0;
					vs.m_bReverseOrder = (flags & 0x40) != 0;
					vs.m_bCrossMax = ((flags & 0x80) != 0) != secondary;
					if (!vs.m_bAutoMin)
						vs.m_dMinimum = dbl(b, 0);
					if (!vs.m_bAutoMax)
						vs.m_dMaximum = dbl(b, 8);
					if (!vs.m_bAutoMajor)
						vs.m_dMajorUnit = dbl(b, 16);
					if (!vs.m_bAutoMinor)
						vs.m_dMinorUnit = dbl(b, 24);
					if (!vs.m_bAutoIntersection)
						vs.m_dIntersection = dbl(b, 32);
					break;
				}
				case 0x857: {	// YMULT: the display unit
					ValueScale vs = axis.getValueScaleImpl();
					if (vs != null) {
						vs.displayUnit = (short)s16(b, 2);
						vs.displayUnitValue = dbl(b, 4);
						vs.isShowLabels = (byte)u8(b, 12);
					}
					break;
				}
				case 0x1062:	// AXCEXT
					// Applied only when the scale chosen above is a date scale; this record's bit
					// 0x10 also made that choice.
					if (axis.getTimeScaleImpl() != null)
						readDateScale(axis.getTimeScaleImpl(), b);
					break;
				case 0x856: {	// CATLAB: the label frequency is set
					CategoryScale cs = axis.getCategoryScaleImpl();
					if (cs != null)
						cs.m_bAutoLabelFrequency = (u16(b, 6) & 0x01) != 0;
					break;
				}
				case 0x104E:	// IFMT: the number format of the labels
					axis.m_labels.setValueFormat(m_reader.valueFormatOf(u16(b, 0)));
					break;
				case 0x101E: {	// TICK
					axis.setMajorTickStyle((short)u8(b, 0));
					axis.setMinorTickStyle((short)u8(b, 1));
					axis.setTickLabelPosition((short)u8(b, 2));
					// Bit 0x01 marks an automatic colour and bit 0x20 an automatic rotation; bits
					// 2 to 4 hold the orientation.
					int flags = u16(b, 24);
					if ((flags & 0x01) == 0)
						tickRGB = rgb(b, 4);
					if ((flags & 0x20) == 0)
						axis.m_labels.m_textStyle.setOrientationType((flags >> 2) & 0x07);
					break;
				}
				case 0x1026:	// FONTX
					// Uses the colour of a TICK read earlier in the block, and marks the font as
					// read so the fallback after the loop is skipped.
					setFont(axis.m_labels, m_reader.fontOf(u16(b, 0)), tickRGB);
					fontRead = true;
					break;
				case 0x1021:	// AXISLINEFORMAT: what the LINEFORMAT that follows is for
					// 0 is the axis line, 1 the major gridlines, 2 the minor gridlines and 3 the
					// walls or floor. The LINEFORMAT and AREAFORMAT records that follow use this
					// value.
					lineTarget = u16(b, 0);
					break;
				case 0x1007:	// LINEFORMAT
					switch (lineTarget) {
						case 0:
							// the line of an axis that is not shown is left out of its display
							if ((u16(b, 8) & 0x04) == 0)
								axis.setVisible(false);
							else
								readLine(b, axis.m_line);
							break;
						case 1:
							axis.m_majorGrid.m_bVisible = true;
							readLine(b, axis.m_majorGrid.m_line);
							break;
						case 2:
							axis.m_minorGrid.m_bVisible = true;
							readLine(b, axis.m_minorGrid.m_line);
							break;
						case 3:
							// The category axis's block carries the walls; any other axis's block
							// carries the floor.
							readLine(b, wType == 0 ? m_plot.m_walls.m_line : m_plot.m_floor.m_line);
							break;
						default:
							break;
					}
					break;
				case 0x100A:	// AREAFORMAT of the walls or floor
					if (lineTarget == 3)
						readArea(b, wType == 0 ? m_plot.m_walls.m_fill : m_plot.m_floor.m_fill);
					break;
				default:
					break;
			}
		}
		if (!fontRead && tickRGB != -1)
			setFont(axis.m_labels, null, tickRGB);
		return axis;
	}

	/**
	 * AXCEXT of a date axis: the range, units and crossing date. Months and years count from
	 * January 1900 in the units of the base unit.
	 */
	private static void readDateScale(TimeScale ts, byte[] b)
	{
		// The base unit is read first because the minimum and maximum are counted in it.
		int base = u16(b, 12);
		int flags = u16(b, 16);
		ts.m_bAutoMin = (flags & 0x01) != 0;
		ts.m_bAutoMax = (flags & 0x02) != 0;
		ts.m_bAutoMajor = (flags & 0x04) != 0;
		ts.m_bAutoMinor = (flags & 0x08) != 0;
		ts.m_bAutoBase = (flags & 0x20) != 0;
		ts.m_bAutoIntersection = (flags & 0x40) != 0;
		ts.m_dMinimum = dateOf(u16(b, 0), base);
		ts.m_dMaximum = dateOf(u16(b, 2), base);
		// Intervals below 1 become 1, and the count is also kept as the double unit.
		ts.m_iMajorUnitInterval = Math.max(1, u16(b, 4));
		ts.m_sMajorUnit = timeUnit(u16(b, 6));
		ts.m_dMajorUnit = ts.m_iMajorUnitInterval;
		ts.m_iMinorUnitInterval = Math.max(1, u16(b, 8));
		ts.m_sMinorUnit = timeUnit(u16(b, 10));
		ts.m_dMinorUnit = ts.m_iMinorUnitInterval;
		ts.m_sBaseUnit = timeUnit(base);
		ts.m_dIntersection = u16(b, 14);
	}

	/** The time unit of the model for a unit of the file: 0 days, 1 months, 2 years. */
	private static short timeUnit(int du)
	{
		// Any unit other than 1 or 2 maps to days (3).
		return (short)(du == 1 ? 5 : du == 2 ? 7 : 3);
	}

	/** The date of a value of a date axis in the base unit: a day, or a month or year from 1900. */
	private static double dateOf(int value, int base)
	{
		// With a base of days the value is already a serial date and is returned unchanged.
		if (base != 1 && base != 2)
			return value;
		DateTimeHelper date = new DateTimeHelper();
		// For example, base 1 (months) and value 1212 give year 2001, month 1; base 2 (years) and
		// value 101 give 1 January 2001.
		date.m_nYear = 1900 + (base == 1 ? value / 12 : value);
		date.m_nMonth = base == 1 ? value % 12 + 1 : 1;
		date.m_nDay = 1;
		// When the date cannot be converted, the raw count is returned.
		return date.dateToNumber() ? date.m_nNumber : value;
	}

	/**
	 * CHARTFORMAT and its block: a plot group of the set of axes, of the kind its chart type
	 * record gives, with its options; the 3-D view and the legend come with the first group,
	 * then up and down bars and drop, high-low and series lines.
	 */
	private void readChartFormat(AxesGroup axes, Rec r) throws Exception
	{
		// Bit 0 of the word at 16 varies colours by point. The word at 18 is the chart group index
		// that a series' SERTOCRT refers to.
		int flags = u16(r.b, 16);
		int icrt = u16(r.b, 18);
		short type = 0;
		Rec typeRec = null;
		// The loop stops at the first chart type record. With none, the group is type 0 and keeps
		// the options it was made with.
		for (int i = 0; i < r.kids.size() && typeRec == null; i++) {
			Rec k = r.kid(i);
			byte[] b = k.b;
			switch (k.id) {
				case 0x1017:	// BAR: columns, or bars when turned
					type = (short)((u16(b, 4) & 0x01) != 0 ? 4 : 0);
					typeRec = k;
					break;
				case 0x1018:	// LINE
					type = 1;
					typeRec = k;
					break;
				case 0x1019:	// PIE: a doughnut when it has a hole
					type = (short)(u16(b, 2) != 0 ? 7 : 6);
					typeRec = k;
					break;
				case 0x101A:	// AREA
					type = 2;
					typeRec = k;
					break;
				case 0x101B:	// SCATTER: bubbles when flagged
					type = (short)((u16(b, 4) & 0x01) != 0 ? 9 : 8);
					typeRec = k;
					break;
				case 0x1061:	// BOPPOP
					type = 10;
					typeRec = k;
					break;
				case 0x103E:	// RADAR
					type = 11;
					typeRec = k;
					break;
				case 0x1040:	// RADARAREA: a filled radar
					type = 11;
					typeRec = k;
					break;
				case 0x103F:	// SURFACE
					type = 13;
					typeRec = k;
					break;
				default:
					break;
			}
		}
		PlotGroup pg = axes.makePlotGroup(type);
		pg.m_bVaryColors = (flags & 0x01) != 0;
		// The first group with a given index keeps it, so a repeated index sends its series to the
		// earlier group.
		if (!m_groups.containsKey(Integer.valueOf(icrt)))
			m_groups.put(Integer.valueOf(icrt), pg);
		if (typeRec != null)
			readChartType(pg, type, typeRec.b);

		// -1 means no CHARTLINE is pending, and a LINEFORMAT without one is skipped.
		int line = -1;
		int bars = 0;
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			byte[] b = k.b;
			switch (k.id) {
				case 0x1067:	// BOPPOPCUSTOM: the points in the second plot, last byte first
					readCustomSplit(pg, b);
					break;
				case 0x103A:	// CHART3D
					readThreeD(b);
					break;
				case 0x1015:	// LEGEND
					readLegend(k);
					break;
				case 0x103D: {	// DROPBAR: the up bars, then the down bars
					// The first DROPBAR gives the up bars and every later one the down bars;
					// either makes the bars visible.
					BackDrop bar = bars++ == 0 ? pg.m_stock.m_upBars : pg.m_stock.m_downBars;
					pg.m_stock.m_bOpenCloseBarsVisible = true;
					for (int j = 0; j < k.kids.size(); j++) {
						Rec f = k.kid(j);
						if (f.id == 0x1007)
							readLine(f.b, bar.m_line);
						else if (f.id == 0x100A)
							readArea(f.b, bar.m_fill);
					}
					break;
				}
				case 0x101C:	// CHARTLINE: drop (0), high-low (1) or series lines (2)
					line = u16(b, 0);
					break;
				case 0x1007: {	// LINEFORMAT of the chart line before
					ChartLine cl = line == 0 ? pg.m_stock.m_dropLines : line == 1 ? pg.m_stock.m_highLowLines
						: line == 2 ? pg.m_seriesLines : null;
					if (cl != null) {
						cl.m_bVisible = true;
						readLine(b, cl.m_line);
					}
					line = -1;
					break;
				}
				default:
					break;
			}
		}
	}

	/** The options of a plot group's chart type record. */
	private void readChartType(PlotGroup pg, short type, byte[] b)
	{
		int flags;
		switch (type) {
			case 0:
			case 4:
				// the overlap of the series (kept negated, as a gap between them), then the gap
				// between categories
				pg.m_iXGapRatio = -s16(b, 0);
				// For example, an overlap of 50 is stored as -50, and a gap of 150 as 150.
				pg.m_iBarGapRatio = s16(b, 2);
				flags = u16(b, 4);
				pg.m_bStacked = (flags & 0x02) != 0;
				pg.m_bPercent = (flags & 0x04) != 0;
				break;
			case 1:
			case 2:
				flags = u16(b, 0);
				pg.m_bStacked = (flags & 0x01) != 0;
				pg.m_bPercent = (flags & 0x02) != 0;
				break;
			case 6:
			case 7:
				pg.m_iStartAngle = u16(b, 0);
				if (type == 7)
					pg.m_iDoughnutPercent = u16(b, 2);
				// The leader line visibility is plot-wide, so the last pie or doughnut group read
				// decides it.
				m_plot.m_dataLabelLines.m_bVisible = (u16(b, 4) & 0x02) != 0;
				break;
			case 8:
			case 9:
				pg.m_iBubbleSize = u16(b, 0);
				break;
			case 10: {
				BarOfPie bop = pg.m_boppop;
				// A byte of 2 means bar of pie, and any other value pie of pie.
				bop.m_bBarOfPie = u8(b, 0) == 2;
				bop.m_bAutoSplit = u8(b, 1) != 0;
				bop.m_sSplitType = (short)u16(b, 2);
				bop.m_iSplitPosition = u16(b, 4);
				bop.m_iSplitPercent = u16(b, 6);
				bop.m_iSizePercent = u16(b, 8);
				bop.m_iGapRatio = u16(b, 10);
				bop.m_dSplitValue = dbl(b, 12);
				break;
			}
			case 11:
				pg.m_bRadarAxisLabels = (u16(b, 0) & 0x01) != 0;
				break;
			case 13:
				pg.m_bSurfaceFill = (u16(b, 0) & 0x01) != 0;
				break;
			default:
				break;
		}
	}

	/** BOPPOPCUSTOM: a bit for each point, from the last point in bit 0 of the last byte. */
	private static void readCustomSplit(PlotGroup pg, byte[] b)
	{
		BarOfPie bop = pg.m_boppop;
		// Kept and restored after the loop, so marking points leaves the split type and automatic
		// flag as the BOPPOP record set them.
		short split = bop.m_sSplitType;
		boolean auto = bop.m_bAutoSplit;
		int n = u16(b, 0);
		// For example, 10 points need 2 bytes. Bit 0 of the second byte (at 3) is point 9, bit 7
		// of it point 2, bit 0 of the first byte (at 2) point 1, and bit 1 point 0.
		int bytes = n > 0 ? (n - 1) / 8 + 1 : 0;
		int k = n - 1;
		for (int i = bytes - 1; i >= 0 && k >= 0; --i)
			for (int j = 0; j < 8 && k >= 0; ++j, --k)
				if ((u8(b, 2 + i) & (1 << j)) != 0)
					pg.setCustomSplit(k);
		bop.m_sSplitType = split;
		bop.m_bAutoSplit = auto;
	}

	/** CHART3D: rotation, elevation, distance, height, depth and gap, and the view flags. */
	private void readThreeD(byte[] b)
	{
		ThreeDFormat t = m_plot.m_threed;
		t.m_iRotation = s16(b, 0);
		t.m_iElevation = s16(b, 2);
		t.m_iDistance = s16(b, 4);
		t.m_iHeightRatio = s16(b, 6);
		t.m_iDepthRatio = s16(b, 8);
		t.m_iZGapRatio = s16(b, 10);
		int flags = u16(b, 12);
		t.m_bUsePerspective = (flags & 0x01) != 0;
		t.m_bClustered = (flags & 0x02) != 0;
		t.m_bAutoScaling = (flags & 0x04) != 0;
		t.m_b2DWallsGridLines = (flags & 0x20) != 0;
		m_b3D = true;
	}

	/** LEGEND and its block: shown, its placement and place, its text format and frame. */
	private void readLegend(Rec r)
	{
		chart2.Legend legend = m_chart.m_legend;
		// Any LEGEND record shows the legend; byte 16 holds the placement and the four ints from 0
		// its bounds.
		legend.setVisible(true);
		legend.setPlacement((short)u8(r.b, 16));
		legend.m_location.setBounds(i32(r.b, 0), i32(r.b, 4), i32(r.b, 8), i32(r.b, 12));
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			if (k.id == 0x1025)
				applyText(legend, readText(k), false);
			else if (k.id == 0x1032)
				readFrame(k, legend);
		}
	}

	//
	// series
	//

	/**
	 * SERIES and its block: the four formulas (name, values, categories, bubble sizes), the name
	 * given as text, the formats of the series and its points, its chart group, and for a trend
	 * line or error bars their parent series and settings.
	 */
	private SeriesInfo readSeries(Rec r)
	{
		SeriesInfo info = new SeriesInfo();
		int lastAI = -1;
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			byte[] b = k.b;
			switch (k.id) {
				case 0x1051: {	// AI
					int id = u8(b, 0);
					// AI ids of 4 or more are not stored, but they still become lastAI.
					if (id < 4)
						info.ai[id] = readAI(b);
					lastAI = id;
					break;
				}
				case 0x100D:	// SERIESTEXT: the name of the series or trend line
					// Only a SERIESTEXT right after the name AI (id 0) names the series.
					if (lastAI == 0)
						info.name = shortString(b, 2);
					break;
				case 0x1006:	// DATAFORMAT
					info.formats.add(k);
					break;
				case 0x1045:	// SERTOCRT
					info.group = u16(b, 0);
					break;
				case 0x104A:	// SERPARENT
					info.parent = u16(b, 0);
					break;
				case 0x104B:	// SERAUXTREND
					info.trend = k;
					break;
				case 0x105B:	// SERAUXERRBAR
					info.errorBar = k;
					break;
				case 0x1043:	// LEGENDXN
					info.legend.add(k);
					break;
				default:
					break;
			}
		}
		return info;
	}

	/** AI: the kind of reference, the number format and the formula of a link. */
	private Object[] readAI(byte[] b)
	{
		int rt = u8(b, 1);
		int cce = u16(b, 6);
		FormulaRef f = null;
		// Only a reference type of 2 whose formula fits in the record is parsed. The words at 2
		// and 4, the flags and the format index, are kept in any case.
		if (rt == 2 && cce > 0 && b.length >= 8 + cce)
			f = m_calc.readFormula(b, 8, cce, b.length - 8, m_sheet, 0, 0, 0);
		return new Object[] { Integer.valueOf(rt), Integer.valueOf(u16(b, 2)), Integer.valueOf(u16(b, 4)), f };
	}

	/**
	 * The series of the plot, in the order of the file, each in the plot group its chart group
	 * names, with its data and formats; then the trend lines and error bars of their parents.
	 */
	private void makeSeries(ArrayList infos) throws Exception
	{
		// Records with a parent are trend lines or error bars and get no series of their own.
		ArrayList series = new ArrayList();
		for (int i = 0; i < infos.size(); i++)
			if (((SeriesInfo)infos.get(i)).parent == 0)
				series.add(infos.get(i));

		// the data index each series record gives, when they number the series one to one
		int n = series.size();
		int[] index = new int[n];
		boolean[] seen = new boolean[n];
		boolean byFile = true;
		// For example, three series whose formats give 2, 0, 1 keep those indexes. Formats giving
		// 0, 0, 1, or any index of 3 or more, fall back to 0, 1, 2.
		for (int i = 0; i < n; i++) {
			Rec df = seriesFormat((SeriesInfo)series.get(i));
			// Without a series-wide DATAFORMAT, the series' position among the plain series is
			// used as its index.
			index[i] = df != null ? u16(df.b, 4) : i;
			if (index[i] >= n || seen[index[i]])
				byFile = false;
			else
				seen[index[i]] = true;
		}
		for (int i = 0; i < n && !byFile; i++)
			index[i] = i;

		for (int i = 0; i < n; i++) {
			SeriesInfo info = (SeriesInfo)series.get(i);
			// Falls back to group 0's plot group, then to the plot's first group, which
			// readChartBody ensures exists.
			PlotGroup pg = (PlotGroup)m_groups.get(Integer.valueOf(info.group));
			if (pg == null)
				pg = (PlotGroup)m_groups.get(Integer.valueOf(0));
			if (pg == null)
				pg = (PlotGroup)m_plot.getPlotGroups(false).getObject(0);
			ChartSeries s = m_plot.createSeries();
			s.setIndex(index[i]);
			pg.addSeries(s);
			setSeriesData(index[i], info);
			readSeriesFormats(s, info);
			readLegendEntries(s, info.legend, null);
		}

		for (int i = 0; i < infos.size(); i++) {
			SeriesInfo info = (SeriesInfo)infos.get(i);
			// SERPARENT is one-based over the plot's series; a null parent skips the record.
			ChartSeries parent = info.parent > 0 ? m_plot.getSeriesImpl(info.parent - 1) : null;
			if (parent == null)
				continue;
			// A record carrying both a trend and error bars is read as a trend line only.
			if (info.trend != null)
				readTrendLine(parent, info);
			else if (info.errorBar != null)
				readErrorBar(parent, info);
		}
	}

	/** The series' own DATAFORMAT, the one for all its points. */
	private static Rec seriesFormat(SeriesInfo info)
	{
		for (int i = 0; i < info.formats.size(); i++) {
			Rec df = (Rec)info.formats.get(i);
			// A point word of 0xFFFF marks the format that covers every point.
			if (u16(df.b, 0) == 0xFFFF)
				return df;
		}
		return null;
	}

	/**
	 * The data of a series: each formula as read, the name given as text, or the values the file
	 * lists for a series of literal values.
	 */
	private void setSeriesData(int index, SeriesInfo info)
	{
		ChartDataSource.SeriesData sd = m_data.getSeriesSlot(index);
		for (int t = 0; t < 4; t++) {
			ChartData.CalcData data = sd.m_data[t];
			Object[] ai = info.ai[t];
			FormulaRef f = ai != null ? (FormulaRef)ai[3] : null;
			// Names (t = 0) have no literal values. Values, categories and bubble sizes are looked
			// up in m_arrays by the series' data index, the same key putValue used.
			CellMatrix values = t > 0 ? (CellMatrix)m_arrays.get(key(index, t)) : null;
			// Precedence: a formula wins, then the SERIESTEXT for the name, then the literal
			// values; with none the slot is cleared.
			if (f != null)
				data.setFormula(f);
			else if (t == 0 && info.name != null)
				data.setText(info.name);
			else if (values != null)
				data.setLiteral(values);
			else
				data.clear();
		}
	}

	/** The formats of a series and of its points, from their DATAFORMAT blocks. */
	private void readSeriesFormats(ChartSeries s, SeriesInfo info)
	{
		// a point's formats are written as the series' when it has none of its own
		byte[] seriesLine = null, seriesArea = null, seriesMarker = null;
		for (int i = 0; i < info.formats.size(); i++) {
			Rec df = (Rec)info.formats.get(i);
			int xi = u16(df.b, 0);
			if (xi == 0xFFFF) {
				for (int j = 0; j < df.kids.size(); j++) {
					Rec k = df.kid(j);
					byte[] b = k.b;
					switch (k.id) {
						case 0x105F:	// 3DBARSHAPE: round sides, pointed top
							// Non-zero bytes give round sides (48) and a pointed top (1); zero
							// gives 4 sides and a flat top (100).
							s.m_iNumSides = u8(b, 0) != 0 ? 48 : 4;
							s.m_iTopRatio = u8(b, 1) != 0 ? 1 : 100;
							break;
						case 0x1007:
							readLine(b, s.m_backDrop.m_line);
							seriesLine = b;
							break;
						case 0x100A:
							readArea(b, s.m_backDrop.m_fill);
							seriesArea = b;
							break;
						case 0x100B:	// PIEFORMAT: the explosion of the plot
							m_plot.m_iExplosion = u16(b, 0);
							break;
						case 0x105D:	// SERFMT
							s.m_bSmoothedLine = (u16(b, 0) & 0x01) != 0;
							break;
						case 0x1009:
							readMarker(b, s.m_marker);
							seriesMarker = b;
							break;
						case 0x100C:	// ATTACHEDLABEL
							s.m_dataLabel.createStyle().m_sType = labelType(u16(b, 0));
							break;
						default:
							break;
					}
				}
			} else if (xi < 32000) {
				DataPoint dp = s.getDataPointImpl(xi);
				for (int j = 0; j < df.kids.size(); j++) {
					Rec k = df.kid(j);
					byte[] b = k.b;
					switch (k.id) {
						case 0x1007:
							// The series' bytes are set only once the series-wide DATAFORMAT has
							// been read. A point record that matches them byte for byte is treated
							// as inherited and gets no override.
							if (!java.util.Arrays.equals(b, seriesLine))
								readLine(b, dp.createBackDrop().m_line);
							break;
						case 0x100A:
							if (!java.util.Arrays.equals(b, seriesArea))
								readArea(b, dp.createBackDrop().m_fill);
							break;
						case 0x100B:
							// An explosion equal to the plot's is treated as inherited.
							if (u16(b, 0) != m_plot.m_iExplosion)
								dp.setExplosion(u16(b, 0));
							break;
						case 0x1009:
							if (!java.util.Arrays.equals(b, seriesMarker))
								readMarker(b, dp.createMarker());
							break;
						case 0x100C: {
							short type = labelType(u16(b, 0));
							// A label kind equal to the series' own is treated as inherited.
							if (type != s.m_dataLabel.getStyleImpl().m_sType)
								dp.m_dataLabel.createStyle().m_sType = type;
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/** LEGENDXN: a legend entry of the series (0xFFFF), of a point, or of a trend line: hidden, its label. */
	private void readLegendEntries(ChartSeries s, ArrayList entries, TrendLine trend)
	{
		for (int i = 0; i < entries.size(); i++) {
			Rec r = (Rec)entries.get(i);
			int iss = u16(r.b, 0);
			// With a trend line, every entry goes to the trend's single legend item, whatever its
			// point word.
			LegendItem item = trend != null ? trend.m_legendItem
				: iss == 0xFFFF ? s.m_legendItem : s.getDataPointImpl(iss).m_legendItem;
			int flags = u16(r.b, 2);
			// Bit 0x01 of the flags hides the entry.
			item.setVisible((flags & 0x01) == 0);
			Rec text = r.find(0x1025);
			if (text != null)
				applyText(item.getLabelImpl(), readText(text), false);
		}
	}

	/** SERAUXTREND: a trend line of the parent series, with its name, line and legend entry. */
	private void readTrendLine(ChartSeries parent, SeriesInfo info)
	{
		byte[] b = info.trend.b;
		TrendLine t = parent.addTrendline();
		int regt = u8(b, 0);
		int order = u8(b, 1);
		// Type 0 with order 1 becomes type -1. Any other type 0 keeps the byte as its order, and
		// type 4 keeps it as its period.
		if (regt == 0 && order == 1) {
			t.m_sType = -1;
		} else {
			t.m_sType = (short)regt;
			if (regt == 0)
				t.m_iOrder = order;
			else if (regt == 4)
				t.m_iPeriod = order;
		}
		double intercept = dbl(b, 2);
		// an automatic intercept is written as a NaN
		if (!Double.isNaN(intercept))
			t.setIntercept(intercept, true, false);
		t.m_bDisplayEquation = u8(b, 10) != 0;
		t.m_bDisplayRSquared = u8(b, 11) != 0;
		t.m_dForecastForward = dbl(b, 12);
		t.m_dForecastBackward = dbl(b, 20);
		// The name comes from the SERIESTEXT after the trend series' name AI.
		if (info.name != null)
			t.setName(info.name, true, false);
		Rec df = seriesFormat(info);
		// The trend's line comes from the LINEFORMAT in its own series-wide DATAFORMAT.
		Rec line = df != null ? df.find(0x1007) : null;
		if (line != null)
			readLine(line.b, t.m_line);
		readLegendEntries(parent, info.legend, t);
	}

	/** SERAUXERRBAR: the error bars of one direction of the parent series, with their amount and line. */
	private void readErrorBar(ChartSeries parent, SeriesInfo info)
	{
		byte[] b = info.errorBar.b;
		int type = u8(b, 0);
		// Direction types outside 1 to 4 are skipped.
		if (type < 1 || type > 4)
			return;
		ErrorBar e = parent.getErrorBarsImplFromType((short)type);
		e.setVisible(true);
		e.m_sSource = (short)u8(b, 1);
		e.m_bTeeTop = u8(b, 2) != 0;
		e.m_dValue = dbl(b, 4);
		Object[] ai = info.ai[1];
		// The custom amount is the formula of the error bar series' values AI, or null without
		// one.
		e.calcformula = ai != null ? (FormulaRef)ai[3] : null;
		Rec df = seriesFormat(info);
		Rec line = df != null ? df.find(0x1007) : null;
		if (line != null)
			readLine(line.b, e.m_line);
	}

	/**
	 * A data label TEXT: the labels of a series (point 0xFFFF) or of one point, what they show,
	 * their position, separator, own text and format.
	 */
	private void readDataLabel(TextInfo ti)
	{
		// var1 is the zero-based series index, and var2 the point or 0xFFFF for the whole series.
		ChartSeries s = m_plot.getSeriesImpl(ti.var1);
		if (s == null)
			return;
		DataLabel dl = ti.var2 == 0xFFFF ? s.m_dataLabel : s.createDataLabel(ti.var2);
		// Only a single point's label takes the TEXT's bounds as its location.
		applyText(dl.getLabelImpl(), ti, ti.var2 != 0xFFFF);
		DataLabelStyle style = dl.createStyle();
		// Show flags from DATALABEXTCONTENTS win over those derived from grbit.
		style.m_sType = ti.extType >= 0 ? (short)ti.extType : textLabelType(ti.grbit);
		if (ti.dlp != 10)
			style.setPosition((short)ti.dlp);
		if (ti.separator != null)
			style.m_separator = ti.separator;
		if (ti.text != null)
			style.setText(ti.text, true);
	}

	/** What a data label shows, from the flags of ATTACHEDLABEL. */
	private static short labelType(int flags)
	{
		// Bit 0x04 returns 10 at once. Otherwise 0x40 adds 1, 0x10 adds 2, 0x01 adds 4, 0x02 adds
		// 8 and 0x20 adds 16; for example, 0x41 gives 5.
		if ((flags & 0x04) != 0 || (flags & 0x06) == 0x06)
			return 10;
		int type = 0;
		if ((flags & 0x40) != 0)
			type |= 1;
		if ((flags & 0x10) != 0)
			type |= 2;
		if ((flags & 0x01) != 0)
			type |= 4;
		if ((flags & 0x02) != 0)
			type |= 8;
		if ((flags & 0x20) != 0)
			type |= 16;
		return (short)type;
	}

	/** What a data label shows, from the flags of its TEXT record. */
	private static short textLabelType(int grbit)
	{
		// Bit 0x800 returns 10 at once. Otherwise the bits add up; for example, grbit 0x1004 gives
		// 4 plus 8, which is 12.
		if ((grbit & 0x800) != 0)
			return 10;
		int type = 0;
		if ((grbit & 0x4000) != 0)
			type |= 2;
		if ((grbit & 0x04) != 0)
			type |= 4;
		if ((grbit & 0x1000) != 0)
			type |= 8;
		if ((grbit & 0x2000) != 0)
			type |= 16;
		return (short)type;
	}

	//
	// texts
	//

	/** TEXT and its block. */
	private TextInfo readText(Rec r)
	{
		TextInfo ti = new TextInfo();
		byte[] b = r.b;
		// Colour at 4, bounds at 8 to 23, flags at 24 and placement at 28.
		ti.rgb = rgb(b, 4);
		ti.x = i32(b, 8);
		ti.y = i32(b, 12);
		ti.dx = i32(b, 16);
		ti.dy = i32(b, 20);
		ti.grbit = u16(b, 24);
		ti.dlp = u16(b, 28) & 0x0F;
		int lastAI = -1;
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			byte[] kb = k.b;
			switch (k.id) {
				case 0x1026:	// FONTX
					ti.ifnt = u16(kb, 0);
					break;
				case 0x1051: {	// AI
					lastAI = u8(kb, 0);
					// Only the AI with id 0, the text's own link, is parsed; lastAI is still kept
					// for the SERIESTEXT that follows.
					if (lastAI != 0)
						break;
					Object[] ai = readAI(kb);
					ti.bCustomFormat = (((Integer)ai[1]).intValue() & 0x01) != 0;
					ti.ifmt = ((Integer)ai[2]).intValue();
					ti.formula = (FormulaRef)ai[3];
					break;
				}
				case 0x100D:	// SERIESTEXT
					// A SERIESTEXT before any AI, or after AI 0, is the text; one after another AI
					// is ignored.
					if (lastAI <= 0)
						ti.text = shortString(kb, 2);
					break;
				case 0x1032:	// FRAME
					ti.frame = k;
					break;
				case 0x1027:	// OBJECTLINK
					ti.link = u16(kb, 0);
					ti.var1 = u16(kb, 2);
					ti.var2 = u16(kb, 4);
					break;
				case 0x86B: {	// DATALABEXTCONTENTS, as the writer puts it: the show flags, the separator
					ti.extType = u16(kb, 10);
					int cch = u16(kb, 12);
					if (cch > 0)
						ti.separator = unicodeString(kb, cch, 14);
					break;
				}
				default:
					break;
			}
		}
		return ti;
	}

	/**
	 * The formats of a TEXT on a chart text: its place (with bLocation), orientation, font and
	 * colour, number format and frame.
	 */
	private void applyText(ChartText text, TextInfo ti, boolean bLocation)
	{
		if (bLocation)
			text.m_location.setBounds(ti.x, ti.y, ti.dx, ti.dy);
		// Bits 8 to 10 of grbit hold the rotation; 0 leaves the text's orientation as it is.
		int rot = (ti.grbit >> 8) & 0x07;
		if (rot != 0)
			text.m_textStyle.setOrientationType(rot);
		// Bit 0x01 marks the automatic colour, which is passed on as -1.
		int rgb = (ti.grbit & 0x01) != 0 ? -1 : ti.rgb;
		if (ti.ifnt >= 0)
			setFont(text, m_reader.fontOf(ti.ifnt), rgb);
		else if (rgb != -1)
			setFont(text, null, rgb);
		if (ti.bCustomFormat)
			text.setValueFormat(m_reader.valueFormatOf(ti.ifmt));
		if (ti.frame != null)
			readFrame(ti.frame, text);
	}

	/**
	 * Gives a text the font (or, without one, the font it has) in the colour rgb, or in the
	 * automatic colour for -1: the font itself when it has that colour, else a copy in it.
	 */
	private void setFont(ChartText text, Font font, int rgb)
	{
		Font base = font != null ? font : text.getFont();
		// Index 0 stands for the automatic colour in the comparison below.
		int index = rgb == -1 ? 0 : colorIndex(rgb);
		ColorValue color = base != null ? base.getColor() : null;
		// The given font is used as it is only when its colour already matches, for example an
		// automatic font with rgb -1.
		if (font != null && (color == null || color.isAuto() ? 0 : color.getIndex()) == index) {
			text.setFont(font);
			return;
		}
		// Otherwise a copy of the given or current font, or a new font of the book's group, takes
		// the colour and goes through the object's makeFont.
		Font f = base != null ? new Font(base) : new Font(m_book.getGroup());
		f.setColor(rgb == -1 ? new ColorValue(true) : new ColorValue(index));
		text.setFont(m_object.makeFont(f));
	}

	//
	// formats
	//

	/** FRAME and its block: the shadow, border and area of an element. */
	private void readFrame(Rec r, BackDrop bd)
	{
		for (int i = 0; i < r.kids.size(); i++) {
			Rec k = r.kid(i);
			if (k.id == 0x1007)
				readLine(k.b, bd.m_line);
			else if (k.id == 0x100A)
				readArea(k.b, bd.m_fill);
		}
		// A frame type of 4 marks a shadow, which is set on the border line.
		bd.m_line.setShadow(u16(r.b, 0) == 4);
	}

	/**
	 * LINEFORMAT: automatic, or the pattern (5 none), weight (-1 hairline to 2 wide) and colour.
	 */
	private void readLine(byte[] b, LineStyle line)
	{
		int lns = s16(b, 4);
		int we = s16(b, 6);
		int flags = u16(b, 8);
		// Pattern 5 is checked before the automatic flag, so "none" wins over it.
		if (lns == 5) {
			line.setNone();
			return;
		}
		if ((flags & 0x01) != 0) {
			line.init();
			return;
		}
		int style;
		switch (lns) {
			case 1: style = 4; break;	// dash
			case 2: style = 2; break;	// dot
			case 3: style = 5; break;	// dash dot
			case 4: style = 8; break;	// dash dot dot
			default: style = 1; break;	// solid and the gray patterns
		}
		line.setStyle(style);
		// A weight below 0 becomes 0; 0 becomes 15, 1 becomes 30 and anything higher 45.
		line.setWeight(we < 0 ? 0 : we == 0 ? 15 : we == 1 ? 30 : 45);
		line.setColor(new ColorValue(colorIndex(rgb(b, 0))));
	}

	// the preset pattern of the model for the fill patterns 2 to 18 of the file
	private static final int[] kPatternPreset = { 0, 0, 1, 25, 24, 43, 35, 18, 26, 23, 38, 11, 3, 2, 10, 7, 32, 16, 8 };

	/** AREAFORMAT: automatic, or none, solid or a pattern with its colours; invert if negative. */
	private void readArea(byte[] b, FillFormat fill)
	{
		int fls = u16(b, 8);
		int flags = u16(b, 10);
		if ((flags & 0x01) != 0)
			fill.init();
		else if (fls == 0)
			fill.setNone();
		else if (fls == 1)
			fill.setSolid(colorIndex(rgb(b, 0)));
		else
			fill.setPattern(fls < kPatternPreset.length ? kPatternPreset[fls] : 0, colorIndex(rgb(b, 0)),
				colorIndex(rgb(b, 4)));
		fill.setInvertNegative((flags & 0x02) != 0);
	}

	/** MARKERFORMAT: style, automatic or not, its colours (none for automatic) and size. */
	private static void readMarker(byte[] b, Marker m)
	{
		int flags = u16(b, 10);
		m.m_sStyle = (short)u16(b, 8);
		m.m_bAuto = (flags & 0x01) != 0;
		// Flags 0x20 and 0x10 mark no foreground and no background, stored as -1.
		m.m_iForeground = (flags & 0x20) != 0 ? -1 : u16(b, 12);
		m.m_iBackground = (flags & 0x10) != 0 ? -1 : u16(b, 14);
		m.m_iSize = i32(b, 16);
	}

	/** The palette index of the book nearest to a colour of the file. */
	private int colorIndex(int rgb)
	{
		return m_book.getPalette().getNearestPaletteIndex(rgb, 8);
	}

	//
	// literal values
	//

	private static Integer key(int series, int kind)
	{
		// Four slots per series; for example, series 2's values (kind 1) give key 9.
		return Integer.valueOf(series * 4 + kind);
	}

	/** A literal value of a series: of its values (1), categories (2) or bubble sizes (3). */
	private void putValue(int series, int kind, int point, CellValue v)
	{
		// Kind 0, kinds above 3, and points above 32000 are dropped.
		if (kind < 1 || kind > 3 || point > 32000)
			return;
		Integer k = key(series, kind);
		CellMatrix m = (CellMatrix)m_arrays.get(k);
		if (m == null) {
			m = new CellMatrix();
			m_arrays.put(k, m);
		}
		// The single row grows to point + 1 columns, copying the old cells and filling the gap
		// with empty values. For example, points 0 then 3 leave cells 1 and 2 empty.
		if (m.getColCount() <= point) {
			CellMatrix grown = new CellMatrix();
			grown.setSize(1, point + 1);
			for (int i = 0; i < m.getColCount(); i++)
				grown.m_rows[0][i] = m.m_rows[0][i];
			for (int i = m.getColCount(); i <= point; i++)
				grown.m_rows[0][i] = new CellValue();
			m = grown;
			m_arrays.put(k, m);
		}
		m.m_rows[0][point] = v;
	}

	//
	// bytes
	//

	private static int u8(byte[] b, int i)
	{
		// A read past the end gives 0, so short records yield zeros instead of throwing.
		return i < b.length ? b[i] & 0xff : 0;
	}

	private static int u16(byte[] b, int i)
	{
		return u8(b, i) | u8(b, i + 1) << 8;
	}

	private static int s16(byte[] b, int i)
	{
		return (short)u16(b, i);
	}

	private static int i32(byte[] b, int i)
	{
		// Little-endian; shifting the high word by 16 gives a signed int.
		return u16(b, i) | u16(b, i + 2) << 16;
	}

	private static double dbl(byte[] b, int i)
	{
		// The low word is masked so its sign does not spread into the high half.
		return Double.longBitsToDouble((i32(b, i) & 0xffffffffL) | (long)i32(b, i + 4) << 32);
	}

	/** A colour as red, green and blue bytes. */
	private static int rgb(byte[] b, int i)
	{
		// Packed as 0xRRGGBB, with red first in the record.
		return u8(b, i) << 16 | u8(b, i + 1) << 8 | u8(b, i + 2);
	}

	/** A string of a count byte, an option byte and the characters. */
	private static String shortString(byte[] b, int i)
	{
		return unicodeString(b, u8(b, i), i + 1);
	}

	/** cch characters from the option byte at p: 8-bit ones, or 16-bit ones with bit 0 set. */
	private static String unicodeString(byte[] b, int cch, int p)
	{
		// The option byte comes before the characters; bit 0 selects two bytes per character.
		boolean wide = (u8(b, p) & 0x01) != 0;
		p++;
		BiffString s = new BiffString();
		// Stops at the record's end, so a short record gives a shorter string.
		for (int k = 0; k < cch && p < b.length; k++) {
			s.append((char)(wide ? u16(b, p) : u8(b, p)));
			p += wide ? 2 : 1;
		}
		return s.toString();
	}
}
