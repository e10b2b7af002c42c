/*
 * Lists what a book gives its drawing group: undo objects, the group itself, its engine context
 * and palette, and a fresh book to hold a copied drawing.
 */
package app.shapes;

import app.collation.CopyContext;
import app.collation.EngineContext;
import app.drawing.Palette;
import app.sheet.UndoClient;

/**
 * The owner of a drawing group, that is the book: it gives the group its lock group, palette and
 * undo, and makes the book a copied drawing goes to.
 */
public interface DrawingGroupClient
{
	UndoableObject getUndoableObject();

	DrawingGroup getDrawingGroup();

	EngineContext getGroup();

	Palette getPalette();

	/** A new book holding a copy of the drawing; its group client is returned. */
	DrawingGroupClient makeDrawingClipboardInstance(DrawingImpl drawing, CopyContext copyInfo);

	UndoClient getUndoClient(UndoContext context);
}
