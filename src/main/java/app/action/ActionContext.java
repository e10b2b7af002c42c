/*
 * Carries what an action was run for: the action, its owner and target, the kind of place it
 * started in, the focus and anchor indexes and the bounding rectangle. Every field except m_iIndex
 * is final and set by one of the two constructors. EAction and EContext values are compared by
 * identity, so each needs its own instance.
 */
package app.action;

import app.drawing.EdgeRect;
import app.model.ActionOwner;

/**
 * What an action is run for: the action, its owner (such as a view frame) or target object, and
 * where on the screen it happened: the context the action was started in (a cell, a row header,
 * a sheet tab and so on), the indexes of the focus and anchor and the bounding rectangle. m_iIndex
 * carries an index the action needs, such as the field of an autofilter.
 */
public class ActionContext
{
	/**
	 * The kind of place an action was started in. Each context is its own instance and contexts
	 * are told apart by identity.
	 */
	public static class EContext
	{
		public EContext()
		{
		}
	}

	/**
	 * An action. Each action is its own instance and actions are told apart by identity.
	 */
	public static class EAction
	{
		public EAction()
		{
		}
	}

	/** A press of the left mouse button. */
	public static final EAction eActionLBtnDown = new EAction();

	protected final ActionOwner m_owner;
	protected final Object m_target;
	protected final EAction m_action;
	protected final EContext m_context;
	protected final int m_nFocusIndex;
	protected final int m_nAnchorIndex;
	protected final EdgeRect m_boundingRect;

	/** An index the action needs. */
	public int m_iIndex;

	/**
	 * The short form: the owner is also the target, there is no context or rectangle, and focus
	 * and anchor are -1.
	 */
	protected ActionContext(ActionOwner owner, EAction action)
	{
		m_owner = owner;
		m_target = owner;
		m_action = action;
		m_context = null;
		m_nFocusIndex = -1;
		m_nAnchorIndex = -1;
		m_boundingRect = null;
	}

	protected ActionContext(Object target, EAction action, EContext context, int nFocusIndex,
		int nAnchorIndex, EdgeRect boundingRect)
	{
		// The owner is the target only when the target is an ActionOwner; otherwise it is null, so
		// code that reads m_owner must allow for null.
		m_owner = (target instanceof ActionOwner) ? (ActionOwner)target : null;
		m_target = target;
		m_action = action;
		m_context = context;
		m_nFocusIndex = nFocusIndex;
		m_nAnchorIndex = nAnchorIndex;
		m_boundingRect = boundingRect;
	}
}
