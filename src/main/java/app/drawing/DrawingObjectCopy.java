/*
 * A font format bound to a drawing object. newInstance lets the copy machinery make further copies
 * through the copy-context constructor, so each copy keeps this subclass.
 */
package app.drawing;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * The font part of a drawing object's format, as the object's format keeps it while it is edited
 * and copied.
 */
public class DrawingObjectCopy extends FontFormat {

	public DrawingObjectCopy(DrawingObject source) {
		super(source);
	}

	protected DrawingObjectCopy(DrawingObjectCopy source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new DrawingObjectCopy(this, copyContext);
	}
}
