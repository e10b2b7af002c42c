/*
 * Models one chart axis of a set of axes. It owns a scale object whose class depends on the scale
 * type, along with a line, major and minor gridlines, two Tick records, tick labels and a title.
 * The constructor picks the starting scale from the axis type, and setScaleType later swaps in a
 * new scale object while carrying over the reverse-order and crossing flags. Changes that move the
 * layout, such as scale type and visibility, call chart.refreshLayout. Copying follows the
 * CopyContext protocol: sharedNewInstance builds a bare copy and sharedCopy fills it. Tick is a
 * small value class copied through its own copy constructor.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorThrower;
import app.collation.XmlParseException;

/**
 * An axis of a set of axes: X (0), Y (1) or Z (2). It has a scale of one of the four scale
 * types, its line, major and minor gridlines and tick marks, tick labels and a title.
 */
public class Axis extends AbstractFilterRecord {
    /**
     * Taken from axes.chart at construction. The setters that call refreshLayout check it for
     * null.
     */
    public ChartImpl chart;
    AxesGroup axes;
    short m_sType;
    public AxisScale m_scale;
    public SubLabel m_labels;
    public LineStyle m_line;
    public ChartLine m_majorGrid;
    public ChartLine m_minorGrid;
    public Tick m_majorTick;
    public Tick m_minorTick;
    public AxisTitle m_title;
    boolean m_bVisible = true;
    /**
     * setLengthRatio keeps this within 1 to 2000; the field itself is public and is not checked.
     */
    public int m_iLengthRatio = 100;
    public boolean m_bShowAdjacent = true;
    /**
     * Both Booleans stay null until set, which tells "not specified" apart from an explicit false.
     */
    Boolean m_bAxisAuto;
    Boolean m_bNoMultiLvlLbl;

    Axis(AxesGroup axes, short type) {
        this.axes = axes;
        this.chart = axes.chart;
        m_sType = type;
        // Maps axis type to scale type: X (0) gets a category scale (0), Y (1) a value scale (1),
        // and Z (2) a series scale (3).
        m_scale = createScale(type == 1 ? (short) 1 : type == 2 ? (short) 3 : (short) 0);
        m_labels = new SubLabel(chart);
        m_line = new LineStyle(8, 0);
        m_line.init();
        m_majorGrid = new ChartLine(chart);
        m_majorGrid.m_line.setAutoFormat(8, 0);
        m_majorGrid.m_line.init();
        m_minorGrid = new ChartLine(chart);
        m_minorGrid.m_line.setAutoFormat(8, 0);
        m_minorGrid.m_line.init();
        // Going by the Tick styles, major ticks start outside (3), minor ticks start as none (2),
        // and minor ticks carry no labels (position 0).
        m_majorTick = new Tick((short) 3);
        m_minorTick = new Tick((short) 2);
        m_minorTick.m_sLabelPosition = 0;
        m_title = new AxisTitle(this);
        // value axes show major gridlines by default
        m_majorGrid.m_bVisible = type == 1;
    }

    protected Axis(Axis src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new Axis(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        Axis src = (Axis) target;
        chart = (ChartImpl) ChartUtils.getDstCopy(src.chart, context);
        axes = (AxesGroup) ChartUtils.getDstCopy(src.axes, context);
        m_sType = src.m_sType;
        m_scale = (AxisScale) ChartUtils.clone(src.m_scale, context);
        m_labels = (SubLabel) ChartUtils.clone(src.m_labels, context);
        m_line = (LineStyle) ChartUtils.clone(src.m_line, context);
        m_majorGrid = (ChartLine) ChartUtils.clone(src.m_majorGrid, context);
        m_minorGrid = (ChartLine) ChartUtils.clone(src.m_minorGrid, context);
        // Ticks are copied by value with new Tick rather than cloned through the context, which
        // keeps their default style as well.
        m_majorTick = new Tick(src.m_majorTick);
        m_minorTick = new Tick(src.m_minorTick);
        m_title = (AxisTitle) ChartUtils.clone(src.m_title, context);
        m_bVisible = src.m_bVisible;
        m_iLengthRatio = src.m_iLengthRatio;
        m_bShowAdjacent = src.m_bShowAdjacent;
        m_bAxisAuto = src.m_bAxisAuto;
        m_bNoMultiLvlLbl = src.m_bNoMultiLvlLbl;
        super.sharedCopy(target, context);
    }

    /** 0 X, 1 Y, 2 Z. */
    public short getType() {
        return m_sType;
    }

    /** The index of the set of axes: 0 primary, 1 secondary. */
    public int getIndex() {
        // Needs axes set, as it always is after either constructor.
        return axes.getIndex();
    }

    public AxesGroup getAxes() {
        return axes;
    }

    /** Whether the axis runs up the plot: Y axes, and X axes of bar charts. */
    public boolean isVertical() {
        boolean bar = axes.getPlotGroupCount() > 0 && axes.getPlotGroupImpl(0).getType() == 4;
        // Example: with a type 4 first plot group, the Y axis gives false and the X axis gives
        // true. Otherwise only Y is vertical. A Z axis is never vertical.
        return m_sType == 1 ? !bar : (m_sType == 0 && bar);
    }

    //----------------------------------------------------------------------
    // scale

    private AxisScale createScale(short type) {
        // Any type other than 1, 2 or 3, including 0, gives a category scale.
        switch (type) {
        case 1:
            return new ValueScale(this);
        case 2:
            return new TimeScale(this);
        case 3:
            return new SeriesScale(this);
        default:
            return new CategoryScale(this);
        }
    }

    public AxisScale getScale() {
        return m_scale;
    }

    /**
     * Changes the scale type (0 category, 1 value, 2 time, 3 series); the order and crossing
     * settings are kept.
     */
    public void setScaleType(short type) throws XmlParseException {
        // Types outside 0 to 3 are rejected through ErrorThrower before the scale is touched.
        if (type < 0 || type > 3)
            ErrorThrower.throwBadArgument();
        // Asking for the current type changes nothing, so the scale keeps all its settings and no
        // layout refresh happens.
        if (m_scale.getType() != type) {
            AxisScale old = m_scale;
            // The new scale starts from its own defaults; only the three flags below are carried
            // over from the old one.
            m_scale = createScale(type);
            m_scale.m_bReverseOrder = old.m_bReverseOrder;
            m_scale.m_bCrossMax = old.m_bCrossMax;
            m_scale.m_bAutoIntersection = old.m_bAutoIntersection;
            // Recomputes the new scale's automatic values from the data before the layout is
            // refreshed.
            m_scale.updateData();
            if (chart != null)
                chart.refreshLayout();
        }
    }

    public boolean isTimeScale() {
        return m_scale.getType() == 2;
    }

    public boolean isValueScale() {
        return m_scale.getType() == 1;
    }

    public CategoryScale getCategoryScale() throws XmlParseException {
        // The checked getters report a wrong scale class through ErrorThrower, while the Impl
        // getters below return null instead.
        if (!(m_scale instanceof CategoryScale))
            ErrorThrower.throwBadArgument();
        return (CategoryScale) m_scale;
    }

    public CategoryScale getCategoryScaleImpl() {
        return m_scale instanceof CategoryScale ? (CategoryScale) m_scale : null;
    }

    public ValueScale getValueScale() throws XmlParseException {
        if (!(m_scale instanceof ValueScale))
            ErrorThrower.throwBadArgument();
        return (ValueScale) m_scale;
    }

    public ValueScale getValueScaleImpl() {
        return m_scale instanceof ValueScale ? (ValueScale) m_scale : null;
    }

    public TimeScale getTimeScale() throws XmlParseException {
        if (!(m_scale instanceof TimeScale))
            ErrorThrower.throwBadArgument();
        return (TimeScale) m_scale;
    }

    public TimeScale getTimeScaleImpl() {
        return m_scale instanceof TimeScale ? (TimeScale) m_scale : null;
    }

    public SeriesScale getSeriesScale() throws XmlParseException {
        if (!(m_scale instanceof SeriesScale))
            ErrorThrower.throwBadArgument();
        return (SeriesScale) m_scale;
    }

    public SeriesScale getSeriesScaleImpl() {
        return m_scale instanceof SeriesScale ? (SeriesScale) m_scale : null;
    }

    //----------------------------------------------------------------------
    // parts

    public SubLabel getLabels() {
        return m_labels;
    }

    public ChartTitle getTitle() {
        return m_title;
    }

    public ChartLine getMajorGrid() {
        return m_majorGrid;
    }

    public ChartLine getMinorGrid() {
        return m_minorGrid;
    }

    public Tick getMajorTick() {
        return m_majorTick;
    }

    public Tick getMinorTick() {
        return m_minorTick;
    }

    public void setMajorTickStyle(short style) {
        m_majorTick.m_sStyle = style;
    }

    public void setMinorTickStyle(short style) {
        m_minorTick.m_sStyle = style;
    }

    public void setTickLabelPosition(short position) {
        m_majorTick.m_sLabelPosition = position;
    }

    public boolean isDefaultLineFormat() {
        return m_line.isDefault();
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        // Changing visibility refreshes the layout; setLengthRatio does not.
        m_bVisible = visible;
        if (chart != null)
            chart.refreshLayout();
    }

    /** The width of a 3-D axis's depth relative to its length, in percent. */
    public int getLengthRatio() {
        return m_iLengthRatio;
    }

    public void setLengthRatio(int ratio) throws XmlParseException {
        // For example, 0 and 2001 are rejected, while 1 and 2000 are accepted.
        if (ratio < 1 || ratio > 2000)
            ErrorThrower.throwBadArgument();
        m_iLengthRatio = ratio;
    }

    /** Whether the category axis chooses between text and date scales by itself. */
    public void setAxisAuto(boolean auto) {
        // Once set it is always non-null, since this class never sets it back to null.
        m_bAxisAuto = Boolean.valueOf(auto);
    }

    /** Whether the scale type is chosen automatically; null when a file did not say. */
    public Boolean getAxisAuto() {
        return m_bAxisAuto;
    }

    public void setNoMultiLvlLbl(boolean value) {
        m_bNoMultiLvlLbl = Boolean.valueOf(value);
    }

    /** Whether labels of several levels are drawn flat; null when a file did not say. */
    public Boolean getNoMultiLvlLbl() {
        return m_bNoMultiLvlLbl;
    }

    /**
     * The axis line as a shape format with no fill; each call makes a new view.
     */
    public format.LineFillFormat getRWLine() {
        // The view reads and writes m_line live, so setAuto or setShadow through it change the
        // axis line itself. The fill is always reported unused and null.
        return new format.LineFillFormat() {
            public boolean isFillUsed() { return false; }
            public boolean isLineUsed() { return true; }
            public drawing.Fill getFill() { return null; }
            public app.drawing.Pen getPen() { return m_line.getRWPen(); }
            public boolean isDefaultFormat() { return m_line.isAuto(); }
            public boolean isShadow() { return m_line.isShadow(); }
            public void setAuto() { m_line.setAuto(); }
            public void setShadow(boolean shadow) { m_line.setShadow(shadow); }
        };
    }

    //----------------------------------------------------------------------
    // format API

    /** The line and tick label font of the axis. */
    public BookViewInfo getFormat() {
        // Takes the label format and overwrites its line part with this axis's line, so one object
        // carries both the font and the line.
        BookViewInfo format = m_labels.getFormat();
        format.line().readFrom(m_line);
        return format;
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        format.values2Indexes();
        // The line is written to m_line first, then the font goes to the labels.
        format.line().writeTo(m_line);
        m_labels.applyFont(format, false);
    }

    /**
     * Tick marks of an axis: style 0 cross, 1 inside, 2 none, 3 outside; label position 0 none,
     * 1 low, 2 high, 3 next to the axis.
     */
    public static class Tick {
        short m_sStyle;
        /**
         * Labels start next to the axis (3); the Axis constructor sets the minor tick's position
         * to 0.
         */
        short m_sLabelPosition = 3;
        /**
         * Fixed at construction, so isDefaultStyle still compares against the starting style after
         * setMajorTickStyle or setMinorTickStyle.
         */
        final short m_sDefaultStyle;

        Tick(short style) {
            m_sStyle = style;
            m_sDefaultStyle = style;
        }

        Tick(Tick src) {
            // Copies all three fields, including the default style, so isDefaultStyle answers the
            // same on the copy.
            m_sStyle = src.m_sStyle;
            m_sLabelPosition = src.m_sLabelPosition;
            m_sDefaultStyle = src.m_sDefaultStyle;
        }

        /** Whether the tick marks have the style an axis starts with. */
        public boolean isDefaultStyle() {
            return m_sStyle == m_sDefaultStyle;
        }

        public short getStyle() {
            return m_sStyle;
        }

        public short getLabelPosition() {
            return m_sLabelPosition;
        }

        public void setLabelPosition(short position) {
            m_sLabelPosition = position;
        }
    }
}
