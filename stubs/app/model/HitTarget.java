// Stand-in for the view controllers, which are not rebuilt: a part of a view that answers mouse hits.
package app.model;

/**
 * A part of a view that a controller tests for mouse hits. Stand-in: no pointer is tracked, so
 * nothing is hit unless a subclass says so.
 */
public class HitTarget {

	public HitTarget() {
	}

	/** Whether the pointer is over this part. */
	public boolean hit() {
		return false;
	}
}
