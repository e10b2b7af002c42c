/*
 * Computes where each error bar of a series ends and caches the result until a setting or the data
 * changes. getPlotValues takes the series' plotted points and works out the mean, sample standard
 * deviation and standard error of their Y values. It then offsets each point's X or Y by a size
 * chosen by the source. setSource, setValue, setVisible, loadFromDataSource and reset all drop the
 * cache. Custom sizes come from calcformula, evaluated through the chart's data source.
 */
package chart2;

import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.sheet.FormulaRef;

/**
 * An error bar of a series in one direction: 1 X plus, 2 X minus, 3 Y plus, 4 Y minus. The size
 * comes from a source: 1 percentage of the value, 2 fixed value, 3 standard deviations,
 * 4 custom values from a formula, 5 standard error.
 */
public class ErrorBar extends ChartLine {
    ChartSeries series;
    public short m_sType;
    /**
     * These defaults match reset: a fixed bar of size 1 with caps.
     */
    public short m_sSource = 2;
    public double m_dValue = 1;
    public boolean m_bTeeTop = true;
    /** The custom values of source 4. */
    public FormulaRef calcformula;
    /**
     * Cache of getPlotValues; null means it is recomputed on the next call, and copies start
     * without it.
     */
    private PlotValues m_values;

    ErrorBar(ChartSeries series, short type) {
        super(series.getChart());
        this.series = series;
        m_sType = type;
    }

    /**
     * The fields are filled in by sharedCopy, not here.
     */
    protected ErrorBar(ErrorBar src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ErrorBar(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        super.sharedCopy(target, context);
        ErrorBar src = (ErrorBar) target;
        // The series is mapped to its counterpart in the copy, so the copied bar reads the copied
        // series.
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        m_sType = src.m_sType;
        m_sSource = src.m_sSource;
        m_dValue = src.m_dValue;
        m_bTeeTop = src.m_bTeeTop;
        calcformula = src.calcformula;
    }

    /** Back to a hidden fixed-value bar with end caps. */
    void reset() {
        // Writes m_bVisible directly rather than through setVisible, and clears the cache itself
        // at the end.
        m_bVisible = false;
        m_sSource = 2;
        m_dValue = 1;
        m_bTeeTop = true;
        calcformula = null;
        m_line.init();
        m_values = null;
    }

    public boolean isXDirection() {
        return m_sType == 1 || m_sType == 2;
    }

    public boolean isYDirection() {
        return m_sType == 3 || m_sType == 4;
    }

    private boolean isPlus() {
        return m_sType == 1 || m_sType == 3;
    }

    public short getSource() {
        return m_sSource;
    }

    public void setSource(short source) {
        m_sSource = source;
        invalidate();
    }

    /**
     * Sets the source from the value types of the chart XML: 0 custom, 1 fixed, 2 percentage,
     * 3 standard deviation, 4 standard error.
     */
    public void setValueType(int valueType) {
        final short[] sources = { 4, 2, 1, 3, 5 };
        // Maps by position: value type 0 (custom) gives source 4 and value type 2 (percentage)
        // gives source 1; anything outside 0 to 4 falls back to source 2, fixed.
        setSource(valueType >= 0 && valueType < sources.length ? sources[valueType] : 2);
    }

    public double getValue() {
        return m_dValue;
    }

    public void setValue(double value) {
        m_dValue = value;
        invalidate();
    }

    /** Whether the bar ends in a cap. */
    public boolean isTeeTop() {
        return m_bTeeTop;
    }

    /**
     * The cache is kept here, because getPlotValues does not read m_bTeeTop.
     */
    public void setShowEndCap(boolean show) {
        m_bTeeTop = show;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        invalidate();
    }

    void loadFromDataSource() {
        invalidate();
    }

    void invalidate() {
        m_values = null;
    }

    /**
     * The bar of each plotted point: the point's X and Y, and in the extra value where the bar
     * ends.
     */
    PlotValues getPlotValues() {
        if (m_values != null)
            return m_values;
        m_values = new PlotValues();
        PlotValues points = series.getPlotValues(true);
        int n = points.getValueCount();
        // The statistics always use the Y values, whatever the bar's direction; NaN values are
        // left out of both the sum and the count.
        double mean = 0, sumSq = 0;
        int count = 0;
        for (int i = 0; i < n; ++i) {
            double y = points.getValue(i).getYValue();
            if (!Double.isNaN(y)) {
                mean += y;
                count++;
            }
        }
        if (count > 0)
            mean /= count;
        for (int i = 0; i < n; ++i) {
            double y = points.getValue(i).getYValue();
            if (!Double.isNaN(y))
                sumSq += (y - mean) * (y - mean);
        }
        // Sample deviation divides by count - 1, so fewer than two values give 0. For example, Y
        // values 2, 4 and 6 give mean 4, sumSq 8, stdDev 2 and stdErr 2 / sqrt 3, about 1.155.
        double stdDev = count > 1 ? Math.sqrt(sumSq / (count - 1)) : 0;
        double stdErr = count > 0 ? stdDev / Math.sqrt(count) : 0;
        // Types 1 and 3 add the size; types 2 and 4 subtract it.
        double sign = isPlus() ? 1 : -1;
        double[] custom = m_sSource == 4 ? getCustomValues() : null;
        for (int i = 0; i < n; ++i) {
            PlotValue p = points.getValue(i);
            double base = isXDirection() ? p.getXValue() : p.getYValue();
            // Points without a base are skipped, so the result can hold fewer entries than the
            // series has points; match them up by PlotValue.getIndex.
            if (Double.isNaN(base))
                continue;
            double size;
            switch (m_sSource) {
            case 1:
                // The size is a percentage of the point's own value: base -50 with m_dValue 10
                // gives size 5, so a plus bar ends at -45.
                size = Math.abs(base) * m_dValue / 100;
                break;
            case 3:
                size = stdDev * m_dValue;
                // standard deviations are measured from the mean of the values
                base = isXDirection() ? base : mean;
                break;
            case 5:
                // The standard error is used as it is; m_dValue does not scale it.
                size = stdErr;
                break;
            case 4:
                // one custom value serves every point
                int k = custom != null && custom.length == 1 ? 0 : p.getIndex();
                size = custom != null && k >= 0 && k < custom.length ? custom[k] : 0;
                break;
            default:
                size = m_dValue;
                break;
            }
            // The extra value is the end of the bar: base plus or minus size.
            m_values.add(new PlotValue(p.getIndex(), p.getXValue(), p.getYValue(), base + sign * size));
        }
        return m_values;
    }

    /** The custom amounts the formula gives, by point; text and empty cells count 0. */
    private double[] getCustomValues() {
        // Returns null when there is no formula or no data source, which makes every custom size
        // 0.
        PaletteHolder data = series.getChart().getDataSource();
        if (calcformula == null || data == null)
            return null;
        CellValue[] values = data.getFormulaValues(calcformula);
        double[] amounts = new double[values.length];
        for (int i = 0; i < values.length; ++i)
            amounts[i] = values[i] != null && values[i].isNumber() ? values[i].getNumber() : 0;
        return amounts;
    }
}
