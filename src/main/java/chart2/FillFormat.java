/*
 * Holds the fill settings of one chart element and turns them into the forms the rest of the
 * program reads: a type code for the files and the format API, palette indexes, and, for
 * gradients, the escher fill properties of the binary format. While m_bAuto is set, the getters
 * report a solid fill in the automatic colour, which setAutoColor supplies and init copies into
 * the foreground. The setters clear auto, and setSolid, setNone and setPattern each drop the kept
 * gradient text. getRWFill gives a Fill view that reads and writes the same fields.
 */
package chart2;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import com.selnotia.enums.GradientStops;
import drawing.Fill;
import escher.PropertyContainer;

/**
 * The area of a chart element as the model keeps it: automatic or custom, the fill type (none,
 * solid, pattern), the foreground and background palette indexes, the preset pattern, a kept
 * gradient, and the invert-if-negative flag of series.
 */
public class FillFormat extends ApiBase {
    /** Fill types. */
    public static final short kNone = 0;
    public static final short kSolid = 1;
    public static final short kPattern = 2;

    /**
     * Set by init and setAuto and cleared by every setter; while it is set, getType and
     * getForeColor ignore the stored type and colour.
     */
    private boolean m_bAuto = true;
    private short m_sType = kSolid;
    private int m_iForeColor;
    private int m_iBackColor = 9;
    private int m_iPattern;
    private boolean m_bInvertNegative;
    /**
     * The gradient kept as a:gradFill text; getPropertyContainer parses it when no stops object is
     * set.
     */
    private String m_gradient;
    private GradientStops m_gradientStops;
    // colour an automatic fill is drawn with
    private int m_iAutoColor;

    public FillFormat() {
    }

    @Override
    public ContextInstance newInstance(CopyContext context) {
        // Returns a blank fill; copy then fills every field.
        return new FillFormat();
    }

    @Override
    public void copy(CopyTarget from, CopyContext context) {
        FillFormat src = (FillFormat) from;
        m_bAuto = src.m_bAuto;
        m_sType = src.m_sType;
        m_iForeColor = src.m_iForeColor;
        m_iBackColor = src.m_iBackColor;
        m_iPattern = src.m_iPattern;
        m_bInvertNegative = src.m_bInvertNegative;
        m_gradient = src.m_gradient;
        // The stops object is shared with the source, not duplicated.
        m_gradientStops = src.m_gradientStops;
        m_iAutoColor = src.m_iAutoColor;
    }

    void setAutoColor(int colorIndex) {
        m_iAutoColor = colorIndex;
    }

    /** Back to an automatic solid fill. */
    public void init() {
        m_bAuto = true;
        m_sType = kSolid;
        // The foreground takes the automatic colour as it is at this call; invert-if-negative is
        // left as it was.
        m_iForeColor = m_iAutoColor;
        m_iBackColor = 9;
        m_iPattern = 0;
        m_gradient = null;
        m_gradientStops = null;
    }

    public boolean isAuto() {
        return m_bAuto;
    }

    public void setAuto() {
        init();
    }

    /**
     * The fill type as the files and the format API number it: kNone, kSolid, or for a pattern
     * its code 2 to 18 (kPattern is the 50% grey one).
     */
    public short getType() {
        if (m_bAuto)
            return kSolid;
        // An automatic fill always reports kSolid, whatever type was stored before.
        return m_sType == kPattern ? BackDrop.presetToApi(m_iPattern) : m_sType;
    }

    /** Foreground palette index; an automatic fill gives its automatic colour. */
    public int getForeColor() {
        return m_bAuto ? m_iAutoColor : m_iForeColor;
    }

    public int getBackColor() {
        return m_iBackColor;
    }

    public void setSolid(int colorIndex) {
        m_bAuto = false;
        m_sType = kSolid;
        m_iForeColor = colorIndex;
        m_gradient = null;
    }

    public void setNone() {
        m_bAuto = false;
        m_sType = kNone;
        m_gradient = null;
        m_gradientStops = null;
    }

    public void setPattern(int pattern, int foreColor, int backColor) {
        m_bAuto = false;
        m_sType = kPattern;
        m_iPattern = pattern;
        m_iForeColor = foreColor;
        m_iBackColor = backColor;
        m_gradient = null;
        m_gradientStops = null;
    }

    public int getPattern() {
        return m_iPattern;
    }

    public boolean isInvertNegative() {
        return m_bInvertNegative;
    }

    public void setInvertNegative(boolean bInvert) {
        m_bInvertNegative = bInvert;
    }

    /** Whether the fill is a gradient, which the binary format keeps in a gel frame. */
    public boolean isGelFrame() {
        return m_gradient != null || m_gradientStops != null;
    }

    /**
     * The escher fill properties of a gel frame: a shaded fill from the first to the last
     * gradient stop, with the angle and the colour of every stop.
     */
    public PropertyContainer getPropertyContainer() {
        // The stops object is used first, otherwise the parsed gradient text; with neither, or
        // with no stops found, the container comes back empty.
        GradientStops stops = m_gradientStops != null ? m_gradientStops : parseStops(m_gradient);
        PropertyContainer properties = new PropertyContainer();
        if (stops == null || stops.getCount() == 0)
            return properties;
        int n = stops.getCount();
        properties.setProperty(0x0180, 7);
        // The first and last stops' colours go into 0x0181 and 0x0183; with one stop both get the
        // same colour.
        properties.setProperty(0x0181, toBGR(stops.getColor(0)));
        properties.setProperty(0x0183, toBGR(stops.getColor(n - 1)));
        // degrees as 16.16 fixed point; the stops give 60000ths of a degree
        properties.setProperty(0x018B, (int) ((long) stops.getAngle() * 65536 / 60000));
        // The complex data is three little-endian shorts (the stop count twice, then the entry
        // size 8), followed by one 8-byte entry per stop.
        byte[] data = new byte[6 + n * 8];
        putShort(data, 0, n);
        putShort(data, 2, n);
        putShort(data, 4, 8);
        for (int i = 0; i < n; ++i) {
            putInt(data, 6 + i * 8, toBGR(stops.getColor(i)));
            // A position in 100000ths becomes a 16.16 fraction: 50000 gives 32768, which is 0.5.
            putInt(data, 10 + i * 8, (int) ((long) stops.getPosition(i) * 65536 / 100000));
        }
        properties.setComplexProperty(0x0197, data);
        return properties;
    }

    private static int toBGR(int rgb) {
        // Swaps the red and blue bytes and drops the top byte: 0x112233 gives 0x332211.
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    private static void putShort(byte[] data, int at, int value) {
        // Writes the low byte first; putInt also writes its low half first, so both are
        // little-endian.
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }

    private static void putInt(byte[] data, int at, int value) {
        putShort(data, at, value);
        putShort(data, at + 2, value >> 16);
    }

    /**
     * The stops of an a:gradFill element kept as text: each a:gs with its pos and the val of
     * its a:srgbClr, and the ang of a:lin.
     */
    static GradientStops parseStops(String gradient) {
        if (gradient == null)
            return null;
        GradientStops stops = new GradientStops();
        // pos must be the first attribute of a:gs and an a:srgbClr must follow it directly, or the
        // stop is not found; stops with other colour elements are skipped.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("<a:gs\\s+pos=\"(\\d+)\"[^>]*>\\s*<a:srgbClr\\s+val=\"([0-9A-Fa-f]{6})\"")
                .matcher(gradient);
        while (m.find())
            stops.add(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2), 16));
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("<a:lin\\s+ang=\"(\\d+)\"").matcher(gradient);
        if (a.find())
            stops.setAngle(Integer.parseInt(a.group(1)));
        // Text with no matching stops gives an empty GradientStops, not null.
        return stops;
    }

    public void setGradientString(String gradient) {
        m_bAuto = false;
        // Only auto is cleared; the stored type is left as it was.
        m_gradient = gradient;
    }

    /**
     * A view that reads and writes this fill; each call makes a new one.
     */
    public Fill getRWFill() {
        return new RWFillImpl();
    }

    private class RWFillImpl implements Fill {

        /**
         * The view reads the outer fields at each call, so it sees later changes made through
         * FillFormat.
         */
        public boolean isAuto() {
            return m_bAuto;
        }

        public boolean isTransparent() {
            return !m_bAuto && m_sType == kNone;
        }

        public boolean isSolid() {
            // Only a custom solid fill with no stops object counts as solid; an automatic fill
            // reports false here even though getType gives kSolid.
            return !m_bAuto && m_sType == kSolid && m_gradientStops == null;
        }

        public boolean isPattern() {
            return !m_bAuto && m_sType == kPattern;
        }

        public boolean isGradient() {
            // Only a stops object counts as a gradient here; gradient text alone does not, unlike
            // in isGelFrame.
            return !m_bAuto && m_gradientStops != null;
        }

        public GradientStops getGradientStops() {
            return m_gradientStops;
        }

        public String getGradientString() {
            return m_gradient;
        }

        public void setGradientString(String gradient) {
            FillFormat.this.setGradientString(gradient);
        }

        public int getForegroundColor() {
            // Goes through getForeColor, so an automatic fill gives its automatic colour, whereas
            // getBackgroundColor reads the stored index.
            return getForeColor();
        }

        public int getBackgroundColor() {
            return m_iBackColor;
        }

        public int getPattern() {
            return m_iPattern;
        }

        public void setSolid(int colorIndex) {
            FillFormat.this.setSolid(colorIndex);
        }

        public void setTransparent() {
            setNone();
        }

        public void setPattern(int pattern, int foregroundIndex, int backgroundIndex) {
            FillFormat.this.setPattern(pattern, foregroundIndex, backgroundIndex);
        }
    }
}
