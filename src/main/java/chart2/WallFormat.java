/*
 * The backdrop of a 3-D chart's walls or floor, built on BackDrop; sharedNewInstance makes copies
 * keep the WallFormat class.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The walls or the floor of a 3-D chart.
 */
public class WallFormat extends BackDrop {

    WallFormat(ChartImpl chart) {
        super(chart);
    }

    protected WallFormat(WallFormat src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new WallFormat(this, context);
    }
}
