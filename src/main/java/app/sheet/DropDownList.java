/*
 * Implements a drop-down list with three parts. The controller asks its base dispatcher for a
 * mouse target and, when none is found, falls back to the select mouser if the pointer lies within
 * the owner's bounds. The mouser passes pointer moves to the view, which highlights the row under
 * the pointer. On release it passes the position to the view, which stores the selection, hides
 * the list and tells the host listener. The view paints the items as stacked bands of equal height
 * with 1-based rows, and the host view supplies the palette, fonts and zoom.
 */
package app.sheet;

import app.collation.ApiBase;
import app.drawing.Canvas;
import app.drawing.Font;
import app.drawing.Palette;
import app.drawing.Rectangle2;
import app.model.MouseDispatcher;
import app.model.MouseTarget;
import app.model.ViewBase;

public class DropDownList extends ApiBase 
{

	public static class Controller extends MouseDispatcher
	{
	    protected SelectMouser mouser;
	    
	    /**
	     * The base dispatcher gets the first chance; only when it finds nothing and the mouser
	     * reports a hit does the mouser become the target in mv[0].
	     */
	    @Override
		protected boolean findTarget (MouseTarget [] mv)
		{
	        boolean bResult = super.findTarget (mv);

	        if (!bResult && mouser.hit ())
	        {
	            mv[0] = mouser;
	            bResult = true;
	        }
	        
	        return bResult;
		}
	}

	// ==== SelectMouser ======================================================
	public static class SelectMouser extends MouseTarget
	{
		Rectangle2 hitRect;

		@Override
		public boolean up ()
	    {
	        ((View) getView()).handleSelection (getX(), getY());
	        return true;
	    }
	    
		@Override
		public boolean move ()
	    {
			((View) getView()).hiliteSelection (getX(), getY());
	        return true;
	    }
	    
	    @Override
	    public boolean wantMovesWithMouseUp ()
	    {
	        return true;
	    }
	    
		@Override
		public boolean hit ()
	    {
			// hitRect is refilled with the owner's bounds on each test, and y is shifted by
			// hitRect.y before the contains test, so the pointer's y is measured from the top of
			// those bounds.
			owner.getAdapter().getBounds (hitRect);
			return hitRect.contains (getX(), getY() + hitRect.y);
	    }
	}
	
	public static class View extends ViewBase
	{
	    protected ControlHost.View view;
	    Rectangle2 itemRect;
	    int hiliteRow;
	    int itemHeight;
	    Font hiliteFont;

	    ControlHost.Model getListModel ()
	    {
	        return (ControlHost.Model) getModel();
	    }

	    public int getItemHeight ()
		{
			return itemHeight;
		}

		@Override
		public Palette getPalette ()
		{
			return view.getPalette ();
		}

		/**
		 * Maps a y offset to a 1-based row: with item height 20, y 45 gives 45 / 20 + 1 = 3; a
		 * result above the item count is clamped, so an empty list yields 0 for any non-negative
		 * y.
		 */
		public int getRow (int y)
	    {
	        int nRow = y / getItemHeight () + 1;

	        if (nRow < 1)
	        {
	            nRow = 1;
	        }
	        else if (nRow > getListModel().getNumItems())
	        {
	            nRow = getListModel().getNumItems();
	        }
	        
	        return nRow;
	    }
	    
	    /**
	     * The selection is stored before the list is hidden and the listener called, so the
	     * listener already sees the new selection.
	     */
	    public void handleSelection (int x, int y)
		{
	        getListModel().setSelection (getRow (y), true);
			setVisible (false);

			if (view.m_listener != null)
			{
				view.m_listener.onSelection ();
			}
		}
	    
	    public void hiliteSelection (int x, int y)
		{
	        int nItem = getRow (y);
		      
	        // Only a change of row causes a repaint, so moves within one item do not invalidate
	        // the view.
	        if (nItem != hiliteRow)
	        {
	            invalidate ();
	            hiliteRow = nItem;
	        }
		}
	    
	    /**
	     * Every item is drawn first with pen and fill 1 and the normal font, then the highlighted
	     * row is drawn again over it with pen and fill 74 and the highlight font, and the base
	     * view paints last.
	     */
	    @Override
		public void paint (Canvas g, int x, int y, int cx, int cy)
		{			    
		    // set pen and fill to same color
		    g.setPen (1);
		    g.setFill (1);
			    
		    // walk over all items
		    for (int i = 1; i <= getListModel().getNumItems (); i++)
		    {
		        // paint item rectangle and text
		    	drawText (g, i, x, cx, view.itemFont);
		    }
			    
		    // if we have highlight on...
		    if (hiliteRow > 0 && getListModel().getNumItems () > 0)
		    {
	            // set pen and fill to same color
			    g.setPen (74);
			    g.setFill (74);
	            	
	            // paint the highlighted item
		    	drawText (g, hiliteRow , x, cx - 1, hiliteFont);
		    	
		    }
		    super.paint (g, x, y, cx, cy);
	    }
	    
	    /**
	     * Item nItem occupies the band starting at (nItem - 1) times the item height, so row 1
	     * starts at 0; the shared itemRect is drawn first, then its x moves right by 7 so the text
	     * is indented.
	     */
	    void drawText (Canvas g, int nItem, int x, int cx, Font font)
	    {
	    	itemRect.setBounds (x, (nItem - 1) * getItemHeight (), cx, getItemHeight ());
	    	g.rectangle (itemRect);
	    	
	    	// indent the text
	    	itemRect.x += 7;
	    	
	    	// draw item text
		    g.setFont (font, view.getPainter().zoom, view.getPainter().dpi);
		    g.drawText (getListModel().getItemText (nItem, true), itemRect, 0L);
	    }
	}
}
