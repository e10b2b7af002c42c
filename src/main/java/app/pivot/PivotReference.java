/*
 * A reference is filled in order: setItemIndexCount gives the count, then each setCacheIndex
 * appends the next index, and getCacheIndex reads indexes back by position. PivotViewReader fills
 * references this way.
 */
package app.pivot;

/**
 * A reference of a pivot area: the items of one field it picks, given by their indexes, and the
 * subtotals it reaches (the apply flags, bit 0 for the default subtotal).
 */
public interface PivotReference
{
	// The field, -2 for the data field.
	public int getField ();

	public boolean isSelected ();

	public void setItemIndexCount (int count);

	public int getItemIndexCount ();

	// Appends an item index.
	public void setCacheIndex (int index);

	public int getCacheIndex (int position);

	/**
	 * Bit n matches the n-th subtotal kind.
	 */
	public void setApplyFlags (int flags);

	public int getApplyFlags ();
} // PivotReference
