/*
 * Passes the view and the name on to BookEdit and sets touchesCells once, at construction.
 */
package app.sheet;

/**
 * An undoable edit of something that is not a cell, such as a drawing object or a chart.
 */
class NonCellEdit extends BookEdit
{
	// the edit changes cells as well, such as an object linked to a cell
	private final boolean touchesCells;

	NonCellEdit(ShapeOwner view, String presentationName, boolean touchesCells)
	{
		super(view, presentationName);
		this.touchesCells = touchesCells;
	}
}
