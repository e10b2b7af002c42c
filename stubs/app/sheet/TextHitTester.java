// Stand-in for the hit testers' painting, which is not rebuilt: tests whether the pointer is over the text of a shape.
package app.sheet;

import app.model.HitTarget;

/**
 * Tests whether the pointer is over the text of a shape. Stand-in: no pointer is tracked, so it reports no hit.
 */
public class TextHitTester extends HitTarget {

	public TextHitTester(HitTestController controller) {
	}
}
