// Stand-in for the hit testers' painting, which is not rebuilt: tests whether the pointer is over a shape.
package app.sheet;

import app.model.HitTarget;

/**
 * Tests whether the pointer is over a shape. Stand-in: no pointer is tracked, so it reports no hit.
 */
public class ShapeHitTester extends HitTarget {

	public ShapeHitTester(HitTestController controller) {
	}
}
