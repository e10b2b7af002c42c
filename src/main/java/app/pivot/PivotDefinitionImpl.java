/*
 * Holds a detached copy of a pivot range's settings and of the area each field sits in. readFrom
 * fills it from a range, the setters edit it, and apply writes it back onto a range and asks for a
 * full refresh. Area codes are 0 for no area and 1 to 3 for the range's areas of those codes.
 * Without a prior readFrom the field areas are empty, so apply then moves no fields.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.XmlParseException;
import app.sheet.CellRange2;
import app.sheet.CellRef2;
import app.sheet.DrawingContext;

/**
 * The definition of a pivot range, read from it and applied to it again: a fields' area is
 * changed by moving the field to the end of its new area.
 */
public class PivotDefinitionImpl implements PivotDefinition
{
	private final DrawingContext targetSheet;
	private int row;
	private int column;
	private String name;
	private boolean rowGrandTotals = true;
	private boolean columnGrandTotals = true;
	private boolean dataOnRows = true;
	private String errorCaption;
	private String missingCaption;
	private int[] fieldAreas = new int[0];

	/**
	 * The definition of a range of sheet starting at source, to be placed on targetSheet within
	 * bounds.
	 */
	public PivotDefinitionImpl (DrawingContext sheet, CellRef2 source, DrawingContext targetSheet,
		CellRange2 bounds)
	{
		// A null target sheet means the range stays on its own sheet.
		this.targetSheet = targetSheet != null ? targetSheet : sheet;
		// With no source cell the top-left corner of bounds is used, so bounds must not be null
		// then.
		row = source != null ? source.getRow () : bounds.getRow1 ();
		column = source != null ? source.getCol () : bounds.getCol1 ();
	}

	// Reads the settings and the areas of the fields of range.
	void readFrom (PivotRangeImpl range)
	{
		BiffString rangeName = range.getName ();
		name = rangeName != null ? rangeName.toString () : null;
		rowGrandTotals = range.hasRowGrandTotal ();
		columnGrandTotals = range.hasColumnGrandTotal ();
		dataOnRows = range.isDataOnRows ();
		errorCaption = range.getErrorCaption ();
		missingCaption = range.getMissingCaption ();

		fieldAreas = new int[range.getItemZoneCount ()];
		for (int i = 0; i < fieldAreas.length; ++i)
			fieldAreas[i] = areaCode (range, range.getFieldAt (i).getLayout ());
	}

	private static int areaCode (PivotRangeImpl range, Separator layout)
	{
		// Matches by identity against the areas of codes 1 to 3; a null layout or any other
		// separator gives 0.
		for (short code = 1; code <= 3; ++code)
			if (layout != null && layout == range.getArea (code))
				return code;
		return 0;
	}

	/**
	 * Applies the definition to range and returns the range; it is laid out again when next
	 * validated.
	 */
	PivotRangeImpl apply (PivotRangeImpl range) throws XmlParseException
	{
		// A null or empty name keeps the range's current name.
		if (name != null && name.length () > 0)
			range.setName (name);
		range.setHasRowGrandTotal (rowGrandTotals);
		range.setHasColumnGrandTotal (columnGrandTotals);
		range.setIsDataOnRows (dataOnRows);
		Separator data = range.getDataField ().getLayout ();
		// The data field is moved to the end of the active area when it sits elsewhere; a data
		// field that is not placed is left alone.
		if (data != null && data != range.getActiveArea ())
			range.getActiveArea ().moveField (data, range.getDataField (), -1);
		range.setErrorCaption (errorCaption);
		range.setMissingCaption (missingCaption);

		CellRange2 bounds = range.getBounds ();
		// The range keeps its size when moved, and moves only when the target is its own sheet.
		// Example: bounds of rows 2 to 5 and columns 3 to 7, with row 10 and column 1, become rows
		// 10 to 13 and columns 1 to 5.
		if (targetSheet == range.getSheet () && (bounds.getRow1 () != row || bounds.getCol1 () != column))
			range.setLocation (new CellRange2 (row, column, row + bounds.getRow2 () - bounds.getRow1 (),
				column + bounds.getCol2 () - bounds.getCol1 ()));

		// If fields were added or removed since readFrom, only the shorter of the two counts is
		// walked.
		int count = Math.min (fieldAreas.length, range.getItemZoneCount ());
		for (int i = 0; i < count; ++i)
		{
			FieldRef field = range.getFieldAt (i);
			Separator current = field.getLayout ();
			int code = fieldAreas[i];
			// A field already in its recorded area keeps its position; only fields whose area
			// changed go to the end of the new area.
			if (areaCode (range, current) == code)
				continue;
			if (code == 0)
			{
				if (current != null)
					current.removeField (field);
			}
			else
				range.getArea ((short) code).moveField (null, field, -1);
		}

		// The layout is rebuilt by this refresh, after all the changes are made.
		range.requestFullRefresh ();
		return range;
	}

	public String getName ()
	{
		return name;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public int getRow ()
	{
		return row;
	}

	public int getColumn ()
	{
		return column;
	}

	public void setLocation (int row, int column)
	{
		this.row = row;
		this.column = column;
	}

	public boolean hasRowGrandTotals ()
	{
		return rowGrandTotals;
	}

	public void setRowGrandTotals (boolean grandTotals)
	{
		rowGrandTotals = grandTotals;
	}

	public boolean hasColumnGrandTotals ()
	{
		return columnGrandTotals;
	}

	public void setColumnGrandTotals (boolean grandTotals)
	{
		columnGrandTotals = grandTotals;
	}

	public boolean isDataOnRows ()
	{
		return dataOnRows;
	}

	public void setDataOnRows (boolean dataOnRows)
	{
		this.dataOnRows = dataOnRows;
	}

	public String getErrorCaption ()
	{
		return errorCaption;
	}

	public void setErrorCaption (String caption)
	{
		errorCaption = caption;
	}

	public String getMissingCaption ()
	{
		return missingCaption;
	}

	public void setMissingCaption (String caption)
	{
		missingCaption = caption;
	}

	public int getFieldCount ()
	{
		return fieldAreas.length;
	}

	public int getFieldArea (int field)
	{
		return fieldAreas[field];
	}

	public void setFieldArea (int field, int area)
	{
		// Codes outside 0 to 3 are refused; an index outside the fields read fails on the array.
		if (area < 0 || area > 3)
			throw new IllegalArgumentException ();
		fieldAreas[field] = area;
	}
} // PivotDefinitionImpl
