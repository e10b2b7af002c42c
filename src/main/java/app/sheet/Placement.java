/*
 * Holds a rectangle in fractional cell positions and turns it into an AnchoredRange, splitting
 * each edge into a whole cell index and an offset within that cell.
 */
package app.sheet;

import app.shape.CreationInfo;

/**
 * Where a new object goes, in fractional cell positions: 2.5 is half way into column (or row) 2.
 */
public class Placement implements CreationInfo
{
	public double left;
	public double top;
	public double right;
	public double bottom;

	public Placement(double left, double top, double right, double bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * The anchor over the same cells. Offsets count 1/1024 of a column and 1/256 of a row, so 2.5
	 * as left gives column 2 with offset 512.
	 */
	public AnchoredRange toAnchor()
	{
		// Edges may come in either order and negatives clamp to 0, so left 3.25 with right 1.5
		// gives column 1 at offset 512 and column 3 at offset 256.
		double l = Math.max(0.0, Math.min(left, right));
		double r = Math.max(0.0, Math.max(left, right));
		double t = Math.max(0.0, Math.min(top, bottom));
		double b = Math.max(0.0, Math.max(top, bottom));
		AnchoredRange anchor = new AnchoredRange();
		anchor.setCol1((int) l);
		anchor.setRow1((int) t);
		anchor.setCol2((int) r);
		anchor.setRow2((int) b);
		anchor.m_nC1 = (short) Math.round((l - (int) l) * 1024);
		// Rows use 256 parts, so top 4.75 gives row 4 with offset 192.
		anchor.m_nR1 = (short) Math.round((t - (int) t) * 256);
		anchor.m_nC2 = (short) Math.round((r - (int) r) * 1024);
		anchor.m_nR2 = (short) Math.round((b - (int) b) * 256);
		return anchor;
	}
}
