/*
 * Copies a drawing object. The public constructor wraps the source, newInstance makes a further
 * ShapeCopy tied to a copy context through the protected constructor, and copy defers entirely to
 * DrawingObjectCopy.
 */
package app.sheet;

import app.collation.CopyContext;
import app.collation.ContextInstance;
import app.collation.CopyTarget;
import app.drawing.DrawingObject;
import app.drawing.DrawingObjectCopy;

/** An intermediate object used for copying drawing objects.
 */
public class  ShapeCopy extends DrawingObjectCopy implements CopyableObject {
	protected ShapeCopy(ShapeCopy source, CopyContext cc) {
		super(source, cc);
	}
	public ShapeCopy(DrawingObject source) {
		super(source);
	}
	@Override
	public ContextInstance newInstance(CopyContext cc) {
		return new ShapeCopy(this,cc);
	}
	@Override
	public void copy(CopyTarget target, CopyContext cc) {
		super.copy(target,cc);
    }
}
