package app.sheet;

import app.drawing.DrawingModel;

/**
 * The API of a book's drawings, as the drawing model hands it out.
 */
public interface DrawingFacade
{
	/** The drawing model that maps shapes to their API objects. */
	DrawingModel getDrawingModelImpl();
}
