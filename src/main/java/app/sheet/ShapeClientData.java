package app.sheet;

import app.shapes.Shape;

/**
 * What the client of a drawing keeps for each of its shapes: the shape's id and whether it is
 * locked when the sheet is protected.
 */
public class ShapeClientData
{
	/** The shape the data belongs to. */
	public final Shape shape;

	/** The shape's id, unique in its drawing. */
	public int shapeId;

	/** Whether the shape is locked; shapes start locked. */
	public boolean locked = true;

	/** Results a reader or writer worked out for the shape and may reuse, such as its bounds. */
	private Object cache;

	public ShapeClientData(Shape shape)
	{
		this.shape = shape;
	}

	public int getID()
	{
		return shapeId;
	}

	/** Drops the cached results, so that they are worked out again. */
	public void releaseCache()
	{
		cache = null;
	}
}
