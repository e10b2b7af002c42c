/*
 * A mutable pair of public int fields, both starting at zero.
 */
package app.drawing;

/**
 * A scratch int point; the anchor reader keeps a cell position or an offset in it, x for the
 * column and y for the row.
 */
public class localPointi {

	public int	x;

	public int	y;

	public localPointi() {
	}
}
