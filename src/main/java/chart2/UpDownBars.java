/*
 * Adds no state to its backdrop base; the copy constructor and sharedNewInstance let the copy
 * context create an UpDownBars, so clones keep their type.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The up or down bars of a stock chart, drawn between the open and close values.
 */
public class UpDownBars extends BackDrop {

    UpDownBars(ChartImpl chart) {
        super(chart);
    }

    protected UpDownBars(UpDownBars src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new UpDownBars(this, context);
    }
}
