// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for a drawn data point of a chart view. */
public class ChartPoint extends ChartElement {
    int seriesIndex;
    int index;

    public boolean isTeeTop() {
        return false;
    }

    public void delete() {
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getIndex() {
        return index;
    }
}
