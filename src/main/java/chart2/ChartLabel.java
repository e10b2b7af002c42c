/*
 * Represents the chart area's own text, the root of the label tree. It reports no parent label and
 * gives the owning chart to whoever asks through getChart. Copying adds nothing to what ChartText
 * copies.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A label of a chart: the chart area itself at the top, and the labels nested in it (SubLabel)
 * that inherit its font.
 */
public class ChartLabel extends ChartText {

    ChartLabel(ChartImpl model) {
        super(model);
    }

    protected ChartLabel(ChartLabel text, CopyContext context) {
        super(text, context);
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext context) {
        return new ChartLabel(this, context);
    }

    @Override
    public void sharedCopy(CopyTarget copy, CopyContext context) {
        super.sharedCopy(copy, context);
    }

    /**
     * The chart area label has no parent; its font falls back to the chart's default font.
     */
    @Override
    ChartLabel getParentLabel() {
        return null;
    }

    /**
     * The chart passed to the constructor, read from ChartText's chart field.
     */
    ChartImpl getChart() {
        return chart;
    }
}
