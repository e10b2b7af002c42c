/*
 * Holds one chart text's string, style, location, number format, and an optional font and font
 * colour of its own. Whatever it does not hold, it resolves by walking up to the chart's label and
 * then to the chart's default font. Fonts set through a range format pass through the chart's
 * makeFont, and number format codes pass through the model source, before they are stored. The
 * format API reads the effective font and colour into a BookViewInfo and writes defined properties
 * back. m_bInvalid is raised by invalidate and setFormat and lowered only by finishFormatting.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.TextBuffer;
import app.collation.ValueFormat;
import app.collation.Visitor;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.drawing.TextStyle;

/**
 * A text of a chart (title, legend, axis labels, data labels, legend entries) with its area and
 * border, its font, alignment and orientation, its number format and its location. A text
 * without a font of its own uses the font of its parent label, and at the top the chart's
 * default font.
 */
public class ChartText extends BackDrop {
    public ChartLocation m_location;
    public TextStyle m_textStyle;
    public ValueFormat m_valueFormat;
    /**
     * True by default, so the number format follows its source; setValueFormat and
     * setValueFormatCode store a format of their own and turn this off.
     */
    public boolean m_bValueFormatLinked = true;
    // own font, or null to use the parent's
    Font m_font;
    // font colour palette index; 0 is automatic
    int m_iFontColor;
    TextBuffer m_text;
    /**
     * Starts raised so that a new text is laid out once; finishFormatting lowers it.
     */
    boolean m_bInvalid = true;

    public ChartText(ChartImpl chart) {
        super(chart);
        m_location = new ChartLocation();
        m_textStyle = new TextStyle();
        m_text = new TextBuffer();
        init(true);
        // With no chart or no model source the value format stays null, and isDefaultValueFormat
        // treats that as the default.
        ModelSource source = chart != null ? chart.getModelSource() : null;
        m_valueFormat = source != null ? source.getDefaultValueFormat() : null;
    }

    protected ChartText(ChartText src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ChartText(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        super.sharedCopy(target, context);
        ChartText src = (ChartText) target;
        m_location = new ChartLocation();
        m_location.copy(src.m_location, context);
        m_textStyle = new TextStyle();
        m_textStyle.copy(src.m_textStyle, context);
        // The value format is shared by reference, while the location, style, font and text get
        // new objects, so changing them on the copy leaves the source as it was.
        m_valueFormat = src.m_valueFormat;
        m_bValueFormatLinked = src.m_bValueFormatLinked;
        m_font = src.m_font != null ? new Font(src.m_font) : null;
        m_iFontColor = src.m_iFontColor;
        m_text = new TextBuffer();
        m_text.append(src.m_text);
    }

    /** The label this text takes its font from, or null at the top. */
    ChartLabel getParentLabel() {
        // Every text of the chart looks up to the same chart label, including that label itself;
        // getFont and getFontColorIndex skip the lookup when the parent is this object, which
        // stops endless recursion.
        return chart != null ? chart.m_label : null;
    }

    //----------------------------------------------------------------------
    // text

    public String getText() {
        // An empty buffer reads as null, so after setText("") or setText(null) getText returns
        // null.
        return m_text.m_nLength > 0 ? m_text.toString() : null;
    }

    public void setText(String text) {
        m_text.clear();
        if (text != null)
            m_text.append(text);
    }

    public void appendText(String text) {
        if (text != null)
            m_text.append(text);
    }

    public TextBuffer getBuffer() {
        return m_text;
    }

    public TextStyle getTextStyle() {
        return m_textStyle;
    }

    //----------------------------------------------------------------------
    // font

    /** Whether this text has a font of its own. */
    public boolean isFont() {
        return m_font != null;
    }

    /** Whether this text uses the font it inherits. */
    public boolean isDefaultFont() {
        return m_font == null;
    }

    /** The font this text is drawn with. */
    public Font getFont() {
        if (m_font != null)
            return m_font;
        ChartLabel parent = getParentLabel();
        if (parent != null && parent != this)
            return parent.getFont();
        // Resolution order is the text's own font, then the parent label's effective font, then
        // the chart's default font; with no chart the result is null.
        return chart != null ? chart.getDefaultFont() : null;
    }

    public void setFont(Font font) {
        // An automatic colour, or no colour, leaves m_iFontColor as it was. An RGB colour is
        // masked to its low 24 bits and mapped to the closest palette entry. An index-only colour,
        // or a chart without a palette, stores the colour's own index.
        m_font = font;
        // a colour given by its RGB value (as .xlsx gives it) is kept as the nearest of the palette's
        if (font != null && font.getColor() != null && !font.getColor().isAuto())
            m_iFontColor = font.getColor().isIndexOnly() || chart == null || chart.getPalette() == null
                    ? font.getColor().getIndex()
                    : chart.getPalette().getNearestPaletteIndex(font.getColor().getRGB() & 0xFFFFFF, 0);
    }

    public int getFontColorIndex() {
        // Zero means automatic, so a text with no colour of its own takes the parent label's
        // index, and the top of the chain returns 0.
        if (m_iFontColor != 0)
            return m_iFontColor;
        ChartLabel parent = getParentLabel();
        if (parent != null && parent != this)
            return parent.getFontColorIndex();
        return 0;
    }

    public boolean isDefaultFontColorIndex() {
        return m_iFontColor == 0;
    }

    /** The largest reduction of the font height that keeps the text readable, in percent. */
    public int getFontHeightMinReduce() {
        Font font = getFont();
        if (font == null)
            return 0;
        // fonts are not made smaller than 6 points (120 twips)
        int height = font.getHeight();
        // Uses integer division: a 240-twip font gives 100 - 50 = 50 percent and a 200-twip font
        // gives 100 - 60 = 40; at 120 twips or less no reduction is allowed.
        return height > 120 ? 100 - 12000 / height : 0;
    }

    /** Uses the fonts of this text, so that a file keeps them. */
    void setFontsAsUsed() {
        if (m_font != null)
            m_font.setUsedIndexFlag();
    }

    //----------------------------------------------------------------------
    // number format

    public void setValueFormat(ValueFormat format) {
        m_valueFormat = format;
        // Storing any format, even null, unlinks the text from its source format.
        m_bValueFormatLinked = false;
    }

    /**
     * Sets the number format from its code; a code that does not parse is kept as bad format
     * text, as the readers keep it.
     */
    public void setValueFormatCode(String code) {
        EngineContext ctx = getGroup();
        ValueFormat format = new ValueFormat();
        // A null context skips parsing and takes the bad-format path, so the code is stored as it
        // was given.
        if (ctx == null || !format.parse(ctx, new app.collation.BiffString(code), null, ctx.getBasicLocaleInfo()))
            format.m_cbBadFormat = new app.collation.BiffString(code);
        ModelSource source = chart != null ? chart.getModelSource() : null;
        // The format passes through the model source's makeValueFormat when there is one, and
        // setValueFormat then clears the linked flag.
        setValueFormat(source != null ? source.makeValueFormat(format) : format);
    }

    public void setValueFormatLinked(boolean linked) {
        m_bValueFormatLinked = linked;
    }

    public boolean isDefaultValueFormat() {
        // A linked format counts as the default whatever m_valueFormat holds.
        return m_bValueFormatLinked || m_valueFormat == null;
    }

    public EngineContext getGroup() {
        return chart.getGroup();
    }

    //----------------------------------------------------------------------
    // location

    public ChartLocation getLocation() {
        return m_location;
    }

    /** Whether the text was placed by hand. */
    public boolean checkLocation() {
        return !m_location.isAuto();
    }

    public void clearLocation() {
        m_location.init(true);
    }

    /** Starts a manual layout of the text. */
    public ChartLocation.RWLocation createLocation() {
        return m_location.getRWLocation();
    }

    //----------------------------------------------------------------------
    // format API

    /**
     * The area, border and font of the text, for the format API.
     */
    public BookViewInfo getFormat() {
        BookViewInfo format = new BookViewInfo(chart);
        applyFormat(format, 9, 9, 8, 0);
        Font font = getFont();
        if (font != null) {
            // The font is copied so that the colour override changes neither the stored nor the
            // inherited font; a palette colour of the text's own replaces the font's colour in the
            // copy.
            Font copy = new Font(font);
            if (m_iFontColor != 0)
                copy.setColor(new ColorValue(m_iFontColor, true));
            format.font().put(copy);
        }
        return format;
    }

    public void setFormat(BookViewInfo format) throws XmlParseException {
        // Values are turned into palette indexes before anything is applied, because applyFont
        // reads the colour's index.
        format.values2Indexes();
        applyFillFormat(format);
        applyFont(format, false);
        invalidate();
    }

    /**
     * Takes over the defined font properties of a range format into a font of this text's own.
     */
    void applyFont(BookViewInfo format, boolean bKeepInherited) {
        if (!format.font().isDefined())
            return;
        Font base = getFont();
        // The defined properties are laid over a copy of the effective font, so an inherited font
        // is left unchanged; with nothing to inherit, a new font for the chart's group is the
        // base.
        Font font = base != null ? new Font(base) : new Font(getGroup());
        format.font().get(font);
        // The colour index is taken only when the format defines a colour.
        if (format.font().isDefineProp(app.drawing.FontFormat.eColor) && font.getColor() != null)
            m_iFontColor = font.getColor().getIndex();
        // After this the text always has a font of its own, so isDefaultFont turns false.
        m_font = chart != null ? chart.makeFont(font) : font;
    }

    //----------------------------------------------------------------------
    // state

    void accept(Visitor v) {
        v.visit(this);
    }

    /** Marks the text to be laid out again. */
    void invalidate() {
        m_bInvalid = true;
    }

    void updateFormatting() {
        // Passes the text's own font through makeFont again; a text without a font of its own is
        // left alone.
        if (m_font != null && chart != null)
            m_font = chart.makeFont(m_font);
    }

    void finishFormatting() {
        m_bInvalid = false;
    }

    @Override
    public String toString() {
        return m_text.toString();
    }
}
