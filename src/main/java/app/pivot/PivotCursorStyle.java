/*
 * Pivot view style that creates six cursors from the pivot resources of the context's group when
 * it is constructed. It keeps the host and the context, and takes no part in shared copying: both
 * copy hooks throw UnsupportedOperationException. applyStyle defers to the base class and returns
 * its result.
 */
package app.pivot;

import app.model.StyleAdapter;
import app.model.StyleBase;
import app.model.StyleElement;

import app.sheet.StyleHost;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

public class PivotCursorStyle extends StyleBase {

	private final transient short cursorA;

	private final transient short cursorB;

	private final transient short cursorC;

	private final transient short cursorD;

	private final transient short cursorE;

	private final transient short cursorF;

	private final StyleHost hostData;

	private final SheetContext context;

	public PivotCursorStyle(StyleHost host, SheetContext context) {
		super(host, context);
		hostData = host;
		this.context = context;
		StyleAdapter adapter = context.getAdapter();
		PivotResources resources = PivotResources.getResources(context.getGroup());
		// Resource identifiers are passed as they stand, and each cursor is created once per
		// instance.
		cursorA = adapter.createCursor(resources, 1073741882);
		cursorB = adapter.createCursor(resources, 1073741879);
		cursorC = adapter.createCursor(resources, 1073741880);
		cursorD = adapter.createCursor(resources, 1073741878);
		cursorE = adapter.createCursor(resources, 1073741881);
		cursorF = adapter.createCursor(resources, 1073741883);
	}

	/**
	 * Any attempt to copy this style through the CopyContext machinery fails at once.
	 */
	@Override
	protected final ContextInstance sharedNewInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void sharedCopy(CopyTarget c, CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean applyStyle(StyleElement[] styles) {
		// The value returned always equals the base class result.
		boolean changed = super.applyStyle(styles);
		if( !changed ) {
			int i = 1;
			changed = false;
		}
		return changed;
	}
}
