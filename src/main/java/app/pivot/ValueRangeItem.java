/*
 * A grouping item bounded by an initial and a final value, each stored as a long bit pattern. The
 * double setters encode through DateItem.toBits using the derived record's format index, while the
 * date-part setters pack the fields directly. Copying creates an instance on the destination
 * field, then copies both bounds before the superclass copy runs.
 */
package app.pivot;

import app.sheet.Workbook;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ValueFormat;

public class ValueRangeItem extends DateGroup
{
	private long initialValueBits;
	private long finalValueBits;

	public ValueRangeItem (PivotField2 field, int index, int count)
	{
		super (field, null, index, count);
	}

	@Override
	public ContextInstance sharedNewInstance (CopyContext context)
	{
		// The new instance is bound to the destination copy of the field; the bounds are filled in
		// afterwards by sharedCopy.
		return new ValueRangeItem ((PivotField2) getField ().getDstCopy (context), getNumDerivedItems (), getField ().getDerivedRecord ().getEntryCount ());
	}

	@Override
	public void sharedCopy (CopyTarget other, CopyContext context)
	{
		ValueRangeItem source = (ValueRangeItem) other;
		initialValueBits = source.initialValueBits;
		finalValueBits = source.finalValueBits;
		super.sharedCopy (other, context);
	}

	@Override
	public final double getInitialValue ()
	{
		return DateItem.toDouble (initialValueBits);
	}

	@Override
	public final long getInitialValueAsLong ()
	{
		return initialValueBits;
	}

	@Override
	public final void setInitialValue (double value)
	{
		initialValueBits = DateItem.toBits (getField ().getDerivedRecord ().getFormatIndex (), value);
	}

	@Override
	public final void setInitialValue (int year, int month, int day, int hour, int minute, int second)
	{
		// Packs second into bits 0–7, minute into 8–15, hour into 16–23, day into 24–31, month
		// into 32–47 and year from bit 48 upward. For example, month 3 of year 2020 gives an upper
		// word of 3 + (2020 << 16).
		initialValueBits = second + (minute << 8) + (hour << 16) + (day << 24) + (((long) (month + (year << 16))) << 32);
	}

	@Override
	public final double getFinalValue ()
	{
		return DateItem.toDouble (finalValueBits);
	}

	@Override
	public final long getFinalValueAsLong ()
	{
		return finalValueBits;
	}

	@Override
	public final void setFinalValue (double value)
	{
		finalValueBits = DateItem.toBits (getField ().getDerivedRecord ().getFormatIndex (), value);
	}

	@Override
	public final void setFinalValue (int year, int month, int day, int hour, int minute, int second)
	{
		finalValueBits = second + (minute << 8) + (hour << 16) + (day << 24) + (((long) (month + (year << 16))) << 32);
	}

	@Override
	protected void resetEntries (boolean recursive) throws PivotException
	{
		// If the field reports isGetBaseItem, the superclass resets the entries; otherwise this
		// item is ungrouped.
		if (getField ().isGetBaseItem ())
			super.resetEntries (recursive);
		else
			ungroup ();
	}

	// Return the workbook value format used for this item's values.
	@Override
	protected ValueFormat getFormat (Workbook workbook)
	{
		return workbook.getValueFormat (14);
	}
} // ValueRangeItem
