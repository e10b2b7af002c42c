/*
 * A rectangle stored as four edges, with width right − left and height bottom − top. It supports
 * containment, intersection, union and offset tests and updates.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * a rectangle construct
 *
 */
public class LongRect extends ApiBase {

	public long left;
	public long right;
	public long top;
	public long bottom;

	//~-CONSTRUCTORS-------------------------------------------------------

	public LongRect() {

	}

	@Override
	public ContextInstance newInstance(CopyContext context) {
		return new LongRect();
	}

	//~-QUERIES------------------------------------------------------------

	public boolean contains(LongRect pRhs) {
		// All edges are inclusive, so a rectangle contains an identical rectangle.
		return (pRhs.left >= left && pRhs.right <= right && pRhs.top >= top && pRhs.bottom <= bottom) ? true : false;
	}

	public boolean contains(LongPoint pt) {
		// The right and bottom edges are excluded: rectangle 0,0,10,10 contains (0,0) but not
		// (10,5).
		return (pt.x >= left && pt.x < right && pt.y >= top && pt.y < bottom) ? true : false;
	}

	@Override
	public void copy(CopyTarget rhs, CopyContext ctx) {
		this.copy((LongRect)rhs);
	}

	//~-METHODS------------------------------------------------------------

	public void copy(LongRect rhs) {
		left = rhs.left;
		top = rhs.top;
		right = rhs.right;
		bottom = rhs.bottom;
	}

	public long getHeight() {
		return (bottom - top);
	}

	public long getWidth() {
		return (right - left);
	}

	@Override
	public boolean isEmpty() {
		// Zero or negative width or height counts as empty.
		if (left >= right || top >= bottom) {
			return (true);
		}
		return (false);
	}

	//~-ACCESSORS----------------------------------------------------------

	public void offset(long dx, long dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public void set(long l, long t, long r, long b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public void set(Rectangle2 r) {
		left = r.x;
		top = r.y;
		// Converts an origin plus size into edges; x 2, width 5 gives left 2, right 7.
		right = left + r.width;
		bottom = top + r.height;
	}

	@Override
	public String toString() {
		String results = super.toString();
		return results;
	}

	public void union(LongRect other) {
		this.union(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * grow this rectangle to the smallest rectangle that contains both this and the given bounds
	 */
	public void union(long l, long t, long r, long b) {
		// Empty rectangles get no special case: a default 0,0,0,0 unioned with 5,5,10,10 becomes
		// 0,0,10,10.
		if (l < left) {
			left = l;
		}
		if (r > right) {
			right = r;
		}
		if (t < top) {
			top = t;
		}
		if (b > bottom) {
			bottom = b;
		}
	}

	/**
	 * get the area of the rectangle
	 */
	public long getArea() {
		return this.getHeight() * this.getWidth();
	}
	
	/**
	 * does other intersect our rectangle?
	 */
	public boolean intersects(LongRect other) {
		// The comparisons are strict, so rectangles that only share an edge, such as 0–10 and
		// 10–20, do not intersect.
		return other.left < this.right && other.top < this.bottom  && other.right > this.left  && other.bottom > this.top;
	}

}
