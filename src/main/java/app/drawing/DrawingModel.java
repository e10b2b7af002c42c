/*
 * Gives a view's drawing an API face. getAPI returns a single DrawingFacade that points back to
 * this model, and getAPIObject wraps shapes as API objects. For a sheet view, shapes outside the
 * view's book are refused.
 */
package app.drawing;

import app.shapes.Shape;
import app.sheet.DrawingFacade;
import app.sheet.DrawingObject;
import app.sheet.ShapeOwner;
import app.sheet.Worksheet;

/**
 * The drawing model that a chart view or a sheet view shows: the object the API hands out for
 * the view's drawing (getAPI), and the map from the shapes of the drawing to their API objects.
 */
public class DrawingModel {

	// the sheet view whose drawings the model shows; null for a chart's drawing
	private final ShapeOwner view;
	/**
	 * Created once per model, so getAPI always returns the same object.
	 */
	private final DrawingFacade api = new API();

	public DrawingModel() {
		this(null);
	}

	public DrawingModel(ShapeOwner view) {
		this.view = view;
	}

	/** The API object of the drawing: a DrawingFacade. */
	public Object getAPI() {
		return api;
	}

	/**
	 * The API object of a shape of the drawing, or of its API object itself; null for anything
	 * else. A sheet view's model maps only the shapes on the sheets of the view's book.
	 */
	public Object getAPIObject(Object object) {
		if (object instanceof DrawingObject)
			object = ((DrawingObject) object).getShapeImpl();
		if (!(object instanceof Shape))
			return null;
		Shape shape = (Shape) object;
		if (view != null) {
			if (shape.m_dg == null || !(shape.m_dg.getClient() instanceof Worksheet))
				return null;
			Worksheet sheet = (Worksheet) shape.m_dg.getClient();
			// Books are compared by reference, so a shape on a sheet of another book gives null.
			if (sheet.getBook() != view.getBook())
				return null;
		}
		// A new wrapper is made on every call, so two calls for one shape return two distinct
		// objects.
		return new DrawingObject(shape);
	}

	// the drawing as the API sees it
	private class API implements DrawingFacade {

		public DrawingModel getDrawingModelImpl() {
			return DrawingModel.this;
		}
	}
}
