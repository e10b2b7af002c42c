// Stand-in for the view controllers, which are not rebuilt: the base of a view's controller.
package app.model;

import app.collation.CopyableNode;

/**
 * The controller of a view, which finds the part under the pointer. Stand-in: it has no targets
 * of its own.
 */
public class BaseController extends CopyableNode {

	public BaseController(Object owner) {
	}

	/** Puts the target hit into targets[0]; the stand-in finds none. */
	protected boolean findHitTarget(HitTarget[] targets) {
		return false;
	}
}
