package app.drawing;

import app.collation.ApiBase;

/**
 * The Transform2D is what a 2d transformation object should do
 *
 */
public abstract class Transform2D extends ApiBase {

	/**
	 * Every operation is abstract, so angle units and how mapped values become long coordinates
	 * depend on the subclass.
	 */
	public Transform2D() {
	}

	public abstract void concatenate(Transform2D Tx);

	public abstract void copy(Transform2D rhs);

	// returns the inverse of this transform
	public abstract Transform2D createInverse();

	public abstract void preConcatenate(Transform2D Tx);

	public abstract void rotate(double theta);

	/**
	 * The pivot is given in long coordinates while the angle is a double.
	 */
	public abstract void rotate(double theta, long x, long y);

	public abstract void scale(double sx, double sy);

	// reset this transform to identity
	public abstract void setToIdentity();

	// creates a rotation transform based on theta
	public abstract void setToRotation(double theta);

	// creates a rotation transform based on theta around pt(x,y)
	public abstract void setToRotation(double theta, long x, long y);

	public abstract void setToScale(double sx, double sy);

	public abstract void setToTranslation(long dx, long dy);

	// for a set of point (x,y) pairs, transform them to a mapped value
	public abstract void transform(double[] src, int srcOffset, double[] dst, int dstOffset, int nNum);

	// transform a point
	public abstract void transform(LongPoint pt);

	public abstract void transform(DoubleRect drc);

	public abstract void translate(long dx, long dy);

}
