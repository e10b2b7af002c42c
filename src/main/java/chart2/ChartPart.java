/*
 * Gives chart elements a link to their ChartImpl. The copy constructor leaves the link unset, and
 * sharedCopy fills it in from the source element, pointing it at the chart's copy when the copy
 * context has made one.
 */
package chart2;

import app.collation.AbstractFilterRecord;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The base of the chart elements that keep their chart model, such as areas and lines. A copy
 * belongs to the copy of the chart when there is one, else to the same chart.
 */
abstract class ChartPart extends AbstractFilterRecord {
    public ChartImpl chart;

    protected ChartPart(ChartImpl chart) {
        this.chart = chart;
    }

    protected ChartPart(ChartPart src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected void sharedCopy(CopyTarget target, CopyContext context) {
        ChartImpl srcChart = ((ChartPart) target).chart;
        CopyTarget dstChart = ChartUtils.getDstCopy(srcChart, context);
        // getDstCopy returns the source chart itself when no copy was made, so srcChart is kept
        // only when the result is not a ChartImpl or the source chart is null.
        chart = dstChart instanceof ChartImpl ? (ChartImpl) dstChart : srcChart;
        super.sharedCopy(target, context);
    }

    /** The chart model this element belongs to. */
    ChartImpl getChart() {
        return chart;
    }
}
