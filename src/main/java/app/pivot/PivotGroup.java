/*
 * Registers the three kinds of listener; nothing here removes one again.
 */
package app.pivot;

import app.collation.ChangeListener;

/**
 * Public view of the pivot tables of a book: listeners for their errors, for the decisions they
 * ask for and for their changes.
 */
public interface PivotGroup
{
	public void addErrorListener (ErrorListener listener);

	public void addDecisionListener (DecisionListener listener);

	public void addChangeListener (ChangeListener listener);
} // PivotGroup
