/*
 * A list object and a ControlHost.Model point at each other: setModel records the model and makes
 * this object its handler, and the selection is read and written through the model's
 * superGetSelection and superSetSelection. Subclasses supply the item text, count, help id and
 * line count. A copy keeps the type and attaches to the copy of the source's model.
 */
package app.sheet;

import app.collation.AbstractFilterRecord;
import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;

/**
 * The list behind a drop-down control that fills the list itself, such as the button of an
 * autofilter. It registers itself as the handler of the control's list model, which then takes
 * its items, item count and selection from here instead of from the control's cell range.
 */
public abstract class RecordBase extends AbstractFilterRecord
{
	/** The kind of list: 3 is an autofilter's. */
	protected final short m_nType;

	private ControlHost.Model m_model;

	protected RecordBase(RecordBase source, CopyContext copyContext)
	{
		super(source, copyContext);
		// This constructor leaves m_model null; in the shown code a copy gets its model only from
		// sharedCopy.
		m_nType = source.m_nType;
	}

	/** A list for the model, registered as its handler. */
	protected RecordBase(ControlHost.Model model, short type)
	{
		m_nType = type;
		setModel(model);
	}

	/** The copy belongs to the copy of the source's model. */
	@Override
	protected void sharedCopy(CopyTarget t, CopyContext copyContext)
	{
		super.sharedCopy(t, copyContext);
		RecordBase src = (RecordBase) t;
		// t is the source of the copy; when its model has no copy in the context, or that copy is
		// not a model, this list is detached by passing null.
		Object model = CopyUtil.getDstCopy(src.m_model, copyContext);
		setModel(model instanceof ControlHost.Model ? (ControlHost.Model) model : null);
	}

	public ControlHost.Model getModel()
	{
		return m_model;
	}

	/**
	 * Attaches the list to a model as its handler; the model it was attached to before lets go
	 * of it.
	 */
	protected void setModel(ControlHost.Model model)
	{
		// The old model is cleared only if it still names this list, so a model that has since
		// taken another handler keeps that handler.
		if (m_model != null && m_model.getHandler() == this)
			m_model.setHandler(null);
		m_model = model;
		if (model != null)
			model.setHandler(this);
	}

	/** The text of the item at a 1-based index, with line breaks removed for editing. */
	protected abstract BiffString getItemText(int index, boolean formatForEditing);

	protected abstract int getItemCount();

	/** The help topic shown for the list. */
	protected abstract int getHelpContextId();

	/** The number of lines the open list shows. */
	protected abstract int getDropDownLines();

	/** The 1-based index of the chosen item, 0 for none: the selection the model keeps. */
	protected int getSelectedIndex()
	{
		// Without a model, the selection reads as 0, meaning no item.
		return m_model != null ? m_model.superGetSelection() : 0;
	}

	/** Chooses the item at a 1-based index; with clamp set the index is kept within the list. */
	protected void setSelectedIndex(int index, boolean clamp)
	{
		// Without a model, the call does nothing.
		if (m_model != null)
			m_model.superSetSelection(index, clamp);
	}
}
