/*
 * Static helper that breaks a chain of anchors linked through nextHit.
 */
package app.sheet;

/**
 * Chains of anchors hit while walking an anchor list.
 */
public final class AnchorHits
{
	private AnchorHits()
	{
	}

	/** Unlinks every anchor of the chain starting at first. */
	public static void clearAnchorHits(AnchorInterface first)
	{
		AnchorInterface anchor = first;
		while (anchor != null) {
			// The next link is read before it is cleared; otherwise the walk would stop after the
			// first anchor.
			AnchorInterface next = anchor.getNextHit();
			anchor.setNextHit(null);
			anchor = next;
		}
	}
}
