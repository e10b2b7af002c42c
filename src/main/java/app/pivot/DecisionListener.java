/*
 * Each callback answers one yes-or-no question for the range, which goes ahead only when it gets
 * true.
 */
package app.pivot;

import java.util.EventListener;

/**
 * Asked before a pivot range does something the user may refuse: renaming a page item, growing
 * past the sheet, or writing over cells that hold values. Returning false refuses.
 */
public interface DecisionListener extends EventListener
{
	public boolean onPageItemRename (String oldName, String newName);

	public boolean onPivotRangeTooLarge ();

	public boolean onValueOverwrite ();
} // DecisionListener
