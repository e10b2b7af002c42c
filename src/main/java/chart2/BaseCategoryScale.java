/*
 * Specialises the axis scale for counted steps. Labels sit at an offset from the axis, crossing
 * starts at category 1, and autoScale ignores the data range, taking the range from the chart's
 * largest point count.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The scale of an axis whose steps are categories (or series, or time units): the distance of
 * the labels from the axis and the crossing category.
 */
public class BaseCategoryScale extends AxisScale {
    int m_iOffset = 100;

    BaseCategoryScale(Axis axis) {
        super(axis);
        // Crossing defaults to the first category rather than the base scale's value 0.
        m_dIntersection = 1;
    }

    protected BaseCategoryScale(BaseCategoryScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new BaseCategoryScale(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        super.sharedCopy(from, context);
        m_iOffset = ((BaseCategoryScale) from).m_iOffset;
    }

    /** The distance of the labels from the axis, in percent (0 to 1000). */
    public int getOffset() {
        return m_iOffset;
    }

    public void setOffset(int offset) {
        m_iOffset = offset;
    }

    public void setTickLabelFrequency(int value) throws app.collation.XmlParseException {
        setLabelFrequency(value);
    }

    public int getTickLabelFrequency() {
        return getLabelFrequency();
    }

    /** Categories are counted, so the range is the number of points. */
    @Override
    void autoScale() {
        if (m_bAutoMin)
            m_dMinimum = 1;
        if (m_bAutoMax)
            m_dMaximum = Math.max(1, axis != null && axis.chart != null ? axis.chart.getMaxDataPointCount() : 1);
        if (m_bAutoMajor)
            m_dMajorUnit = 1;
        if (m_bAutoMinor)
            m_dMinorUnit = 1;
    }
}
