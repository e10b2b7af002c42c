// Stand-in for the hit testers' painting, which is not rebuilt: tests whether the pointer is over the frame around a selected object.
package app.sheet;

import app.model.HitTarget;

/**
 * Tests whether the pointer is over the frame around a selected object. Stand-in: no pointer is tracked, so it reports no hit.
 */
public class WrapperHitTester extends HitTarget {

	public WrapperHitTester(HitTestController controller) {
	}
}
