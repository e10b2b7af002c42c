/*
 * Declares what shape code needs from a drawing: indexed shapes in z-order, adding and removing
 * them, the owning client, marking layout stale, and corner-cell sizes in twips.
 */
package app.shape;

import app.drawing.LongRect;
import app.shapes.DrawingClient;
import app.shapes.Shape;
import app.shapes.ShapeAnchor;

/**
 * Something holding shapes in z-order: a drawing.
 */
public interface ShapeContainer
{
	int getShapeCount();

	Shape getShapeImpl(int index);

	void addShape(Shape shape);

	void removeShape(Shape shape);

	DrawingClient getClient();

	/** The placement of the shapes must be worked out again. */
	void invalidateObjLayout();

	/**
	 * The sizes, in twips, of the first and last column (left, right) and of the first and last
	 * row (top, bottom) of the anchor.
	 */
	void getRCSize(ShapeAnchor anchor, LongRect pos);
}
