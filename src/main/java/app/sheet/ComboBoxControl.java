/*
 * Controls the drop-down popup of a combo view. onShow opens at most one popup at a time. It marks
 * the view as pressed, repaints it, and asks the client adapter to build the popup. When canShow()
 * refuses, the view's cancel runs instead. onCancel forgets the popup so that a later onShow can
 * make a new one.
 */
package app.sheet;

import app.collation.ApiBase;

public class ComboBoxControl extends ApiBase implements ComboListener
{
    private final ControlHost.View view;
    private DropDownList popup;

    public ComboBoxControl(ControlHost.View xview)
    {
        view = xview;
        popup = null;
    }

    public ControlHost.View getView()
    {
        return view;
    }

    protected boolean canShow()
    {
        return true;
    }

    public void onCancel()
    {
        popup = null;
    }

    public void onSelection()
    {
    }

    public void onShow(int mousex, int mousey)
    {
        // An existing popup makes this call do nothing, so repeated show requests do not stack
        // popups.
        if(popup == null)
            if(canShow())
            {
                view.m_bDown = true;
                view.invalidate();
                popup = view.m_fcv.getClientAdapter().createComboBoxPopup(view);
            } else
            {
                view.onCancel();
            }
    }
}
