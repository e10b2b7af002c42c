/*
 * Pairs a mouse target with a control peer; the anchor row and column start at -1.
 */
package app.sheet;

import app.model.MouseTarget;

public class ControlBase 
{
	MouseTarget element;
	protected ControlPeer peer;
	private int anchorRow = -1;
	private int anchorCol = -1;
	
	protected ControlBase (MouseTarget target, ControlPeer acont)
	{
		element = target;
		peer = acont;
	}
}
