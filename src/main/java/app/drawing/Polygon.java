/*
 * npoints starts at 0, so a new polygon is empty even though each array has room for four
 * vertices.
 */
package app.drawing;

/**
 * A polyline or polygon: the first npoints entries of xpoints and ypoints are its vertices.
 */
public class Polygon {

	public int		npoints;

	public int[]	xpoints;

	public int[]	ypoints;

	public Polygon() {
		this.xpoints = new int[4];
		this.ypoints = new int[4];
	}
}
