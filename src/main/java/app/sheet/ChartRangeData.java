package app.sheet;

/**
 * The series of a range graph as the API sets them: by name and by formula.
 */
public interface ChartRangeData
{
	/** Names the series: text, or a formula starting with '='. */
	void setSeriesName(int iSeries, String name) throws FormulaException;

	/** Sets the values of the series to a formula: a reference or an array constant. */
	void setSeriesYValueFormula(int iSeries, String formula) throws FormulaException;

	/** Sets the categories of every series to a formula. */
	void setCategoryFormula(String formula) throws FormulaException;
}
