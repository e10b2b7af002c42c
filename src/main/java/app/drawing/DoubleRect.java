/*
 * Carries no fields or behaviour of its own.
 */
package app.drawing;

/**
 * A rectangle with double edges, as a Transform2D maps it.
 */
public class DoubleRect {

	public DoubleRect() {
	}
}
