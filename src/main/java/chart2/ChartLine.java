/*
 * Models a chart line element as a visibility flag plus a LineStyle, and exposes it in two ways.
 * getFormat builds a fresh BookViewInfo for the format API on each call. The inner RWLineImpl is a
 * LineFillFormat view that works on the live LineStyle. Copies clone the LineStyle through the
 * copy context.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;
import drawing.Fill;
import app.drawing.Pen;
import format.LineFillFormat;

/**
 * A chart element drawn as a line only: gridlines, drop lines, high-low lines, series lines,
 * leader lines, trend lines and error bars. It has a visibility and a line format.
 */
public class ChartLine extends ChartPart {
    public LineStyle m_line;
    public boolean m_bVisible;

    public ChartLine(ChartImpl chart) {
        super(chart);
        m_line = new LineStyle();
    }

    protected ChartLine(ChartLine src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ChartLine(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        ChartLine src = (ChartLine) target;
        // Cloned rather than shared, so formatting a copy never changes the source line.
        m_line = (LineStyle) ChartUtils.clone(src.m_line, context);
        m_bVisible = src.m_bVisible;
        super.sharedCopy(target, context);
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        m_bVisible = visible;
    }

    /** Whether the line is hidden, and so left out of a file. */
    public boolean isDefaultFormat() {
        // A hidden line counts as default whatever its style; the shape view's isDefaultFormat
        // asks the style instead.
        return !m_bVisible;
    }

    /** The format of the line, for the format API. */
    public BookViewInfo getFormat() {
        BookViewInfo format = new BookViewInfo(chart);
        // A snapshot: changes to the returned format reach the line only through setFormat.
        format.line().readFrom(m_line);
        return format;
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        // The format's values are turned into indexes before they are written to the line style.
        format.values2Indexes();
        format.line().writeTo(m_line);
    }

    /**
     * A view that reads and writes this line as a shape format; each call makes a new one.
     */
    public RWLineImpl getRWLine() {
        return new RWLineImpl();
    }

    /**
     * The line as a shape format with no fill.
     */
    public class RWLineImpl implements LineFillFormat {

        /**
         * Setting visibility through this view changes the ChartLine itself.
         */
        public void setVisible(boolean visible) {
            ChartLine.this.setVisible(visible);
        }

        /**
         * A line has no fill, so fill is never in use and getFill gives null.
         */
        public boolean isFillUsed() {
            return false;
        }

        public boolean isLineUsed() {
            return true;
        }

        public Fill getFill() {
            return null;
        }

        public Pen getPen() {
            return m_line.getRWPen();
        }

        public boolean isDefaultFormat() {
            return m_line.isAuto();
        }

        public boolean isShadow() {
            return m_line.isShadow();
        }

        public void setAuto() {
            m_line.setAuto();
        }

        public void setShadow(boolean shadow) {
            m_line.setShadow(shadow);
        }
    }
}
