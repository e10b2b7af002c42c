// Stand-in for the chart renderer, which is not rebuilt: told of changes in a chart view.
package app.charts;

/**
 * Listens to a chart view. Stand-in: a marker.
 */
public interface ChartViewListener {
}
