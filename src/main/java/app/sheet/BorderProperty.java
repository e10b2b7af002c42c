/*
 * Defines the border edges and line styles of a cell format as shared constants, with the calls
 * that read and set an edge's style and colour. Each edge constant carries a slot value, by which
 * the getters and setStyleAndColor find the edge. Each also carries a position handed out by
 * getNextPosition. Both diagonals name slot 6, so they share one style and one colour.
 */
package app.sheet;

import app.collation.NumberFormatBase;
import app.collation.PropertyHolder;
import app.drawing.ColorValue;

/**
 * The border part of a cell format. Each edge is a property of its own; its value is the slot
 * that holds the edge's style and colour, and the two diagonals share one slot, as a cell has a
 * single diagonal line with a flag per direction. The styles are the border line codes 0 to 13.
 */
public interface BorderProperty extends PropertyHolder
{
    /**
     * Slot values 0 to 5 differ, one per edge; both diagonals use 6, so the seven edges need only
     * slots 0 to 6.
     */
    public static final EProperty eBorderTop = new EProperty ((short) 0);
    public static final EProperty eBorderLeft = new EProperty ((short) 1);
    public static final EProperty eBorderBottom = new EProperty ((short) 2);
    public static final EProperty eBorderRight = new EProperty ((short) 3);
    public static final EProperty eBorderInsideHoriz = new EProperty ((short) 4);
    public static final EProperty eBorderInsideVert = new EProperty ((short) 5);
    public static final EProperty eBorderDiagUp = new EProperty ((short) 6);
    public static final EProperty eBorderDiagDown = new EProperty ((short) 6);

    /**
     * Each style wraps its code through NumberFormatBase; the codes run from 0 to 13 with no gaps,
     * and 0 is the no-line style.
     */
    public static final EStyle eBorderNone = new EStyle ((short) 0);
    public static final EStyle eBorderThin = new EStyle ((short) 1);
    public static final EStyle eBorderMedium = new EStyle ((short) 2);
    public static final EStyle eBorderDashed = new EStyle ((short) 3);
    public static final EStyle eBorderDotted = new EStyle ((short) 4);
    public static final EStyle eBorderThick = new EStyle ((short) 5);
    public static final EStyle eBorderDouble = new EStyle ((short) 6);
    public static final EStyle eBorderHair = new EStyle ((short) 7);
    public static final EStyle eBorderMediumDashed = new EStyle ((short) 8);
    public static final EStyle eBorderDashDot = new EStyle ((short) 9);
    public static final EStyle eBorderMediumDashDot = new EStyle ((short) 10);
    public static final EStyle eBorderDashDotDot = new EStyle ((short) 11);
    public static final EStyle eBorderMediumDashDotDot = new EStyle ((short) 12);
    public static final EStyle eBorderSlantedDashDot = new EStyle ((short) 13);

    /** The line style of an edge. */
    public EStyle getStyle (EProperty edge);

    /** The colour of an edge, as a palette index where the palette has one near enough. */
    public ColorValue getColorIndex (EProperty edge);

    /**
     * Sets both parts of one edge in one call; for either diagonal this sets the one shared slot.
     */
    public void setStyleAndColor (EProperty edge, EStyle style, ColorValue color);

    /**
     * An edge of a cell. Its position numbers the defined flag, its value the slot of the style
     * and colour.
     */
    public static final class EProperty extends PropertyHolder.EProperty
    {
        /**
         * Static, so every edge constant draws on this one counter, and positions count up from 0
         * in call order.
         */
        private static int nextIndex = 0;

        private final short value;

        EProperty (short value)
        {
            this.value = value;
        }

        /**
         * Returns the counter and then moves it on, so no two calls get the same position; nothing
         * in this class resets it.
         */
        @Override
        public int getNextPosition ()
        {
            return nextIndex++;
        }

        public short getValue ()
        {
            return value;
        }
    }

    /**
     * A border line style; its code is the style code of the file formats.
     */
    public static final class EStyle extends NumberFormatBase
    {
        EStyle (short code)
        {
            super (code);
        }
    }
}
