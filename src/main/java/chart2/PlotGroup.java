/*
 * Holds one chart type's series and settings on one set of axes. The series list is kept sorted,
 * and each series points back to its group through setPlotGroup. The plot-wide setters of PlotArea
 * call the setters here for every group. Pie-of-pie settings live in m_boppop, which uses its own
 * split type numbers; setSplitType and getBOPPOPSplitType translate to and from the chart XML
 * numbers. A copy rebuilds the series list from copies the plot area has already made, so the plot
 * area copies its series first.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;

/**
 * The series of one chart type on one set of axes, with the settings of that type: column and
 * bar gaps and overlap, stacking, pie angle and hole, bubble size, radar and surface options,
 * stock parts and the second plot of a pie of pie. Types: 0 column, 1 line, 2 area, 3 stepped
 * area, 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble, 10 pie of pie, 11 radar, 13 surface.
 */
public class PlotGroup extends AbstractFilterRecord {
    ChartImpl chart;
    /**
     * Null until setAxes is called; getAxesIndex then reports 0.
     */
    AxesGroup axes;
    short m_sType;
    /**
     * Kept sorted: addSeries sorts after each add, and refreshSeriesOrder sorts with explicit
     * options.
     */
    ObjectList m_series = new ObjectList(ChartSeries.class);
    public boolean m_bVaryColors;
    public boolean m_bStacked;
    public boolean m_bPercent;
    public boolean m_bClustered = true;
    public boolean m_b3D;
    /**
     * Gap between categories in percent, 150 by default; getGapWidth reads it.
     */
    public int m_iBarGapRatio = 150;
    /**
     * Column overlap in percent, written by setOverlap and read by getBarGapRatio.
     */
    public int m_iXGapRatio;
    public int m_iGapDepth = 150;
    public int m_iDoughnutPercent = 50;
    public int m_iStartAngle;
    public int m_iBubbleSize = 100;
    /**
     * Radar style: 0 is not drawn with lines, and any other value is (see usesLineDisplay).
     */
    public int m_nRadarStyle;
    public boolean m_bWireframe;
    public boolean m_bRadarAxisLabels = true;
    public boolean m_bSurfaceFill = true;
    public StockFormat m_stock;
    public ChartLine m_seriesLines;
    public BarOfPie m_boppop;

    PlotGroup(ChartImpl chart, short type) {
        this.chart = chart;
        m_sType = type;
        m_stock = new StockFormat(chart);
        m_seriesLines = new ChartLine(chart);
        m_boppop = new BarOfPie(this);
        // The second plot of a pie of pie starts as a pie, not a bar.
        m_boppop.m_bBarOfPie = false;
        // Varied colours start on only for pie, doughnut and pie of pie (types 6, 7 and 10).
        m_bVaryColors = isPieType(type);
    }

    protected PlotGroup(PlotGroup src, CopyContext context) {
        // Only the base state is set up here; sharedCopy fills in the rest.
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new PlotGroup(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        PlotGroup src = (PlotGroup) target;
        chart = (ChartImpl) ChartUtils.getDstCopy(src.chart, context);
        // The axes are mapped to their copy, not cloned; the set of axes that copies this group
        // owns it.
        axes = (AxesGroup) ChartUtils.getDstCopy(src.axes, context);
        m_sType = src.m_sType;
        m_bVaryColors = src.m_bVaryColors;
        m_bStacked = src.m_bStacked;
        m_bPercent = src.m_bPercent;
        m_bClustered = src.m_bClustered;
        m_b3D = src.m_b3D;
        m_iBarGapRatio = src.m_iBarGapRatio;
        m_iXGapRatio = src.m_iXGapRatio;
        m_iGapDepth = src.m_iGapDepth;
        m_iDoughnutPercent = src.m_iDoughnutPercent;
        m_iStartAngle = src.m_iStartAngle;
        m_iBubbleSize = src.m_iBubbleSize;
        m_nRadarStyle = src.m_nRadarStyle;
        m_bWireframe = src.m_bWireframe;
        m_bRadarAxisLabels = src.m_bRadarAxisLabels;
        m_bSurfaceFill = src.m_bSurfaceFill;
        // The stock and pie-of-pie parts are rebuilt for the copy. The new BarOfPie is owned by
        // this copy, not by the source group.
        m_stock = new StockFormat(chart);
        m_stock.copy(src.m_stock, context);
        m_seriesLines = (ChartLine) ChartUtils.clone(src.m_seriesLines, context);
        m_boppop = new BarOfPie(this);
        m_boppop.copy(src.m_boppop);
        // the series are copied by the plot area and put back through getDstCopy
        m_series = new ObjectList(ChartSeries.class);
        for (int i = 0; i < src.m_series.getSize(); ++i)
            m_series.add(ChartUtils.getDstCopy((ChartSeries) src.m_series.getObject(i), context));
        super.sharedCopy(target, context);
    }

    static boolean isPieType(short type) {
        // Pie (6), doughnut (7) and pie of pie (10).
        return type == 6 || type == 7 || type == 10;
    }

    public short getType() {
        return m_sType;
    }

    /** Changes the chart type of the group; a bar group (4) read from a file becomes one this way. */
    public void setType(short type) {
        // Only the type changes: other settings, including varied colours, keep their values.
        m_sType = type;
    }

    public AxesGroup getAxes() {
        return axes;
    }

    public void setAxes(AxesGroup axes) {
        this.axes = axes;
    }

    //----------------------------------------------------------------------
    // series

    public ObjectList getSeriesArray() {
        return m_series;
    }

    public int getSeriesCount() {
        return m_series.getSize();
    }

    public ChartSeries getSeriesImpl(int index) {
        // Unlike PlotArea.getSeriesImpl, there is no range check here.
        return (ChartSeries) m_series.getObject(index);
    }

    public ChartSeries getSeries(int index) {
        return getSeriesImpl(index);
    }

    /** The visible series at a position among the visible series. */
    public ChartSeries getPlottableSeriesImpl(int index) {
        // Counts only visible series. For example, with visibility false, true, true, index 0
        // gives the second series and index 1 the third. An index past the visible ones gives
        // null.
        int n = 0;
        for (int i = 0; i < getSeriesCount(); ++i) {
            ChartSeries s = getSeriesImpl(i);
            if (s.m_bVisible) {
                if (n == index)
                    return s;
                n++;
            }
        }
        return null;
    }

    /** Adds a series in display order. */
    public void addSeries(ChartSeries series) {
        // A series in another group leaves it first, so a series always belongs to one group at
        // most.
        if (series.hasPlotGroup() && series.getPlotGroupImpl() != this)
            series.removeFromPlotGroup();
        // A series already in the list is not added twice. The list is sorted after every add.
        if (m_series.find(series) < 0) {
            m_series.add(series);
            m_series.sort();
        }
        // The back pointer is set even when the series was already in the list.
        series.setPlotGroup(this);
    }

    boolean removeSeries(ChartSeries series) {
        int i = m_series.find(series);
        // When the series is not in the group, nothing changes and false is returned.
        if (i < 0)
            return false;
        m_series.delete(i, 1);
        // Clearing the back pointer keeps hasPlotGroup false for a series that has left the group.
        series.setPlotGroup(null);
        return true;
    }

    /** Sorts the series by display order again. */
    void refreshSeriesOrder(boolean bByIndex) {
        m_series.sort(new SeriesSortOptions(bByIndex));
    }

    //----------------------------------------------------------------------
    // type properties

    public boolean usesTrendLines() {
        // Trend lines are offered except for pie types, radar (11) and surface (13), and never for
        // stacked or 3-D groups.
        return !isPieType(m_sType) && m_sType != 11 && m_sType != 13 && !m_bStacked && !do3Dimensional();
    }

    public boolean isColumnOrBar() {
        return m_sType == 0 || m_sType == 4;
    }

    /** Line, radar and scatter series are drawn as lines with markers. */
    public boolean usesLineDisplay() {
        // Line (1) and scatter (8) always qualify; radar (11) only when its style is not 0.
        return m_sType == 1 || m_sType == 8 || (m_sType == 11 && m_nRadarStyle != 0);
    }

    /** Whether the group is a pie of pie or bar of pie. */
    public boolean isBopPop() {
        return m_sType == 10;
    }

    /**
     * Whether the values in one direction (X with bAxis2, else Y) are plotted. Every group plots
     * both: the categories of a group without X values stand in for them.
     */
    public boolean isDirectionVisible(boolean bAxis2) {
        return true;
    }

    public boolean do3Dimensional() {
        return m_b3D;
    }

    public boolean is3Dimensional() {
        return m_b3D;
    }

    public void set3D(boolean b3D) {
        m_b3D = b3D;
    }

    public boolean isStacked() {
        return m_bStacked;
    }

    public void setStacked(boolean stacked) {
        m_bStacked = stacked;
        // Removing stacking also clears percent, so doPercent never holds for an unstacked group.
        if (!stacked)
            m_bPercent = false;
    }

    /** Stacks the series of the group, or stops stacking them, and works out the scales again. */
    public void setStack(boolean stacked) {
        // Unlike setStacked, this also refreshes. The axes and the chart are checked for null
        // because a group may have neither yet.
        setStacked(stacked);
        if (axes != null)
            axes.refreshScale();
        if (chart != null)
            chart.refreshLayout();
    }

    public boolean isPercent() {
        return m_bPercent;
    }

    /** Whether the series are stacked to 100 percent. */
    public boolean doPercent() {
        // Both flags must be set: PlotArea.isPercent relies on this rather than on m_bPercent
        // alone.
        return m_bStacked && m_bPercent;
    }

    public void setPercent(boolean percent) {
        m_bPercent = percent;
    }

    public boolean isClustered() {
        return m_bClustered;
    }

    public void setClustered(boolean clustered) {
        m_bClustered = clustered;
    }

    public boolean isVaryColors() {
        return m_bVaryColors;
    }

    public void setVaryColors(boolean vary) {
        m_bVaryColors = vary;
    }

    public int getGapWidth() {
        return m_iBarGapRatio;
    }

    public void setGapWidth(int gap) {
        m_iBarGapRatio = gap;
    }

    /** The gap between the series of a category in percent: the overlap negated. */
    public int getBarGapRatio() {
        // Returns m_iXGapRatio, the overlap that setOverlap writes, not m_iBarGapRatio, which
        // getGapWidth returns.
        return m_iXGapRatio;
    }

    public int getGapDepth() {
        return m_iGapDepth;
    }

    /** The index of the set of axes the group is drawn on. */
    public int getAxesIndex() {
        // A group not yet on a set of axes reports the primary index 0.
        return axes != null ? axes.getIndex() : 0;
    }

    public void setGapDepth(int depth) {
        m_iGapDepth = depth;
    }

    /** Overlap of the columns in percent; the file gives it negated as a gap between series. */
    public void setOverlap(int overlap) {
        // The value is stored as given, with no negation.
        m_iXGapRatio = overlap;
    }

    public void setBubbleScale(int scale) {
        // Bubble size in percent, 100 by default.
        m_iBubbleSize = scale;
    }

    public int getBubbleSize() {
        return m_iBubbleSize;
    }

    public void setFirstSliceAngle(int angle) {
        m_iStartAngle = angle;
    }

    public int getStartAngle() {
        return m_iStartAngle;
    }

    public void setHoleSize(int percent) {
        // Doughnut hole size in percent, 50 by default.
        m_iDoughnutPercent = percent;
    }

    public int getDoughnutPercent() {
        return m_iDoughnutPercent;
    }

    //----------------------------------------------------------------------
    // stock

    /** Makes the group a stock chart: high-low lines shown and no line between points. */
    public void setStock() {
        // Shows the high-low lines and sets the line of every current series to none. A series
        // added later keeps its line.
        m_stock.m_highLowLines.setVisible(true);
        for (int i = 0; i < getSeriesCount(); ++i)
            getSeriesImpl(i).m_backDrop.m_line.setNone();
    }

    public ChartLine getStockDropLines() {
        return m_stock.m_dropLines;
    }

    public ChartLine getStockHighLowLines() {
        return m_stock.m_highLowLines;
    }

    public ChartLine getSeriesLines() {
        return m_seriesLines;
    }

    public BackDrop getStockUpBars() {
        return m_stock.m_upBars;
    }

    public BackDrop getStockDownBars() {
        return m_stock.m_downBars;
    }

    public void setUpDownBarsVisible(boolean visible) {
        m_stock.m_bOpenCloseBarsVisible = visible;
    }

    public boolean isUpDownBarsVisible() {
        return m_stock.m_bOpenCloseBarsVisible;
    }

    /** Whether the group is a line group with high-low lines or up and down bars. */
    boolean isStock() {
        // Only a line group (type 1) can be a stock group: it needs visible high-low lines or up
        // and down bars. Other types never count.
        return m_sType == 1 && (m_stock.m_highLowLines.isVisible() || m_stock.m_bOpenCloseBarsVisible);
    }

    //----------------------------------------------------------------------
    // pie of pie

    public void setBarOfPie(boolean bar) {
        m_boppop.m_bBarOfPie = bar;
    }

    public void setSecondPieSize(int percent) {
        m_boppop.m_iSizePercent = percent;
    }

    public void setAutoSplit(boolean auto) {
        m_boppop.m_bAutoSplit = auto;
    }

    /** Split types of the chart XML: 1 custom, 2 percent, 3 position, 4 value. */
    public void setSplitType(short type) {
        // A split type given explicitly always turns automatic splitting off. XML type 1 is stored
        // as 4, 2 as 3 and 4 as 2; 3 and any other value are stored as 1.
        m_boppop.m_bAutoSplit = false;
        switch (type) {
        case 1: m_boppop.m_sSplitType = 4; break;
        case 2: m_boppop.m_sSplitType = 3; break;
        case 4: m_boppop.m_sSplitType = 2; break;
        default: m_boppop.m_sSplitType = 1; break;
        }
    }

    public void setSplitPercent(int percent) {
        m_boppop.m_iSplitPercent = percent;
    }

    public void setSplitPosition(int position) {
        m_boppop.m_iSplitPosition = position;
    }

    public void setSplitValue(double value) {
        m_boppop.m_dSplitValue = value;
    }

    public void setCustomSplit(int pointIndex) {
        // Marking one custom split point also turns automatic splitting off and sets the stored
        // split type to 4.
        m_boppop.m_bAutoSplit = false;
        m_boppop.m_sSplitType = 4;
        m_boppop.setSplitCustom(pointIndex, true);
    }

    public boolean isCustomSplit(int pointIndex) {
        return m_boppop.isSplitCustom(pointIndex);
    }

    public boolean isBOPPOPAutoSplit() {
        return m_boppop.m_bAutoSplit;
    }

    public boolean isBOPPOPTypeBar() {
        return m_boppop.m_bBarOfPie;
    }

    /** The split type as the chart XML numbers it: 1 position, 2 value, 3 percent, 4 custom. */
    public short getBOPPOPSplitType() {
        // Reverses the stored numbering for reading: stored 2 gives 3, 3 gives 1, 4 gives 4, and 1
        // or any other value gives 2.
        switch (m_boppop.m_sSplitType) {
        case 2: return 3;
        case 3: return 1;
        case 4: return 4;
        default: return 2;
        }
    }

    public int getBOPPOPSizePercent() {
        return m_boppop.m_iSizePercent;
    }

    public int getBOPPOPSplitPercent() {
        return m_boppop.m_iSplitPercent;
    }

    public int getBOPPOPSplitPosition() {
        return m_boppop.m_iSplitPosition;
    }

    public double getBOPPOPSplitValue() {
        return m_boppop.m_dSplitValue;
    }
}
