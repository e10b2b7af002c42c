/*
 * Reuses the base category scale for the depth axis and changes only the reported type and the
 * automatic maximum.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The scale of the series (depth) axis of a 3-D chart; category and time scales extend it.
 */
public class SeriesScale extends BaseCategoryScale {

    SeriesScale(Axis axis) {
        super(axis);
    }

    protected SeriesScale(SeriesScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new SeriesScale(this, context);
    }

    @Override
    public short getType() {
        return 3;
    }

    @Override
    void autoScale() {
        super.autoScale();
        // The type check limits this step to a getType of 3; after super.autoScale, an automatic
        // maximum becomes the series count, at least 1, so 4 series give 4 and none give 1.
        if (getType() == 3 && m_bAutoMax && axis != null && axis.chart != null)
            m_dMaximum = Math.max(1, axis.chart.m_plot.getSeriesCount());
    }
}
