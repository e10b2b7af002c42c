/*
 * When the dropdown opens, the listener checks a sheet permission. If it is allowed, it fires a
 * left-button-down pivot filter action through the view's adapter, at the given point and with a
 * rectangle the size of the view, with the owning field bound to it. If it is not allowed, it
 * cancels the view. Selection and cancel callbacks do nothing.
 */
package app.pivot;

import app.shape.ViewAdapterHost;

import app.drawing.EdgeRect;

import app.sheet.ComboListener;
import app.sheet.ControlHost;
import app.sheet.SheetActionContext;

public class 
PivotDropdownListener
implements ComboListener 
{
	final PivotFieldApi owner;
	final ControlHost.View view;
	/**
	 * One rectangle is reused for every show and reset to the view's current size before each
	 * action is built.
	 */
	final EdgeRect eActionLBtnDown = new EdgeRect();
	
	public PivotDropdownListener(PivotFieldApi tc,ControlHost.View v)
	{
		owner = tc; view = v;
	}
	
	private boolean
	canShowFilter()
	{
		return view.m_comboBox.m_sheet.isAllowed(8192);
	}
	
	@Override
	public void onShow(int x, int y)
	{
		if (canShowFilter())
		{
			view.m_bDown = false;
			if (view.m_fcv.getAdapter().wantsUIEvents())
			{
				ViewAdapterHost.Adapter a = 
					view.m_fcv.getAdapter();
				if (a.wantsUIEvents())
				{
					int l = x, t = y;
					// reset position of rectangle
					eActionLBtnDown.set(0,0,
					view.m_fcv.getRC().getWidth(),
					view.m_fcv.getRC().getHeight());
					PivotFilterAction lpsa = new PivotFilterAction
					(
						view.m_fcv.getController(), 
						SheetActionContext.eActionLBtnDown, 
						SheetActionContext.eContextPivotRangeFilter,
						l, t, eActionLBtnDown
					);
					lpsa.bindOwner(owner);
					a.fireUIEvent(lpsa);
				}
			}
		}
		else view.onCancel();
	}

	@Override
	public void onSelection(){}
	
	@Override
	public void onCancel(){}
}
