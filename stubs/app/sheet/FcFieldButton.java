// Stand-in for the sheet renderer, which is not rebuilt: the field button shown on a pivot chart.
package app.sheet;

import app.model.BaseController;
import app.model.BaseView;
import app.shapes.DrawingImpl;
import app.shapes.Shape;
import chart2.ChartImpl;

/**
 * A field button of a pivot chart: a shape drawn over the chart. Stand-in: it only knows its
 * chart; its view and controller do nothing.
 */
public class FcFieldButton extends Shape {

	private final ChartImpl chart;

	public FcFieldButton(DrawingImpl dg, ChartImpl chart) {
		super(dg, null, (short) 0);
		this.chart = chart;
	}

	public ChartImpl getChart() {
		return chart;
	}

	/** The view of a field button. */
	public static class View extends BaseView {

		public View(ShapeViewBase owner) {
			super(owner);
		}
	}

	/** The controller of a field button. */
	public static class Controller extends BaseController {

		public Controller(View view) {
			super(view);
		}
	}
}
