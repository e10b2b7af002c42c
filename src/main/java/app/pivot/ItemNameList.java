/*
 * Gives a parsed formula's names by index, from 0 to getNameCount()-1.
 */
package app.pivot;

/**
 * The field and item names a parsed pivot formula refers to, in the order the formula uses them.
 */
public interface ItemNameList
{
	public int getNameCount ();

	public GroupItem getName (int index);
} // ItemNameList
