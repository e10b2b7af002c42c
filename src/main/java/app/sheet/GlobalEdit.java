/*
 * Adds nothing to BookEdit; the type alone sets an edit of the whole book apart from other edits.
 */
package app.sheet;

/**
 * An undoable edit of the whole book, such as inserting or deleting sheets.
 */
class GlobalEdit extends BookEdit
{
	GlobalEdit(ShapeOwner view, String presentationName)
	{
		super(view, presentationName);
	}
}
