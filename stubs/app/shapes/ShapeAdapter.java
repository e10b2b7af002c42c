// Stand-in for the sheet renderer, which is not rebuilt: places a shape's view on the screen.
package app.shapes;

import app.drawing.Rectangle2;

/**
 * Where a view of a shape is shown on the screen. Stand-in: the bounds are empty.
 */
public class ShapeAdapter {

	public ShapeAdapter() {
	}

	/** Sets rect to the bounds on the screen, in pixels. */
	public void getBounds(Rectangle2 rect) {
		rect.setBounds(0, 0, 0, 0);
	}
}
