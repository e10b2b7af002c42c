/*
 * A mutable int pair whose fields both start at zero.
 */
package app.drawing;

/**
 * A pair of int values used as a point or as a size (x is the width, y the height).
 */
public class Point2 {

	public int	x;

	public int	y;

	public Point2() {
	}
}
