/*
 * Holds a chart's model and keeps it in step with its data. The API accessors call validateData,
 * which reloads the series from the model source's data source only after invalidateData has
 * cleared the valid flag; the plain accessors return the parts as they stand. Changing the chart
 * type takes every series out of its plot group, adds it to a group of the new type and rebuilds
 * the legend. Copies go through sharedCopy or copy, which both end in copyParts; it clones the
 * parts and marks the data stale. A reentrant lock serves callers that take and release the model
 * around their work.
 */
package chart2;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import app.collation.AbstractFilterRecord;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.ErrorThrower;
import app.collation.GroupMember;
import app.collation.ObjectList;
import app.collation.TextBuffer;
import app.collation.ValueFormat;
import app.collation.Visitor;
import app.collation.XmlParseException;
import app.drawing.DrawingModel;
import app.drawing.Font;
import app.drawing.Palette;
import app.drawing.Rectangle2;
import app.model.PrintInfo;
import app.packaging.PartRelation;
import app.pivot.PivotTable;
import app.sheet.SpreadsheetResources;

/**
 * The model of a chart: the chart area label, the plot area with its axes, plot groups and
 * series, the legend and the title, the page setup and the size of the chart. The data comes
 * from the model source's data source; the parts of a chart file this model does not hold
 * (alternate content, pivot formats, data table, user shapes) are kept as they were read.
 */
public class ChartImpl extends AbstractFilterRecord implements GroupMember {
    /** Default size of a chart, in twips: 6 by 4 inches. */
    static final int kDefaultWidth = 8640;
    static final int kDefaultHeight = 5760;

    public ChartLabel m_label;
    public PlotArea m_plot;
    public Legend m_legend;
    public ChartTitle m_title;
    public PrintInfo m_printInfo;
    /**
     * Starts at the origin with the default 8640 by 5760 twips; copyParts replaces it with a new
     * rectangle rather than sharing the source's.
     */
    public Rectangle2 m_twipsCoordinates;
    /** The drawing of shapes on the chart, or null. */
    public DrawingModel m_drawing;

    /**
     * Supplies the data, palette, fonts and group. When it is null, getDataSource, getPalette and
     * getDefaultFont give null, makeFont returns its argument unchanged, and validateData does
     * nothing.
     */
    private ModelSource modelSource;
    /**
     * Fallback engine context; getGroup uses it only when the model source is missing or has no
     * group.
     */
    private EngineContext group;
    /**
     * The chart type code, where 5 is a combination (see isCombination); setChartType(short) never
     * stores a negative value.
     */
    private short m_sChartType;
    private final ReentrantLock lock = new ReentrantLock();
    private boolean m_bAntialiasing = true;
    private boolean m_bAllowFontScale = true;
    private boolean m_bAllowSelections = true;
    /**
     * False until loadFromDataSource finishes; invalidateData clears it so the next API access
     * reloads the series.
     */
    private boolean m_bDataValid;
    /**
     * Set while validateData loads, so an API call made from inside the load does not start a
     * second load.
     */
    private boolean m_bLoading;
    // parts kept as read
    private String alternateContent;
    private String pivotSourceText;
    private String pivotFmtsText;
    private String dTableText;
    private PartRelation userShapeRel;
    /**
     * Final, so copyParts replaces its contents in place, and a list handed out by
     * getUserShapesPic sees the copied relations.
     */
    private final ArrayList userShapesPic = new ArrayList();
    private PivotTable pivotSource;

    /**
     * The label, plot, legend and title stay null until init or a copy fills them.
     */
    public ChartImpl() {
        m_twipsCoordinates = new Rectangle2(0, 0, kDefaultWidth, kDefaultHeight);
        m_printInfo = new PrintInfo();
    }

    public ChartImpl(ModelSource source) {
        this();
        modelSource = source;
    }

    /**
     * Starts with an empty rectangle and new print info, which sharedCopy then fills through
     * copyParts; the model source and group are not taken from src.
     */
    protected ChartImpl(ChartImpl src, CopyContext context) {
        super(src, context);
        m_twipsCoordinates = new Rectangle2();
        m_printInfo = new PrintInfo();
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ChartImpl(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        ChartImpl src = (ChartImpl) target;
        super.sharedCopy(target, context);
        copyParts(src, context);
    }

    /**
     * Copies another chart's model into this one; the model source stays this chart's own.
     */
    public void copy(ChartImpl src, CopyContext context) {
        // A null source leaves this chart unchanged.
        if (src == null)
            return;
        src.setDstCopy(this, context);
        copyParts(src, context);
    }

    /**
     * Clones the label, plot, legend and title through the copy context and copies the print info
     * and size into new objects. The kept-as-read texts, user shape relations and pivot table are
     * taken by reference. It ends by invalidating the data, so the next API call reloads the
     * cloned series.
     */
    private void copyParts(ChartImpl src, CopyContext context) {
        m_sChartType = src.m_sChartType;
        m_label = (ChartLabel) ChartUtils.clone(src.m_label, context);
        m_plot = (PlotArea) ChartUtils.clone(src.m_plot, context);
        m_legend = (Legend) ChartUtils.clone(src.m_legend, context);
        m_title = (ChartTitle) ChartUtils.clone(src.m_title, context);
        m_printInfo.copy(src.m_printInfo);
        // A new rectangle, so resizing one chart never resizes the other.
        m_twipsCoordinates = new Rectangle2(src.m_twipsCoordinates);
        m_bAntialiasing = src.m_bAntialiasing;
        alternateContent = src.alternateContent;
        pivotSourceText = src.pivotSourceText;
        pivotFmtsText = src.pivotFmtsText;
        dTableText = src.dTableText;
        userShapeRel = src.userShapeRel;
        // Cleared and refilled rather than reassigned, because the field is final.
        userShapesPic.clear();
        userShapesPic.addAll(src.userShapesPic);
        pivotSource = src.pivotSource;
        invalidateData();
    }

    public void setGroup(EngineContext group) {
        this.group = group;
    }

    //----------------------------------------------------------------------
    // model source

    public ModelSource getModelSource() {
        return modelSource;
    }

    public void setModelSource(ModelSource source) {
        modelSource = source;
    }

    public PaletteHolder getDataSource() {
        return modelSource != null ? modelSource.getDataSource() : null;
    }

    public EngineContext getGroup() {
        // The model source's group wins; the stored group serves only when there is no source or
        // the source has no group.
        if (modelSource != null && modelSource.getGroup() != null)
            return modelSource.getGroup();
        return group;
    }

    public Palette getPalette() {
        return modelSource != null ? modelSource.getPalette() : null;
    }

    Font getDefaultFont() {
        return modelSource != null ? modelSource.getDefaultFont() : null;
    }

    Font makeFont(Font font) {
        return modelSource != null ? modelSource.makeFont(font) : font;
    }

    /** A localized string of the spreadsheet resources. */
    public String getRscString(int id) {
        EngineContext ctx = getGroup();
        // Gives null when no engine context is found, so callers must handle a missing string.
        return ctx != null ? SpreadsheetResources.getResources(ctx).getString(id) : null;
    }

    //----------------------------------------------------------------------
    // lock

    /** Takes the model lock; the same thread may take it again. */
    public void getLock() {
        lock.lock();
    }

    public void releaseLock() {
        // Each call unlocks once, and only on the thread that holds the lock: a thread that took
        // it twice must release it twice. A call from another thread is ignored instead of
        // throwing IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }

    //----------------------------------------------------------------------
    // set up

    /**
     * Makes the parts of a new chart. With bDefaults the chart is a column chart with a legend
     * on the right.
     */
    public void init(boolean bDefaults) {
        m_label = new ChartLabel(this);
        m_plot = new PlotArea(this);
        m_legend = new Legend(this);
        m_title = new ChartTitle(this);
        m_label.init(false);
        m_plot.m_label.init(true);
        m_legend.init(false);
        m_title.init(true);
        if (bDefaults) {
            m_sChartType = 0;
            // The column chart default is type 0 with one plot group of type 0 on the primary
            // axes.
            m_plot.getAxesImpl(0).makePlotGroup((short) 0);
            m_legend.m_bVisible = true;
        }
        // Marks the data stale, so the first API access loads the series from the data source.
        invalidateData();
    }

    //----------------------------------------------------------------------
    // chart type

    public short getChartType() {
        return m_sChartType;
    }

    /**
     * Records the chart type a reader found; the plot groups are already in place. A chart of
     * one type takes that of its plot group, which tells bars from columns.
     */
    public void setChartType(short type) {
        // A negative type falls back to 0. Except for a combination (5), the type of the first
        // plot group then replaces the given one; for example, a reader passing 0 stores the bar
        // type when the first group reports it.
        m_sChartType = type < 0 ? 0 : type;
        PlotGroup pg = m_plot != null && type != 5 ? m_plot.getFirstPlotGroup() : null;
        if (pg != null)
            m_sChartType = pg.getType();
    }

    /**
     * Changes the chart type: every series moves to a plot group of the new type on its axes.
     * A combination chart keeps the first half of the series as columns and draws the rest as
     * lines; chart types without axes put all series on the primary axes.
     */
    public void setChartType(short type, boolean bKeepFormats, boolean bRefresh) {
        // Returns early only when the type is unchanged and at least one plot group exists; with
        // no groups it goes on, so that a group of the type gets made.
        if (type == m_sChartType && m_plot.getPlotGroups(false).getSize() > 0)
            return;
        short oldType = m_sChartType;
        // Stacking, percent and 3-D are read from the old groups before those groups are removed,
        // so they can be applied to the new ones.
        boolean stacked = m_plot.isStacked();
        boolean percent = m_plot.isPercent();
        boolean b3D = m_plot.do3Dimensional();
        m_sChartType = type;
        boolean axes = usesAxes();
        ObjectList all = m_plot.getSeriesArray();
        // Each series' axes index is recorded before the groups are torn down. A series without a
        // plot group, or whose group has no axes, is recorded as 0, the primary axes.
        int[] axesIndexes = new int[all.getSize()];
        for (int i = 0; i < all.getSize(); ++i) {
            ChartSeries s = (ChartSeries) all.getObject(i);
            axesIndexes[i] = s.hasPlotGroup() && s.getPlotGroupImpl().getAxes() != null ? s.getAxesIndex() : 0;
        }
        for (int a = 0; a < m_plot.getAxesCount(); ++a) {
            AxesGroup group = m_plot.getAxesImpl(a);
            // Groups are removed from last to first, so a removal never shifts an index still to
            // be visited; each group is emptied of its series before it goes.
            for (int g = group.getPlotGroupCount(); g-- > 0; ) {
                PlotGroup pg = group.getPlotGroupImpl(g);
                while (pg.getSeriesCount() > 0)
                    pg.removeSeries(pg.getSeriesImpl(0));
                group.removePlotGroup(pg);
            }
        }
        // A chart type without axes keeps only the primary axes set.
        if (!axes)
            m_plot.setAxesCountExtended(1, false);
        int count = all.getSize();
        for (int i = 0; i < count; ++i) {
            ChartSeries series = (ChartSeries) all.getObject(i);
            short seriesType = type;
            // In a combination the first (count+1)/2 series become type 0 and the rest type 1;
            // with 5 series, indexes 0 to 2 are columns and 3 and 4 are lines.
            if (type == 5)
                seriesType = (short) (i < (count + 1) / 2 ? 0 : 1);
            // The recorded index is clamped to the axes that remain; for example, a series on the
            // secondary axes (1) goes to 0 once the axes were cut to one set.
            int axesIndex = axes ? Math.min(axesIndexes[i], m_plot.getAxesCount() - 1) : 0;
            m_plot.getAxesImpl(axesIndex).addSeriesToPlotGroup(series, seriesType);
            series.applyTypeChange(oldType, seriesType, bRefresh);
        }
        // With no series, one empty plot group is made, of type 0 for a combination.
        if (count == 0)
            m_plot.getAxesImpl(0).makePlotGroup(type == 5 ? 0 : type);
        ObjectList groups = m_plot.getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); ++i) {
            PlotGroup pg = (PlotGroup) groups.getObject(i);
            // Stacking and percent carry over except for types 6 to 10; 3-D carries over except
            // for types 8, 9 and 11.
            if (type != 6 && type != 7 && type != 8 && type != 9 && type != 10) {
                pg.setStacked(stacked);
                pg.setPercent(percent);
            }
            pg.set3D(b3D && type != 8 && type != 9 && type != 11);
        }
        // Without bKeepFormats, every moved series goes back to its default formatting.
        if (!bKeepFormats)
            for (int i = 0; i < count; ++i)
                ((ChartSeries) all.getObject(i)).resetToDefaults();
        // The legend is always rebuilt; the axes layout is refreshed only when bRefresh is set.
        refreshChartLegend();
        if (bRefresh)
            m_plot.refreshAxesLayout();
    }

    public boolean isCombination() {
        return m_sChartType == 5;
    }

    /** Pie, doughnut and pie of pie charts have no axes. */
    public boolean usesAxes() {
        return m_sChartType != 6 && m_sChartType != 7 && m_sChartType != 10;
    }

    /** Whether points are placed by the scale of the X axis. */
    public boolean usesScaleType() {
        return usesAxes();
    }

    /** Whether series can be put on secondary axes. */
    public boolean usesMultipleAxes() {
        return usesAxes() && m_sChartType != 13 && !m_plot.do3Dimensional();
    }

    public boolean usesSizeValues() {
        return m_sChartType == 9;
    }

    /** Whether the X values are numbers: scatter and bubble charts. */
    public boolean isXValueScale() {
        return m_sChartType == 8 || m_sChartType == 9;
    }

    /** Whether the legend lists points: a chart of one series whose points vary in colour. */
    boolean usesPointLegend() {
        return m_plot.getSeriesCount() == 1 && m_plot.isVaryColors();
    }

    //----------------------------------------------------------------------
    // API access

    public PlotArea getPlotAPI() {
        // The API accessors load the data first, so callers see series that match the data source;
        // getPlot skips the load.
        validateData();
        return m_plot;
    }

    public PlotArea getPlot() {
        return m_plot;
    }

    public Legend getLegendAPI() {
        validateData();
        return m_legend;
    }

    public Legend getLegend() {
        return m_legend;
    }

    public ChartTitle getTitleAPI() {
        return m_title;
    }

    public ChartTitle getTitle() {
        return m_title;
    }

    public PrintInfo getPrintInfo() {
        return m_printInfo;
    }

    /** The axis of a type (0 X, 1 Y, 2 Z) in the primary (0) or secondary (1) set. */
    public Axis getAxisAPI(short axisType, int axisGroup) throws XmlParseException {
        // Throws a bad-argument error for a type outside 0 to 2, for an axes set the plot lacks,
        // or for a chart type without axes. These checks run before any data is loaded.
        if (axisType < 0 || axisType > 2 || axisGroup < 0 || axisGroup >= m_plot.getAxesCount() || !usesAxes())
            ErrorThrower.throwBadArgument();
        validateData();
        return m_plot.getAxesImpl(axisGroup).getAxisImpl(axisType);
    }

    /** The series with the index. */
    public ChartSeries getSeriesAPI(int seriesIndex) throws XmlParseException {
        // Looks first for a series whose own index equals seriesIndex, then falls back to the
        // position. With series indexed 2, 5 and 7, asking for 5 gives the second, and asking for
        // 1 gives the series at position 1, also the one indexed 5.
        validateData();
        int count = m_plot.getSeriesCount();
        for (int i = 0; i < count; ++i) {
            ChartSeries s = m_plot.getSeriesImpl(i);
            if (s.getIndex() == seriesIndex)
                return s;
        }
        if (seriesIndex < 0 || seriesIndex >= count)
            ErrorThrower.throwBadArgument();
        return m_plot.getSeriesImpl(seriesIndex);
    }

    public DataPoint getDataPointAPI(int seriesIndex, int pointIndex) throws XmlParseException {
        ChartSeries series = getSeriesAPI(seriesIndex);
        // A point index is valid up to the larger of the stored point count and the count the plot
        // draws, so every drawn point can be reached even when fewer points are stored.
        if (pointIndex < 0 || pointIndex >= Math.max(series.getDataPointCount(), series.getPointCountForPlot()))
            ErrorThrower.throwBadArgument();
        return series.getDataPointImpl(pointIndex);
    }

    public TrendLine getTrendLineAPI(int seriesIndex, int trendIndex) throws XmlParseException {
        ChartSeries series = getSeriesAPI(seriesIndex);
        if (trendIndex < 0 || trendIndex >= series.getTrendLineCount())
            ErrorThrower.throwBadArgument();
        return series.getTrendLineImpl(trendIndex);
    }

    //----------------------------------------------------------------------
    // format API

    public BookViewInfo createFormat() {
        return new BookViewInfo(this);
    }

    public BookViewInfo getFormat() {
        // The chart's format is that of the chart area label.
        return m_label.getFormat();
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        m_label.setFormat(format);
    }

    //----------------------------------------------------------------------
    // data

    /** The chart takes its data again from its data source. */
    public void invalidateData() {
        // Only marks the data stale and calls updateDataCache(false) on every series; nothing is
        // reloaded until validateData runs.
        m_bDataValid = false;
        if (m_plot != null) {
            for (int i = 0; i < m_plot.getSeriesCount(); ++i)
                m_plot.getSeriesImpl(i).updateDataCache(false);
        }
    }

    /** The API sees the series the data has now: they are read again after the data changed. */
    private void validateData() {
        // Does nothing when the data is current, when a load is already running (a reentrant call
        // from inside loadFromDataSource), or when there is no data source.
        if (m_bDataValid || m_bLoading || getDataSource() == null)
            return;
        m_bLoading = true;
        try {
            loadFromDataSource();
        }
        finally {
            // Cleared even if the load throws, so a later call can try again; the valid flag then
            // stays false.
            m_bLoading = false;
        }
    }

    /**
     * Brings the series in line with the data source: one series for each data series, new ones
     * joining the plot group of the chart type, and each series reading its values.
     */
    public void loadFromDataSource() {
        PaletteHolder data = getDataSource();
        if (data == null || m_plot == null)
            return;
        int count = data.getSeriesCount();
        ObjectList series = m_plot.getSeriesArray();
        // Surplus series are removed from the end, each leaving its plot group first, so the
        // positions of the remaining series still match the data series.
        while (series.getSize() > count) {
            ChartSeries last = (ChartSeries) series.getObject(series.getSize() - 1);
            if (last.hasPlotGroup())
                last.removeFromPlotGroup();
            series.delete(series.getSize() - 1, 1);
        }
        while (series.getSize() < count) {
            ChartSeries s = new ChartSeries(this, series.getSize());
            series.add(s);
            // In a combination, a new series takes type 0 while the list size after adding it is
            // at most (count+1)/2. With count 3, the limit is 2: the series reaching sizes 1 and 2
            // get type 0, and the third gets type 1.
            short type = m_sChartType == 5 ? (short) (series.getSize() <= (count + 1) / 2 ? 0 : 1) : m_sChartType;
            m_plot.getAxesImpl(0).addSeriesToPlotGroup(s, type);
            // New series go on the primary axes and receive default formats before they read their
            // data.
            s.resetToDefaults();
        }
        for (int i = 0; i < series.getSize(); ++i) {
            ChartSeries s = (ChartSeries) series.getObject(i);
            // Any series still without a plot group joins one on the primary axes, of type 0 for a
            // combination.
            if (!s.hasPlotGroup())
                m_plot.getAxesImpl(0).addSeriesToPlotGroup(s, m_sChartType == 5 ? 0 : m_sChartType);
            s.loadFromDataSource();
        }
        m_plot.refreshAxes();
        refreshChartLegend();
        // Set last, so a failure during the load leaves the data marked stale.
        m_bDataValid = true;
    }

    /**
     * Called by a series when something changed: 0x30 its data or plot group, 0x600 its layout;
     * 0x800 asks for the change to reach the whole chart.
     */
    void updateSeriesFlags(int mask, int seriesIndex) {
        if ((mask & 0x30) != 0) {
            // With 0x800 the whole chart's data goes stale; otherwise only the given series drops
            // its cache, and nothing happens when getSeriesImpl gives null.
            if ((mask & 0x800) != 0)
                invalidateData();
            else {
                ChartSeries s = m_plot.getSeriesImpl(seriesIndex);
                if (s != null)
                    s.updateDataCache(false);
            }
        }
        // The model source is told of every change, whatever the mask.
        if (modelSource != null)
            modelSource.modified();
    }

    /**
     * The parts have moved or changed their format. The layout is the chart renderer's, which is
     * not rebuilt, so the model keeps none to drop.
     */
    void refreshLayout() {
    }

    /** Builds the legend entries again. */
    void refreshChartLegend() {
        if (m_legend == null || m_plot == null)
            return;
        // The entries are cleared, then added in series order. Each visible series adds one entry,
        // or one per point when the chart uses a point legend; hidden series add none.
        m_legend.clearItems();
        boolean points = usesPointLegend();
        for (int i = 0; i < m_plot.getSeriesCount(); ++i) {
            ChartSeries s = m_plot.getSeriesImpl(i);
            if (!s.m_bVisible)
                continue;
            if (points)
                s.addDataPointLegendItems(m_legend);
            else
                s.addLegendItem(m_legend);
        }
        // Trend line entries come from a second pass, so they follow all the series entries.
        for (int i = 0; i < m_plot.getSeriesCount(); ++i) {
            ChartSeries s = m_plot.getSeriesImpl(i);
            if (s.m_bVisible)
                s.addTrendLineLegendItems(m_legend);
        }
    }

    /** Makes the model ready to be written: data read, scales and legend worked out. */
    public void prepareForFile() {
        // The data is loaded first, so the axes scales and the legend are worked out from the
        // current series; each series then finishes its formatting.
        validateData();
        m_plot.refreshAxes();
        refreshChartLegend();
        for (int i = 0; i < m_plot.getSeriesCount(); ++i)
            m_plot.getSeriesImpl(i).finishFormatting();
    }

    public int getMaxDataPointCount() {
        int max = 0;
        // Only series in a plot group count; with none the result is 0.
        for (int i = 0; i < m_plot.getSeriesCount(); ++i)
            if (m_plot.getSeriesImpl(i).hasPlotGroup())
                max = Math.max(max, m_plot.getSeriesImpl(i).getPointCountForPlot());
        return max;
    }

    //----------------------------------------------------------------------
    // lists and text

    ObjectList createObjectList() {
        return new ObjectList(DataPoint.class);
    }

    ObjectList createErrorBarList() {
        return new ObjectList(ErrorBar.class);
    }

    ObjectList createPlottableSeriesList() {
        return new ObjectList(ChartSeries.class);
    }

    /** A new buffer for a series name. */
    TextBuffer getName() {
        return new TextBuffer();
    }

    /** Formats a value into buf with the number format, or as its plain text. */
    TextBuffer formatValue(CellValue value, ValueFormat format, TextBuffer buf) {
        // A null buf gets a new buffer; a null value returns the buffer as it is, without clearing
        // it.
        if (buf == null)
            buf = new TextBuffer();
        if (value == null)
            return buf;
        if (format != null)
            format.format(getGroup(), value, buf);
        else {
            // On the plain text path the buffer is cleared before the text goes in.
            buf.clear();
            value.getText(buf, getGroup());
        }
        return buf;
    }

    /** Every text of the chart. */
    private ArrayList<ChartText> collectTexts() {
        // The fixed texts come first: chart label, title, legend, plot label, then the labels and
        // title of all three axes in each axes set. The series add their texts through a visitor
        // that keeps only ChartText parts.
        final ArrayList<ChartText> texts = new ArrayList<ChartText>();
        texts.add(m_label);
        texts.add(m_title);
        texts.add(m_legend);
        texts.add(m_plot.m_label);
        for (int a = 0; a < m_plot.getAxesCount(); ++a) {
            AxesGroup axes = m_plot.getAxesImpl(a);
            for (int t = 0; t < 3; ++t) {
                texts.add(axes.getAxisImpl(t).m_labels);
                texts.add(axes.getAxisImpl(t).m_title);
            }
        }
        Visitor v = new Visitor() {
            public void visit(Object part) {
                if (part instanceof ChartText)
                    texts.add((ChartText) part);
            }
        };
        for (int i = 0; i < m_plot.getSeriesCount(); ++i)
            m_plot.getSeriesImpl(i).acceptVisitor(v);
        return texts;
    }

    /** The fonts of the chart's texts. */
    public ObjectList getFonts() {
        ObjectList fonts = new ObjectList(Font.class);
        for (ChartText text : collectTexts()) {
            Font f = text.m_font;
            // Each font is added once, as judged by ObjectList.find; a text with no font is
            // skipped.
            if (f != null && fonts.find(f) < 0)
                fonts.add(f);
        }
        return fonts;
    }

    public void setFontsAsUsed() {
        for (ChartText text : collectTexts())
            text.setFontsAsUsed();
    }

    /** Whether nothing was placed by hand. */
    public boolean isAutoLayout() {
        // True only when the plot area, legend and title all have automatic position and size; the
        // chart area label is not checked.
        return m_plot.m_label.m_location.isAuto() && m_legend.m_location.isAuto() && m_title.m_location.isAuto();
    }

    //----------------------------------------------------------------------
    // size

    public Rectangle2 getTwipsCoordinates() {
        return m_twipsCoordinates;
    }

    public void setTwipsDimensionsDefault() {
        // Only the size goes back to 6 by 4 inches; the position is kept.
        m_twipsCoordinates.setSize(kDefaultWidth, kDefaultHeight);
    }

    /**
     * The rectangle of a location in the units of the chart's twips coordinates. No layout is
     * kept, so the location's own rectangle is given.
     */
    public void modelCoordinatesToPixels(ChartLocation location, Rectangle2 bounds) {
        bounds.setBounds(location.x, location.y, location.width, location.height);
    }

    /** The binary records of a data table kept from a binary file; this model keeps none. */
    public ArrayList getDTableBiffs() {
        return new ArrayList();
    }

    //----------------------------------------------------------------------
    // view settings

    public boolean hasDrawing() {
        return m_drawing != null;
    }

    public boolean isAntialiasing() {
        return m_bAntialiasing;
    }

    public void setAllowFontScale(boolean allow) {
        m_bAllowFontScale = allow;
    }

    public void setAllowSelections(boolean allow) {
        m_bAllowSelections = allow;
    }

    //----------------------------------------------------------------------
    // parts kept as read

    public String getAlternateContent() {
        return alternateContent;
    }

    public void setAlternateContent(String text) {
        alternateContent = text;
    }

    public String getPivotSourceText() {
        return pivotSourceText;
    }

    public void setPivotSourceText(String text) {
        pivotSourceText = text;
    }

    public String getPivotFmtsText() {
        return pivotFmtsText;
    }

    public void setPivotFmtsText(String text) {
        pivotFmtsText = text;
    }

    public String getDTableTextText() {
        return dTableText;
    }

    public void setDTableTextText(String text) {
        dTableText = text;
    }

    public PartRelation getUserShapeRel() {
        return userShapeRel;
    }

    public void setUserShapeRel(PartRelation rel) {
        userShapeRel = rel;
    }

    /** The relations of the pictures among the user shapes. */
    public ArrayList getUserShapesPic() {
        return userShapesPic;
    }

    public PivotTable getPivotSource() {
        return pivotSource;
    }

    /** Makes the chart a pivot chart of the table; pivot charts are column charts. */
    public void setPivotSource(PivotTable table) {
        pivotSource = table;
        // Attaching a table makes the chart a column chart, keeping series formats and refreshing
        // the axes; a null table leaves the type as it is.
        if (table != null)
            setChartType((short) 0, true, true);
    }

    /** The name of the pivot table a binary file records, or null. */
    public String getPivotSourceRangeName4Biff() {
        return pivotSource != null ? pivotSource.getName() : null;
    }
}
