// Stand-in for the chart renderer, which is not rebuilt: the window a chart view is shown in.
package app.model;

/**
 * What shows a chart view and its controller. Stand-in: the host is handed the pair and keeps
 * nothing of it.
 */
public interface ChartHost {

	void init(Object chartView, ViewController controller);
}
