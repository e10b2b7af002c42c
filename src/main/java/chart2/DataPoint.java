package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.SortOptions;
import app.collation.Visitor;
import app.collation.XmlParseException;

/**
 * One point of a series. It uses the area, border, marker, explosion and label of its series
 * until it is given its own.
 */
public class DataPoint extends AbstractFilterRecord {
    ChartSeries series;
    int index;
    public DataLabel m_dataLabel;
    public LegendItem m_legendItem;
    // own formats, or null to use the series'
    BackDrop m_backDrop;
    Marker m_marker;
    int m_iExplosion = -1;
    Boolean m_invertNegative;
    boolean m_bAxis1 = true;
    boolean m_bAxis2 = true;

    DataPoint(ChartSeries series, int index) {
        this.series = series;
        this.index = index;
    }

    protected DataPoint(DataPoint src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new DataPoint(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        DataPoint src = (DataPoint) target;
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        index = src.index;
        m_dataLabel = (DataLabel) ChartUtils.clone(src.m_dataLabel, context);
        m_legendItem = (LegendItem) ChartUtils.clone(src.m_legendItem, context);
        m_backDrop = (BackDrop) ChartUtils.clone(src.m_backDrop, context);
        m_marker = (Marker) ChartUtils.clone(src.m_marker, context);
        m_iExplosion = src.m_iExplosion;
        m_invertNegative = src.m_invertNegative;
        m_bAxis1 = src.m_bAxis1;
        m_bAxis2 = src.m_bAxis2;
        super.sharedCopy(target, context);
    }

    /** Points sort by their X value, then by index. */
    @Override
    public int compare(CopyTarget target, SortOptions opt) {
        DataPoint other = (DataPoint) target;
        double x1 = getXValue();
        double x2 = other.getXValue();
        if (x1 != x2)
            return x1 < x2 ? -1 : 1;
        return Integer.compare(index, other.index);
    }

    /** Makes the point's label and legend entry. */
    void initialize() {
        m_dataLabel = new DataLabel(this);
        m_legendItem = new LegendItem(series, index);
    }

    public int getIndex() {
        return index;
    }

    public short getSeriesType() {
        return series.getType();
    }

    private PlotValue getPlotValue() {
        PlotValues values = series.getPlotValues(true);
        for (int i = 0; i < values.getValueCount(); ++i)
            if (values.getValue(i).getIndex() == index)
                return values.getValue(i);
        values = series.getPlotValues(false);
        if (values != null)
            for (int i = 0; i < values.getValueCount(); ++i)
                if (values.getValue(i).getIndex() == index)
                    return values.getValue(i);
        return null;
    }

    double getXValue() {
        PlotValue v = getPlotValue();
        return v != null ? v.getXValue() : index + 1;
    }

    /** Whether the point has a value that can be plotted on the axes it uses. */
    public boolean isPlottable() {
        PlotValue v = getPlotValue();
        return v != null && !Double.isNaN(v.getYValue()) && m_bAxis1 && m_bAxis2;
    }

    /** Points of a logarithmic scale need positive values to take part in a trend line. */
    boolean useForTrendLine() {
        return isPlottable()
                && (getPlotValue().getYValue() > 0 || !series.getYAxis().getScale().isLogarithmic())
                && (getXValue() > 0 || !series.getXAxis().getScale().isLogarithmic());
    }

    /** Whether the point is plotted in the second plot of a pie of pie or bar of pie. */
    boolean doSecondaryValue() {
        PlotGroup pg = series.getPlotGroupImpl();
        return pg != null && pg.isBopPop() && pg.m_boppop.isSecondary(this);
    }

    /**
     * Records whether the plot group shows the point's direction on each axis; a point on an
     * axis that is not shown is not plotted.
     */
    void updateAxesFlags(boolean bAxis1, boolean bAxis2) {
        m_bAxis1 = bAxis1;
        m_bAxis2 = bAxis2;
    }

    public DataLabel getDataLabel() {
        return m_dataLabel;
    }

    //----------------------------------------------------------------------
    // own formats

    public boolean hasBackDrop() {
        return m_backDrop != null;
    }

    public boolean hasMarker() {
        return m_marker != null;
    }

    public boolean hasExplosion() {
        return m_iExplosion >= 0;
    }

    public boolean hasInvertNegative() {
        return m_invertNegative != null;
    }

    public boolean hasUniqueBackDrop() {
        return m_backDrop != null && !m_backDrop.isDefaultBackDropFormat(false);
    }

    public boolean hasUniqueMarker() {
        return m_marker != null;
    }

    public boolean hasUniqueExplosion() {
        return m_iExplosion >= 0 && m_iExplosion != series.getExplosion();
    }

    public boolean hasUniqueDataLabelType() {
        return m_dataLabel.hasStyle();
    }

    /** The area and border of the point, made from the series' on first use. */
    public BackDrop createBackDrop() {
        if (m_backDrop == null) {
            m_backDrop = new BackDrop(series.getChart());
            m_backDrop.m_fill.copy(series.m_backDrop.m_fill, null);
            m_backDrop.m_line.copy(series.m_backDrop.m_line, null);
        }
        return m_backDrop;
    }

    public BackDrop getBackDropImpl() {
        return m_backDrop != null ? m_backDrop : series.m_backDrop;
    }

    public void clearBackDrop() {
        m_backDrop = null;
    }

    public Marker createMarker() {
        if (m_marker == null) {
            m_marker = new Marker(series);
            m_marker.copy(series.m_marker, null);
        }
        return m_marker;
    }

    public Marker getMarker() {
        return m_marker != null ? m_marker : series.m_marker;
    }

    void clearMarker() {
        m_marker = null;
    }

    public int getExplosion() {
        return m_iExplosion >= 0 ? m_iExplosion : series.getExplosion();
    }

    public void setExplosion(int percent) {
        m_iExplosion = percent;
        series.refreshLayout(true);
    }

    public boolean isInvertNegative() {
        return m_invertNegative != null ? m_invertNegative.booleanValue() : series.isInvertNegative();
    }

    public void setInvertNegative(boolean bInvert) {
        m_invertNegative = Boolean.valueOf(bInvert);
        createBackDrop().m_fill.setInvertNegative(bInvert);
    }

    /** Drops the point's own area, border, marker and explosion. */
    public void clearFormat() {
        m_backDrop = null;
        m_marker = null;
        m_iExplosion = -1;
        m_invertNegative = null;
    }

    /** Back to the series' formats and label. */
    void resetDataPoint() {
        clearFormat();
        m_dataLabel.init();
        m_legendItem.reset();
    }

    //----------------------------------------------------------------------
    // format API

    public BookViewInfo getFormat() throws XmlParseException {
        BookViewInfo format = new BookViewInfo(series.getChart());
        getBackDropImpl().applyFormat(format, series.getDefaultFillColorPaletteIndex(), 9,
                series.getDefaultPenColorPaletteIndex(), series.getAutoLineWidth());
        getMarker().applyFormat(format, series.getIndex());
        return format;
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        format.values2Indexes();
        if (format.fill().isDefined() || format.line().isDefined())
            createBackDrop().applyFillFormat(format);
        if (format.marker().isDefined())
            createMarker().applyFormat(format);
        m_dataLabel.applyFormat(format);
        series.refreshPlot();
        series.refreshLayout(true);
    }

    void applyTypeChange(short typeOld, short typeNew, boolean bRefreshData) {
        m_dataLabel.applyTypeChange(typeOld, typeNew, bRefreshData);
    }

    //----------------------------------------------------------------------
    // state

    void accept(Visitor v) {
        v.visit(this);
        m_dataLabel.accept(v);
        m_legendItem.accept(v);
    }

    void invalidate() {
        m_dataLabel.invalidate();
        m_legendItem.invalidate();
    }

    void updateFormatting() {
        m_dataLabel.updateFormatting();
        m_legendItem.updateFormatting();
    }

    void finishFormatting() {
        m_dataLabel.finishFormatting();
        m_legendItem.finishFormatting();
    }
}
