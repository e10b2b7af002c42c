/*
 * Represents an axis-aligned rectangle by its four edges, with right and bottom excluded from
 * point tests. It offers in-place geometry: containment, intersection, union, inflation and
 * offsets, plus conversion from width/height rectangles and 64-bit rectangles. Every mutator
 * changes this object, so callers that need the old bounds copy it first through the copy
 * constructor or copy.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.util.DoubleCodec;

public class EdgeRect extends ApiBase
{
	public int top;
	public int bottom;
	public int left;
	public int right;

	public EdgeRect()
	{
	}

	public EdgeRect(EdgeRect rect)
	{
		left = rect.left;
		top = rect.top;
		right = rect.right;
		bottom = rect.bottom;
	}

	public EdgeRect(int _left, int _top, int _right, int _bottom)
	{
		left = _left;
		top = _top;
		right = _right;
		bottom = _bottom;
	}

	public EdgeRect(Rectangle2 rect)
	{
		set(rect);
	}

	protected EdgeRect(EdgeRect other, CopyContext c)
	{
		super(other, c);
	}

	@Override
	public ContextInstance newInstance(CopyContext c)
	{
		return new EdgeRect(this, c);
	}

	public boolean contains(int _left, int _top, int _right, int _bottom)
	{
		// Edges compare inclusively, so a rectangle equal to this one counts as contained.
		return left <= _left && _right <= right && top <= _top && _bottom <= bottom;
	}

	public boolean contains(EdgeRect rect)
	{
		return rect.left >= left && rect.right <= right && rect.top >= top && rect.bottom <= bottom;
	}

	public boolean contains(int x, int y)
	{
		// This is a half-open test: a point on the right or bottom edge is outside, so (10,5) is
		// not in 0,0,10,10.
		return left <= x && x < right && top <= y && y < bottom;
	}

	public void copy(EdgeRect edgeRect)
	{
		left = edgeRect.left;
		top = edgeRect.top;
		right = edgeRect.right;
		bottom = edgeRect.bottom;
	}

	@Override
	public void copy(CopyTarget other, CopyContext c)
	{
		copy((EdgeRect) other);
	}

	public void copy(LongRect rect)
	{
		left = (int) rect.left;
		top = (int) rect.top;
		right = (int) rect.right;
		bottom = (int) rect.bottom;
	}

	public void truncate(LongRect rect)
	{
		// Each coordinate is bounded through DoubleCodec.max/min against the int limits before the
		// cast. copy(LongRect) instead uses plain casts, which keep only the low 32 bits.
		left = (int) DoubleCodec.max(rect.left, (long) Integer.MIN_VALUE);
		top = (int) DoubleCodec.max(rect.top, (long) Integer.MIN_VALUE);
		right = (int) DoubleCodec.min(rect.right, (long) Integer.MAX_VALUE);
		bottom = (int) DoubleCodec.min(rect.bottom, (long) Integer.MAX_VALUE);
	}

	public boolean equals(EdgeRect rect)
	{
		return left == rect.left && top == rect.top && right == rect.right && bottom == rect.bottom;
	}

	public int getHeight()
	{
		return bottom - top;
	}

	public int getWidth()
	{
		return right - left;
	}

	public void inflate(int _width, int _height)
	{
		// Width and height are applied to each side, so the rectangle grows by twice each amount;
		// negative values shrink it.
		left -= _width;
		right += _width;
		top -= _height;
		bottom += _height;
	}

	public boolean intersect(EdgeRect rect)
	{
		return intersect(rect.left, rect.top, rect.right, rect.bottom);
	}

	public boolean intersect(EdgeRect rect1, EdgeRect rect2)
	{
		// This rectangle takes rect1's bounds first and is then cut by rect2.
		copy(rect1);
		return intersect(rect2.left, rect2.top, rect2.right, rect2.bottom);
	}

	public boolean intersect(int _left, int _top, int _right, int _bottom)
	{
		if (_left > left)
			left = _left;
		if (_right < right)
			right = _right;
		if (_top > top)
			top = _top;
		if (_bottom < bottom)
			bottom = _bottom;
		// When the inputs are disjoint, the clipped edges cross. Collapsing left onto right and
		// top onto bottom leaves an empty but ordered rectangle: 0,0,10,10 cut by 20,0,30,10 gives
		// left=right=10 and returns false.
		if (left > right)
			left = right;
		if (top > bottom)
			top = bottom;
		return left < right && top < bottom;
	}

	public boolean intersects(int _left, int _top, int _right, int _bottom)
	{
		return _left < right && _top < bottom && _right > left && _bottom > top;
	}

	@Override
	public boolean isEmpty()
	{
		return left >= right || top >= bottom;
	}

	public void offset(int deltaX, int deltaY)
	{
		left += deltaX;
		right += deltaX;
		top += deltaY;
		bottom += deltaY;
	}

	public boolean overlaps(int _left, int _top, int _right, int _bottom)
	{
		return _left < right && _top < bottom && left < _right && top < _bottom;
	}

	public boolean ptInRect(int x, int y)
	{
		return left <= x && x < right && top <= y && y < bottom;
	}

	public void set(int _left, int _top, int _right, int _bottom)
	{
		left = _left;
		top = _top;
		right = _right;
		bottom = _bottom;
	}

	public void set(Rectangle2 rect)
	{
		left = rect.x;
		top = rect.y;
		// Converts width/height form to edges, so x=2 with width=5 gives left 2 and right 7.
		right = left + rect.width;
		bottom = top + rect.height;
	}

	public String toString()
	{
		return super.toString();
	}

	public void union(EdgeRect rect)
	{
		union(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void union(int _left, int _top, int _right, int _bottom)
	{
		// Edges only ever move outward, so the result is the bounding box of both rectangles.
		if (_left < left)
			left = _left;
		if (_right > right)
			right = _right;
		if (_top < top)
			top = _top;
		if (_bottom > bottom)
			bottom = _bottom;
	}
	
	@Override
	public void clear()
	{
		bottom = 0;
		right = 0;
		top = 0;
		left = 0;
	}
}
