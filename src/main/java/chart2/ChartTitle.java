/*
 * Extends the label text with visibility, formula and overlay flags, which sharedCopy copies after
 * the base text and formats. Visibility is turned on by appending non-empty text; otherwise only
 * setVisible changes it.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The title of a chart or of an axis: a label that is shown or hidden, whose text may be a
 * formula, and that may overlay the plot.
 */
public class ChartTitle extends SubLabel {
    /** Whether the title overlays the plot; null when the file did not say. */
    public Boolean bOverLay;
    /**
     * False for a new title; a copy takes the value from its source.
     */
    boolean m_bVisible;
    boolean m_bFormula;

    ChartTitle(ChartImpl model) {
        super(model);
    }

    protected ChartTitle(ChartTitle text, CopyContext context) {
        super(text, context);
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext context) {
        return new ChartTitle(this, context);
    }

    @Override
    public void sharedCopy(CopyTarget copy, CopyContext context) {
        super.sharedCopy(copy, context);
        ChartTitle src = (ChartTitle) copy;
        bOverLay = src.bOverLay;
        m_bVisible = src.m_bVisible;
        m_bFormula = src.m_bFormula;
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        m_bVisible = visible;
    }

    /** Whether the text is a reference formula rather than plain text. */
    public boolean isFormula() {
        return m_bFormula;
    }

    public void setFormula(boolean formula) {
        m_bFormula = formula;
    }

    /** Setting text makes the title visible. */
    @Override
    public void appendText(String text) {
        super.appendText(text);
        // Empty or null text leaves visibility as it was. ChartText.setText writes the buffer
        // directly rather than through appendText, so setText does not make the title visible.
        if (text != null && text.length() > 0)
            m_bVisible = true;
    }
}
