/*
 * Access to a chart's source data, with reading methods only. Values are addressed by series
 * index, then by one of the four targets, then by point index. getDataPointCount gives the number
 * of points per series, and getFormulaValues covers formulas held outside the series.
 */
package chart2;

import app.collation.CellValue;
import app.sheet.FormulaRef;

/**
 * The data a chart plots, as the chart model reads it: the series, their names and visibility,
 * and the cell values of each series. Value targets are 0 the name, 1 the values, 2 the
 * categories (or X values) and 3 the bubble sizes.
 */
public interface PaletteHolder {

	int getSeriesCount();

	int getDataPointCount(int seriesIndex);

	CellValue getSeriesNameValue(int seriesIndex);

	/** Whether the series is plotted; hidden rows or columns can hide a series. */
	boolean isDataSeriesVisible(int seriesIndex);

	/** The value of one point of a series for one target, or null when there is none. */
	CellValue getPointValue(int seriesIndex, int target, int pointIndex);

	/** The values of a formula the chart holds beside its series, such as custom error amounts. */
	CellValue[] getFormulaValues(FormulaRef formula);
}
