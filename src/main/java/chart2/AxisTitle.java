/*
 * A chart title bound to one axis; copying it points the copied title at that axis's copy within
 * the same copy context.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The title of an axis.
 */
public class AxisTitle extends ChartTitle {
    final Axis axis;

    AxisTitle(Axis axis) {
        super(axis.chart);
        this.axis = axis;
    }

    protected AxisTitle(AxisTitle text, CopyContext context) {
        super(text, context);
        axis = (Axis) ChartUtils.getDstCopy(text.axis, context);
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext context) {
        return new AxisTitle(this, context);
    }
}
