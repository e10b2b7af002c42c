// Stand-in for the sheet renderer, which is not rebuilt: a view that paints a model object.
package app.model;

import app.drawing.Canvas;
import app.drawing.Palette;
import app.shapes.ShapeAdapter;

/**
 * A view that paints a model object through an adapter that knows its bounds. Stand-in: it keeps
 * the model, and paints nothing of its own.
 */
public class ViewBase {

	private Object model;
	private ShapeAdapter adapter = new ShapeAdapter();

	public ViewBase() {
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}

	public ShapeAdapter getAdapter() {
		return adapter;
	}

	public Palette getPalette() {
		return null;
	}

	public void setVisible(boolean visible) {
	}

	/** Asks for a repaint; nothing paints in the stand-in. */
	public void invalidate() {
	}

	public void paint(Canvas g, int x, int y, int cx, int cy) {
	}
}
