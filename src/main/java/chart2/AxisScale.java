/*
 * Holds the scale settings of one axis and keeps the automatic ones in step with the data.
 * updateData scans every series of every plot group on the axis's axes, records the data range and
 * calls autoScale. Every setter stores its value, clears the matching automatic flag where there
 * is one, and calls refresh. refresh reruns autoScale on the stored data range and relays out the
 * chart. Setters that validate throw through ErrorThrower before anything is stored. A copy takes
 * every setting and the data range, with the axis mapped to its copy.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.ErrorThrower;
import app.collation.XmlParseException;

/**
 * The scale of an axis: range, units, tick and label frequency, where the other axis crosses,
 * order and logarithmic base. Each setting is automatic until set; automatic values are worked
 * out from the data by updateData. Scale types: 0 category, 1 value, 2 time, 3 series.
 */
public class AxisScale extends CopyableNode {
    /**
     * The owning axis. When it is null, updateData finds no values and refresh does not relay out
     * anything.
     */
    Axis axis;
    /**
     * Each m_bAuto flag says whether autoScale may overwrite the matching value below. The
     * explicit setters clear it.
     */
    public boolean m_bAutoMin = true;
    public boolean m_bAutoMax = true;
    public boolean m_bAutoMajor = true;
    public boolean m_bAutoMinor = true;
    public boolean m_bAutoIntersection = true;
    public boolean m_bCrossMax;
    public boolean m_bCrossMin;
    public boolean m_bReverseOrder;
    public boolean m_bLogarithmic;
    /**
     * Before any data is read, the range is 0 to 1, the major unit is 1 and the minor unit is 0.2.
     */
    public double m_dMinimum;
    public double m_dMaximum = 1;
    public double m_dMajorUnit = 1;
    public double m_dMinorUnit = 0.2;
    public double m_dIntersection;
    public int m_iTickFrequency = 1;
    public int m_iLabelFrequency = 1;
    public boolean m_bCrossBetween = true;
    // the data range found by updateData
    double m_dDataMin;
    double m_dDataMax;

    AxisScale(Axis axis) {
        this.axis = axis;
    }

    protected AxisScale(AxisScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new AxisScale(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        AxisScale src = (AxisScale) from;
        // The axis reference is resolved to its counterpart in the same copy context rather than
        // shared with the source.
        axis = (Axis) ChartUtils.getDstCopy(src.axis, context);
        m_bAutoMin = src.m_bAutoMin;
        m_bAutoMax = src.m_bAutoMax;
        m_bAutoMajor = src.m_bAutoMajor;
        m_bAutoMinor = src.m_bAutoMinor;
        m_bAutoIntersection = src.m_bAutoIntersection;
        m_bCrossMax = src.m_bCrossMax;
        m_bCrossMin = src.m_bCrossMin;
        m_bReverseOrder = src.m_bReverseOrder;
        m_bLogarithmic = src.m_bLogarithmic;
        m_dMinimum = src.m_dMinimum;
        m_dMaximum = src.m_dMaximum;
        m_dMajorUnit = src.m_dMajorUnit;
        m_dMinorUnit = src.m_dMinorUnit;
        m_dIntersection = src.m_dIntersection;
        m_iTickFrequency = src.m_iTickFrequency;
        m_iLabelFrequency = src.m_iLabelFrequency;
        m_bCrossBetween = src.m_bCrossBetween;
        // The data range is copied too, so autoScale or refresh on the copy works without a new
        // updateData.
        m_dDataMin = src.m_dDataMin;
        m_dDataMax = src.m_dDataMax;
    }

    /** 0 category, 1 value, 2 time, 3 series. */
    public short getType() {
        return 0;
    }

    //----------------------------------------------------------------------
    // range

    /** The lower end of the range; the writers ask for it only when it is set. */
    public double getMinimum() throws XmlParseException {
        return m_dMinimum;
    }

    public double getMaximum() throws XmlParseException {
        return m_dMaximum;
    }

    /**
     * Does not call refresh; setMinAndMax refreshes once, after both ends are stored.
     */
    public void setMinimum(double value) {
        m_dMinimum = value;
        m_bAutoMin = false;
    }

    public void setMaximum(double value) {
        m_dMaximum = value;
        m_bAutoMax = false;
    }

    /**
     * Rejects low above high, and a non-positive low on a logarithmic scale, before either end is
     * stored. Equal ends pass and are then widened by autoScale: 5 and 5 with a fixed major unit
     * of 1 become 5 to 6, and with an automatic unit niceUnit(0.2) gives 0.2, so they become 5 to
     * 5.2.
     */
    public void setMinAndMax(double low, double high) throws XmlParseException {
        if (low > high || (m_bLogarithmic && low <= 0))
            ErrorThrower.throwBadArgument();
        setMinimum(low);
        setMaximum(high);
        refresh();
    }

    public boolean isAutoMinimum() {
        return m_bAutoMin;
    }

    public boolean isAutoMaximum() {
        return m_bAutoMax;
    }

    /**
     * Turning automatic back on recomputes the minimum from the stored data range at once,
     * overwriting the last explicit value.
     */
    public void setAutoMinimum(boolean value) {
        m_bAutoMin = value;
        refresh();
    }

    public void setAutoMaximum(boolean value) {
        m_bAutoMax = value;
        refresh();
    }

    //----------------------------------------------------------------------
    // units

    public double getMajorUnit() {
        return m_dMajorUnit;
    }

    /**
     * Zero and negative units throw before the unit or its flag changes.
     */
    public void setMajorUnit(double value) throws XmlParseException {
        if (value <= 0)
            ErrorThrower.throwBadArgument();
        m_dMajorUnit = value;
        m_bAutoMajor = false;
        refresh();
    }

    public double getMinorUnit() {
        return m_dMinorUnit;
    }

    public void setMinorUnit(double value) throws XmlParseException {
        if (value <= 0)
            ErrorThrower.throwBadArgument();
        m_dMinorUnit = value;
        m_bAutoMinor = false;
        refresh();
    }

    public boolean isAutoMajorUnit() {
        return m_bAutoMajor;
    }

    public void setAutoMajorUnit(boolean value) {
        m_bAutoMajor = value;
        refresh();
    }

    public boolean isAutoMinorUnit() {
        return m_bAutoMinor;
    }

    public void setAutoMinorUnit(boolean value) {
        m_bAutoMinor = value;
        refresh();
    }

    /** Time units and their interval; other scales take the interval as the unit. */
    public void setMajorUnitAndInterval(short units, int interval) throws XmlParseException {
        setMajorUnit(interval);
    }

    public void setMinorUnitAndInterval(short units, int interval) throws XmlParseException {
        setMinorUnit(interval);
    }

    //----------------------------------------------------------------------
    // ticks and labels

    public int getTickFrequency() {
        return m_iTickFrequency;
    }

    /**
     * Accepts 1 to 31999 inclusive; anything else throws before the value is stored.
     */
    public void setTickFrequency(int value) throws XmlParseException {
        if (value < 1 || value > 31999)
            ErrorThrower.throwBadArgument();
        m_iTickFrequency = value;
        refresh();
    }

    public int getLabelFrequency() {
        return m_iLabelFrequency;
    }

    public void setLabelFrequency(int value) throws XmlParseException {
        if (value < 1 || value > 31999)
            ErrorThrower.throwBadArgument();
        m_iLabelFrequency = value;
        refresh();
    }

    //----------------------------------------------------------------------
    // crossing

    public double getIntersection() {
        return m_dIntersection;
    }

    /** Sets where the other axis crosses; with set false the crossing goes back to automatic. */
    public void setIntersection(double value, boolean set) {
        m_dIntersection = set ? value : 0;
        m_bAutoIntersection = !set;
        m_bCrossMax = false;
        m_bCrossMin = false;
        refresh();
    }

    /** Sets the value the other axis crosses at, as the chart XML gives it. */
    public void setCrossesAt(double value) {
        setIntersection(value, true);
    }

    public boolean isAutoIntersection() {
        return m_bAutoIntersection;
    }

    public boolean isCrossMax() {
        return m_bCrossMax;
    }

    /** The other axis crosses at the maximum; turned off, the crossing is automatic again. */
    public void setCrossMax(boolean value) {
        m_bCrossMax = value;
        m_bAutoIntersection = !value;
        refresh();
    }

    public boolean isCrossBetween() {
        return m_bCrossBetween;
    }

    public void setCrossBetween(boolean value) {
        m_bCrossBetween = value;
        refresh();
    }

    public boolean doCrossBetween() {
        return m_bCrossBetween;
    }

    //----------------------------------------------------------------------
    // order and base

    public boolean isReverseOrder() {
        return m_bReverseOrder;
    }

    public void setReverseOrder(boolean value) {
        m_bReverseOrder = value;
        refresh();
    }

    public boolean isLogarithmic() {
        return m_bLogarithmic;
    }

    /**
     * Switching the base reruns autoScale through refresh, so automatic ends change from unit
     * multiples to powers of ten or back.
     */
    public void setLogarithmic(boolean value) throws XmlParseException {
        m_bLogarithmic = value;
        refresh();
    }

    //----------------------------------------------------------------------
    // automatic values

    /**
     * Works out the automatic range and units from the values of the series on the axis.
     */
    void updateData() {
        // Starts from the limits ChartUtils.initLimit gives for min and max; the isLimitSet test
        // below decides whether a range was found.
        double min = ChartUtils.initLimit(true);
        double max = ChartUtils.initLimit(false);
        if (axis != null && axis.axes != null) {
            // An axis of type 1 reads each point's Y value; every other axis reads the X value.
            boolean bY = axis.getType() == 1;
            int groups = axis.axes.getPlotGroupCount();
            for (int g = 0; g < groups; ++g) {
                PlotGroup pg = axis.axes.getPlotGroupImpl(g);
                for (int s = 0; s < pg.getSeriesCount(); ++s) {
                    ChartSeries series = pg.getSeriesImpl(s);
                    PlotValues values = series.getPlotValues(true);
                    for (int i = 0; i < values.getValueCount(); ++i) {
                        double v = bY ? values.getValue(i).getYValue() : values.getValue(i).getXValue();
                        // NaN values are skipped and leave the range as it was.
                        if (!Double.isNaN(v)) {
                            min = Math.min(min, v);
                            max = Math.max(max, v);
                        }
                    }
                    // Trend line and error bar limits take part as well, so they fall inside the
                    // automatic range.
                    min = Math.min(min, series.getTrendLineLimit(true, bY));
                    max = Math.max(max, series.getTrendLineLimit(false, bY));
                    min = Math.min(min, series.getErrorBarsLimit(true, bY));
                    max = Math.max(max, series.getErrorBarsLimit(false, bY));
                }
            }
        }
        // With either limit unset, the range falls back to 0 to 1, the same as the field defaults.
        if (!ChartUtils.isLimitSet(min) || !ChartUtils.isLimitSet(max)) {
            min = 0;
            max = 1;
        }
        m_dDataMin = min;
        m_dDataMax = max;
        // autoScale runs on the new range, but no relayout is requested here.
        autoScale();
    }

    /**
     * Sets the automatic range and units around the data range: a major unit of 1, 2 or 5 times
     * a power of ten giving about five to ten steps, the range rounded out to the unit and
     * including zero when the data is on one side of it.
     */
    void autoScale() {
        // A manual end uses the stored value instead of the data. With a manual maximum of 100 and
        // an automatic minimum, the unit and rounding are worked out against 100.
        double min = m_bAutoMin ? m_dDataMin : m_dMinimum;
        double max = m_bAutoMax ? m_dDataMax : m_dMaximum;
        // Logarithmic ends are the powers of ten around the data: data 3 to 470 gives 1 to 1000. A
        // non-positive end falls back to 1 or 10. Both units become 10, and the linear rounding
        // below is skipped.
        if (m_bLogarithmic) {
            if (m_bAutoMin)
                m_dMinimum = min > 0 ? Math.pow(10, Math.floor(Math.log10(min))) : 1;
            if (m_bAutoMax)
                m_dMaximum = max > 0 ? Math.pow(10, Math.ceil(Math.log10(max))) : 10;
            if (m_bAutoMajor)
                m_dMajorUnit = 10;
            if (m_bAutoMinor)
                m_dMinorUnit = 10;
            return;
        }
        // Zero is pulled in when the spread exceeds a fifth of the distance from zero. Data 3 to
        // 47 starts at 0, but 100 to 110 keeps 100, since 10 is not above 20. The next test
        // mirrors this for all-negative data.
        if (m_bAutoMin && min > 0 && (max - min) > min / 5)
            min = 0;
        if (m_bAutoMax && max < 0 && (max - min) > -max / 5)
            max = 0;
        // A flat range is widened by one, so the unit below is never worked out from zero.
        if (max == min)
            max = min + 1;
        // With data 0 to 47, niceUnit(9.4) gives 10 and the minor unit is 2. The ends round out to
        // 0 and 50.
        double unit = m_bAutoMajor ? niceUnit((max - min) / 5) : m_dMajorUnit;
        if (m_bAutoMajor)
            m_dMajorUnit = unit;
        if (m_bAutoMinor)
            m_dMinorUnit = unit / 5;
        if (m_bAutoMin)
            m_dMinimum = Math.floor(min / unit) * unit;
        if (m_bAutoMax)
            m_dMaximum = Math.ceil(max / unit) * unit;
        // Rounding or manual values can leave the ends equal or crossed. The maximum is then set
        // one unit above the minimum, whether or not the ends are manual.
        if (m_dMaximum <= m_dMinimum)
            m_dMaximum = m_dMinimum + unit;
    }

    /**
     * Rounds a rough step up to 1, 2, 5 or 10 times its power of ten. For 0.37 the power is 0.1
     * and the fraction 3.7, so the result is 0.5. Zero or negative input gives 1.
     */
    static double niceUnit(double rough) {
        if (rough <= 0)
            return 1;
        double exp = Math.pow(10, Math.floor(Math.log10(rough)));
        double f = rough / exp;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return nice * exp;
    }

    /** A setting changed: the automatic values follow it over the data range last read. */
    void refresh() {
        // Reuses m_dDataMin and m_dDataMax rather than rescanning the series; relayout happens
        // only when the axis is attached to a chart.
        autoScale();
        if (axis != null && axis.chart != null)
            axis.chart.refreshLayout();
    }
}
