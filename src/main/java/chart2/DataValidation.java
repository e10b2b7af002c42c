/*
 * Caches a series' plotted points in two lists: the main list, and the points whose data point is
 * flagged as a secondary value. getValues and getAbsoluteTotal build both lists on first use
 * through rebuild, which reads each point's slots 2, 1 and 3 from the series' data source. clear
 * drops both lists, so the next read takes the data again. The two lists are always built and
 * cleared together.
 */
package chart2;

import app.collation.CellValue;

/**
 * The value cache of a series: the plotted values read from the chart's data, built on first
 * use and cleared when the data changes. Each point gives its category (or X value), its value
 * and its bubble size; a category that is not a number is replaced by the point's position.
 */
class DataValidation {
    private final ChartSeries series;
    /**
     * Both lists are null until the first read and again after clear; rebuild sets them together.
     */
    private PlotValues values;
    private PlotValues secondaryValues;

    DataValidation(ChartSeries series) {
        this.series = series;
    }

    /**
     * The plotted values. With bSecondY the points plotted as secondary values (the second pie of
     * a pie of pie) are left out; without it only those points are given.
     */
    PlotValues getValues(boolean bSecondY) {
        if (values == null)
            rebuild();
        // values holds the points not flagged as secondary, so true gives the main plot and false
        // gives the second pie.
        return bSecondY ? values : secondaryValues;
    }

    /** The sum of the absolute values; with bError the values of points in error count as 0. */
    double getAbsoluteTotal(boolean bError) {
        // Goes through getValues so both lists are built first; NaN points add nothing, e.g.
        // values 3, -5 and a blank give 8.
        PlotValues all = getValues(true);
        double total = 0;
        for (int i = 0; i < all.getValueCount(); ++i) {
            double v = all.getValue(i).getYValue();
            if (!Double.isNaN(v))
                total += Math.abs(v);
        }
        if (secondaryValues != null) {
            for (int i = 0; i < secondaryValues.getValueCount(); ++i) {
                double v = secondaryValues.getValue(i).getYValue();
                if (!Double.isNaN(v))
                    total += Math.abs(v);
            }
        }
        return total;
    }

    /** Reads the values again from the chart's data. */
    void rebuild() {
        values = new PlotValues();
        secondaryValues = new PlotValues();
        PaletteHolder data = series.getDataSource();
        int count = series.getPointCountForPlot();
        for (int i = 0; i < count; ++i) {
            // These are the defaults: x is the 1-based position, so a text category or a series
            // without data plots at 1, 2, 3 and so on; y stays NaN unless the value is numeric or
            // logical; size is 0.
            double x = i + 1;
            double y = Double.NaN;
            double size = 0;
            if (data != null) {
                int seriesIndex = series.getIndex();
                CellValue category = data.getPointValue(seriesIndex, 2, i);
                if (category != null && category.isNumber())
                    x = category.getNumber();
                // A logical value plots as 1 or 0; text or an empty cell leaves y NaN, and the
                // totals skip such points.
                CellValue value = data.getPointValue(seriesIndex, 1, i);
                if (value != null && value.isNumber())
                    y = value.getNumber();
                else if (value != null && value.isLogical())
                    y = value.getLogical() ? 1 : 0;
                CellValue bubble = data.getPointValue(seriesIndex, 3, i);
                if (bubble != null && bubble.isNumber())
                    size = bubble.getNumber();
            }
            PlotValue pv = new PlotValue(i, x, y, size);
            // hasDataPoint is checked first, so getDataPointImpl is only asked about points that
            // have their own settings; PlotValue keeps i, so each point's index survives the split
            // into two lists.
            if (series.hasDataPoint(i) && series.getDataPointImpl(i).doSecondaryValue())
                secondaryValues.add(pv);
            else
                values.add(pv);
        }
    }

    /**
     * Call this when the data changes; the next getValues rebuilds both lists.
     */
    void clear() {
        values = null;
        secondaryValues = null;
    }
}
