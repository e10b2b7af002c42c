/*
 * A mutable width and height pair of longs that takes part in the copy framework; copying assigns
 * both values through set.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * This is the basic 2D object that consist of width and height
 *
 */
public class LongSize extends ApiBase {

	public LongSize() {

	}

	public long width;
	public long height;

	@Override
	public ContextInstance newInstance(CopyContext supportContext) {
		return new LongSize();
	}

	@Override
	public void copy(CopyTarget copyFrom, CopyContext ctx) {
		copy((LongSize) copyFrom);
	}

	public void copy(LongSize rhd) {
		set(rhd.width, rhd.height);
	}

	public void set(long nwidth, long nheight) {
		width = nwidth;
		height = nheight;
	}

}
