/*
 * The view reaches the book's pivot tables only through this interface. It asks for a definition
 * at the selection, applies it, and refreshes tables through their cache. Selections cross it as
 * StringToken handles: PivotSelection hands out such a handle from getAPI and turns it back into a
 * selection with fromAPI. getLock and releaseLock form the pair of calls around work on the book
 * model.
 */
package app.pivot;

import app.collation.XmlParseException;
import app.sheet.SheetErrorTypes;

/**
 * Public view of the pivot tables of a book model as its view uses them: the table and field at
 * the selection, creating a table from the selection, refreshing a table, and the selection
 * within a table.
 */
public interface PivotRangeModel
{
	/**
	 * Paired with releaseLock below.
	 */
	public void getLock ();

	public void releaseLock ();

	/**
	 * The field at the active cell, or null.
	 */
	public PivotFieldApi getActiveField ();

	/**
	 * The definition of a pivot table at the selection: the table the active cell lies in, or a
	 * new table built from the selected cells.
	 */
	public PivotRangeDef getPivotRangeDef ();

	/**
	 * Creates or changes the pivot table the definition describes, and lays it out.
	 */
	public PivotTable applyPivotRangeDef (PivotRangeDef definition) throws XmlParseException;

	/**
	 * Whether the active cell lies on a label of the selected pivot table.
	 */
	public boolean isFieldLabelActive ();

	/**
	 * The pivot table the selection lies in, or null.
	 */
	public PivotTable getActivePivotRange ();

	public StringToken getActiveCell () throws SheetErrorTypes;

	public StringToken getActiveCell (StringToken selection) throws SheetErrorTypes;

	public StringToken getSelectedRange ();

	public StringToken getSelectedRange (StringToken selection);

	/**
	 * Refreshes the cache of the table and lays out every table built from it.
	 */
	public void refresh (PivotTable table) throws XmlParseException;

	/**
	 * Takes a StringToken handle, such as the one PivotSelection.getAPI returns.
	 */
	public void setSelection (StringToken selection) throws XmlParseException;
} // PivotRangeModel
