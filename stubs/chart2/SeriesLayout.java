// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.LayoutContext;
import app.drawing.Rectangle2;

/** Stand-in for the layout of the points of a series in a chart view. */
abstract class SeriesLayout {
    ChartPainter m_painter;
    ChartSeries m_series;
    private Object plotInfo;

    SeriesLayout(ChartPainter painter) {
        m_painter = painter;
    }

    public abstract boolean checkType(ChartSeries series);

    public abstract void layout(LayoutContext context);

    PlotValues getPlotValues() {
        return m_series.getPlotValues();
    }

    int getSize() {
        return getPlotValues().getValueCount();
    }

    Object getPlotInfo() {
        return plotInfo;
    }

    void layoutMarker(LayoutContext context, int index, int x, int y) {
    }

    LabelInfo getPointLabelInfo(int index) {
        return new LabelInfo();
    }

    Rectangle2 getMarkerRect(int index) {
        return new Rectangle2();
    }

    Rectangle2 getLastMarkerRect(boolean forLegend) {
        return getMarkerRect(getSize() - 1);
    }

    /** Stand-in for the placement of a point label. */
    static class LabelInfo {
        void layoutLabel(LayoutContext context, int x1, int y1, int x, int y, int direction) {
        }
    }
}
