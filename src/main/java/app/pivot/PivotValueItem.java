/*
 * Answers two things for each position: whether it is empty, and otherwise the item index to
 * write.
 */
package app.pivot;

/**
 * What a line of a pivot area holds at one field position, as the binary writer reads it: the
 * index of an item, or no item.
 */
public interface PivotValueItem
{
	public boolean isNullItem ();

	public int getLegacyNewIndex ();
} // PivotValueItem
