/*
 * Holds the series of a chart, each a SeriesData of four CalcData targets, and reads their values
 * lazily. The file readers' setters fill a target and mark the values stale. Every reader of
 * values goes through ensureCalculated, which recalculates all targets only after invalidation or
 * a change of the book's change count, then refreshes the formula titles. getSeriesSlot grows the
 * list on demand, refreshSeries trims it to the plot's count, and collectFormulas adds the series
 * formulas after the titles'.
 */
package app.sheet;

import java.util.ArrayList;

import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The series of a chart as they are linked to the cells: for each series its name, values,
 * categories (or X values) and bubble sizes, each a formula, a text or literal values. The values
 * are read from the cells when the chart asks for them and read again once a cell of the book has
 * changed. The file readers set the series by their formulas (setValueFormula), the writers read
 * the formulas back (getFormulaCell) and the chart model reads the values (PaletteHolder).
 */
public abstract class ChartDataSource extends ChartData
{
	/** The series, by index. */
	final ArrayList m_series = new ArrayList();

	/** Whether the values were read, and at which change count of the book. */
	private boolean m_bValid;
	/**
	 * The book's change count at the last read, compared in ensureCalculated.
	 */
	private int m_nChangeCount;

	protected ChartDataSource(ChartObject chart)
	{
		super(chart);
	}

//////////////////////////////////////////////////////
//
//	Series
//
//////////////////////////////////////////////////////

	/** The series at the index, made (with the ones before it) when it is missing. */
	SeriesData getSeriesSlot(int index)
	{
		// Setting series 3 of an empty list adds four series, 0 to 3; the earlier ones stay empty
		// until set.
		while (m_series.size() <= index)
			m_series.add(new SeriesData(this));
		return (SeriesData)m_series.get(index);
	}

	/** The series at the index, or null past the last. */
	public SeriesData getSeriesData(int index)
	{
		// Any read brings every value up to date first, which may recalculate every target.
		ensureCalculated();
		return index >= 0 && index < m_series.size() ? (SeriesData)m_series.get(index) : null;
	}

	/** The series at the index; past the last one an empty series, which has no formulas. */
	public SeriesData getFormulaCell(int index)
	{
		SeriesData s = getSeriesData(index);
		// The fresh series is not added to the list, so asking past the end never grows it.
		return s != null ? s : new SeriesData(this);
	}

	/** The series now in the chart: empty series are dropped from the end until they fit. */
	public void refreshSeries()
	{
		// Without a chart or plot the list is left as it is, and only the values are marked stale.
		int count = -1;
		if (getChart() != null && getChart().getPlot() != null)
			count = getChart().getPlot().getSeriesCount();
		if (count >= 0) {
			// a file may number its series with gaps: the empty slots between them go first
			for (int i = m_series.size(); i-- > 0 && m_series.size() > count; )
				if (((SeriesData)m_series.get(i)).isEmpty())
					m_series.remove(i);
			// Only then are series dropped from the end whether empty or not. With slots 0, 1 and
			// 5 set and a plot of 3, slots 4, 3 and 2 went first, leaving 0, 1 and 5.
			while (m_series.size() > count)
				m_series.remove(m_series.size() - 1);
			// A plot with more series gets empty ones added.
			while (m_series.size() < count)
				m_series.add(new SeriesData(this));
		}
		invalidateValues();
	}

	/** Sets one target of a series to a formula in the file form. */
	public void setValueFormula(int seriesIndex, int target, String formula)
	{
		// Bad indexes and targets are ignored; a valid index past the end grows the list.
		if (seriesIndex < 0 || target < TARGET_NAME || target > TARGET_SIZES)
			return;
		CalcData data = getSeriesSlot(seriesIndex).m_data[target];
		if (formula == null || formula.length() == 0)
			data.clear();
		else
			data.setFormulaText(formula);
		invalidateValues();
	}

	/** Sets one target of a series to plain text: a series name, or a single label. */
	public void setValueText(int seriesIndex, int target, String text)
	{
		if (seriesIndex < 0 || target < TARGET_NAME || target > TARGET_SIZES)
			return;
		CalcData data = getSeriesSlot(seriesIndex).m_data[target];
		// Only null clears here: an empty string is kept as empty text, unlike setValueFormula.
		if (text == null)
			data.clear();
		else
			data.setText(text);
		invalidateValues();
	}

	/** Sets one target of a series to values given as they are, in the first row of the matrix. */
	public void setValueArray(int seriesIndex, int target, CellMatrix values)
	{
		if (seriesIndex < 0 || target < TARGET_NAME || target > TARGET_SIZES)
			return;
		CalcData data = getSeriesSlot(seriesIndex).m_data[target];
		if (values == null)
			data.clear();
		else
			data.setLiteral(values);
		invalidateValues();
	}

	/**
	 * The values of one target of a series when they are an array rather than cells: literal
	 * values, or a formula that gives an array. Null for values from cells.
	 */
	public CellMatrix getValueArray(int seriesIndex, int target)
	{
		SeriesData s = getSeriesData(seriesIndex);
		if (s == null || target < TARGET_NAME || target > TARGET_SIZES)
			return null;
		// The region is the one the last calculate built, brought up to date by getSeriesData
		// above.
		RegionRequest region = s.m_data[target].region;
		return region.isEitherArray() ? region.getROArray() : null;
	}

	/**
	 * "text" when one target of the series holds text, otherwise "numeric". The values and bubble
	 * sizes of a chart part are always numbers.
	 */
	public String getFormulaRange(int seriesIndex, int target)
	{
		SeriesData s = getSeriesData(seriesIndex);
		// Values and sizes answer "numeric" whatever they hold, as do an unknown series and an
		// unknown target.
		if (s == null || target == TARGET_VALUES || target == TARGET_SIZES
			|| target < TARGET_NAME || target > TARGET_SIZES)
			return "numeric";
		return s.m_data[target].dataType == eText ? "text" : "numeric";
	}

	/** Whether the target refers to labels of several rows and columns (multi-level categories). */
	public boolean isMultiLevelFormula(int seriesIndex, int target)
	{
		SeriesData s = getSeriesData(seriesIndex);
		return s != null && target >= TARGET_NAME && target <= TARGET_SIZES && s.m_data[target].m_bMultiLevel;
	}

	/** Reads every value again from the cells, as a file is written. */
	public void refreshCache()
	{
		// Forces a fresh read even when the change count has not moved; the chart is then told to
		// take the values up.
		m_bValid = false;
		ensureCalculated();
		invalidate();
	}

	@Override
	public void recalc()
	{
		refreshCache();
	}

	@Override
	public void updateData()
	{
		// Unlike recalc, this only marks the values stale; they are read at the next request.
		invalidateValues();
	}

	/** The series change: the values are read again, and the chart takes them up. */
	void invalidateValues()
	{
		m_bValid = false;
		invalidate();
	}

	/** Makes the series the data has now; range data keeps them, pivot data builds them. */
	void loadSeries()
	{
	}

	/** Reads the values when they were not read since the last change of a cell. */
	void ensureCalculated()
	{
		int count = getChangeCount();
		if (m_bValid && count == m_nChangeCount)
			return;
		// loadSeries runs before the targets are read, so any series it makes are calculated in
		// the same pass.
		loadSeries();
		for (int i = 0; i < m_series.size(); i++) {
			SeriesData s = (SeriesData)m_series.get(i);
			for (int t = TARGET_NAME; t <= TARGET_SIZES; t++)
				s.m_data[t].calculate();
		}
		// Marked valid only after every target is read; refreshTitles then shows each formula
		// title, calculating it again.
		m_bValid = true;
		m_nChangeCount = count;
		refreshTitles();
	}

	@Override
	void collectFormulas(ArrayList list)
	{
		// After the titles come, for each series, its name, values, categories and sizes, each
		// only when it holds a parsed formula.
		super.collectFormulas(list);
		for (int i = 0; i < m_series.size(); i++) {
			SeriesData s = (SeriesData)m_series.get(i);
			for (int t = TARGET_NAME; t <= TARGET_SIZES; t++)
				s.m_data[t].collect(list);
		}
	}

	@Override
	public void copy(CopyTarget from, CopyContext context)
	{
		super.copy(from, context);
		ChartDataSource src = (ChartDataSource)from;
		SheetCopyContext sheetContext = context instanceof SheetCopyContext ? (SheetCopyContext)context : null;
		// The series this data had are replaced, one for one, by copies of the source's.
		m_series.clear();
		for (int i = 0; i < src.m_series.size(); i++) {
			SeriesData s = new SeriesData(this);
			s.copy((SeriesData)src.m_series.get(i), sheetContext);
			m_series.add(s);
		}
		invalidateValues();
	}

//////////////////////////////////////////////////////
//
//	PaletteHolder: the data as the chart model reads it
//
//////////////////////////////////////////////////////

	public int getSeriesCount()
	{
		ensureCalculated();
		return m_series.size();
	}

	/** The points of the series: one for each value, or for each category of a series without values. */
	public int getDataPointCount(int seriesIndex)
	{
		SeriesData s = getSeriesData(seriesIndex);
		if (s == null)
			return 0;
		CalcData values = s.m_data[TARGET_VALUES];
		// A series without values counts its categories instead; with both empty it has no points.
		return values.isEmpty() ? s.m_data[TARGET_CATEGORIES].getValueCount() : values.getValueCount();
	}

	/** The name of the series; a series without one is named by its number, as "Series1". */
	public CellValue getSeriesNameValue(int seriesIndex)
	{
		SeriesData s = getSeriesData(seriesIndex);
		CellValue v = new CellValue();
		if (s == null)
			return v;
		CalcData name = s.m_data[TARGET_NAME];
		// One value is used as it is and several are joined with spaces. A name whose formula
		// gives no values stays empty, without falling back to the default.
		if (name.getValueCount() == 1)
			v.copy(name.getValue(0));
		else if (name.getValueCount() > 1)
			v.setText(name.getValueText());
		else if (name.isEmpty())
			v.setText(getDefaultSeriesName(seriesIndex));
		return v;
	}

	/** A series is hidden when the chart plots visible cells only and all its values are hidden. */
	public boolean isDataSeriesVisible(int seriesIndex)
	{
		SeriesData s = getSeriesData(seriesIndex);
		// An unknown series counts as visible.
		return s == null || !s.m_data[TARGET_VALUES].m_bAllHidden;
	}

	public CellValue getPointValue(int seriesIndex, int target, int pointIndex)
	{
		SeriesData s = getSeriesData(seriesIndex);
		if (s == null || target < TARGET_NAME || target > TARGET_SIZES)
			return null;
		return s.m_data[target].getValue(pointIndex);
	}

	static String getDefaultSeriesName(int seriesIndex)
	{
		// Index 0 gives "Series1".
		return "Series" + (seriesIndex + 1);
	}

//////////////////////////////////////////////////////
//
//	SeriesData
//
//////////////////////////////////////////////////////

	/** One series: its name, values, categories (or X values) and bubble sizes. */
	public static class SeriesData
	{
		final ChartDataSource m_owner;
		/**
		 * Indexed by the TARGET_ constants, 0 to 3; every slot holds a CalcData.
		 */
		final CalcData[] m_data = new CalcData[4];

		SeriesData(ChartDataSource owner)
		{
			m_owner = owner;
			for (int t = TARGET_NAME; t <= TARGET_SIZES; t++)
				m_data[t] = new CalcData(owner, t);
		}

		/** One target, its values read from the cells. */
		public CalcData getCalcData(int target)
		{
			m_owner.ensureCalculated();
			return m_data[target];
		}

		/** One target, for its formula. */
		public CalcData getFormula(int target)
		{
			// Same as getCalcData: the values are brought up to date too.
			return getCalcData(target);
		}

		/** The name as text: the text given, or that of the name's cells; null without a name. */
		public String getName()
		{
			CalcData name = getCalcData(TARGET_NAME);
			// Plain text comes first. A formula gives its cells' text, and unparsed formula text
			// gives an empty string, as it reads no values.
			if (name.m_sText != null)
				return name.m_sText;
			return name.isFormula() ? name.getValueText() : null;
		}

		/**
		 * Whether the series is named by its number: it has no name, or the name given is the one
		 * the series at the index gets by default.
		 */
		public boolean isAutoName(int index)
		{
			CalcData name = m_data[TARGET_NAME];
			if (name.isEmpty())
				return true;
			// A text name "Series2" at index 1 counts as automatic; a formula never does, even one
			// whose cell reads Series2.
			return !name.isFormula() && getDefaultSeriesName(index).equals(name.m_sText);
		}

		boolean isEmpty()
		{
			for (int t = TARGET_NAME; t <= TARGET_SIZES; t++)
				if (!m_data[t].isEmpty())
					return false;
			return true;
		}

		void copy(SeriesData src, SheetCopyContext context)
		{
			for (int t = TARGET_NAME; t <= TARGET_SIZES; t++)
				m_data[t].copy(src.m_data[t], context);
		}
	}
}
