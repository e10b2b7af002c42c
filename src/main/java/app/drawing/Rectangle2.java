/*
 * Represents an axis-aligned rectangle as an origin plus width and height, with right and bottom
 * derived as x+width and y+height and excluded by point tests. Methods change this object in
 * place. moveX, moveY, setTop and setLeft move one edge while the opposite edge stays fixed,
 * whereas translate moves the whole rectangle. getAspectDimensions is a static helper that fits an
 * aspect ratio into a box.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

public class Rectangle2 extends ApiBase
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle2()
	{
		setBounds(0, 0, 0, 0);
	}

	public Rectangle2(int _x, int _y, int _width, int _height)
	{
		setBounds(_x, _y, _width, _height);
	}

	public Rectangle2(Rectangle2 rect)
	{
		setBounds(rect);
	}

	protected Rectangle2(Rectangle2 other, CopyContext c)
	{
		super(other, c);
	}

	@Override
	public ContextInstance newInstance(CopyContext c)
	{
		return new Rectangle2(this, c);
	}

	public void add(Rectangle2 rect)
	{
		// Produces the bounding box of both rectangles: 0,0,10,10 added to 5,5,10,10 gives
		// 0,0,15,15.
		int i = Math.min(x, rect.x);
		int j = Math.max(x + width, rect.x + rect.width);
		int k = Math.min(y, rect.y);
		int l = Math.max(y + height, rect.y + rect.height);
		x = i;
		y = k;
		width = j - i;
		height = l - k;
	}

	public final int bottom()
	{
		return y + height;
	}

	public boolean contains(int px, int py)
	{
		if (px >= x && px - x < width && py >= y && py - y < height)
			return true;
		return false;
	}

	@Override
	public void copy(CopyTarget other, CopyContext c)
	{
		copy((Rectangle2) other);
	}

	public void copy(Rectangle2 rect)
	{
		setBounds(rect);
	}

	public boolean equals(Rectangle2 rect)
	{
		return x == rect.x && y == rect.y && width == rect.width && height == rect.height;
	}

	/**
	 * Fits the parm2:parm3 ratio inside the box held in parm1, writes the fitted size back into
	 * parm1 and returns the scale percent against parm2. For example, a 200x100 box with ratio
	 * 400:100 gives k=400 and l=50, so the height-led branch sets scale 0.5, parm1 becomes 200x50
	 * and 50 is returned. If the box already matches, parm1 is left unchanged and 100 is returned.
	 */
	public static int getAspectDimensions(Point2 parm1, int parm2, int parm3)
	{
		int i = parm1.x;
		int j = parm1.y;
		if (i == parm2 && j == parm3)
			return 100;
		double d = (double) parm2 / (double) parm3;
		int k = (int) ((double) j * d + 0.5D);
		// Undoes a one-pixel overshoot caused by rounding up.
		if (k - 1 == i)
			k--;
		int l = (int) ((double) i / d + 0.5D);
		if (l - 1 == j)
			l--;
		int i1 = i - k;
		int j1 = j - l;
		double scale;
		if (i1 >= 0 && (j1 < 0 || i1 <= j1))
		{
			scale = (double) k / (double) parm2;
			l = (int) ((double) parm3 * scale + 0.5D);
			if (l > j)
			{
				l = j;
				scale = (double) l / (double) parm3;
			}
		}
		else
		{
			scale = (double) l / (double) parm3;
			k = (int) ((double) parm2 * scale + 0.5D);
			if (k > i)
			{
				k = i;
				scale = (double) k / (double) parm2;
			}
		}
		parm1.x = k;
		parm1.y = l;
		return (int) (scale * 100D + 0.5D);
	}

	public int getXDistanceFromRectangle(Rectangle2 r)
	{
		int seperation;
		// Returns the gap between the horizontal extents, with -1 when they touch or overlap. For
		// example, a right edge of 10 and r.x of 15 give 5.
		if (r.x > right())
			seperation = (r.x - right());
		else if (x > r.right())
			seperation = (x - r.right());
		else
			seperation = -1;
		return seperation;
	}

	public int getYDistanceFromRectangle(Rectangle2 r)
	{
		int seperation;
		if (r.y > bottom())
			seperation = (r.y - bottom());
		else if (y > r.bottom())
			seperation = (y - r.bottom());
		else
			seperation = -1;
		return seperation;
	}

	public void grow(int rx, int ry)
	{
		x -= rx;
		y -= ry;
		width += 2 * rx;
		height += 2 * ry;
	}

	public int halfWidth()
	{
		// Integer division truncates, so width 5 gives 2.
		return width / 2;
	}

	public int halfHeight()
	{
		return height / 2;
	}

	public boolean intersection(Rectangle2 rect)
	{
		int i = Math.max(x, rect.x);
		int j = Math.min(right(), rect.right());
		int k = Math.max(y, rect.y);
		int l = Math.min(bottom(), rect.bottom());
		// Disjoint rectangles leave a zero or negative width or height, which the false result
		// reports.
		setBounds(i, k, j - i, l - k);
		return width > 0 && height > 0;
	}

	public void inset(EdgeRect insets)
	{
		// moveX and moveY shift the left and top edges while keeping right and bottom fixed; then
		// the right and bottom insets are subtracted. So 0,0,100,50 inset by 10,5,10,5 becomes
		// 10,5,80,40.
		moveX(insets.left);
		moveY(insets.top);
		width -= insets.right;
		height -= insets.bottom;
	}

	public boolean intersects(Rectangle2 rect)
	{
		return intersects(rect.x, rect.y, rect.width, rect.height);
	}

	public boolean intersects(int ix, int iy, int iWidth, int iHeight)
	{
		return ix + iWidth > x && iy + iHeight > y && ix < right() && iy < bottom();
	}

	public boolean isEmpty()
	{
		return width <= 0 || height <= 0;
	}

	public final int midX()
	{
		return x + halfWidth();
	}

	public final int midY()
	{
		return y + halfHeight();
	}

	public void moveX(int _x)
	{
		x += _x;
		width -= _x;
	}

	public void moveY(int _y)
	{
		y += _y;
		height -= _y;
	}

	public final int right()
	{
		return x + width;
	}

	public void set(EdgeRect insets)
	{
		setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
	}

	public void setBounds(int _x, int _y, int _width, int _height)
	{
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}

	public void setBounds(Rectangle2 rect)
	{
		setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	public void setLocation(int _x, int _y)
	{
		x = _x;
		y = _y;
	}

	public void setSize(int _width, int _height)
	{
		width = _width;
		height = _height;
	}

	public void setTop(int py)
	{
		moveY(py - y);
	}

	public void setLeft(int px)
	{
		moveX(px - x);
	}

	public void setBottom(int py)
	{
		height = py - y;
	}

	public void setRight(int px)
	{
		width = px - x;
	}

	public void translate(int _x, int _y)
	{
		x += _x;
		y += _y;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
	
	@Override
	public void clear()
	{
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}
}
