/*
 * Keeps one chart element's fill and border and converts them to and from the format API's
 * BookViewInfo. applyFormat writes the stored settings into a format, using the caller's palette
 * indexes for automatic parts. applyFillFormat reads back only the defined fill properties and the
 * whole line. Pattern codes pass between the two sides through lookups in kApiToPreset.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.drawing.ColorValue;

/**
 * The area and border of a chart element: a fill and a line, each automatic until set.
 */
public class BackDrop extends ChartPart {
    public FillFormat m_fill;
    public LineStyle m_line;

    /**
     * Pattern codes of the format API (2 to 18) and the preset patterns the model keeps.
     */
    private static final int[] kApiToPreset = { 0, 0, 1, 25, 24, 43, 35, 18, 26, 23, 38, 11, 3, 2, 10, 7, 32, 16, 8 };

    public BackDrop(ChartImpl chart) {
        super(chart);
        m_fill = new FillFormat();
        m_line = new LineStyle();
    }

    protected BackDrop(BackDrop src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new BackDrop(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        BackDrop src = (BackDrop) target;
        // Fill and line are cloned through the context, so the copy never shares them with the
        // source.
        m_fill = (FillFormat) ChartUtils.clone(src.m_fill, context);
        m_line = (LineStyle) ChartUtils.clone(src.m_line, context);
        super.sharedCopy(target, context);
    }

    /**
     * Back to automatic formats. With bNone the area and border are not drawn at all.
     */
    public void init(boolean bNone) {
        // Both parts are reset before being made none, so none always overrides automatic.
        m_fill.init();
        m_line.init();
        if (bNone) {
            m_fill.setNone();
            m_line.setNone();
        }
    }

    /** The fill for shape formats. */
    public FillFormat getFill() {
        return m_fill;
    }

    /** The border line for shape formats. */
    public LineStyle getLineStyle() {
        return m_line;
    }

    /**
     * Whether fill and line are automatic. With bIgnoreShadow a shadow does not count.
     */
    public boolean isDefaultBackDropFormat(boolean bIgnoreShadow) {
        // A line shadow makes the format non-default unless bIgnoreShadow is set.
        return m_fill.isAuto() && m_line.isAuto() && (bIgnoreShadow || !m_line.isShadow());
    }

    /**
     * Adds this area and border to a range format. Automatic parts are added with the given
     * automatic fill, background and pen palette indexes and line width.
     */
    public void applyFormat(BookViewInfo format, int fillPalette, int backPalette, int penPalette, int lineWidth) {
        try {
            // An automatic fill is written as code 1, the code the solid branch uses, in the
            // caller's palette colours, and is then marked automatic.
            if (m_fill.isAuto()) {
                format.fill().addPattern((short) 1, new ColorValue(fillPalette, true), new ColorValue(backPalette, true));
                format.fill().setAuto(true);
            }
            else if (m_fill.getType() == FillFormat.kNone)
                format.fill().setVisible(false);
            else {
                // Patterned fills map their preset back to an API code through presetToApi.
                short code = m_fill.getType() == FillFormat.kSolid ? 1 : presetToApi(m_fill.getPattern());
                format.fill().addPattern(code, new ColorValue(m_fill.getForeColor(), true),
                        new ColorValue(m_fill.getBackColor(), true));
            }
        }
        catch (ErrorCode e) {
        }
        // An ErrorCode from the fill calls above is dropped, so the line settings here are still
        // applied.
        LineFormat line = format.line();
        line.readFrom(m_line);
        // The pen palette index and width are given as the pending colour after the line settings
        // are read in.
        line.setPendingColor(new ColorValue(penPalette, true), lineWidth);
    }

    /**
     * Takes over the defined parts of a range format's fill and line.
     */
    public void applyFillFormat(BookViewInfo format) {
        app.drawing.FillFormat fill = format.fill();
        if (fill.isDefined()) {
            // Order matters: a defined automatic flag wins, then invisibility, then solid.
            // Anything else is taken as a pattern, and a missing pattern is read as code 0.
            if (fill.isDefineProp(app.drawing.Fill.eAuto) && fill.isAuto())
                m_fill.setAuto();
            else if (!fill.isVisible())
                m_fill.setNone();
            else if (fill.isSolid())
                m_fill.setSolid(fill.getForeColorIndex().getIndex());
            else
                m_fill.setPattern(apiToPreset(fill.getPattern() != null ? fill.getPattern().getValue() : 0),
                        fill.getForeColorIndex().getIndex(), fill.getBackColorIndex().getIndex());
        }
        // The line is written back whether or not the fill was defined.
        format.line().writeTo(m_line);
    }

    /**
     * Codes outside the table map to 0 instead of throwing.
     */
    static int apiToPreset(int code) {
        return (code >= 0 && code < kApiToPreset.length) ? kApiToPreset[code] : 0;
    }

    /**
     * Returns the first matching code from 2 upward; a preset not in the table yields 2.
     */
    static short presetToApi(int preset) {
        for (int i = 2; i < kApiToPreset.length; ++i)
            if (kApiToPreset[i] == preset)
                return (short) i;
        return 2;
    }
}
