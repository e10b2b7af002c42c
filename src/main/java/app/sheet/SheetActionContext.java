package app.sheet;

import app.action.ActionContext;
import app.drawing.EdgeRect;
import app.model.ActionOwner;

/**
 * <P>
 * Application Context codes for most actions.
 * Additional attributes: as appropriate.
 */
public class SheetActionContext extends ActionContext
{
////////////////////////////////////////////////////////////////////////////////
//
// Constants
//
////////////////////////////////////////////////////////////////////////////////

	public static final ActionContext.EContext eContextCells = new ActionContext.EContext();
	/**
	 * Each context is its own instance, so contexts are told apart by identity.
	 */
	public static final ActionContext.EContext eContextRows = new ActionContext.EContext();
	public static final ActionContext.EContext eContextCols = new ActionContext.EContext();
	public static final ActionContext.EContext eContextDragCells = new ActionContext.EContext();
	public static final ActionContext.EContext eContextFillCells = new ActionContext.EContext();
	public static final ActionContext.EContext eContextSheetTabs = new ActionContext.EContext();
	public static final ActionContext.EContext eContextAutoFilterTopTen = new ActionContext.EContext();
	public static final ActionContext.EContext eContextAutoFilterCustom = new ActionContext.EContext();
	public static final ActionContext.EContext eContextPivotRange = new ActionContext.EContext();
	public static final ActionContext.EContext eContextPivotRangeFilter = new ActionContext.EContext();

////////////////////////////////////////////////////////////////////////////////
//
// Members
//
////////////////////////////////////////////////////////////////////////////////

	// The book of the view.
	protected Workbook book;
	
	// Copy of the view's group.
	protected SheetGroup group;

////////////////////////////////////////////////////////////////////////////////
//
// Constructors
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * Overloaded constructor supplying owners.
	 */
	private SheetActionContext(ActionOwner owner,ActionContext.EAction action)
	{
		super(owner,action);

		// The owner must be a ViewFrame, or the cast throws ClassCastException.
		ViewFrame view = (ViewFrame)owner;

		book=view.getSSView().getBook();
		// The group is copied, so changes here do not reach the view's group.
		group = new SheetGroup(view.getSSView().getGroup());
	}

	/**
	 * Overloaded constructor supplying owner and a group to copy.
	 */
	public SheetActionContext(ActionOwner owner,ActionContext.EAction action,
									   SheetGroup group)
	{
		this(owner,action);

		// Copy the group.
		this.group.copy(group,book.getNullCopyInfo());
	}

	/**
	 * Overloaded constructor supplying references to a specific object and a
	 * code indicating the context.
	 */
	public SheetActionContext(Object oTarget,ActionContext.EAction action,
									   EContext context,int nFocusIndex,
									   int nAnchorIndex,EdgeRect boundingRect)
	{
		// This constructor leaves book and group null.
		super(oTarget,action,context,nFocusIndex,nAnchorIndex,boundingRect);
	}

}	// SheetActionContext
