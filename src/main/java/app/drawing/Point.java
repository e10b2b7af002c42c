/*
 * A mutable pair of int coordinates; both start at zero.
 */
package app.drawing;

/**
 * A point with int x and y coordinates, as the chart layout passes them around.
 */
public class Point {

	public int	x;

	public int	y;

	public Point() {
	}
}
