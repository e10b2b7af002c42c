// Stand-in for the view controllers, which are not rebuilt: a part of a view that takes mouse events.
package app.model;

/**
 * A part of a view that takes mouse events at the pointer position. Stand-in: no events arrive,
 * so the position stays at 0, 0.
 */
public class MouseTarget {

	/** The view the target belongs to. */
	protected ViewBase owner;
	private int x;
	private int y;

	public MouseTarget() {
	}

	public ViewBase getView() {
		return owner;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean hit() {
		return false;
	}

	public boolean up() {
		return false;
	}

	public boolean move() {
		return false;
	}

	public boolean wantMovesWithMouseUp() {
		return false;
	}
}
