/*
 * Holds one set of axes of a chart: X, Y and Z axis objects built on construction, and an ordered
 * list of plot groups kept at one per chart type through makePlotGroup. Series are routed into the
 * plot group of their type, and plot groups left without series are pruned straight after. Copying
 * follows the CopyContext protocol: sharedNewInstance makes a bare instance through the copy
 * constructor, and sharedCopy fills it from the source.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;

/**
 * A set of axes (primary or secondary) with the plot groups drawn on it: one plot group per
 * chart type in use.
 */
public class AxesGroup extends AbstractFilterRecord {
    /**
     * Back-reference to the owning chart. New plot groups are made with it, and usesZAxis reads
     * its 3-D settings through it.
     */
    ChartImpl chart;
    int m_iIndex;
    boolean m_bPrimary = true;
    XAxis m_xAxis;
    YAxis m_yAxis;
    Axis m_zAxis;
    ObjectList m_plotGroups = new ObjectList(PlotGroup.class);

    AxesGroup(ChartImpl chart, int index) {
        this.chart = chart;
        m_iIndex = index;
        // Primary is derived from the index only here; setIndex does not update it later.
        m_bPrimary = index == 0;
        m_xAxis = new XAxis(this);
        m_yAxis = new YAxis(this);
        // Type 2 makes the Axis constructor give the Z axis a series scale.
        m_zAxis = new Axis(this, (short) 2);
    }

    protected AxesGroup(AxesGroup src, CopyContext context) {
        // Leaves the fields at their defaults; sharedCopy fills them in afterwards.
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new AxesGroup(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        AxesGroup src = (AxesGroup) target;
        // The chart is looked up in the context with getDstCopy, while the axes and plot group
        // list below are cloned into it.
        chart = (ChartImpl) ChartUtils.getDstCopy(src.chart, context);
        m_iIndex = src.m_iIndex;
        m_bPrimary = src.m_bPrimary;
        m_xAxis = (XAxis) ChartUtils.clone(src.m_xAxis, context);
        m_yAxis = (YAxis) ChartUtils.clone(src.m_yAxis, context);
        m_zAxis = (Axis) ChartUtils.clone(src.m_zAxis, context);
        m_plotGroups = (ObjectList) ChartUtils.clone(src.m_plotGroups, context);
        super.sharedCopy(target, context);
    }

    public int getIndex() {
        return m_iIndex;
    }

    /**
     * Does not change m_bPrimary.
     */
    void setIndex(int index) {
        m_iIndex = index;
    }

    public boolean isPrimary() {
        return m_bPrimary;
    }

    public void setPrimary(boolean primary) {
        m_bPrimary = primary;
    }

    public XAxis getXAxisImpl() {
        return m_xAxis;
    }

    public YAxis getYAxisImpl() {
        return m_yAxis;
    }

    public Axis getZAxisImpl() {
        return m_zAxis;
    }

    /** The axis of a type: 0 X, 1 Y, 2 Z. */
    Axis getAxisImpl(int type) {
        return type == 0 ? m_xAxis : type == 1 ? m_yAxis : m_zAxis;
    }

    /** Whether the axes have a series (depth) axis: 3-D groups other than bars, pies and clustered columns. */
    public boolean usesZAxis() {
        // Example: a 3-D line group returns true at once. A 3-D stacked column group, a 3-D type 4
        // group or any non-3-D group is skipped, and with only such groups the result is false.
        for (int i = 0; i < getPlotGroupCount(); ++i) {
            PlotGroup pg = getPlotGroupImpl(i);
            if (!pg.do3Dimensional() || pg.getType() == 4 || PlotGroup.isPieType(pg.getType()))
                continue;
            // Reads chart.m_plot.m_threed, so it needs the chart set.
            if (pg.isColumnOrBar() && (pg.isStacked() || chart.m_plot.m_threed.doClustered()))
                continue;
            return true;
        }
        return false;
    }

    public int getPlotGroupCount() {
        return m_plotGroups.getSize();
    }

    public PlotGroup getPlotGroupImpl(int index) {
        return (PlotGroup) m_plotGroups.getObject(index);
    }

    public boolean isPlotGroupsEmpty() {
        // True when there are no plot groups at all, or when every group has zero series.
        for (int i = 0; i < getPlotGroupCount(); ++i)
            if (getPlotGroupImpl(i).getSeriesCount() > 0)
                return false;
        return true;
    }

    /** The first plot group, or null. */
    public PlotGroup getPrimaryPlotGroup() {
        return getPlotGroupCount() > 0 ? getPlotGroupImpl(0) : null;
    }

    /** The plot group of a chart type, or null. */
    PlotGroup findPlotGroup(short type) {
        for (int i = 0; i < getPlotGroupCount(); ++i)
            if (getPlotGroupImpl(i).getType() == type)
                return getPlotGroupImpl(i);
        return null;
    }

    /** The plot group of a chart type, made when there is none. */
    public PlotGroup makePlotGroup(short type) {
        // Reusing the group that findPlotGroup returns keeps one plot group per type, as long as
        // groups are added through here.
        PlotGroup pg = findPlotGroup(type);
        if (pg == null) {
            pg = new PlotGroup(chart, type);
            addPlotGroup(pg);
        }
        return pg;
    }

    public void addPlotGroup(PlotGroup group) {
        // Adding a group already in the list does nothing, so setAxes runs only on the first add.
        if (m_plotGroups.find(group) < 0) {
            m_plotGroups.add(group);
            group.setAxes(this);
        }
    }

    void removePlotGroup(PlotGroup group) {
        // The group's own link back to these axes is left as it was.
        m_plotGroups.remove(group);
    }

    /** Puts a series into the plot group of the type, made when needed. */
    void addSeriesToPlotGroup(ChartSeries series, short type) {
        // The loop below runs backwards so that deleting index i never shifts an index still to be
        // visited. For example, groups [A with 2 series, B with 0, C with 1] keep C at i=2, delete
        // B at i=1, keep A at i=0.
        makePlotGroup(type).addSeries(series);
        // plot groups left without series are dropped
        for (int i = getPlotGroupCount(); i-- > 0; )
            if (getPlotGroupImpl(i).getSeriesCount() == 0)
                m_plotGroups.delete(i, 1);
    }

    /** Works out the automatic scales of the axes again. */
    void refreshScale() {
        // Recomputes each axis scale from its data, in X, Y, Z order.
        m_xAxis.m_scale.updateData();
        m_yAxis.m_scale.updateData();
        m_zAxis.m_scale.updateData();
    }
}
