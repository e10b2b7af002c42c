// Stand-in for the view controllers, which are not rebuilt: hands mouse events to the targets of a view.
package app.model;

/**
 * Finds the target of a mouse event. Stand-in: it has no targets of its own.
 */
public class MouseDispatcher {

	public MouseDispatcher() {
	}

	/** Puts the target under the pointer into targets[0]; the stand-in finds none. */
	protected boolean findTarget(MouseTarget[] targets) {
		return false;
	}
}
