/*
 * Owns the plot-wide state of a chart and keeps two views of the series in step. m_series lists
 * every series in display order, while each AxesGroup holds plot groups that each list their own
 * series. setAxes, setAxesCountExtended and removeSeries move series between these lists;
 * removeSeries also renumbers the series by their place in m_series. Plot-wide getters read the
 * first plot group over all sets of axes, setters write to every group and then ask the axes or
 * the chart to refresh. Copying clones the series before the axes.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;
import app.collation.XmlParseException;
import app.drawing.Rectangle2;

/**
 * The plot area of a chart: its label (area, border, location), the sets of axes with their plot
 * groups, the series in display order, the 3-D view with its walls and floor, and the settings
 * that apply to the whole plot (explosion, empty cells).
 */
public class PlotArea extends AbstractFilterRecord {
    public ChartImpl m_chart;
    public SubLabel m_label;
    /**
     * Owned by this plot area; sharedCopy gives the copy its own instance filled with copy,
     * instead of cloning through the context.
     */
    public ThreeDFormat m_threed = new ThreeDFormat();
    public WallFormat m_walls;
    public WallFormat m_floor;
    public ChartLine m_dataLabelLines;
    /**
     * Pie explosion in percent, kept here rather than in the plot groups; setExplosion only stores
     * it.
     */
    public int m_iExplosion;
    /** How empty cells are plotted: 0 gaps, 1 zero, 2 interpolated. */
    public short m_sEmptyValuesType;
    /**
     * Growth factors of the plot in X and Y, 1 until changed.
     */
    public double m_dPlotGrowthX = 1;
    public double m_dPlotGrowthY = 1;
    /**
     * Sets of axes by index. The constructor always adds set 0, the primary set, and getAxesImpl
     * adds further sets on demand.
     */
    ObjectList m_axes = new ObjectList(AxesGroup.class);
    ObjectList m_series = new ObjectList(ChartSeries.class);
    // plot area of each set of axes in chart units, when known
    Rectangle2[] m_axisLocations = { new Rectangle2(), new Rectangle2() };

    PlotArea(ChartImpl chart) {
        m_chart = chart;
        m_label = new SubLabel(chart);
        m_walls = new WallFormat(chart);
        m_floor = new WallFormat(chart);
        m_dataLabelLines = new ChartLine(chart);
        // The primary set of axes exists from the start, so index 0 is always present.
        m_axes.add(new AxesGroup(chart, 0));
    }

    protected PlotArea(PlotArea src, CopyContext context) {
        // Only the base state is set up here; sharedCopy fills in the rest.
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new PlotArea(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        PlotArea src = (PlotArea) target;
        m_chart = (ChartImpl) ChartUtils.getDstCopy(src.m_chart, context);
        m_label = (SubLabel) ChartUtils.clone(src.m_label, context);
        // A new ThreeDFormat filled by copy, so the two plot areas never share one 3-D view.
        m_threed = new ThreeDFormat();
        m_threed.copy(src.m_threed);
        m_walls = (WallFormat) ChartUtils.clone(src.m_walls, context);
        m_floor = (WallFormat) ChartUtils.clone(src.m_floor, context);
        m_dataLabelLines = (ChartLine) ChartUtils.clone(src.m_dataLabelLines, context);
        m_iExplosion = src.m_iExplosion;
        m_sEmptyValuesType = src.m_sEmptyValuesType;
        m_dPlotGrowthX = src.m_dPlotGrowthX;
        m_dPlotGrowthY = src.m_dPlotGrowthY;
        // series first, so that the plot groups copied with the axes find their copies
        m_series = (ObjectList) ChartUtils.clone(src.m_series, context);
        m_axes = (ObjectList) ChartUtils.clone(src.m_axes, context);
        // Each rectangle is rebuilt from the source one, so later changes to a copy's locations do
        // not reach the source.
        for (int i = 0; i < 2; ++i)
            m_axisLocations[i] = new Rectangle2(src.m_axisLocations[i]);
        super.sharedCopy(target, context);
    }

    //----------------------------------------------------------------------
    // axes

    public int getAxesCount() {
        return m_axes.getSize();
    }

    /** The set of axes at index, made when there is none yet. */
    public AxesGroup getAxesImpl(int index) {
        // Reading an index beyond the list grows it. For example, index 2 with one set present
        // adds sets 1 and 2, each numbered by its position.
        while (index >= m_axes.getSize())
            m_axes.add(new AxesGroup(m_chart, m_axes.getSize()));
        return (AxesGroup) m_axes.getObject(index);
    }

    /**
     * A new set of axes for a reader, kept apart until setAxes places it. Its axes have no
     * gridlines and no automatic crossing until the file gives them.
     */
    public AxesGroup createAxesImpl(int index) {
        // The new set is not put into m_axes; only setAxes places it.
        AxesGroup axes = new AxesGroup(m_chart, index);
        // Goes over the set's three axes, 0 to 2, and turns off their gridlines and automatic
        // crossing.
        for (int t = 0; t < 3; ++t) {
            axes.getAxisImpl(t).m_majorGrid.m_bVisible = false;
            axes.getAxisImpl(t).m_scale.m_bAutoIntersection = false;
        }
        return axes;
    }

    /** Puts a set of axes in place at index, with the series of its plot groups. */
    public void setAxes(AxesGroup axes, int index) {
        // Fills any gap with new empty sets so that a slot exists at index; an existing set at
        // that slot is replaced.
        while (m_axes.getSize() <= index)
            m_axes.add(new AxesGroup(m_chart, m_axes.getSize()));
        axes.setIndex(index);
        // Only the set at index 0 is marked primary.
        axes.setPrimary(index == 0);
        m_axes.setObject(index, axes);
        // Series of the placed groups that m_series does not hold yet are appended at its end. The
        // list is not renumbered here.
        for (int g = 0; g < axes.getPlotGroupCount(); ++g) {
            PlotGroup pg = axes.getPlotGroupImpl(g);
            for (int s = 0; s < pg.getSeriesCount(); ++s)
                if (m_series.find(pg.getSeriesImpl(s)) < 0)
                    m_series.add(pg.getSeriesImpl(s));
        }
    }

    public int getYAxisCount() {
        // The primary set always counts; another set counts only when it has plot groups. For
        // example, two sets with the second one empty give 1.
        int count = 0;
        for (int i = 0; i < getAxesCount(); ++i)
            if (i == 0 || !getAxesImpl(i).isPlotGroupsEmpty())
                count++;
        return count;
    }

    /**
     * Sets the number of sets of axes (1 or 2). Going down to one moves the series of the
     * secondary axes to the primary ones.
     */
    public void setAxesCountExtended(int count, boolean refresh) {
        // Any count below 1 becomes 1, so the primary axes always stay.
        if (count < 1)
            count = 1;
        // Creates sets up to count - 1, so the method can also raise the count from 1 to 2.
        getAxesImpl(count - 1);
        // Removes sets from the end. Each series of a removed set goes to the primary set, into a
        // group of the same type through addSeriesToPlotGroup.
        while (m_axes.getSize() > count) {
            AxesGroup last = (AxesGroup) m_axes.getObject(m_axes.getSize() - 1);
            AxesGroup first = getAxesImpl(0);
            // The inner loops always take element 0 because removeSeries and removePlotGroup
            // shrink the lists. The loops end only if those calls really remove the element.
            while (last.getPlotGroupCount() > 0) {
                PlotGroup pg = last.getPlotGroupImpl(0);
                while (pg.getSeriesCount() > 0) {
                    ChartSeries s = pg.getSeriesImpl(0);
                    pg.removeSeries(s);
                    first.addSeriesToPlotGroup(s, pg.getType());
                }
                last.removePlotGroup(pg);
            }
            m_axes.delete(m_axes.getSize() - 1, 1);
        }
        // Refreshing is optional, so a caller making several changes can refresh the axes once at
        // the end.
        if (refresh)
            refreshAxes();
    }

    /** All plot groups of all sets of axes; with bPlottable only those with visible series. */
    public ObjectList getPlotGroups(boolean bPlottable) {
        ObjectList groups = new ObjectList(PlotGroup.class);
        for (int a = 0; a < getAxesCount(); ++a) {
            AxesGroup axes = getAxesImpl(a);
            for (int g = 0; g < axes.getPlotGroupCount(); ++g) {
                PlotGroup pg = axes.getPlotGroupImpl(g);
                // A group counts as plottable when it has at least one visible series. The result
                // lists groups by axes index, then in each set's order.
                if (!bPlottable || pg.getPlottableSeriesImpl(0) != null)
                    groups.add(pg);
            }
        }
        return groups;
    }

    PlotGroup getFirstPlotGroup() {
        // The plot-wide getters use this first group as the representative of all groups; it is
        // null when there are none.
        ObjectList groups = getPlotGroups(false);
        return groups.getSize() > 0 ? (PlotGroup) groups.getObject(0) : null;
    }

    public ObjectList getStockPlotGroups() {
        ObjectList groups = getPlotGroups(false);
        ObjectList stock = new ObjectList(PlotGroup.class);
        for (int i = 0; i < groups.getSize(); ++i)
            if (((PlotGroup) groups.getObject(i)).isStock())
                stock.add(groups.getObject(i));
        return stock;
    }

    public PlotGroup getFirstStockPlotGroup() {
        ObjectList stock = getStockPlotGroups();
        return stock.getSize() > 0 ? (PlotGroup) stock.getObject(0) : null;
    }

    /** Where the plot of a set of axes lies, in chart units. */
    public Rectangle2 getAxisLocation(int index) {
        // Index 0 returns the primary slot and any other index the secondary one. The live
        // rectangle is returned, not a copy.
        return m_axisLocations[index == 0 ? 0 : 1];
    }

    //----------------------------------------------------------------------
    // series

    public ObjectList getSeriesArray() {
        // Returns the live list, so changes by the caller affect the plot area itself.
        return m_series;
    }

    public int getSeriesCount() {
        return m_series.getSize();
    }

    public ChartSeries getSeriesImpl(int index) {
        // An index out of range gives null rather than an exception; removeSeries relies on this.
        return index >= 0 && index < m_series.getSize() ? (ChartSeries) m_series.getObject(index) : null;
    }

    /** A new series for a reader; it joins a plot group when the reader adds it. */
    public ChartSeries createSeries() {
        // The new series takes the current size as its index, so it is last in display order. It
        // belongs to no plot group yet.
        ChartSeries series = new ChartSeries(m_chart, m_series.getSize());
        series.resetToDefaults();
        m_series.add(series);
        return series;
    }

    /**
     * Takes series index out of its plot group and the list; the series after it move up and
     * keep their formats.
     */
    public void removeSeries(int index) {
        ChartSeries series = getSeriesImpl(index);
        if (series == null)
            return;
        // The series leaves its plot group before it leaves the list, so no group keeps a series
        // the plot area no longer holds.
        if (series.hasPlotGroup())
            series.removeFromPlotGroup();
        m_series.delete(index, 1);
        // Keeps each index equal to the list position. For example, removing index 1 of three
        // series leaves the former index 2 numbered 1.
        reorderSeriesIndexes();
        m_chart.refreshChartLegend();
    }

    /** Numbers the series by display order. */
    public void reorderSeriesIndexes() {
        for (int i = 0; i < m_series.getSize(); ++i)
            ((ChartSeries) m_series.getObject(i)).setIndex(i);
    }

    //----------------------------------------------------------------------
    // plot settings over all groups

    public boolean do3Dimensional() {
        // The first plot group decides; with no groups the plot is not 3-D.
        PlotGroup pg = getFirstPlotGroup();
        return pg != null && pg.do3Dimensional();
    }

    public boolean is3Dimensional() {
        return do3Dimensional();
    }

    public void set3Dimensional(boolean b3D, boolean refresh) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i)
            ((PlotGroup) groups.getObject(i)).set3D(b3D);
        if (refresh)
            refreshPlotLayout();
    }

    public ThreeDFormat getThreed() {
        return m_threed;
    }

    public BackDrop getWalls() {
        return m_walls;
    }

    public BackDrop getFloor() {
        return m_floor;
    }

    public boolean isStacked() {
        PlotGroup pg = getFirstPlotGroup();
        return pg != null && pg.isStacked();
    }

    public void setStacked(boolean stacked) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i)
            ((PlotGroup) groups.getObject(i)).setStacked(stacked);
        // Stacking changes the value range, so the automatic scales are worked out again.
        refreshAxes();
    }

    public boolean isPercent() {
        PlotGroup pg = getFirstPlotGroup();
        return pg != null && pg.doPercent();
    }

    public void setPercent(boolean percent) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i) {
            PlotGroup pg = (PlotGroup) groups.getObject(i);
            // Turning percent on also stacks every group, so that doPercent becomes true. Turning
            // it off leaves stacking as it is.
            pg.setPercent(percent);
            if (percent)
                pg.setStacked(true);
        }
        refreshAxes();
    }

    public boolean isVaryColors() {
        PlotGroup pg = getFirstPlotGroup();
        return pg != null && pg.isVaryColors();
    }

    public void setVaryColors(boolean vary) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i)
            ((PlotGroup) groups.getObject(i)).setVaryColors(vary);
        // Varied colours change the legend entries, so the legend is rebuilt.
        m_chart.refreshChartLegend();
    }

    public int getBarGapRatio() {
        PlotGroup pg = getFirstPlotGroup();
        // With no plot group this returns 150, the same as a new PlotGroup's gap width.
        return pg != null ? pg.getGapWidth() : 150;
    }

    public void setBarGapRatio(int ratio) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i)
            ((PlotGroup) groups.getObject(i)).setGapWidth(ratio);
    }

    public int getStartAngle() {
        PlotGroup pg = getFirstPlotGroup();
        // With no plot group the angle is 0.
        return pg != null ? pg.getStartAngle() : 0;
    }

    public void setStartAngle(int degrees) {
        ObjectList groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i)
            ((PlotGroup) groups.getObject(i)).setFirstSliceAngle(degrees);
    }

    public int getExplosion() {
        return m_iExplosion;
    }

    public void setExplosion(int percent) {
        m_iExplosion = percent;
    }

    public short getEmptyValuesType() {
        return m_sEmptyValuesType;
    }

    public void setEmptyValuesType(short type) {
        m_sEmptyValuesType = type;
        // The empty-cell mode changes the plotted values, so the chart data is invalidated.
        m_chart.invalidateData();
    }

    //----------------------------------------------------------------------
    // format API

    public BookViewInfo getFormat() {
        // The plot area's own format is the one held by its label.
        return m_label.getFormat();
    }

    /**
     * Sets the area, border and font of the plot; data label settings in the format go to the
     * labels of every series.
     */
    public void setFormat(BookViewInfo format) throws XmlParseException {
        m_label.setFormat(format);
        // Series data labels change only when the format defines a data label part, and only then
        // is the layout refreshed.
        if (format.dataLabel().isDefined()) {
            for (int i = 0; i < getSeriesCount(); ++i)
                getSeriesImpl(i).m_dataLabel.applyDataLabelPart(format.dataLabel());
            m_chart.refreshLayout();
        }
    }

    //----------------------------------------------------------------------
    // refresh

    /** Works out the automatic scales of all axes again. */
    void refreshAxes() {
        // Every set of axes is refreshed, including sets with no plot groups.
        for (int i = 0; i < getAxesCount(); ++i)
            getAxesImpl(i).refreshScale();
    }

    void refreshSeries() {
        m_chart.refreshChartLegend();
    }

    void refreshPlotLayout() {
        m_chart.refreshLayout();
    }

    void refreshAxesLayout() {
        refreshAxes();
        m_chart.refreshLayout();
    }
}
