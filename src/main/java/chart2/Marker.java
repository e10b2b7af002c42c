/*
 * Holds one marker's settings and offers them in two ways. applyFormat reads or writes the
 * settings in bulk as the marker part of a range format. The RWMarkerImpl view works as a
 * line-and-fill shape format, and its fill and pen wrappers copy each change back into the marker
 * fields. A colour of -1 means automatic. An explicit style or colour clears m_bAuto, and an
 * automatic marker takes its style from the series index. Copying follows the collation pattern:
 * sharedNewInstance makes an empty instance, then sharedCopy fills it and points it at the copy of
 * the owning series.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.drawing.ColorValue;
import app.drawing.Pen;
import drawing.Fill;
import format.LineFillFormat;

/**
 * The marker of a line, scatter or radar series or of one of its points: automatic, or a style
 * (0 none, 1 square, 2 diamond, 3 triangle, 4 x, 5 star, 6 dot, 7 dash, 8 circle, 9 plus), a
 * size in points and foreground and background palette indexes (-1 automatic).
 */
public class Marker extends AbstractFilterRecord {
    /**
     * True while the marker follows the series' automatic look. An explicit style or colour clears
     * it, but a size change alone leaves it set.
     */
    public boolean m_bAuto = true;
    public short m_sStyle;
    public int m_iSize = 5;
    public int m_iForeground = -1;
    public int m_iBackground = -1;
    /**
     * The owning series. In a copy it is looked up through getDstCopy in the same CopyContext, so
     * it refers to the copied series.
     */
    ChartSeries series;

    public Marker(ChartSeries series) {
        this.series = series;
    }

    /**
     * Leaves every field at its initial value; sharedCopy fills them afterwards.
     */
    protected Marker(Marker src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new Marker(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        // The target passed in is the source: its values are read into this new instance.
        Marker src = (Marker) target;
        series = (ChartSeries) ChartUtils.getDstCopy(src.series, context);
        m_bAuto = src.m_bAuto;
        m_sStyle = src.m_sStyle;
        m_iSize = src.m_iSize;
        m_iForeground = src.m_iForeground;
        m_iBackground = src.m_iBackground;
        // The base class is copied only after this class's own fields are set.
        super.sharedCopy(target, context);
    }

    /**
     * The automatic style of the series at index: the styles 1 to 9 in turn.
     */
    static short getAutoStyle(int seriesIndex) {
        // Cycles through styles 1 to 9: index 0 gives 1, index 8 gives 9 and index 9 gives 1
        // again. A negative index would give 0 or less, because Java's % keeps the sign of the
        // dividend.
        return (short) (seriesIndex % 9 + 1);
    }

    /** Back to the automatic marker of the series at index. */
    void resetFormat(int seriesIndex) {
        m_bAuto = true;
        // The stored style matches what the automatic marker shows, so it stays correct if m_bAuto
        // is later cleared without a new style.
        m_sStyle = getAutoStyle(seriesIndex);
        m_iSize = 5;
        m_iForeground = -1;
        m_iBackground = -1;
    }

    boolean isDefaultFormat(int seriesIndex) {
        // Checks the values resetFormat sets, except the style, which an automatic marker takes
        // from the series index anyway.
        return m_bAuto && m_iSize == 5 && m_iForeground == -1 && m_iBackground == -1;
    }

    /** Adds this marker to a range format; automatic colours are the series' palette index. */
    void applyFormat(BookViewInfo format, int seriesIndex) {
        BookViewInfo.MarkerPart part = format.marker();
        part.setAuto(m_bAuto);
        // The format always receives the style that is actually drawn: for an automatic marker
        // that is the cycled style, not the stored m_sStyle.
        part.setStyle(m_bAuto ? getAutoStyle(seriesIndex) : m_sStyle);
        part.setSize(m_iSize);
        // Both colours fall back to the same automatic palette index of the series, so an
        // automatic marker gets one colour for fill and border.
        int auto = ChartUtils.getSeriesAutoPaletteIndex(seriesIndex, true);
        part.setForeground(m_iForeground == -1 ? auto : m_iForeground);
        part.setBackground(m_iBackground == -1 ? auto : m_iBackground);
    }

    /** Takes over the defined marker settings of a range format. */
    void applyFormat(BookViewInfo format) {
        BookViewInfo.MarkerPart part = format.marker();
        // An automatic marker in the format wins over the other parts, which are not read. The
        // colours go back to -1, while style and size keep their current values.
        if (part.isDefineProp(BookViewInfo.MarkerPart.eAuto) && part.isAuto()) {
            m_bAuto = true;
            m_iForeground = -1;
            m_iBackground = -1;
            return;
        }
        // Only the properties the format defines are taken over. A defined style, foreground or
        // background makes the marker explicit; a defined size alone does not.
        if (part.isDefineProp(BookViewInfo.MarkerPart.eStyle)) {
            m_sStyle = part.getStyle();
            m_bAuto = false;
        }
        if (part.isDefineProp(BookViewInfo.MarkerPart.eSize))
            m_iSize = part.getSize();
        if (part.isDefineProp(BookViewInfo.MarkerPart.eForeground)) {
            m_iForeground = part.getForeground();
            m_bAuto = false;
        }
        if (part.isDefineProp(BookViewInfo.MarkerPart.eBackground)) {
            m_iBackground = part.getBackground();
            m_bAuto = false;
        }
    }

    /**
     * A view that reads and writes this marker as a shape format; automatic colours are those of
     * the series at seriesIndex.
     */
    public RWMarkerImpl getRWMarker(int seriesIndex) {
        // Each call builds a new view. Its fill and line are set from the colours at that moment,
        // while isAuto, getStyle and getSize always read the marker fields directly.
        return new RWMarkerImpl(seriesIndex);
    }

    /**
     * The marker as a shape format: its fill is the background, its line the foreground.
     */
    public class RWMarkerImpl implements LineFillFormat {
        private final int seriesIndex;
        /**
         * Working copy of the background. The MarkerFill wrappers write to it, and takeFill copies
         * the result back.
         */
        private final FillFormat fill = new FillFormat();
        /**
         * Working copy of the foreground. The MarkerPen wrappers write to it, and takeLine copies
         * the result back.
         */
        private final LineStyle line = new LineStyle();

        RWMarkerImpl(int seriesIndex) {
            this.seriesIndex = seriesIndex;
            int auto = ChartUtils.getSeriesAutoPaletteIndex(seriesIndex, true);
            // An automatic background (-1) becomes an automatic fill; any other index becomes a
            // solid fill of that palette colour.
            if (m_iBackground == -1)
                fill.setAuto();
            else
                fill.setSolid(m_iBackground);
            // The line first gets the series' automatic colour and is then initialised. An
            // explicit foreground replaces only the colour afterwards.
            line.setAutoFormat(auto, 0);
            line.init();
            if (m_iForeground != -1)
                line.setColor(new ColorValue(m_iForeground, true));
        }

        public boolean isAuto() {
            return m_bAuto;
        }

        public short getStyle() {
            // Returns the drawn style, like applyFormat: the cycled automatic style while m_bAuto
            // is set, otherwise the stored style.
            return m_bAuto ? getAutoStyle(seriesIndex) : m_sStyle;
        }

        public void setStyle(short style) {
            // Setting a style always makes the marker explicit, even when the value equals the
            // automatic style.
            m_sStyle = style;
            m_bAuto = false;
        }

        public int getSize() {
            return m_iSize;
        }

        public void setSize(int size) {
            // Size is not part of the automatic look, so m_bAuto is left as it is.
            m_iSize = size;
        }

        public boolean isDefaultFormat() {
            // Looks only at the two colours; the style and the automatic flag do not count here.
            return m_iForeground == -1 && m_iBackground == -1;
        }

        public boolean isFillUsed() {
            return true;
        }

        public boolean isLineUsed() {
            return true;
        }

        /** The background; changes are taken over at once. */
        public Fill getFill() {
            // Every call wraps the same working fill, so several wrappers share one state. Each
            // setter copies the result back at once.
            return new MarkerFill(fill.getRWFill());
        }

        /** The foreground; changes are taken over at once. */
        public Pen getPen() {
            // Every call wraps the same working line. Its colour setters copy the result back at
            // once.
            return new MarkerPen(line.getRWPen());
        }

        public boolean isShadow() {
            return false;
        }

        /**
         * Resets only the marker fields. Style and size keep their values, and the working fill
         * and line of this view are not reset.
         */
        public void setAuto() {
            m_bAuto = true;
            m_iForeground = -1;
            m_iBackground = -1;
        }

        public void setShadow(boolean shadow) {
        }

        private void takeFill() {
            // An automatic fill maps back to -1; any other fill stores its fore colour as the
            // background index. For example, setSolid(12) gives m_iBackground 12 and clears
            // m_bAuto. Turning the fill automatic again gives -1 but does not set m_bAuto back.
            m_iBackground = fill.isAuto() ? -1 : fill.getForeColor();
            if (m_iBackground != -1)
                m_bAuto = false;
        }

        private void takeLine() {
            // Same rule for the border: an automatic line gives -1, otherwise the palette index of
            // its colour, which also clears m_bAuto.
            m_iForeground = line.isAuto() ? -1 : line.getColor().getIndex();
            if (m_iForeground != -1)
                m_bAuto = false;
        }

        private class MarkerFill implements Fill {
            private final Fill base;

            MarkerFill(Fill base) {
                this.base = base;
            }

            public boolean isAuto() { return base.isAuto(); }
            public boolean isTransparent() { return base.isTransparent(); }
            public boolean isSolid() { return base.isSolid(); }
            public boolean isPattern() { return base.isPattern(); }
            public boolean isGradient() { return base.isGradient(); }
            public com.selnotia.enums.GradientStops getGradientStops() { return base.getGradientStops(); }
            public String getGradientString() { return base.getGradientString(); }
            /**
             * Getters pass straight through to the base fill. Every setter first changes the base
             * and then calls takeFill, so the marker holds the new background at once.
             */
            public void setGradientString(String gradient) { base.setGradientString(gradient); takeFill(); }
            public int getForegroundColor() { return base.getForegroundColor(); }
            public int getBackgroundColor() { return base.getBackgroundColor(); }
            public int getPattern() { return base.getPattern(); }
            public void setSolid(int colorIndex) { base.setSolid(colorIndex); takeFill(); }
            public void setTransparent() { base.setTransparent(); takeFill(); }
            public void setPattern(int pattern, int fg, int bg) { base.setPattern(pattern, fg, bg); takeFill(); }
        }

        private class MarkerPen implements Pen {
            private final Pen base;

            MarkerPen(Pen base) {
                this.base = base;
            }

            public ColorValue getColor() { return base.getColor(); }
            public boolean isAuto() { return base.isAuto(); }
            public boolean isTransparent() { return base.isTransparent(); }
            public boolean isDefaultColor() { return base.isDefaultColor(); }
            public int getStyle() { return base.getStyle(); }
            public int getWidthEMUs() { return base.getWidthEMUs(); }
            public void setColor(ColorValue color) { base.setColor(color); takeLine(); }
            /**
             * These two setters change only the working pen. Neither calls takeLine, so nothing
             * reaches the marker fields.
             */
            public void setDefaultColor(ColorValue color) { base.setDefaultColor(color); }
            public void setTransparent() { base.setTransparent(); takeLine(); }
            public void setStyle(int lineStyle) { base.setStyle(lineStyle); takeLine(); }
            public void setWidthEMUs(int widthEmus) { base.setWidthEMUs(widthEmus); }
            public boolean isDefaultWidth() { return base.isDefaultWidth(); }
        }
    }
}
