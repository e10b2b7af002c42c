/*
 * Holds the anchors of a sheet in a flat list and answers overlap queries by a linear scan.
 * getIterator copies the matching anchors into a new list and wraps it in an Iterator positioned
 * before the first hit. Callers loop with next, read with get and end with release.
 */
package app.drawing;

import java.util.ArrayList;

import app.sheet.AnchorInterface;

/**
 * The anchors of a sheet (merged cells, pivot ranges, filters, controls), each covering a range of
 * cells. An iterator walks the anchors of one type, or of every type, that overlap a range.
 */
public class AnchorList {

	private final ArrayList<AnchorInterface>	anchors	= new ArrayList<AnchorInterface>();

	public AnchorList() {
	}

	/** Adds an anchor; an anchor already in the list is not added twice. */
	public void insert(AnchorInterface anchor) {
		// contains uses equals, so an anchor equal to one already listed is also refused.
		if ( !this.anchors.contains(anchor)) {
			this.anchors.add(anchor);
		}
	}

	/** Removes an anchor; an anchor not in the list is ignored. */
	public void delete(AnchorInterface anchor) {
		this.anchors.remove(anchor);
	}

	/**
	 * Returns an iterator over the anchors of the given type (every type when null) whose range
	 * overlaps rows row1 to row2 and columns col1 to col2. The anchors are taken when the iterator
	 * is made, so anchors may be deleted while it runs.
	 */
	public Iterator getIterator(AnchorInterface.EAnchorType type, int row1, int col1, int row2, int col2) {
		ArrayList<AnchorInterface> hits = new ArrayList<AnchorInterface>();
		for (AnchorInterface anchor : this.anchors) {
			// Both bounds are inclusive. An anchor on rows 2 to 5 and columns 1 to 3 matches rows
			// 5 to 8, but misses a query limited to column 0.
			if ((type == null || anchor.getType() == type) && anchor.getRow1() <= row2 && anchor.getRow2() >= row1
					&& anchor.getCol1() <= col2 && anchor.getCol2() >= col1) {
				hits.add(anchor);
			}
		}
		return new Iterator(hits);
	}

	/**
	 * Walks the anchors found by getIterator: next moves to the next one and says whether there is
	 * one, get returns it, release ends the walk.
	 */
	public static class Iterator {

		private ArrayList<AnchorInterface>	hits;

		/**
		 * Starting at -1 means the first next moves to hit 0. Calling get before a next that
		 * returned true asks the list for index -1.
		 */
		private int							index	= -1;

		Iterator(ArrayList<AnchorInterface> hits) {
			this.hits = hits;
		}

		public boolean next() {
			// After release the list is null, so next reports no more anchors.
			if (this.hits == null || this.index + 1 >= this.hits.size()) {
				return false;
			}
			this.index++;
			return true;
		}

		public AnchorInterface get() {
			return this.hits.get(this.index);
		}

		public void release() {
			this.hits = null;
		}
	}
}
