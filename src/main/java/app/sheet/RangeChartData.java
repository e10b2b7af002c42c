/*
 * Gives the chart object and the API a text view of a range graph's series. Getters return
 * formulas in the user's form without '=', and setters parse text and write one target of one
 * series. Every edit that touches single series drops the link range and invalidates the values.
 * Series are addressed by index, checked by checkSeries, and empty text or a lone '=' clears
 * instead of parsing. setLinkRange with text rebuilds all series from cells through RangeData.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The data of a range graph as the chart object and the API edit it: the link range, and the
 * series one by one, their names and formulas as text. Formulas are taken with or without '='
 * and given back without it, in the user's form. Setting a series alone ends the link range.
 */
public class RangeChartData extends RangeData implements ChartRangeData
{
	public RangeChartData(ChartObject chart)
	{
		super(chart);
	}

	@Override
	public ContextInstance newInstance(CopyContext context)
	{
		return new RangeChartData(getDstChart(context));
	}

	/** Adds a series without data at the end. */
	public void addSeries()
	{
		dropLinkRange();
		// Asking for the slot at the current size appends an empty series whose targets hold no
		// formulas.
		getSeriesSlot(m_series.size());
		invalidateValues();
	}

	/** Removes the series; the ones after it move up. */
	public void removeSeries(int iSeries) throws FormulaException
	{
		checkSeries(iSeries);
		m_series.remove(iSeries);
		// The plot loses the series at the same index, so both lists keep one order; a chart
		// without a plot only loses the data.
		if (getChart() != null && getChart().getPlot() != null)
			getChart().getPlot().removeSeries(iSeries);
		dropLinkRange();
		invalidateValues();
	}

	/**
	 * Links the chart to the cells of the range, by rows or by columns. An empty range leaves
	 * the chart without series.
	 */
	public void setLinkRange(String iSource, boolean seriesInRows) throws FormulaException
	{
		// Null, empty and a bare '=' clear all series instead of parsing, but still record the
		// direction for the next range.
		if (iSource == null || iSource.length() == 0 || iSource.equals("=")) {
			m_series.clear();
			dropLinkRange();
			m_bSeriesInRows = seriesInRows;
			invalidateValues();
			return;
		}
		// A range that refers to no cells makes RangeData throw before it clears anything, so the
		// old series stay.
		setLinkRange(parseFormula(iSource, false), seriesInRows);
	}

	/** The name the chart shows for the series. */
	public String getSeriesName(int iSeries) throws FormulaException
	{
		checkSeries(iSeries);
		CellValue name = getSeriesNameValue(iSeries);
		BiffString sb = new BiffString();
		name.getText(sb, getGroup());
		return sb.toString();
	}

	public void setSeriesName(int iSeries, String seriesTitle) throws FormulaException
	{
		checkSeries(iSeries);
		setSource(getSeriesSlot(iSeries).m_data[TARGET_NAME], seriesTitle, false);
		seriesChanged();
	}

	/** The formula of the categories of the first series, which the chart's series share. */
	public String getCategoryFormula()
	{
		// Null when there are no series; series 0 stands for all, though setSeriesXValueFormula
		// can make one series differ.
		return m_series.isEmpty() ? null : getSeriesSlot(0).m_data[TARGET_CATEGORIES].getText(false);
	}

	/** Sets the categories of every series. */
	public void setCategoryFormula(String svalFormula) throws FormulaException
	{
		// With no series nothing is set, yet seriesChanged still drops the link range.
		for (int i = 0; i < m_series.size(); i++)
			setFormula(i, TARGET_CATEGORIES, svalFormula);
		seriesChanged();
	}

	public String getSeriesXValueFormula(int iSeries) throws FormulaException
	{
		return getFormulaText(iSeries, TARGET_CATEGORIES);
	}

	public String getSeriesYValueFormula(int iSeries) throws FormulaException
	{
		return getFormulaText(iSeries, TARGET_VALUES);
	}

	public String getSeriesSizeValueFormula(int iSeries) throws FormulaException
	{
		return getFormulaText(iSeries, TARGET_SIZES);
	}

	public void setSeriesXValueFormula(int iSeries, String sFormula) throws FormulaException
	{
		setFormula(iSeries, TARGET_CATEGORIES, sFormula);
		seriesChanged();
	}

	public void setSeriesYValueFormula(int iSeries, String sFormula) throws FormulaException
	{
		setFormula(iSeries, TARGET_VALUES, sFormula);
		seriesChanged();
	}

	public void setSeriesSizeValueFormula(int iSeries, String sFormula) throws FormulaException
	{
		setFormula(iSeries, TARGET_SIZES, sFormula);
		seriesChanged();
	}

	private String getFormulaText(int iSeries, int target) throws FormulaException
	{
		checkSeries(iSeries);
		return getSeriesSlot(iSeries).m_data[target].getText(false);
	}

	/** Sets one target of a series to a formula of the user's form; no text clears it. */
	private void setFormula(int iSeries, int target, String sFormula) throws FormulaException
	{
		checkSeries(iSeries);
		CalcData data = getSeriesSlot(iSeries).m_data[target];
		// Same empty rules as setLinkRange: null, empty or a bare '=' clear the target.
		if (sFormula == null || sFormula.length() == 0 || sFormula.equals("="))
			data.clear();
		else
			data.setFormula(parseFormula(sFormula, false));
	}

	private void seriesChanged()
	{
		// Edited series no longer match the link range, so it is dropped, and the values are
		// invalidated after every edit.
		dropLinkRange();
		invalidateValues();
	}

	private void checkSeries(int iSeries) throws FormulaException
	{
		// Valid indices run from 0 to the series count minus 1; anything else, including any index
		// on a chart without series, throws eIllegalRange.
		if (iSeries < 0 || iSeries >= m_series.size())
			throw new FormulaException(FormulaException.eIllegalRange);
	}
}
