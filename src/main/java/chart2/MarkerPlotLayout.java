package chart2;

import app.drawing.LayoutContext;
import app.drawing.Point;
import app.drawing.Rectangle2;

/**
 * Lays out markers and point labels for series of type 11.
 */
class MarkerPlotLayout extends SeriesLayout {
    MarkerPlotLayout(ChartPainter painter) {
        super(painter);
    }

    @Override
    public boolean checkType(ChartSeries series) {
        return series.getType() == 11;
    }

    @Override
    public void layout(LayoutContext context) {
        // One painter-owned point is reused for every data point and released once after the loop.
        Point pt = m_painter.getGlobalPoint();
        BookSink pr = getSeriesRenderer();
        PlotValues plotValues = getPlotValues();
        for (int i = 0; i < getSize(); ++i) {
            PlotValue value = plotValues.getValue(i);
            PointPosition pi = pr.getPosition((int) value.getXValue());
            pi.locate(pt, value.getYValue(), false);
            int x = pt.x;
            int y = pt.y;
            layoutMarker(context, i, x, y);
            getPointLabelInfo(i).layoutLabel(context, pi.m_segment.x1, pi.m_segment.y1, x, y, pi.direction);
        }
        m_painter.releaseGlobalPoint();
    }

    BookSink getSeriesRenderer() {
        return getScatterPlotInfo().getSeriesSink(m_series);
    }

    ScatterPlotInfo getScatterPlotInfo() {
        return (ScatterPlotInfo) getPlotInfo();
    }

    @Override
    Rectangle2 getLastMarkerRect(boolean forLegend) {
        // For the legend there is no rectangle when the last data point can't be plotted.
        // Otherwise the rectangle of the last laid-out marker is returned.
        if (forLegend) {
            int index = m_series.getDataPointCount() - 1;
            if (!m_series.getDataPoint(index).isPlottable()) {
                return null;
            }
        }
        return getMarkerRect(getSize() - 1);
    }
}
