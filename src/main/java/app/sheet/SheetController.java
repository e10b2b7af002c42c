/*
 * Ties a view to an ObjectList made for that view. isAllowedSheetAction reads the view's active
 * sheet on every call, so it follows sheet changes, and it answers from the list's protection
 * switch and the sheet's own permissions.
 */
package app.sheet;

/**
 * The controller of a view: it holds the view's edit actions (getAction) and says which sheet
 * actions the protection of the view's sheet allows.
 */
public class SheetController
{
	private final ShapeOwner view;
	private final ObjectList action;

	public SheetController(ShapeOwner view)
	{
		this.view = view;
		this.action = new ObjectList(view);
	}

	/**
	 * The edit actions of the view.
	 */
	public ObjectList getAction()
	{
		return action;
	}

	/**
	 * Forgets the edits the view could undo or redo, as after an edit that cannot be undone. The
	 * headless view records none, so there are none to forget.
	 */
	public void clearUndoableEdits()
	{
	}

	/**
	 * True when the view's sheet allows the action: always on an unprotected sheet, or with
	 * protection turned off for the actions. nAction is a protection flag, such as 32 for
	 * inserting columns and 64 for inserting rows.
	 */
	public boolean isAllowedSheetAction(int nAction)
	{
		DrawingContext sheet = view.getSheet();
		// Stops early: with no sheet, or with protection off, the answer is true without asking
		// the sheet.
		return sheet == null || !action.isProtectionEnabled() || sheet.isAllowed(nAction);
	}
}
