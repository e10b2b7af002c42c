// Stand-in for the chart renderer, which is not rebuilt: the layout pass of a chart view.
package app.drawing;

/**
 * The context of a chart layout pass. Stand-in: it carries nothing, as no layout engine runs.
 */
public class LayoutContext {

	public LayoutContext() {
	}
}
