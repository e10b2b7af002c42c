/*
 * Declares what callers can read and change on one pivot field. Changes that are more than a plain
 * value go through a get, edit and set cycle: the visibility filter, the grouping and the summary
 * settings are fetched, changed and handed back whole. Indexed getters pair with a count method,
 * and most setters declare XmlParseException for a change the pivot refuses.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Public view of a field of a pivot range: its name and place, its items, calculated items and
 * formula, the visibility of its items, its grouping and its settings. Each method holds the book
 * lock while it runs.
 */
public interface PivotFieldApi
{
	public String getName ();

	/**
	 * Declared to throw when the pivot refuses the name.
	 */
	public void setName (String name) throws XmlParseException;

	/**
	 * The name of the cache field the field shows.
	 */
	public String getSourceName ();

	/**
	 * The area holding the field, or null when it is not placed.
	 */
	public AreaAPI getArea ();

	/**
	 * The position of the field in its area, or -1.
	 */
	public int getPosition ();

	/**
	 * Lets a caller test a move of the given type before calling move with it.
	 */
	public boolean canMove (MovableItem.EMoveType move);

	public void move (MovableItem.EMoveType move) throws XmlParseException;

	public int getItemCount () throws XmlParseException;

	/**
	 * The index runs from 0 to one less than getItemCount.
	 */
	public ItemApi getItem (int index) throws XmlParseException;

	/**
	 * The item with the given caption or value, or null.
	 */
	public ItemApi getItem (String name);

	/**
	 * The selected item of a page field; null when all items are selected.
	 */
	public ItemApi getCurrentItem () throws XmlParseException;

	public void setCurrentItem (String name) throws XmlParseException;

	public boolean isCalculated ();

	/**
	 * The formula of a calculated field, or null.
	 */
	public String getFormula ();

	public void setFormula (String formula) throws XmlParseException;

	/**
	 * Returns the public view of the new item.
	 */
	public ItemApi addCalculatedItem (String name, String formula) throws XmlParseException;

	public void removeCalculatedItem (String name) throws XmlParseException;

	public int getCalculatedItemCount () throws XmlParseException;

	/**
	 * The index runs from 0 to one less than getCalculatedItemCount.
	 */
	public ItemApi getCalculatedItem (int index) throws XmlParseException;

	/**
	 * A copy of the visibility of the field's items to change and give back through
	 * setVisibilityFilter; null for a field without items.
	 */
	public ItemVisibilityFilter getVisibilityFilter ();

	public void setVisibilityFilter (ItemVisibilityFilter filter) throws XmlParseException;

	/**
	 * The grouping settings of the field to change and give back through setGrouping; null when
	 * the field cannot be grouped.
	 */
	public InvalidNameException getGrouping ();

	public void setGrouping (InvalidNameException group) throws XmlParseException;

	/**
	 * The settings of a summary to change and give back through applySettings; null for other
	 * fields.
	 */
	public DataItem getSettings ();

	public void applySettings (DataItem settings) throws XmlParseException;
} // PivotFieldApi
