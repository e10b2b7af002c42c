/*
 * Keeps a category axis scale whose label frequency stays automatic until a caller sets one.
 * setLabelFrequency hands the value to the series scale and then clears the automatic flag.
 * Copying copies the series scale's state first, then this flag.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

/**
 * The scale of a category axis; the label frequency is automatic until set. It is a series scale
 * too, as the writers read the label offset and tick frequencies of both alike.
 */
public class CategoryScale extends SeriesScale {
    /**
     * True until setLabelFrequency succeeds; a copy takes the source's value, so a frequency fixed
     * on one scale stays fixed on its copies.
     */
    public boolean m_bAutoLabelFrequency = true;

    CategoryScale(Axis axis) {
        super(axis);
    }

    protected CategoryScale(CategoryScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new CategoryScale(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        super.sharedCopy(from, context);
        m_bAutoLabelFrequency = ((CategoryScale) from).m_bAutoLabelFrequency;
    }

    @Override
    public short getType() {
        return 0;
    }

    @Override
    public void setLabelFrequency(int value) throws XmlParseException {
        super.setLabelFrequency(value);
        // Cleared only after the series scale accepted the value; if the super call throws
        // XmlParseException, the frequency stays automatic.
        m_bAutoLabelFrequency = false;
    }
}
