package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.NumberFormatBase;
import app.collation.PropertyHolder;
import app.drawing.ColorValue;
import app.drawing.FormatBase;

/**
 * Line settings that track which properties were explicitly defined, so that only those are
 * written back.
 */
public class LineFormat extends FormatBase {
    /**
     * The line style.
     * One of Solid, Dash, Dot, DashDot, DashDotDot.
     */
    private EStyle lineStyle;

    /**
     * The line mode: auto, custom or none.
     */
    private EType colorType;

    /**
     * The color value.
     */
    private ColorValue colorValue = new ColorValue(0);

    /**
     * The weight of the line.
     * Hairline (0), Narrow (15), Medium (30), Wide (45)
     */
    private EWeight weight;

    /**
     * Indicates if the line has the shadow flag.
     */
    private boolean shadow;

    /**
     * Color taken over by commitPending(), used while the line is auto or none.
     */
    private ColorValue pendingColor = new ColorValue(0);

    /**
     * Weight taken over by commitPending(), used while the line is auto or none.
     */
    private EWeight pendingWeight;

    // Properties
    public static final EProperty eColor = new EProperty();
    public static final EProperty eStyle = new EProperty();
    public static final EProperty eShadow = new EProperty();
    public static final EProperty eType = new EProperty();
    public static final EProperty eWeight = new EProperty();

    // Styles
    public static final EStyle eLineSolid = new EStyle((short) 1);
    public static final EStyle eLineDash = new EStyle((short) 6);
    public static final EStyle eLineDot = new EStyle((short) 3);
    public static final EStyle eLineDashDot = new EStyle((short) 7);
    public static final EStyle eLineDashDotDot = new EStyle((short) 8);

    // Line mode
    public static final EType eAuto = new EType();
    public static final EType eCustom = new EType();
    public static final EType eNone = new EType();

    // Weight
    public static final EWeight eHairline = new EWeight(0);
    public static final EWeight eNarrow = new EWeight(15);
    public static final EWeight eMedium = new EWeight(30);
    public static final EWeight eWide = new EWeight(45);

    /**
     * Creates a new LineFormat for the specified view.
     */
    public LineFormat(BookViewInfo view) {
        super(view);
    }

    @Override
    public ContextInstance newInstance(CopyContext p1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CopyTarget awm, CopyContext p2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        super.init();
        // After this, colorValue and pendingColor are the same object, so changing one changes the
        // other until either is reassigned.
        this.weight = this.pendingWeight = eHairline;
        this.lineStyle = eLineSolid;
        this.colorType = eAuto;
        this.colorValue = this.pendingColor = new ColorValue(0);
        this.shadow = false;
    }

    public ColorValue getColor() {
        // Converts the field in place to a palette index and returns the field itself, not a copy.
        this.toPaletteIndex(this.colorValue);
        return this.colorValue;
    }

    public int getColorIndex() {
        this.toPaletteIndex(this.colorValue);
        return this.colorValue.getIndex();
    }

    public EStyle getStyle() {
        return this.lineStyle;
    }

    public EType getType() {
        return this.colorType;
    }

    public EWeight getWeight() {
        return this.weight;
    }

    public boolean isAuto() {
        return this.colorType == eAuto;
    }

    public boolean isNone() {
        return this.colorType == eNone;
    }

    public boolean isShadow() {
        return this.shadow;
    }

    /**
     * Sets the line mode to Auto.
     */
    public void setAuto() {
        // Also replaces the color and weight with the pending ones and resets the style to solid.
        this.setType(eAuto);
        this.commitPending();
    }

    /**
     * Sets a custom line color.
     */
    public void setColor(ColorValue color) {
        this.colorValue = color;
        // Forces the alpha byte to opaque on the caller's object, then makes the line custom.
        this.colorValue.setRGB(this.colorValue.getRGB() | 0xff000000);
        this.colorValue = color;
        this.setCustom();
        this.setDefineProp(eColor, true);
    }

    public void setColorIndex(ColorValue color) {
        // Unlike setColor, leaves the alpha byte untouched.
        this.colorValue = color;
        this.setCustom();
        this.setDefineProp(eColor, true);
    }

    /**
     * Sets a custom line format.
     */
    public void setCustom() {
        this.setType(eCustom);
    }

    /**
     * Sets the line mode to None.
     */
    public void setNone() {
        this.setType(eNone);
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        this.setDefineProp(eShadow, true);
    }

    public void setStyle(EStyle style) {
        this.lineStyle = style;
        this.setCustom();
        this.setDefineProp(eStyle, true);
    }

    public void setWeight(EWeight weight) {
        this.weight = weight;
        this.setCustom();
        this.setDefineProp(eWeight, true);
    }

    public void setType(EType lineType) {
        this.colorType = lineType;
        this.setDefineProp(eType, true);
    }

    @Override
    public void validateProperty(PropertyHolder.EProperty p) throws ErrorCode {
        // Accepts only LineFormat's own property keys.
        if (!(p instanceof LineFormat.EProperty)) {
            throw new ErrorCode();
        }
    }

    /*package*/ int getWeightValue() {
        return this.weight.getValue();
    }

    /*package*/ void setWeightValue(int weight) {
        this.setWeight(LineFormat.getEWeight(weight));
    }

    /*package*/ short getStyleCode() {
        // 255 stands for a line of type none. setStyleCode reads it back the same way.
        if (this.isNone())
            return (short) 255;
        else
            return this.lineStyle.getValue();
    }

    /*package*/ void setStyleCode(short styleCode) {
        if (styleCode == 255)
            this.setNone();
        else
            this.setStyle(LineFormat.getEStyle(styleCode));
    }

    /*package*/ void setPendingColor(ColorValue color, int weight) {
        // Always stored, but applied at once only to auto or none lines. A custom line keeps its
        // own color and weight until setAuto.
        this.pendingColor = color;
        this.pendingWeight = LineFormat.getEWeight(weight);
        if (this.isAuto() || this.isNone()) {
            this.commitPending();
        }
    }

    /**
     * This is used to commit the pending variables.
     */
    /*package*/ void commitPending() {
        this.colorValue = this.pendingColor;
        this.weight = this.pendingWeight;
        this.lineStyle = LineFormat.eLineSolid;
    }

    /**
     * Unknown codes, including 0 and 1, become solid. For example, 4 becomes dash and 9 becomes
     * dash-dot-dot.
     */
    public static LineFormat.EStyle getEStyle(short styleValue) {
        switch (styleValue) {
            case 2:
            case 3:
                return LineFormat.eLineDot;
            case 4:
            case 6:
                return LineFormat.eLineDash;
            case 5:
            case 7:
                return LineFormat.eLineDashDot;
            case 8:
            case 9:
                return LineFormat.eLineDashDotDot;
            default:
                return LineFormat.eLineSolid;
        }
    }

    /**
     * For example, 20 gives narrow, 45 or more gives wide, and negative values give hairline.
     */
    public static EWeight getEWeight(int value) {
        if (value < 15) {
            return LineFormat.eHairline;
        } else if (value < 30) {
            return LineFormat.eNarrow;
        } else if (value < 45) {
            return LineFormat.eMedium;
        } else {
            return LineFormat.eWide;
        }
    }

    /**
     * Exports all of the defined properties in this line format to the given line record.
     */
    void writeTo(LineStyle line) {
        // Nothing is written for an unused format. Style, color and weight go out only for custom
        // lines, and only when defined. Shadow is written whatever the type.
        if (this.isUsed()) {
            if (this.isDefineProp(eType)) {
                if (this.isAuto()) {
                    line.setAuto();
                } else if (this.isNone()) {
                    line.setNone();
                } else {
                    line.setAuto(false);
                    if (this.isDefineProp(LineFormat.eStyle)) {
                        line.setStyle(this.lineStyle.getValue());
                    }
                    if (this.isDefineProp(LineFormat.eColor)) {
                        this.toPaletteIndex(this.colorValue);
                        line.setColor(this.colorValue);
                    }
                    if (this.isDefineProp(LineFormat.eWeight)) {
                        line.setWeight(this.weight.getValue());
                    }
                }
            }
            if (this.isDefineProp(LineFormat.eShadow)) {
                line.setShadow(this.shadow);
            }
        }
    }

    /*package*/
    void readFrom(LineStyle line) {
        // Every property is marked as defined. For auto or none records, color, weight and style
        // keep their previous values.
        this.setDefineProp(eType, true);
        this.setDefineProp(eStyle, true);
        this.setDefineProp(eColor, true);
        this.setDefineProp(eWeight, true);
        this.setDefineProp(eShadow, true);
        if (line.isAuto()) {
            this.colorType = eAuto;
        } else if (line.isNone()) {
            this.colorType = eNone;
        } else {
            this.colorType = eCustom;
            ColorValue color = line.getColor();
            // The palette conversion runs on a new ColorValue, not on the object returned by the
            // record.
            this.colorValue = new ColorValue(color);
            this.toPaletteIndex(this.colorValue);
            this.weight = LineFormat.getEWeight(line.getWeight());
            this.lineStyle = LineFormat.getEStyle((short) line.getStyle());
        }
        this.shadow = line.isShadow();
    }

    public static final class EStyle extends NumberFormatBase {
        public EStyle(short value) {
            super(value);
        }
    }

    public static final class EProperty extends PropertyHolder.EProperty {

        /**
         * One counter is shared by all EProperty instances, and each call hands out the next
         * index.
         */
        private static int nextIndex = 0;

        public EProperty() {
        }

        @Override
        public int getNextPosition() {
            return nextIndex++;
        }
    }

    public static final class EType extends NumberFormatBase {
    }

    public static final class EWeight extends NumberFormatBase {
        public EWeight(int value) {
            super((short) value);
        }
    }
}
