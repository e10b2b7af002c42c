/*
 * The category axis, passing kind 0 to Axis where ValueAxis passes 1; sharedNewInstance makes
 * copies keep the XAxis class.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The X (category) axis of a set of axes.
 */
public class XAxis extends Axis {

    XAxis(AxesGroup axes) {
        super(axes, (short) 0);
    }

    protected XAxis(XAxis src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new XAxis(this, context);
    }
}
