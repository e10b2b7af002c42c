/*
 * Defines the callbacks a drawing makes on its owner: giving new shapes client data and ids,
 * hearing of shapes added and deleted, learning of changes, and vetting new shapes. All of them
 * except getGroup have defaults.
 */
package app.shapes;

import app.collation.EngineContext;
import app.collation.ShapeParseException;
import app.sheet.ShapeClientData;

/**
 * The owner of a drawing: a sheet, or a chart holding shapes of its own. The drawing tells it
 * when shapes come and go. The defaults suit an owner that keeps nothing per shape.
 */
public interface DrawingClient
{
	/** Gives a new shape its client data, with the drawing's next free shape id. */
	default void initNewShape(Shape shape)
	{
		ShapeClientData cd = new ShapeClientData(shape);
		// A shape with no drawing gets id 1. Otherwise nextShapeId raises the drawing's last id by
		// one and uses it.
		cd.shapeId = shape.m_dg != null ? shape.m_dg.nextShapeId() : 1;
		shape.m_cd = cd;
	}

	default void onAddShape(Shape shape)
	{
	}

	default void onDeleteShape(Shape shape)
	{
	}

	/** The drawing has changed. */
	default void modified()
	{
	}

	EngineContext getGroup();

	/**
	 * Refuses new shapes by throwing, for example on a protected sheet. Owners that always accept
	 * them keep this one.
	 */
	default void checkAllowNewShapes() throws ShapeParseException
	{
	}
}
