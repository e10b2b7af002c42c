/*
 * Describes one legend entry and what it stands for: m_iPoint names a data point, trendLine names
 * a trend line, and neither means the whole series. Visibility and an optional own label,
 * inherited from LabelHolder, decide whether the entry uses the legend's formats. reset returns
 * the entry to those formats.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.Visitor;

/**
 * One entry of the legend: for a series, for one data point of a series whose points vary in
 * colour, or for a trend line. An entry can be hidden and can have a label of its own.
 */
public class LegendItem extends LabelHolder {
    // point index for a data point entry, -1 otherwise
    int m_iPoint = -1;
    /**
     * Set only for the entry of a trend line; such an entry also takes the trend line's series.
     */
    TrendLine trendLine;
    boolean m_bVisible = true;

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
        // The trend line is mapped to its counterpart in the copy; the base class copies the
        // series and the label after these fields.
        trendLine = (TrendLine) ChartUtils.getDstCopy(src.trendLine, context);
        m_iPoint = src.m_iPoint;
        m_bVisible = src.m_bVisible;
        super.sharedCopy(target, context);
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        m_bVisible = visible;
    }

    /** The entry's own label, made from the chart's on first use. */
    public ChartText getLabelImpl() {
        return createLabelImpl();
    }

    /** Whether the entry is shown with the legend's own formats. */
    public boolean isDefaultFormat() {
        // Hiding the entry or giving it a label, for example through applyFont, makes it
        // non-default.
        return m_bVisible && m_label == null;
    }

    /**
     * The index a file records for the entry: the point index of a point entry, and 0xFFFF for
     * the entry of a whole series.
     */
    public int getIndexForFile() {
        // Trend-line entries also have m_iPoint -1, so they record 0xFFFF too; a point entry for
        // point 4 records 4.
        return m_iPoint >= 0 ? m_iPoint : 0xFFFF;
    }

    /** Back to a visible entry with the legend's formats. */
    public void reset() {
        m_bVisible = true;
        m_label = null;
    }

    void applyFont(BookViewInfo format, boolean bKeepInherited) {
        // Only a defined font gives the entry its own label; otherwise no label is created.
        if (format.font().isDefined())
            ((ChartText) getLabelImpl()).applyFont(format, bKeepInherited);
    }

    void accept(Visitor v) {
        // The entry is visited before its label.
        v.visit(this);
        acceptLabel(v);
    }

    ChartImpl getChart() {
        // Taken from the series, so it is null when the entry has no series.
        return series != null ? series.getChart() : null;
    }
}
