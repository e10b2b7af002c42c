// Stand-in for the chart renderer, which is not rebuilt: the screen region a selection covers.
package app.drawing;

/**
 * A screen region that selections add their outlines to. Stand-in: it holds no area.
 */
public class Region {

	public Region() {
	}
}
