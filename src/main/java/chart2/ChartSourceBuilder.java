/*
 * Rebuilds a flat list of the chart's series by walking the plot groups in order, and within each
 * group its series by index. init empties the list first, so calling it again does not add the
 * same series twice.
 */
package chart2;

import app.collation.ObjectList;

/**
 * Collects the series of a chart in the order a writer needs them: by plot group, then by
 * display order within the group.
 */
public class ChartSourceBuilder {
    private final ChartImpl chart;
    private final ObjectList series = new ObjectList(ChartSeries.class);

    public ChartSourceBuilder(ChartImpl chart) {
        this.chart = chart;
    }

    /** Collects the series again. */
    public void init() {
        series.setSize(0, false);
        ObjectList groups = chart.m_plot.getPlotGroups(false);
        for (int g = 0; g < groups.getSize(); ++g) {
            PlotGroup pg = (PlotGroup) groups.getObject(g);
            for (int i = 0; i < pg.getSeriesCount(); ++i)
                series.add(pg.getSeriesImpl(i));
        }
    }
}
