/*
 * Gives pivot code what it needs from a sheet view: the shape owner, the pivot range under the
 * active cell, the style adapter and the engine context.
 */
package app.pivot;

import app.collation.EngineContext;
import app.model.StyleAdapter;
import app.sheet.ShapeOwner;

/**
 * The pivot side of a sheet view: the view, the pivot range its selection is in, and what the
 * pivot cursors and buttons are drawn with.
 */
public interface SheetContext
{
	public ShapeOwner getShapeOwner ();

	// The pivot range holding the view's active cell, or null.
	public PivotRangeImpl getSelectedPivotRange ();

	public StyleAdapter getAdapter ();

	public EngineContext getGroup ();
} // SheetContext
