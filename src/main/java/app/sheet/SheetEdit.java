/*
 * Undoable edit of a whole sheet; everything is set up by BookEdit with the given view and
 * presentation name.
 */
package app.sheet;

/**
 * An undoable edit of a whole sheet, such as renaming or protecting it.
 */
class SheetEdit extends BookEdit
{
	SheetEdit(ShapeOwner view, String presentationName)
	{
		super(view, presentationName);
	}
}
