/*
 * Carries a dropdown action through the sheet action machinery, together with the pivot field it
 * belongs to.
 */
package app.pivot;

import app.action.ActionContext;
import app.drawing.EdgeRect;
import app.sheet.SheetActionContext;

/**
 * The action a pivot field's dropdown starts: showing the filter list of the field, whose items
 * the handler reads and hides through the field's public view.
 */
public class PivotFilterAction extends SheetActionContext
{
	private PivotFieldApi owner;

	public PivotFilterAction (Object target, ActionContext.EAction action, ActionContext.EContext context,
		int x, int y, EdgeRect boundingRect)
	{
		super (target, action, context, x, y, boundingRect);
	}

	// The field whose dropdown started the action.
	public void bindOwner (PivotFieldApi owner)
	{
		this.owner = owner;
	}

	/**
	 * Null until bindOwner has been called.
	 */
	public PivotFieldApi getField ()
	{
		return owner;
	}
} // PivotFilterAction
