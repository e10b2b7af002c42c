/*
 * Keeps a chart's title and axis titles, each as a parsed formula, formula text that would not
 * parse, or plain text, and turns them into the text the chart shows. Each target is a CalcData:
 * setSource and the setters fill it. calculate reads its values from a single reference's cells,
 * from the engine's result, from literal values or from the text. showTitle then pushes the shown
 * text and visibility into the chart's title objects. Formulas are parsed and unparsed against the
 * chart's book and sheet, in the file or user locale; collectFormulas lists every parsed formula
 * so the book can adjust them by index, and copy clones them through a sheet copy context.
 */
package app.sheet;

import java.util.ArrayList;

import chart2.ChartImpl;
import chart2.ChartTitle;
import chart2.PaletteHolder;

import app.biff.FormulaResult;
import app.collation.ApiBase;
import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.XmlParseException;

/**
 * The link of a chart to the cells of its book: the chart's title and axis titles, each a text
 * or a formula, and the formulas the book recalculates and keeps up to date when the sheet is
 * edited (getFormulaCount and getFormula list them for the book's fix-ups as rows and columns
 * are inserted or deleted and sheets copied). The series themselves are kept by ChartDataSource;
 * getType tells a range graph (0) from a pivot graph (1).
 * <p>
 * A formula gives the cells it refers to: a reference, a union of references, or a name of
 * either; or values: an array constant, a name of one, or any other formula's result. A
 * reference into a book that is not open keeps its formula, which the writers write, but gives
 * no values, as no cells of that book are at hand: a series of one such reference has no points
 * and a title of one shows no text, while a union or name that takes one in gives a single #REF!
 * value, as a cell formula does. The values the file held for it are not kept:
 * ChartPartReader reads the c:f of c:numRef and c:strRef and leaves their c:numCache
 * and c:strCache, an external link part gives its book's sheet names and defined names but no
 * cells, and ChartXmlWriter writes no values with the formula (an empty c:numCache, no
 * c:strCache).
 */
public abstract class ChartData extends ApiBase implements PaletteHolder, ChartTitleSource
{
	/** Targets of a series formula: its name, values, categories (or X values) and bubble sizes. */
	static final int TARGET_NAME = 0;
	static final int TARGET_VALUES = 1;
	static final int TARGET_CATEGORIES = 2;
	static final int TARGET_SIZES = 3;

	/** A formula that is not read for values, such as the link range. */
	static final int TARGET_NONE = -1;

	/** Data types of a series target, as the binary series record writes them. */
	static final short eNumbers = 1;
	static final short eText = 3;

	/** The locale in which files write formulas. */
	static final int kFileLocale = 0x20000000;

	/** The locale of .xlsx parts: as kFileLocale, but another book goes by its place, "[1]". */
	static final int kPartLocale = 0x40000004;

	/** Parse flags of a chart formula: every reference is made absolute. */
	static final int kParseFlags = 0x200000;

	/** The chart whose data this is. */
	public ChartObject m_fcChart;

	/** The chart title. */
	final CalcData title;

	/** The axis titles. */
	final AxisTexts m_axisTexts;

	/**
	 * The chart may be null: getSheet, getBook, getChart and isPlotVisibleOnly check for it and
	 * give null or false.
	 */
	protected ChartData(ChartObject chart)
	{
		m_fcChart = chart;
		// The title is a name target, so readRegion never drops its hidden points.
		title = new CalcData(this, TARGET_NAME);
		m_axisTexts = new AxisTexts();
	}

	/** 0 for range data, 1 for pivot table data. */
	public abstract int getType();

	/** Links the chart to the selected cells. */
	public abstract void parseSelection(SheetSelection selection);

	/** The data of a new chart. */
	public void setDefaults() throws XmlParseException
	{
		// Both are cleared before the chart is checked, so data without a chart still ends with no
		// titles.
		title.clear();
		m_axisTexts.clear();
		ChartImpl chart = getChart();
		if (chart == null)
			return;
		// With the title just cleared, this hides the chart's title and empties its text.
		showTitle(chart.getTitle(), title);
		// Marked stale before the axis loop, so the values are still read again when the loop
		// throws out of this method.
		invalidate();
		// A chart without axes throws here: its axis titles stay as they are.
		for (short type = 0; type < 3; type++)
			showTitle(chart.getAxisAPI(type, 0).getTitle(), m_axisTexts.get(type, 0));
	}

	/** The data as the chart model reads it. */
	public PaletteHolder getDataSource()
	{
		return this;
	}

	public EngineContext getGroup()
	{
		return m_fcChart.getGroup();
	}

	/** The sheet the chart is on; references without a sheet name are to it. */
	DrawingContext getSheet()
	{
		return m_fcChart != null ? m_fcChart.getSheet() : null;
	}

	Workbook getBook()
	{
		DrawingContext sheet = getSheet();
		return sheet != null ? sheet.m_book : null;
	}

	ChartImpl getChart()
	{
		return m_fcChart != null ? m_fcChart.getChart() : null;
	}

	/** Whether hidden rows and columns are left out of the series. */
	boolean isPlotVisibleOnly()
	{
		return m_fcChart != null && m_fcChart.isPlotVisibleValuesOnly();
	}

	/** The count of the last change of a cell in the book. */
	int getChangeCount()
	{
		Workbook book = getBook();
		// Without related books the count stays 0, so a ChartDataSource reads its values again
		// only when it is invalidated.
		return book != null && book.m_relatedBooks != null ? book.m_relatedBooks.getChangeCount() : 0;
	}

	/** The values are read again from the cells when the chart next asks for them. */
	void invalidate()
	{
		ChartImpl chart = getChart();
		if (chart != null)
			chart.invalidateData();
	}

//////////////////////////////////////////////////////
//
//	Formulas
//
//////////////////////////////////////////////////////

	LocaleFormatSpec getLocale(boolean bFile)
	{
		// bFile picks the locale files write formulas in; otherwise the group's default locale,
		// the user's form.
		return bFile ? getGroup().getBasicLocaleInfo(kFileLocale) : getGroup().getBasicLocaleInfo();
	}

	/**
	 * Parses a chart formula, with or without its '=': a reference, a union of references, a
	 * name, a constant or an array. bFile reads the file form, otherwise the user's. A reference
	 * without a sheet name is to the chart's sheet and is kept with the sheet named, as files
	 * write series formulas.
	 */
	FormulaRef parseFormula(String text, boolean bFile) throws FormulaException
	{
		// Only one leading '=' is removed.
		if (text.startsWith("="))
			text = text.substring(1);
		// a name of this book, which files write as "[0]!Name" and the readers give as "!Name"
		if (bFile && text.startsWith("!"))
			text = text.substring(1);
		Workbook book = getBook();
		DrawingContext sheet = getSheet();
		CalcEngine engine = book.getCalcEngine();
		// Parsed at row and column 0 of the chart's sheet, with the flags that make every
		// reference absolute.
		FormulaRef f = engine.parse(text, book, sheet, 0, 0, kParseFlags, null, getLocale(bFile));
		CellRange2 area = new CellRange2();
		// A single area whose text names no sheet, such as A1:B3, is rebuilt by the engine as a
		// reference naming the chart's sheet; one whose text shows a '!' (another sheet or book)
		// is kept as parsed.
		if (f != null && sheet != null && f.getRange(area) && f.get3dSheet() == null
			&& unparse(f, true).indexOf('!') < 0)
			f = engine.areaToFormula(sheet, book, area);
		return f;
	}

	/** The text of a formula without '=', in the file form or the user's. */
	String unparse(FormulaRef f, boolean bFile)
	{
		BiffString s = getBook().getCalcEngine().unparse(f, getBook(), getSheet(), 0, 0, getLocale(bFile));
		return s != null ? s.toString() : null;
	}

	FormulaResult evaluate(FormulaRef f)
	{
		return getBook().getCalcEngine().evaluate(f, getSheet(), 0, 0, false);
	}

	/**
	 * Sets a title or name: text starting with '=' is a formula in the user's form, bFile takes
	 * any other text as a formula in the file form, and the rest is plain text. A formula of the
	 * file form that does not parse is kept as its text.
	 */
	void setSource(CalcData data, String text, boolean bFile) throws FormulaException
	{
		// Null or empty text clears the target, which showTitle then hides. "=Sheet1!A1" is parsed
		// in the user form even with bFile set; "Sheet1!A1" goes to setFormulaText with bFile, and
		// with bFile false it becomes the title text itself.
		if (text == null || text.length() == 0)
			data.clear();
		else if (text.startsWith("="))
			data.setFormula(parseFormula(text, false));
		else if (bFile)
			data.setFormulaText(text);
		else
			data.setText(text);
	}

	public CellValue[] getFormulaValues(FormulaRef f)
	{
		// A throwaway values target, so hidden rows and columns are left out when the chart plots
		// visible cells only; none of this data's own targets is touched.
		CalcData data = new CalcData(this, TARGET_VALUES);
		data.setFormula(f);
		data.calculate();
		CellValue[] values = new CellValue[data.getValueCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = data.getValue(i);
		return values;
	}

	/** The formulas held, in the order getFormula numbers them. */
	void collectFormulas(ArrayList list)
	{
		// This order (title, then the six axis titles, then in ChartDataSource the series) fixes
		// the index getFormula takes. Only targets holding a parsed formula are listed, so the
		// indexes shift when a title changes between formula and text.
		title.collect(list);
		m_axisTexts.collect(list);
	}

	private ArrayList getFormulas()
	{
		// Built anew on each call, so getFormulaCount and getFormula each walk every target, and
		// an index holds only while no target changes.
		ArrayList list = new ArrayList();
		collectFormulas(list);
		return list;
	}

	public int getFormulaCount()
	{
		return getFormulas().size();
	}

	public FormulaRef getFormula(int iFormula)
	{
		FormulaContainer c = getFormulaContainer(iFormula);
		return c != null ? c.getFormula() : null;
	}

	public FormulaContainer getFormulaContainer(int iFormula)
	{
		ArrayList list = getFormulas();
		// An index out of range gives null rather than throwing.
		return iFormula >= 0 && iFormula < list.size() ? (FormulaContainer)list.get(iFormula) : null;
	}

	/** Works out the values again from the cells. */
	public void recalc()
	{
		// Here this only marks the chart stale; ChartDataSource overrides it to read its series
		// again.
		invalidate();
	}

	/** Takes up the values the cells have after a recalculation. */
	public void updateData()
	{
		invalidate();
	}

//////////////////////////////////////////////////////
//
//	Titles
//
//////////////////////////////////////////////////////

	public String getTitle()
	{
		// true asks for the chart-part form of a formula; plain text comes back as given, and null
		// when there is no title.
		return title.getSourceText(true);
	}

	/**
	 * Sets the chart title, which the chart then shows. Text starting with '=' is a formula; so is
	 * the text of a title the chart already marks as a formula, as a file reader gives it.
	 */
	public void setTitle(String sNewTitle) throws FormulaException
	{
		ChartImpl chart = getChart();
		ChartTitle chartTitle = chart != null ? chart.getTitle() : null;
		// When the chart's title is already marked as a formula, text without '=' is taken as
		// formula text of the file form; otherwise it is plain text.
		setSource(title, sNewTitle, chartTitle != null && chartTitle.isFormula());
		// showTitle also runs without a chart, where it returns at once.
		showTitle(chartTitle, title);
	}

	/** The chart has no title. */
	public void deleteTitle()
	{
		title.clear();
		ChartImpl chart = getChart();
		if (chart != null)
			showTitle(chart.getTitle(), title);
	}

	public AxisTexts getAxisTexts()
	{
		return m_axisTexts;
	}

	/** The title of an axis: type 0 X, 1 Y, 2 Z, of the primary (0) or secondary (1) axes. */
	public String getAxisTitle(short axisType, int axID) throws FormulaException
	{
		// Throws eIllegalRange for a type outside 0..2 or an axis outside 0..1, before the array
		// is indexed.
		checkAxis(axisType, axID);
		return m_axisTexts.get(axisType, axID).getSourceText(true);
	}

	public void setAxisTitle(short axisType, int axID, String title) throws FormulaException
	{
		checkAxis(axisType, axID);
		CalcData data = m_axisTexts.get(axisType, axID);
		// Axis titles set here are never read as file-form formulas: only text starting with '='
		// becomes a formula.
		setSource(data, title, false);
		ChartImpl chart = getChart();
		if (chart == null)
			return;
		try {
			showTitle(chart.getAxisAPI(axisType, axID).getTitle(), data);
		}
		catch (XmlParseException e) {
			// The chart has no such axis; the data keeps the title.
		}
	}

	private static void checkAxis(int axisType, int axID) throws FormulaException
	{
		if (axisType < 0 || axisType > 2 || axID < 0 || axID > 1)
			throw new FormulaException(FormulaException.eIllegalRange);
	}

	/**
	 * Puts the title into the chart's title: its text, or for a formula the text of its cells.
	 * The chart shows a title that has either.
	 */
	static void showTitle(ChartTitle title, CalcData data)
	{
		if (title == null)
			return;
		// For a formula this recalculates the target, so each showing reads its cells again.
		String text = data.getShownText();
		title.setFormula(data.isFormula());
		String old = title.getText();
		// The text is set only when it differs, null counting as different from any text.
		if (text == null ? old != null : !text.equals(old))
			title.setText(text);
		// Only a cleared target hides the title; a formula whose cells are empty leaves it visible
		// with empty text.
		title.setVisible(!data.isEmpty());
	}

	/** The chart's titles taken from cells show the cells' text as it is now. */
	void refreshTitles()
	{
		ChartImpl chart = getChart();
		if (chart == null)
			return;
		// Only titles with a parsed formula are refreshed; plain text and unparsed formula text
		// show fixed text already.
		if (title.formula != null)
			showTitle(chart.getTitle(), title);
		for (short type = 0; type < 3; type++)
			for (int group = 0; group < 2; group++) {
				CalcData data = m_axisTexts.get(type, group);
				if (data.formula == null)
					continue;
				try {
					showTitle(chart.getAxisAPI(type, group).getTitle(), data);
				}
				catch (XmlParseException e) {
					// the chart has no such axis
				}
			}
	}

//////////////////////////////////////////////////////
//
//	Copy
//
//////////////////////////////////////////////////////

	/** The chart the copy of this data belongs to: the copy of this one's chart, if it has one. */
	ChartObject getDstChart(CopyContext context)
	{
		// Anything other than a ChartObject copy gives this data's own chart.
		Object dst = CellRefs.getDstCopy(m_fcChart, context);
		return dst instanceof ChartObject ? (ChartObject)dst : m_fcChart;
	}

	@Override
	public void copy(CopyTarget from, CopyContext context)
	{
		ChartData src = (ChartData)from;
		// Other contexts pass null, and the formulas are cloned without a sheet context.
		SheetCopyContext sheetContext = context instanceof SheetCopyContext ? (SheetCopyContext)context : null;
		title.copy(src.title, sheetContext);
		m_axisTexts.copy(src.m_axisTexts, sheetContext);
		invalidate();
	}

//////////////////////////////////////////////////////
//
//	CalcData
//
//////////////////////////////////////////////////////

	/**
	 * One target of a series (or a title): a formula, a text or literal values, and the values
	 * read from them. region is the formula worked out: the cells it refers to, or an array of
	 * values; dataType says whether the values hold text.
	 */
	public static class CalcData implements FormulaContainer
	{
		final ChartData m_owner;
		/**
		 * Decides how cells are read: name targets never drop hidden points, and only categories
		 * become multi-level.
		 */
		final int m_nTarget;
		public FormulaRef formula;
		public RegionRequest region = new RegionRequest();
		public short dataType = eNumbers;
		/** Plain text: a name or title. */
		String m_sText;
		/** A formula the engine could not read, kept as the file wrote it. */
		String m_sFormulaText;
		/** Values given as they are, without cells. */
		CellMatrix m_literal;
		/**
		 * The values calculate read, one CellValue per point, in reading order.
		 */
		final ArrayList m_values = new ArrayList();
		/**
		 * Set by readRegion when a categories area has several rows and columns.
		 */
		boolean m_bMultiLevel;
		/**
		 * True when visible cells only are plotted and every point the areas counted was hidden.
		 */
		boolean m_bAllHidden;

		CalcData(ChartData owner, int nTarget)
		{
			m_owner = owner;
			m_nTarget = nTarget;
		}

		public FormulaRef getFormula()
		{
			return formula;
		}

		/**
		 * The formula without '=', in the form of a chart part (bFile; the .xlsx writer takes it)
		 * or the user's; null without a formula.
		 */
		public String getText(boolean bFile)
		{
			// Formula text that did not parse comes back unchanged in both forms; null when there
			// is neither.
			if (formula == null)
				return m_sFormulaText;
			if (!bFile)
				return m_owner.unparse(formula, false);
			// The part form uses kPartLocale rather than kFileLocale, so a reference into another
			// book can read differently from unparse(f, true).
			BiffString s = m_owner.getBook().getCalcEngine().unparse(formula, m_owner.getBook(), m_owner.getSheet(), 0, 0,
				m_owner.getGroup().getBasicLocaleInfo(kPartLocale));
			return s != null ? s.toString() : null;
		}

		/** The text to show: that of the formula's cells, a formula not read, or the plain text. */
		String getShownText()
		{
			if (formula != null) {
				calculate();
				return getValueText();
			}
			return m_sFormulaText != null ? m_sFormulaText : m_sText;
		}

		/** The formula text, or else the plain text. */
		String getSourceText(boolean bFile)
		{
			// A target of literal values only gives null here, as it is neither a formula nor
			// text.
			return isFormula() ? getText(bFile) : m_sText;
		}

		boolean isFormula()
		{
			return formula != null || m_sFormulaText != null;
		}

		boolean isEmpty()
		{
			// Read values do not count: only the sources do.
			return !isFormula() && m_sText == null && m_literal == null;
		}

		public int getValueCount()
		{
			return m_values.size();
		}

		CellValue getValue(int index)
		{
			// An index out of range gives null, as does any index before calculate has run.
			return index >= 0 && index < m_values.size() ? (CellValue)m_values.get(index) : null;
		}

		/** The values as one text, joined by spaces: a name made of several cells. */
		String getValueText()
		{
			// Empty values are skipped, so a name over A1:C1 holding "North", an empty cell and
			// "East" reads "North East".
			BiffString sb = new BiffString();
			for (int i = 0; i < m_values.size(); i++) {
				CellValue v = (CellValue)m_values.get(i);
				if (v.isEmpty())
					continue;
				if (sb.getLength() > 0)
					sb.append(' ');
				v.getText(sb, m_owner.getGroup());
			}
			return sb.toString();
		}

		void clear()
		{
			formula = null;
			m_sText = null;
			m_sFormulaText = null;
			m_literal = null;
			m_values.clear();
			// A new RegionRequest rather than clearing the old one, so a region handed out earlier
			// keeps its contents.
			region = new RegionRequest();
			dataType = eNumbers;
			m_bMultiLevel = false;
			m_bAllHidden = false;
		}

		void setFormula(FormulaRef f)
		{
			// Every setter clears first, so a target holds only one of formula, unparsed text,
			// plain text or literal values.
			clear();
			formula = f;
		}

		/** A formula in the file form; kept as text when it does not parse. */
		void setFormulaText(String text)
		{
			clear();
			try {
				// A failed parse keeps the text instead of throwing; getText and getShownText then
				// give it back as written.
				formula = m_owner.parseFormula(text, true);
			}
			catch (FormulaException e) {
				m_sFormulaText = text;
			}
		}

		void setText(String text)
		{
			clear();
			m_sText = text;
		}

		void setLiteral(CellMatrix values)
		{
			clear();
			m_literal = values;
		}

		void collect(ArrayList list)
		{
			// Targets of text, literal values or unparsed formula text are not listed, so the
			// book's fix-ups never reach them.
			if (formula != null)
				list.add(this);
		}

		void copy(CalcData src, SheetCopyContext context)
		{
			clear();
			// The formula is cloned through the context; the texts are shared strings. Values are
			// not copied: the next calculate reads them.
			formula = src.formula != null ? src.formula.clone(context) : null;
			m_sText = src.m_sText;
			m_sFormulaText = src.m_sFormulaText;
			if (src.m_literal != null) {
				m_literal = new CellMatrix();
				m_literal.copy(src.m_literal, context);
			}
		}

		/** Reads the values from the cells, the array or the text. */
		void calculate()
		{
			// Everything derived is reset first, so nothing from an earlier source survives a
			// change.
			m_values.clear();
			region = new RegionRequest();
			m_bMultiLevel = false;
			m_bAllHidden = false;
			if (formula != null)
				calculateFormula();
			else if (m_literal != null) {
				// A literal column of three values becomes a row of three, so addRow gives three
				// points.
				CellMatrix row = asRow(m_literal);
				region.setROArray(row);
				addRow(row);
			}
			else if (m_sText != null) {
				CellValue v = new CellValue();
				v.setText(m_sText);
				m_values.add(v);
				// A plain text gives one value, which is also the region.
				region.copy(v);
			}
			// One text value among numbers is enough to mark the whole target eText.
			dataType = eNumbers;
			for (int i = 0; i < m_values.size(); i++)
				if (((CellValue)m_values.get(i)).isText())
					dataType = eText;
		}

		private void calculateFormula()
		{
			DrawingContext sheet = m_owner.getSheet();
			CellRange2 area = new CellRange2();
			if (formula.getRange(area)) {
				// One reference: the cells are read without the formula engine. parseFormula names
				// the sheet of every reference, so one without a sheet of this group's books is
				// into a book that is not open, whose cells are not at hand: it gives no values.
				DrawingContext sheet3d = formula.get3dSheet();
				if (sheet3d == null)
					return;
				RegionRef ref = new RegionRef(sheet3d);
				ref.add(area);
				region.setRegion(ref);
				readRegion(ref);
				return;
			}
			// Other formulas (unions, names, constants) go through the engine; a null result
			// leaves the target with no values.
			FormulaResult r = m_owner.evaluate(formula);
			if (r == null)
				return;
			RegionRef ref = new RegionRef();
			// An array result is laid out as one row, as literal values are.
			if (r.isEitherArray()) {
				CellMatrix row = asRow(r.getROArray());
				region.setROArray(row);
				addRow(row);
			}
			else if (r.getRegion(ref)) {
				// A region without a sheet is taken as on the chart's sheet.
				if (ref.getSheet() == null)
					ref.setSheet(sheet);
				region.setRegion(ref);
				readRegion(ref);
			}
			else if (!r.isEmpty()) {
				CellValue v = new CellValue();
				v.copy(r);
				m_values.add(v);
				region.copy(v);
			}
		}

		private void addRow(CellMatrix row)
		{
			// Only row 0 is read, asRow having flattened any other shape. A null cell still adds
			// an empty value, so there is one point per column.
			for (int c = 0; c < row.getColCount(); c++) {
				CellValue v = new CellValue();
				CellValue src = row.m_rows[0][c];
				if (src != null)
					v.copy(src);
				m_values.add(v);
			}
		}

		/**
		 * Reads the cells of the areas in order. An area of one row gives a point per column, any
		 * other a point per row. The categories of an area of several rows and columns are
		 * multi-level: each point joins the labels across. With the chart plotting visible cells
		 * only, the points of hidden rows or columns are left out.
		 */
		private void readRegion(RegionRef ref)
		{
			// A region without a sheet is read from the chart's sheet; with neither, there are no
			// values.
			DrawingContext sheet = ref.getSheet() != null ? ref.getSheet() : m_owner.getSheet();
			if (sheet == null)
				return;
			// Name targets (titles and series names) keep hidden cells.
			boolean bVisibleOnly = m_nTarget != TARGET_NAME && m_owner.isPlotVisibleOnly();
			int nPoints = 0, nHidden = 0;
			CellRange2 area = new CellRange2();
			for (int i = 0; i < ref.getAreaCount(); i++) {
				if (!ref.getArea(i, area))
					continue;
				// Corners are ordered, so a reversed area such as B5:B2 reads rows 2 to 5.
				int r1 = Math.min(area.getRow1(), area.getRow2()), r2 = Math.max(area.getRow1(), area.getRow2());
				int c1 = Math.min(area.getCol1(), area.getCol2()), c2 = Math.max(area.getCol1(), area.getCol2());
				// whole rows and columns end with the cells the sheet has
				if (r2 == SheetConstants.MAX_ROW)
					r2 = Math.max(r1, sheet.getRowCount() - 1);
				if (c2 == SheetConstants.MAX_COL)
					c2 = Math.max(c1, RangeData.lastCol(sheet, r1, r2));
				// A single-row area runs across its columns; any taller area gives a point per
				// row.
				boolean bAlongRows = r2 > r1;
				boolean b2D = r2 > r1 && c2 > c1;
				if (b2D && m_nTarget == TARGET_CATEGORIES) {
					m_bMultiLevel = true;
					// Multi-level labels run along the longer side: 5 rows by 2 columns gives 5
					// points of 2 joined labels, 2 rows by 5 columns gives 5 points down the
					// columns, and a square area goes by rows.
					bAlongRows = r2 - r1 >= c2 - c1;
				}
				int p1 = bAlongRows ? r1 : c1, p2 = bAlongRows ? r2 : c2;
				int q1 = bAlongRows ? c1 : r1, q2 = bAlongRows ? c2 : r2;
				for (int p = p1; p <= p2; p++) {
					boolean bHidden = bAlongRows ? sheet.isRowHidden(p) : sheet.isColHidden(p);
					// Only areas of more than one point, or of several rows and columns, count
					// toward nPoints, so a single cell is never dropped as hidden.
					if (p2 > p1 || b2D)
						nPoints++;
					if (bVisibleOnly && bHidden && (p2 > p1 || b2D)) {
						nHidden++;
						continue;
					}
					if (m_bMultiLevel) {
						BiffString sb = new BiffString();
						for (int q = q1; q <= q2; q++) {
							// Empty cells are left out of the joined label. A point with no text
							// still adds an empty value, keeping the points in line with the
							// series.
							Cell cell = bAlongRows ? sheet.getCell(p, q) : sheet.getCell(q, p);
							if (cell == null || cell.isEmpty())
								continue;
							if (sb.getLength() > 0)
								sb.append(' ');
							cell.getText(sb, m_owner.getGroup());
						}
						CellValue v = new CellValue();
						if (sb.getLength() > 0)
							v.setText(sb.toString());
						m_values.add(v);
					}
					else {
						// For other targets a 2D area still walks row by row and adds every cell
						// of each row, so 3 rows by 2 columns give 6 values.
						for (int q = q1; q <= q2; q++) {
							// In a 2D area the hidden rows or columns crossing each point are
							// skipped too.
							if (b2D && bVisibleOnly && (bAlongRows ? sheet.isColHidden(q) : sheet.isRowHidden(q)))
								continue;
							Cell cell = bAlongRows ? sheet.getCell(p, q) : sheet.getCell(q, p);
							CellValue v = new CellValue();
							// A missing cell still adds an empty value.
							if (cell != null)
								v.copy(cell);
							m_values.add(v);
						}
					}
				}
			}
			// A target with no counted points, such as a single cell, is never all hidden.
			m_bAllHidden = nPoints > 0 && nHidden == nPoints;
		}

		/** An array as one row, the way the chart writers read it: a column array is turned. */
		static CellMatrix asRow(CellMatrix m)
		{
			// Null and single-row arrays are returned as they are, not copied.
			if (m == null || m.getRowCount() <= 1)
				return m;
			CellMatrix row = new CellMatrix();
			// Values are taken row by row: the 2 by 2 array {1,2;3,4} becomes the row 1,2,3,4.
			row.setSize(1, m.getRowCount() * m.getColCount());
			int i = 0;
			for (int r = 0; r < m.getRowCount(); r++)
				for (int c = 0; c < m.getColCount(); c++) {
					CellValue v = m.m_rows[r][c];
					if (v != null)
						row.m_rows[0][i].copy(v);
					i++;
				}
			return row;
		}
	}

//////////////////////////////////////////////////////
//
//	AxisTexts
//
//////////////////////////////////////////////////////

	/** The titles of the axes: X, Y and Z of the primary and secondary axes. */
	public class AxisTexts
	{
		/**
		 * Indexed [axis type][axis group]; every slot holds a CalcData, and get throws for indexes
		 * out of range.
		 */
		private final CalcData[][] titles = new CalcData[3][2];

		AxisTexts()
		{
			for (int t = 0; t < 3; t++)
				for (int g = 0; g < 2; g++)
					titles[t][g] = new CalcData(ChartData.this, TARGET_NAME);
		}

		CalcData get(int axisType, int axisGroup)
		{
			return titles[axisType][axisGroup];
		}

		private boolean isAxis(int axisType, int axisGroup)
		{
			return axisType >= 0 && axisType < 3 && axisGroup >= 0 && axisGroup < 2;
		}

		/** The plain text title of an axis, as a file gives it. */
		public void setAxisTitle(int axisType, int axisGroup, String text)
		{
			// Indexes out of range are ignored here, while ChartData.getAxisTitle throws for them.
			if (isAxis(axisType, axisGroup)) {
				if (text == null || text.length() == 0)
					titles[axisType][axisGroup].clear();
				else
					titles[axisType][axisGroup].setText(text);
			}
		}

		/** A title of an axis taken from cells: its formula in the file form. */
		public void setAxisTitleAsFormula(int axisType, int axisGroup, String formula)
		{
			if (isAxis(axisType, axisGroup)) {
				if (formula == null || formula.length() == 0)
					titles[axisType][axisGroup].clear();
				else
					titles[axisType][axisGroup].setFormulaText(formula);
			}
		}

		void clear()
		{
			for (int t = 0; t < 3; t++)
				for (int g = 0; g < 2; g++)
					titles[t][g].clear();
		}

		void collect(ArrayList list)
		{
			// Type first, then group, from X primary on; this gives the axis titles their place
			// among getFormula's indexes.
			for (int t = 0; t < 3; t++)
				for (int g = 0; g < 2; g++)
					titles[t][g].collect(list);
		}

		void copy(AxisTexts src, SheetCopyContext context)
		{
			for (int t = 0; t < 3; t++)
				for (int g = 0; g < 2; g++)
					titles[t][g].copy(src.titles[t][g], context);
		}
	}
}
