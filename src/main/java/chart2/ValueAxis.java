/*
 * An axis of values built on Axis with kind 1; its copy constructor and sharedNewInstance let the
 * copy framework clone it as a ValueAxis.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * A value (Y) axis.
 */
public class ValueAxis extends Axis {

    ValueAxis(AxesGroup axes) {
        super(axes, (short) 1);
    }

    protected ValueAxis(ValueAxis src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ValueAxis(this, context);
    }
}
