/*
 * Serves two roles, told apart by point. At series level (point null) m_style is made in the
 * constructor and kept non-null; hasStyle, clearStyle and init rely on that. At point level
 * m_style and m_label start null, and reads fall through to the series' DataLabel via
 * series.m_dataLabel. The first write to a point's label goes through createStyle or
 * createLabelImpl and gives the point its own copy. The format API reads the effective style and
 * text, and writes only the properties the range format defines.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.Visitor;
import app.collation.XmlParseException;

/**
 * The data labels of a series, or the label of one data point. A point's label uses the style
 * and text format of its series' labels until it is given its own.
 */
public class DataLabel extends LabelHolder {
    // the point whose label this is, or null for the series' labels
    DataPoint point;
    /**
     * Non-null at series level; null at point level until createStyle is called.
     */
    DataLabelStyle m_style;
    /**
     * Made only when getLeaderLines is first called.
     */
    ChartLine m_leaderLines;

    DataLabel(ChartSeries series) {
        this.series = series;
        m_style = new DataLabelStyle();
    }

    DataLabel(DataPoint point) {
        this.series = point.series;
        this.point = point;
    }

    protected DataLabel(DataLabel src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new DataLabel(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        DataLabel src = (DataLabel) target;
        // The point is mapped to its copy when one was made, while style and leader lines are
        // cloned as new objects; the base class copies the rest after that.
        point = (DataPoint) ChartUtils.getDstCopy(src.point, context);
        m_style = (DataLabelStyle) ChartUtils.clone(src.m_style, context);
        m_leaderLines = (ChartLine) ChartUtils.clone(src.m_leaderLines, context);
        super.sharedCopy(target, context);
    }

    /** Back to no labels. */
    void init() {
        // Puts the style back to the same shape the constructors give: a fresh style at series
        // level, none at point level. Any label text is dropped.
        if (point == null)
            m_style = new DataLabelStyle();
        else
            m_style = null;
        m_label = null;
    }

    ChartImpl getChart() {
        return series.getChart();
    }

    /** The labels of the series this label belongs to. */
    private DataLabel getSeriesLabel() {
        return point != null ? series.m_dataLabel : this;
    }

    //----------------------------------------------------------------------
    // style

    public boolean hasStyle() {
        // At series level a style counts only once something is shown (type not 0); at point level
        // any style of its own counts, even one that hides the label.
        return point == null ? m_style.m_sType != 0 : m_style != null;
    }

    public DataLabelStyle getStyleImpl() {
        if (m_style != null)
            return m_style;
        return getSeriesLabel().getStyleImpl();
    }

    public DataLabelStyle getStyle() {
        return getStyleImpl();
    }

    /** The style of this label, made from the series' style on first use. */
    public DataLabelStyle createStyle() {
        // A new point style starts from the series' type, position and separator; the series'
        // hand-set text is not carried over.
        if (m_style == null) {
            m_style = new DataLabelStyle();
            DataLabelStyle base = getSeriesLabel().getStyleImpl();
            m_style.m_sType = base.m_sType;
            m_style.m_sPosition = base.m_sPosition;
            m_style.m_separator = base.m_separator;
        }
        return m_style;
    }

    void clearStyle() {
        // Only a point drops its style; the series level keeps its object and resets the fields,
        // so m_style stays non-null.
        if (point != null)
            m_style = null;
        else
            m_style.init();
    }

    /** Hides the label. */
    public void delete() {
        // Giving a point type 0 hides that one label while the series' labels stay shown.
        createStyle().m_sType = 0;
    }

    public void setPosition(short position) {
        createStyle().setPosition(position);
    }

    public void setSeparator(String separator) {
        createStyle().m_separator = separator;
    }

    /** Adds one of the show flags (1 series name, 2 category, 4 value, 8 percent, 16 size). */
    public void addShowType(short type) {
        DataLabelStyle style = createStyle();
        // Flags are ORed: a label showing the value (4) that is given the category (2) ends at 6.
        style.m_sType |= type;
    }

    //----------------------------------------------------------------------
    // text format

    public ChartText getLabelImpl() {
        if (m_label != null)
            return m_label;
        // A point without its own text format uses the series' one; the series level makes its own
        // on first call, so this never returns the series' null.
        if (point != null)
            return series.m_dataLabel.getLabelImpl();
        return createLabelImpl();
    }

    /** The lines leading from pie slices to their labels. */
    public ChartLine getLeaderLines() {
        if (m_leaderLines == null)
            m_leaderLines = new ChartLine(getChart());
        return m_leaderLines;
    }

    public short getSeriesType() {
        return series.getType();
    }

    //----------------------------------------------------------------------
    // format API

    public BookViewInfo getFormat() {
        // The type and position are the effective ones, so a point without its own style reports
        // its series' settings.
        BookViewInfo format = getLabelImpl().getFormat();
        format.dataLabel().setType(getStyleImpl().m_sType);
        format.dataLabel().setPosition(getStyleImpl().m_sPosition);
        return format;
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        format.values2Indexes();
        applyFormat(format);
        series.refreshLayout(true);
    }

    /** Takes over the defined label settings, area, border and font of a range format. */
    void applyFormat(BookViewInfo format) {
        BookViewInfo.DataLabelPart part = format.dataLabel();
        if (part.isDefined())
            applyDataLabelPart(part);
        // The label's text object is made only when the format defines a fill, line or font.
        if (format.fill().isDefined() || format.line().isDefined() || format.font().isDefined()) {
            ChartText label = createLabelImpl();
            label.applyFillFormat(format);
            label.applyFont(format, false);
        }
    }

    /**
     * Takes over the defined show flags, position and number format of a format's data label
     * settings.
     */
    void applyDataLabelPart(BookViewInfo.DataLabelPart part) {
        DataLabelStyle style = createStyle();
        if (part.isDefineProp(BookViewInfo.DataLabelPart.eType))
            style.m_sType = part.getType();
        if (part.isDefineProp(BookViewInfo.DataLabelPart.ePosition))
            style.m_sPosition = part.getPosition();
        ChartText label = null;
        // A label text is made only when the linked flag or a number format is defined.
        if (part.isDefineProp(BookViewInfo.DataLabelPart.eLinked)) {
            label = createLabelImpl();
            label.setValueFormatLinked(part.isLinked());
        }
        // Runs after the linked flag, and setValueFormatCode turns linking off: a format that
        // defines both linked true and the code "0.0" leaves the label unlinked with that format.
        if (part.isDefineProp(BookViewInfo.DataLabelPart.eNumberFormat) && part.getNumberFormat() != null) {
            if (label == null)
                label = createLabelImpl();
            label.setValueFormatCode(part.getNumberFormat());
        }
    }

    /**
     * A change of chart type drops positions the new type does not offer.
     */
    void applyTypeChange(short typeOld, short typeNew, boolean bRefreshData) {
        // Only a style of the label's own is reset; the position goes back to automatic (0)
        // whenever the type changes.
        if (typeOld != typeNew && m_style != null)
            m_style.m_sPosition = 0;
    }

    void accept(Visitor v) {
        // Visits this label before its text.
        v.visit(this);
        acceptLabel(v);
    }
}
