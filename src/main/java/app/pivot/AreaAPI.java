/*
 * Declares, on top of pivot.PivotArea, what callers may do with one area of a pivot range: append
 * a field (moving it out of its old area), read a field by position, and find the field label
 * cells.
 */
package app.pivot;

import app.collation.FilterIndexException;
import app.collation.XmlParseException;
import app.sheet.RegionRef;

/**
 * Public view of an area of a pivot range (rows, columns, pages or data): the fields it holds.
 */
public interface AreaAPI extends pivot.PivotArea
{
	/**
	 * Adds the field at the end of the area, taking it out of its former area.
	 */
	public void addField (PivotFieldApi field) throws XmlParseException;

	public PivotFieldApi getField (int index) throws FilterIndexException;

	/**
	 * The cells of the field labels the area shows.
	 */
	public RegionRef getFieldLabels ();
} // AreaAPI
