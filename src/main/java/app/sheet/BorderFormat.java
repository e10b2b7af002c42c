/*
 * Stores a cell format's border settings as one style and one color per edge, in two parallel
 * seven-slot arrays indexed by the edge's getValue(). Numeric style codes become styles through
 * styleFromCode. Every setter also marks its edge as defined and changed through the inherited
 * property flags. Colors are either stored as given or, through setColor, forced opaque first, and
 * reading a color runs it through the inherited toPaletteIndex. getStyle returns null for an edge
 * until init() or a setter fills that slot.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.PropertyHolder;
import app.drawing.ColorValue;
import app.drawing.Palette;
import app.drawing.PaletteFormat;

import java.util.Arrays;

public class BorderFormat extends PaletteFormat implements BorderProperty {

    /**
     * Slot i holds the style of the edge whose getValue() is i.
     */
    private final EStyle[] borderStyles;
    /**
     * Each slot starts as ColorValue(0); compare reads a slot only when that edge's style is not
     * eBorderNone.
     */
    private final ColorValue[] colors;

    /**
     * Used by newInstance: the style array goes through CellRefs.shallowClone with the copy
     * context, and the colors go through CellRefs.clone.
     */
    protected BorderFormat(BorderFormat src, CopyContext ctc) {
        super(src, ctc);
        this.borderStyles = (EStyle[]) CellRefs.shallowClone(src.borderStyles, ctc);
        this.colors = CellRefs.clone(src.colors);
    }

    public BorderFormat(CellFormat owner) {
        super(owner);
        this.borderStyles = new EStyle[7];
        this.colors = new ColorValue[7];
        for (int i = 0; i < 7; ++i) {
            this.colors[i] = new ColorValue(0);
        }
    }

    public void init() {
        super.init();
        Arrays.fill(this.borderStyles, eBorderNone);
    }

    public ContextInstance newInstance(CopyContext ctc) {
        return new BorderFormat(this, ctc);
    }

    /**
     * Resets each edge listed here to eBorderNone with a fresh ColorValue(0). It goes through
     * setStyleAndColorIndex, so the color is stored without the opacity bits that setColor adds,
     * and each call marks its edge defined and changed.
     */
    public void clearAll() {
        this.setStyleAndColorIndex(eBorderBottom, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderDiagDown, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderDiagUp, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderInsideHoriz, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderInsideVert, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderLeft, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderRight, eBorderNone,
                new ColorValue(0));
        this.setStyleAndColorIndex(eBorderTop, eBorderNone,
                new ColorValue(0));
    }

    public void clear(BorderProperty.EProperty edge) {
        this.setStyleAndColorIndex(edge, eBorderNone, new ColorValue(0));
    }

    public ColorValue getColor(BorderProperty.EProperty edge) {
        ColorValue clr = colors[edge.getValue()];
        // The stored object itself is passed to toPaletteIndex and then returned, so the caller
        // and this format share one ColorValue and any change toPaletteIndex makes to it stays in
        // the format.
        toPaletteIndex(clr);
        return colors[edge.getValue()];
    }

    public ColorValue getColorIndex(BorderProperty.EProperty edge) {
        ColorValue clr = colors[edge.getValue()];
        toPaletteIndex(clr);
        return colors[edge.getValue()];
    }

    public EStyle getStyle(BorderProperty.EProperty edge) {
        return this.borderStyles[edge.getValue()];
    }

    /**
     * Reads the stored RGB without converting it and lets Palette.isPaletteColor decide.
     */
    public boolean isColorIndex(BorderProperty.EProperty edge) {
        ColorValue clr = colors[edge.getValue()];
        int k = clr.getRGB();
        return Palette.isPaletteColor(k);
    }

    public void setStyleAndColor(BorderProperty.EProperty edge, EStyle style, ColorValue color) {
        this.setStyle(edge, style);
        this.setColor(edge, color);
    }

    public void setStyleAndColorIndex(BorderProperty.EProperty edge, EStyle style, ColorValue color) {
        this.setStyle(edge, style);
        this.setColorIndex(edge, color);
    }

    /**
     * An unknown code makes styleFromCode throw, and that is reported as false instead of passed
     * on, so code 14 never matches.
     */
    public boolean isSameStyle(BorderProperty.EProperty edge, short code0) {
        try {
            EStyle oldStyle = getStyle(edge);
            EStyle borderStyle = styleFromCode(code0);
            return oldStyle == borderStyle;
        } catch (ErrorCode ex) {
            return false;
        }
    }

    public void setColor(BorderProperty.EProperty edge, ColorValue color) {
        // Sets the top eight bits in the caller's own object before storing it, so 0x00336699
        // becomes 0xFF336699; setColorIndex stores the value untouched.
        color.setRGB(color.getRGB() | 0xFF000000);
        this.colors[edge.getValue()] = color;
        this.setDefineProp(edge, true);
        this.setChangeProp(edge, true);
    }

    public void setColorIndex(BorderProperty.EProperty edge, ColorValue color) {
        this.colors[edge.getValue()] = color;
        this.setDefineProp(edge, true);
        this.setChangeProp(edge, true);
    }

    public void setStyle(BorderProperty.EProperty edge, short code) throws ErrorCode {
        EStyle borderStyle = styleFromCode(code);
        setStyle(edge, borderStyle);
    }

    public void setStyle(BorderProperty.EProperty edge, EStyle style) {
        this.borderStyles[edge.getValue()] = style;
        this.setDefineProp(edge, true);
        this.setChangeProp(edge, true);
    }

    public void setStyleAndColorIndex(BorderProperty.EProperty edge, short code, ColorValue color) throws ErrorCode {
        EStyle borderStyle = styleFromCode(code);
        setStyleAndColorIndex(edge, borderStyle, color);
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Rejects any property that is not a BorderProperty.EProperty by throwing ErrorCode.
     */
    public void validateProperty(PropertyHolder.EProperty property)
            throws ErrorCode {
        if (property instanceof BorderProperty.EProperty == false) {
            throw new ErrorCode();
        }
    }

    /**
     * Runs toPaletteIndex over all seven stored colors, the same step getColor takes for one edge.
     */
    public void values2Indexes() {
        for (int i = 0; i < colors.length; i++) {
            toPaletteIndex(colors[i]);
        }
    }

    /**
     * Maps codes 0 to 13 one to one onto the styles below, so 5 gives eBorderThick. Any other
     * code, negatives included, throws ErrorCode, which setStyle and setStyleAndColorIndex pass
     * on.
     */
    protected EStyle styleFromCode(short code) throws ErrorCode {
        switch (code) {
            case 0:
                return eBorderNone;
            case 1:
                return eBorderThin;
            case 2:
                return eBorderMedium;
            case 3:
                return eBorderDashed;
            case 4:
                return eBorderDotted;
            case 5:
                return eBorderThick;
            case 6:
                return eBorderDouble;
            case 7:
                return eBorderHair;
            case 8:
                return eBorderMediumDashed;
            case 9:
                return eBorderDashDot;
            case 10:
                return eBorderMediumDashDot;
            case 11:
                return eBorderDashDotDot;
            case 12:
                return eBorderMediumDashDotDot;
            case 13:
                return eBorderSlantedDashDot;
            default:
                throw new ErrorCode();
        }
    }

    public void copy(CopyTarget src, CopyContext ctc) {

        super.copy(src, ctc);

    }

    /**
     * Returns 1 at the first difference and never a negative value, so the result tells equal from
     * unequal but gives no order.
     */
    public int compare(CopyTarget cmp, CopyContext ctc) {
        int result = super.compare(cmp, ctc);
        if (result != 0) {
            return result;
        }
        // cmp must be a BorderFormat, or this cast throws ClassCastException.
        BorderFormat bfm = (BorderFormat) cmp;
        // Styles are compared by identity, slot by slot.
        for (int i = 0; i < borderStyles.length; ++i) {
            EStyle style1 = borderStyles[i];
            EStyle style2 = bfm.borderStyles[i];
            if (style1 != style2) {
                return 1;
            }
        }
        // A color counts only where this format's style is not eBorderNone. Two formats that
        // differ only in the color of an edge with no border, such as 0 against 0xFF0000FF,
        // therefore compare equal.
        for (int i = 0; i < colors.length; ++i) {
            EStyle style = borderStyles[i];
            if (style != eBorderNone) {
                ColorValue color1 = colors[i];
                ColorValue color2 = bfm.colors[i];
                if (color1.equals(color2) == false) {
                    return 1;
                }
            }
        }

        return 0;
    }
}
