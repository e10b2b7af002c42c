package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.Visitor;

/**
 * One entry of the legend: for a series, for one data point of a series whose points vary in
 * colour, or for a trend line. An entry can be hidden and can have a label of its own.
 */
public class LegendItem extends AbstractFilterRecord {
    ChartSeries series;
    // point index for a data point entry, -1 otherwise
    int m_iPoint = -1;
    TrendLine trendLine;
    boolean m_bVisible = true;
    // own label, made on first use
    SubLabel m_label;

    /** The entry of a series. */
    public LegendItem(ChartSeries series) {
        this.series = series;
    }

    /** The entry of one data point of a series. */
    LegendItem(ChartSeries series, int pointIndex) {
        this.series = series;
        m_iPoint = pointIndex;
    }

    /** The entry of a trend line. */
    LegendItem(TrendLine trendLine) {
        this.trendLine = trendLine;
        this.series = trendLine.series;
    }

    protected LegendItem(LegendItem src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new LegendItem(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        LegendItem src = (LegendItem) target;
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        trendLine = (TrendLine) ChartUtils.getDstCopy(src.trendLine, context);
        m_iPoint = src.m_iPoint;
        m_bVisible = src.m_bVisible;
        m_label = (SubLabel) ChartUtils.clone(src.m_label, context);
        super.sharedCopy(target, context);
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        m_bVisible = visible;
    }

    /** Whether the entry has a label of its own. */
    public boolean hasLabel() {
        return m_label != null;
    }

    /** The entry's own label, made from the chart's on first use. */
    public ChartText getLabelImpl() {
        if (m_label == null)
            m_label = new SubLabel(getChart());
        return m_label;
    }

    /** Whether the entry is shown with the legend's own formats. */
    public boolean isDefaultFormat() {
        return m_bVisible && m_label == null;
    }

    /**
     * The index a file records for the entry: the point index of a point entry, and 0xFFFF for
     * the entry of a whole series.
     */
    public int getIndexForFile() {
        return m_iPoint >= 0 ? m_iPoint : 0xFFFF;
    }

    /** Back to a visible entry with the legend's formats. */
    public void reset() {
        m_bVisible = true;
        m_label = null;
    }

    void applyFont(BookViewInfo format, boolean bKeepInherited) {
        if (format.font().isDefined())
            ((ChartText) getLabelImpl()).applyFont(format, bKeepInherited);
    }

    void accept(Visitor v) {
        v.visit(this);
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

    ChartImpl getChart() {
        return series != null ? series.getChart() : null;
    }
}
