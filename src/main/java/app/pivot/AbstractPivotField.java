/*
 * Lets rule and filter code read any field's name, position and items in one way, whatever kind of
 * field stands behind it; getItemCount may fail with PivotException.
 */
package app.pivot;

import app.collation.BiffString;

/**
 * A field a pivot rule or filter can refer to: a cache field (PivotField2) or a field of a pivot
 * range (FieldRef). Both give their name, index and items.
 */
public interface AbstractPivotField
{
	BiffString getName ();

	// The index of the field in its cache or range.
	int getIndex ();

	int getItemCount () throws PivotException;

	// The item at index, or null.
	AbstractItem getAbstractItem (int index);
} // AbstractPivotField
