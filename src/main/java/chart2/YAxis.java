/*
 * Inherits kind 1 from ValueAxis and overrides sharedNewInstance, so copies stay YAxis rather than
 * becoming plain ValueAxis.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The Y axis of a set of axes.
 */
public class YAxis extends ValueAxis {

    YAxis(AxesGroup axes) {
        super(axes);
    }

    protected YAxis(YAxis src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new YAxis(this, context);
    }
}
