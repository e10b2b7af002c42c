package app.drawing;

/**
 * A rectangle with double edges, as a Transform2D maps it.
 */
public class DoubleRect {

	public double	left;

	public double	top;

	public double	right;

	public double	bottom;

	public DoubleRect() {
	}
}
