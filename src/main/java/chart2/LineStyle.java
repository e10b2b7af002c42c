/*
 * Holds the line settings of one chart element and converts them for the files and the drawing
 * layer. While m_bAuto is set, getColor and getWeight return the automatic colour and weight given
 * by setAutoFormat instead of the stored ones. setStyle, setColor, setWeight and setNone clear
 * auto; the shadow flag does not depend on it. penToExcelStyle and penToExcelWeight map style and
 * weight to the codes of a file's line format record, and getRWPen gives a Pen view that works in
 * EMUs.
 */
package chart2;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.drawing.ColorValue;
import app.drawing.Pen;

/**
 * The line of a chart element as the model keeps it: automatic or custom, pen style, colour,
 * weight and shadow. Style codes are those of PenFormat (1 solid to 9 system dash dot dot, 255 no
 * line); weights are 0 (hairline), 15 (narrow), 30 (medium) and 45 (wide).
 */
public class LineStyle extends ApiBase {
    /** Style code of a line that is not drawn. */
    public static final int kNone = 255;

    private boolean m_bAuto = true;
    private int m_iStyle = 1;
    private int m_iWeight;
    private boolean m_bShadow;
    private ColorValue m_color = new ColorValue(0);
    // colour and weight an automatic line is drawn with
    private int m_iAutoColor;
    private int m_iAutoWeight;

    public LineStyle() {
    }

    /**
     * Sets only the automatic colour and weight; the line stays automatic and solid.
     */
    public LineStyle(int autoColorIndex, int autoWeight) {
        setAutoFormat(autoColorIndex, autoWeight);
    }

    @Override
    public ContextInstance newInstance(CopyContext context) {
        return new LineStyle();
    }

    @Override
    public void copy(CopyTarget from, CopyContext context) {
        LineStyle src = (LineStyle) from;
        m_bAuto = src.m_bAuto;
        m_iStyle = src.m_iStyle;
        m_iWeight = src.m_iWeight;
        m_bShadow = src.m_bShadow;
        // A new ColorValue is built from the source's, so the copy does not share it.
        m_color = new ColorValue(src.m_color);
        m_iAutoColor = src.m_iAutoColor;
        m_iAutoWeight = src.m_iAutoWeight;
    }

    /**
     * Sets the colour and weight an automatic line is drawn with.
     */
    void setAutoFormat(int colorIndex, int weight) {
        m_iAutoColor = colorIndex;
        m_iAutoWeight = weight;
    }

    /** Back to an automatic solid line without shadow. */
    public void init() {
        m_bAuto = true;
        m_iStyle = 1;
        // Weight and colour take the automatic values as they are at this call; a later
        // setAutoFormat changes what getColor and getWeight return, but not these stored values.
        m_iWeight = m_iAutoWeight;
        m_bShadow = false;
        m_color = new ColorValue(m_iAutoColor, true);
    }

    public boolean isAuto() {
        return m_bAuto;
    }

    public void setAuto() {
        setAuto(true);
    }

    public void setAuto(boolean bAuto) {
        m_bAuto = bAuto;
        // Turning auto on for a line with no style goes back to solid style 1; turning auto off
        // keeps the style.
        if (bAuto && m_iStyle == kNone)
            m_iStyle = 1;
    }

    public boolean isNone() {
        // An automatic line never counts as none, even with style 255 stored.
        return !m_bAuto && m_iStyle == kNone;
    }

    public void setNone() {
        m_bAuto = false;
        m_iStyle = kNone;
    }

    public int getStyle() {
        return m_iStyle;
    }

    public void setStyle(int style) {
        m_iStyle = style;
        m_bAuto = false;
    }

    /** The colour the line is drawn with; an automatic line gives its automatic colour. */
    public ColorValue getColor() {
        // An automatic line gives a new ColorValue at each call; otherwise the stored colour
        // object itself is returned.
        return m_bAuto ? new ColorValue(m_iAutoColor, true) : m_color;
    }

    public void setColor(ColorValue color) {
        m_color = color;
        m_bAuto = false;
    }

    public int getWeight() {
        return m_bAuto ? m_iAutoWeight : m_iWeight;
    }

    public void setWeight(int weight) {
        m_iWeight = weight;
        m_bAuto = false;
    }

    public boolean isShadow() {
        return m_bShadow;
    }

    public void setShadow(boolean shadow) {
        // Does not change auto, unlike the other setters.
        m_bShadow = shadow;
    }

    /** Whether the line is automatic and has no shadow. */
    public boolean isDefault() {
        return m_bAuto && !m_bShadow;
    }

    /**
     * A view that reads and writes this line; each call makes a new one.
     */
    public Pen getRWPen() {
        return new RWPenImpl();
    }

    /**
     * The line pattern of a file's line format record for a pen style: 0 solid, 1 dash, 2 dot,
     * 3 dash dot, 4 dash dot dot, 5 none.
     */
    public static int penToExcelStyle(int style) {
        // Unknown codes, and 1, fall to 0 (solid); for example, style 6 gives 1 and style 8 gives
        // 4.
        switch (style) {
        case 2:
            return 2;
        case 3:
        case 4:
        case 6:
            return 1;
        case 5:
        case 7:
            return 3;
        case 8:
        case 9:
            return 4;
        case kNone:
            return 5;
        default:
            return 0;
        }
    }

    /**
     * The weight code of a file's line format record: -1 hairline, 0 narrow, 1 medium, 2 wide.
     */
    public static int penToExcelWeight(int weight) {
        // Each band includes its lower bound: 10 gives -1, 15 and 29 give 0, 30 gives 1, and
        // anything from 45 up gives 2.
        if (weight < 15)
            return -1;
        if (weight < 30)
            return 0;
        if (weight < 45)
            return 1;
        return 2;
    }

    /** EMUs per unit of weight (a weight of 20 is one point). */
    static final int kEmusPerWeight = 635;

    private class RWPenImpl implements Pen {

        public ColorValue getColor() {
            return LineStyle.this.getColor();
        }

        public boolean isAuto() {
            return LineStyle.this.isAuto();
        }

        public boolean isTransparent() {
            return isNone();
        }

        public boolean isDefaultColor() {
            // True for any automatic line, whatever its colour.
            return m_bAuto;
        }

        public int getStyle() {
            return m_iStyle;
        }

        public int getWidthEMUs() {
            return getWeight() * kEmusPerWeight;
        }

        public void setColor(ColorValue color) {
            LineStyle.this.setColor(color);
        }

        public void setDefaultColor(ColorValue color) {
            // Changes only the automatic colour index; a custom line keeps its own colour.
            m_iAutoColor = color.getIndex();
        }

        public void setTransparent() {
            setNone();
        }

        public void setStyle(int lineStyle) {
            LineStyle.this.setStyle(lineStyle);
        }

        public void setWidthEMUs(int widthEmus) {
            // Integer division truncates: 12700 EMUs give weight 20, 1000 EMUs give 1, and
            // anything under 635 gives 0 (hairline).
            LineStyle.this.setWeight(widthEmus / kEmusPerWeight);
        }

        public boolean isDefaultWidth() {
            // A custom line whose weight equals the automatic weight also counts as default width.
            return m_bAuto || m_iWeight == m_iAutoWeight;
        }
    }
}
