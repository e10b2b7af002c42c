// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for the plot information of a scatter or radar view. */
class ScatterPlotInfo {

    BookSink getSeriesSink(ChartSeries series) {
        return new BookSink();
    }
}
