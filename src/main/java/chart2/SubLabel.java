package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A label nested inside the label of its chart.
 */
public class SubLabel extends ChartLabel {
    SubLabel(ChartImpl model) {
        super(model);
    }

    /**
     * Copy constructor, reached through sharedNewInstance.
     */
    protected SubLabel(SubLabel text, CopyContext context) {
        super(text, context);
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext context) {
        return new SubLabel(this, context);
    }

    @Override
    public void sharedCopy(CopyTarget copy, CopyContext context) {
        super.sharedCopy(copy, context);
    }

    @Override
    ChartLabel getParentLabel() {
        return getChart().m_label;
    }
}
