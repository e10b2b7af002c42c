/*
 * Builds a range grouping over a numeric field's own values by passing null as the base field to
 * RangeGroup.
 */
package app.pivot;

import app.collation.CopyContext;

/**
 * The grouping of a numeric field's own values into ranges.
 */
public class NumberGroup extends RangeGroup
{
	public NumberGroup (PivotField2 field, int index, int recordCount)
	{
		super (field, null, index, recordCount);
	}

	protected NumberGroup (NumberGroup other, CopyContext context)
	{
		super (other, context);
	}
} // NumberGroup
