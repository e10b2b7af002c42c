/*
 * Keeps the placement of a chart part: the inherited rectangle holds the place in chart units, and
 * the fields below keep a manual layout as fractions of the chart. Edits go through the inner
 * RWLocation view, whose setters clear the automatic flags, so setting any position or size makes
 * the part manual until init resets it. Setting X or Y makes the position absolute, and setting an
 * offset makes it relative to the automatic place; whichever setter ran last decides. Copies carry
 * the rectangle and every layout field.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.drawing.Rectangle2;

/**
 * Where a chart text, the legend or the plot area sits: automatic, or placed by hand. The
 * rectangle holds the position in chart units; a manual layout read from a file is kept as the
 * fractions of the chart it gives, either as edges or as offsets from the automatic place.
 */
public class ChartLocation extends Rectangle2 {
    /**
     * Both auto flags start true, and isAuto holds only while both stay set.
     */
    boolean m_bAutoLocation = true;
    boolean m_bAutoSize = true;
    /**
     * True when the last X or Y setter was an offset setter.
     */
    boolean m_bUsesOffset;
    boolean m_bInner;
    /**
     * Manual layout as fractions of the chart; m_dX and m_dY also hold the offsets when offsets
     * are in use.
     */
    double m_dX;
    double m_dY;
    double m_dWidth;
    double m_dHeight;
    double m_dXOffset;
    double m_dYOffset;

    public ChartLocation() {
    }

    @Override
    public ContextInstance newInstance(CopyContext c) {
        return new ChartLocation();
    }

    @Override
    public void copy(CopyTarget other, CopyContext c) {
        super.copy(other, c);
        // A plain Rectangle2 source copies only the rectangle and leaves the layout fields as they
        // are.
        if (other instanceof ChartLocation) {
            ChartLocation src = (ChartLocation) other;
            m_bAutoLocation = src.m_bAutoLocation;
            m_bAutoSize = src.m_bAutoSize;
            m_bUsesOffset = src.m_bUsesOffset;
            m_bInner = src.m_bInner;
            m_dX = src.m_dX;
            m_dY = src.m_dY;
            m_dWidth = src.m_dWidth;
            m_dHeight = src.m_dHeight;
            m_dXOffset = src.m_dXOffset;
            m_dYOffset = src.m_dYOffset;
        }
    }

    /**
     * Back to automatic position and size. With bKeepBounds the rectangle is kept.
     */
    public void init(boolean bKeepBounds) {
        m_bAutoLocation = true;
        m_bAutoSize = true;
        m_bUsesOffset = false;
        m_bInner = false;
        // All fractions go back to 0, so a later setRight or setBottom measures from an edge at 0.
        m_dX = m_dY = m_dWidth = m_dHeight = m_dXOffset = m_dYOffset = 0;
        if (!bKeepBounds)
            setBounds(0, 0, 0, 0);
    }

    public boolean isAutoLocation() {
        return m_bAutoLocation;
    }

    public boolean isAutoSize() {
        return m_bAutoSize;
    }

    /** Whether the manual position is an offset from the automatic one. */
    public boolean isUseOffset() {
        return m_bUsesOffset;
    }

    /** The offset from the automatic position, in the units of the rectangle. */
    public app.drawing.Point2 getOffset() {
        app.drawing.Point2 p = new app.drawing.Point2();
        p.x = x;
        p.y = y;
        return p;
    }

    /** Whether nothing was placed by hand. */
    public boolean isAuto() {
        return m_bAutoLocation && m_bAutoSize;
    }

    /**
     * A view that reads and writes the manual layout; each call makes a new one.
     */
    public RWLocation getRWLocation() {
        return new RWLocation();
    }

    /**
     * The manual layout of a location, as fractions of the chart.
     */
    public class RWLocation {

        public boolean isAutoLocation() {
            return m_bAutoLocation;
        }

        public boolean isAutoSize() {
            return m_bAutoSize;
        }

        public boolean usesOffset() {
            return m_bUsesOffset;
        }

        public boolean isInner() {
            return m_bInner;
        }

        public void setInner(boolean inner) {
            m_bInner = inner;
        }

        public double getX() {
            return m_dX;
        }

        public void setX(double x) {
            m_dX = x;
            // Setting an absolute edge leaves offset mode; the size flag is untouched.
            m_bAutoLocation = false;
            m_bUsesOffset = false;
        }

        public double getY() {
            return m_dY;
        }

        public void setY(double y) {
            m_dY = y;
            m_bAutoLocation = false;
            m_bUsesOffset = false;
        }

        public double getXOffset() {
            return m_dXOffset;
        }

        public void setXOffset(double x) {
            m_dXOffset = x;
            // The offset is mirrored into m_dX, so getX and setRight read the same value in either
            // mode.
            m_dX = x;
            m_bAutoLocation = false;
            m_bUsesOffset = true;
        }

        public double getYOffset() {
            return m_dYOffset;
        }

        public void setYOffset(double y) {
            m_dYOffset = y;
            m_dY = y;
            m_bAutoLocation = false;
            m_bUsesOffset = true;
        }

        public double getWidth() {
            return m_dWidth;
        }

        public void setWidth(double w) {
            m_dWidth = w;
            m_bAutoSize = false;
        }

        public double getHeight() {
            return m_dHeight;
        }

        public void setHeight(double h) {
            m_dHeight = h;
            m_bAutoSize = false;
        }

        /** Sets the right edge; the width is taken from the left edge. */
        public void setRight(double right) {
            // Uses the current left edge, so X must be set first; X 0.1 then a right edge of 0.6
            // gives a width of 0.5. Going through setWidth also clears the automatic size.
            setWidth(right - m_dX);
        }

        /** Sets the bottom edge; the height is taken from the top edge. */
        public void setBottom(double bottom) {
            // The same rule holds for the top edge: Y 0.2 then a bottom edge of 0.9 gives a height
            // of 0.7.
            setHeight(bottom - m_dY);
        }
    }
}
