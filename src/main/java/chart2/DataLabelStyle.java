/*
 * Holds what a data label shows and where it sits, plus an optional hand-set text. sharedCopy
 * copies all five fields, and init returns them to a label that shows nothing, sits in the
 * automatic position and uses automatic text. setText switches between hand-set and automatic
 * text.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;

/**
 * What a data label shows and where: show flags (1 series name, 2 category, 4 value, 8 percent,
 * 16 bubble size), the position (1 outside end to 9 best fit, 0 automatic), the separator, and a
 * text set by hand in place of the automatic one.
 */
public class DataLabelStyle extends CopyableNode {
    public short m_sType;
    public short m_sPosition;
    public String m_separator;
    String m_text;
    /**
     * True until a text is set by hand; it is set back by init or by setText with set false.
     */
    boolean m_bAutoText = true;

    public DataLabelStyle() {
    }

    protected DataLabelStyle(DataLabelStyle src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new DataLabelStyle(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        DataLabelStyle src = (DataLabelStyle) from;
        m_sType = src.m_sType;
        m_sPosition = src.m_sPosition;
        m_separator = src.m_separator;
        m_text = src.m_text;
        m_bAutoText = src.m_bAutoText;
    }

    void init() {
        m_sType = 0;
        m_sPosition = 0;
        m_separator = null;
        m_text = null;
        m_bAutoText = true;
    }

    public short getPosition() {
        return m_sPosition;
    }

    public void setPosition(short position) {
        m_sPosition = position;
    }

    /** The text set by hand, or null for the automatic text. */
    public String getText() {
        return m_text;
    }

    /**
     * Sets the text of the label. With set false the label goes back to its automatic text.
     */
    public void setText(String text, boolean set) {
        if (set) {
            m_text = text;
            m_bAutoText = false;
            // A label that showed nothing is made to show the value (4), so the hand-set text is
            // not hidden by an empty type.
            if (m_sType == 0)
                m_sType = 4;
        }
        else {
            m_text = null;
            // The show flags and position stay as they were; only the text goes back to automatic.
            m_bAutoText = true;
        }
    }

    public boolean isAutoText() {
        return m_bAutoText;
    }
}
