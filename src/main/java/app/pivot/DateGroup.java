/*
 * Builds the labels of a date grouping and maps each date item to one of them. buildLabels fills
 * derivedItems with a "<start" label, the labels of one unit, and then a ">end" label. getLabelFor
 * first checks a date's value against the range ends, and otherwise places the date among the unit
 * labels through unitIndex. When constructed with a base field, the group joins the end of that
 * field's chain of child groups, and before building labels it copies the base group's range
 * through inheritRange. A groupBy of 0 defers both steps to RangeGroup.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The grouping of dates by a unit: 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters,
 * 7 years (0 groups by a range of days). The labels are "<start", one label per unit value, and
 * ">end". A date group with a base field groups that field's dates by a further unit.
 */
public class DateGroup extends RangeGroup
{
	private static final String[] MONTHS = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};
	/**
	 * February has 29 days so that a leap day has its own label, and unitIndex counts day offsets
	 * from this same table, which keeps the labels and the indexes aligned.
	 */
	private static final int[] MONTH_DAYS = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * New groups group by days until setGroupBy or setDateUnit changes it.
	 */
	private int groupBy = 4;

	public DateGroup (PivotField2 field, PivotField2 baseField, int index, int recordCount)
	{
		super (field, baseField, index, recordCount);
		// A group by a further unit comes last in the chain of groups of its base field.
		FieldGroup last = baseField != null ? baseField.getDataObject () : null;
		// Walks down to the group with no child field, so the new field is appended to the chain
		// rather than replacing an existing child.
		while (last != null && last.getChildField () != null)
			last = last.getChildField ().getDataObject ();
		if (last != null) last.addChildField (field);
	}

	protected DateGroup (DateGroup other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		groupBy = ((DateGroup) from).groupBy;
		super.sharedCopy (from, context);
	}

	public int getGroupBy ()
	{
		return groupBy;
	}

	public void setGroupBy (int groupBy)
	{
		this.groupBy = groupBy;
	}

	public void setDateUnit (int unit)
	{
		setGroupBy (unit);
	}

	/**
	 * Takes the start, end and step of the base field's date group.
	 */
	public void inheritRange ()
	{
		PivotField2 base = getBaseField ();
		if (base == null || !(base.getDataObject () instanceof RangeGroup)) return;
		RangeGroup range = (RangeGroup) base.getDataObject ();
		setUseDefaultInitialValue (range.useDefaultInitialValue ());
		setUseDefaultFinalValue (range.useDefaultFinalValue ());
		setInitialValue (range.getInitialValue ());
		setFinalValue (range.getFinalValue ());
		setIncrement (range.getIncrement ());
	}

	// The packed parts of the range ends.
	protected long getStartBits ()
	{
		return DateItem.toBits (0, getInitialValue ());
	}

	protected long getEndBits ()
	{
		return DateItem.toBits (0, getFinalValue ());
	}

	private static String formatDate (long bits)
	{
		return DateItem.getMonth (bits) + "/" + DateItem.getDay (bits) + "/" + DateItem.getYear (bits);
	}

	@Override
	protected void buildLabels ()
	{
		if (groupBy == 0)
		{
			super.buildLabels ();
			return;
		}
		// A group by a further unit spans the dates of its base field's group.
		inheritRange ();
		derivedItems.clear ();
		long start = getStartBits ();
		long end = getEndBits ();
		// The "<" label takes index 0, so the unit labels start at index 1, matching the count in
		// unitIndex.
		addLabel (label ("<" + formatDate (start)));
		switch (groupBy)
		{
			case 1:
			case 2:
				// Seconds and minutes share the same sixty labels, ":00" to ":59".
				for (int i = 0; i < 60; ++i)
					addLabel (label (":" + (i < 10 ? "0" : "") + i));
				break;
			case 3:
				for (int i = 0; i < 24; ++i)
					addLabel (label ((i % 12 == 0 ? 12 : i % 12) + (i < 12 ? " AM" : " PM")));
				break;
			case 4:
				// Gives 366 labels at indexes 1 to 366, from "1-Jan" to "31-Dec".
				for (int m = 0; m < 12; ++m)
					for (int d = 1; d <= MONTH_DAYS[m]; ++d)
						addLabel (label (d + "-" + MONTHS[m]));
				break;
			case 5:
				for (int m = 0; m < 12; ++m)
					addLabel (label (MONTHS[m]));
				break;
			case 6:
				for (int q = 1; q <= 4; ++q)
					addLabel (label ("Qtr" + q));
				break;
			case 7:
				// One label per year from the start year to the end year, inclusive; a range from
				// 2020 to 2022 gives three labels.
				for (int y = DateItem.getYear (start); y <= DateItem.getYear (end); ++y)
					addLabel (label (String.valueOf (y)));
				break;
		}
		addLabel (label (">" + formatDate (end)));
		// Runs after every label is added, so the index of each label matches its final position.
		resetIndexes ();
	}

	private static WeightTableRef label (String text)
	{
		return new WeightTableRef (new BiffString (text));
	}

	// Position of a date among the unit labels, counted from 1 (0 is the "<" label).
	private int unitIndex (long bits, long start)
	{
		switch (groupBy)
		{
			case 1:
				return 1 + DateItem.getSecond (bits);
			case 2:
				return 1 + DateItem.getMinute (bits);
			case 3:
				return 1 + DateItem.getHour (bits);
			case 4:
			{
				int index = 1;
				// Adds the days of the earlier months; for example, March 2 gives 1 + 31 + 29 + 2
				// - 1 = 62, which is the "2-Mar" label.
				for (int m = 0; m < DateItem.getMonth (bits) - 1; ++m)
					index += MONTH_DAYS[m];
				return index + DateItem.getDay (bits) - 1;
			}
			case 5:
				return DateItem.getMonth (bits);
			case 6:
				// For example, month 5 gives 1 + 4 / 3 = 2, which is the "Qtr2" label.
				return 1 + (DateItem.getMonth (bits) - 1) / 3;
			case 7:
				return 1 + DateItem.getYear (bits) - DateItem.getYear (start);
		}
		// An unknown unit gives -1, which getLabelFor treats as having no label.
		return -1;
	}

	@Override
	protected Item getLabelFor (Item item)
	{
		if (groupBy == 0)
			return super.getLabelFor (item);
		if (!(item instanceof DateItem)) return null;
		int count = getNumDerivedItems ();
		if (count == 0) return null;
		double value = item.computeNumber ();
		// The outer labels take dates before the start day and after the end day.
		if (Math.floor (value) < Math.floor (getInitialValue ())) return getDerivedItem (0);
		if (Math.floor (value) > Math.floor (getFinalValue ())) return getDerivedItem (count - 1);
		int index = unitIndex (((DateItem) item).getValue (), getStartBits ());
		// Only indexes strictly between the two outer labels are valid; any other index gives
		// null.
		return index > 0 && index < count - 1 ? getDerivedItem (index) : null;
	}
} // DateGroup
