package app.drawing;

/**
 * The drawing model that a chart view shows: the object the chart API hands out for the view's
 * drawing.
 */
public class DrawingModel {

	public DrawingModel() {
	}
}
