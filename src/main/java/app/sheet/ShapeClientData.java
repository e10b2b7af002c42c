/*
 * Pairs a shape with the id and lock flag its drawing client keeps. The fields are public and set
 * directly, getID returns shapeId, and releaseCache has nothing to drop.
 */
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

	public ShapeClientData(Shape shape)
	{
		this.shape = shape;
	}

	public int getID()
	{
		return shapeId;
	}

	/**
	 * Drops what was worked out for the shape, as the book asks after a change of its sheet; the
	 * data keeps nothing worked out, so there is nothing to drop.
	 */
	public void releaseCache()
	{
	}
}
