/*
 * Base for series elements that may carry a label of their own, kept in m_label. createLabelImpl
 * makes the label on first use. Visiting, invalidating and the two formatting passes go to the
 * label only when it exists, so elements without one skip them. Subclasses supply getChart, from
 * which a new label is built.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.Visitor;

/**
 * The base of the elements of a series that can have a text label of their own, data labels
 * and legend entries. The label is made on first use, and formatting passes on to it.
 */
abstract class LabelHolder extends AbstractFilterRecord {
    ChartSeries series;
    // own label, made on first use
    SubLabel m_label;

    protected LabelHolder() {
    }

    protected LabelHolder(LabelHolder src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        LabelHolder src = (LabelHolder) target;
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        // The label is cloned into the copy, while the series is mapped to its counterpart in the
        // copy.
        m_label = (SubLabel) ChartUtils.clone(src.m_label, context);
        super.sharedCopy(target, context);
    }

    abstract ChartImpl getChart();

    /** Whether the element has a label of its own. */
    public boolean hasLabel() {
        return m_label != null;
    }

    /** The element's own label, made from the chart's on first use. */
    ChartText createLabelImpl() {
        // Once made, the label stays until m_label is cleared, and hasLabel reports true.
        if (m_label == null)
            m_label = new SubLabel(getChart());
        return m_label;
    }

    /** Visits the element's own label, when it has one. */
    void acceptLabel(Visitor v) {
        if (m_label != null)
            m_label.accept(v);
    }

    void invalidate() {
        if (m_label != null)
            m_label.invalidate();
    }

    void updateFormatting() {
        if (m_label != null)
            m_label.updateFormatting();
    }

    void finishFormatting() {
        if (m_label != null)
            m_label.finishFormatting();
    }
}
