/*
 * Carries the grouping settings of a pivot field between the field and an editor. attachTo fills
 * them from the field's cache field, callers adjust them, and applyTo regroups the cache field
 * with them. Dates are grouped by a mask of units and numbers by a step, each between a start and
 * an end; setStart and setEnd fix a bound, while the auto flags leave it to the data. The two
 * factories set the defaults: months for dates, and a step of 10 for numbers.
 */
package app.pivot;

import app.collation.EngineContext;
import app.collation.XmlParseException;

/**
 * The grouping settings of a pivot field, as a grouping dialog edits them: numbers grouped in
 * ranges of a step, or dates grouped by units (bit u-1 of the unit mask for unit u: seconds,
 * minutes, hours, days, months, quarters, years), from a start to an end that may follow the
 * data. attachTo reads them from a field and applyTo groups a field by them. The class keeps the
 * first commit's name.
 */
public class InvalidNameException
{
	// The unit masks of grouping by days and by months.
	public static final int eDays = 1 << 3;
	public static final int eMonths = 1 << 4;

	private final EngineContext group;
	private final ClientAnchor.EType type;
	/**
	 * Both auto flags start true; setStart and setEnd clear them, so fixing a bound takes one of
	 * those setters or an explicit setAutoStart or setAutoEnd.
	 */
	private boolean autoStart = true;
	private boolean autoEnd = true;
	private double start;
	private double end;
	private double increment = 1.0;
	/**
	 * Stays months unless attachTo reads a date grouping that has units of its own.
	 */
	private int units = eMonths;

	public InvalidNameException (EngineContext group, ClientAnchor.EType type)
	{
		this.group = group;
		this.type = type;
	}

	// Settings for grouping dates, by months unless told otherwise.
	public static InvalidNameException createDateGroup (EngineContext group)
	{
		return new InvalidNameException (group, ClientAnchor.EType.eDate);
	}

	// Settings for grouping numbers, in steps of 10 unless told otherwise.
	public static InvalidNameException createNumberGroup (EngineContext group)
	{
		InvalidNameException settings = new InvalidNameException (group, ClientAnchor.EType.eNumeric);
		settings.increment = 10.0;
		return settings;
	}

	public EngineContext getGroup ()
	{
		return group;
	}

	public ClientAnchor.EType getType ()
	{
		return type;
	}

	public boolean isAutoStart ()
	{
		return autoStart;
	}

	public void setAutoStart (boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public boolean isAutoEnd ()
	{
		return autoEnd;
	}

	public void setAutoEnd (boolean autoEnd)
	{
		this.autoEnd = autoEnd;
	}

	public double getStart ()
	{
		return start;
	}

	public void setStart (double start)
	{
		this.start = start;
		// Giving a start fixes it; a later setAutoStart(true) hands it back to the data.
		autoStart = false;
	}

	public double getEnd ()
	{
		return end;
	}

	public void setEnd (double end)
	{
		this.end = end;
		autoEnd = false;
	}

	// The step of a number range, or the number of days of a range of days.
	public double getIncrement ()
	{
		return increment;
	}

	public void setIncrement (double increment)
	{
		this.increment = increment;
	}

	public int getUnits ()
	{
		return units;
	}

	public void setUnits (int units)
	{
		this.units = units;
	}

	/**
	 * Reads the grouping field has: that of its cache field, or of the cache field's base when
	 * it groups another field. A field not grouped yet starts from the range of its values.
	 */
	void attachTo (PivotField field)
	{
		PivotField2 source = field.getSourceField ();
		FieldGroup data = source.getDataObject ();
		// Only a range grouping carries bounds, step and auto flags; any other data object falls
		// to the min/max branch.
		if (data instanceof RangeGroup)
		{
			RangeGroup range = (RangeGroup) data;
			autoStart = range.useDefaultInitialValue ();
			autoEnd = range.useDefaultFinalValue ();
			start = range.getInitialValue ();
			end = range.getFinalValue ();
			increment = range.getIncrement ();
			if (data instanceof DateGroup)
				units = collectUnits (source);
		}
		else if (source.isUsedMinMaxValue ())
		{
			// Only the bounds are taken here; the auto flags keep their current values, which are
			// true unless changed.
			start = source.getMinValue ();
			end = source.getMaxValue ();
		}
	}

	// The units of the date groups of a field and of the fields grouping the same base.
	private static int collectUnits (PivotField2 source)
	{
		FieldGroup data = source.getDataObject ();
		// Starts from the base field when this field groups another, so every date grouping of
		// that base adds its unit.
		PivotField2 base = data.getBaseField () != null ? data.getBaseField () : source;
		int mask = 0;
		if (base.getDataObject () instanceof DateGroup)
			mask |= 1 << (((DateGroup) base.getDataObject ()).getGroupBy () - 1);
		PivotField2 child = base.getDataObject () != null ? base.getDataObject ().getChildField () : null;
		// Follows the chain of child fields while they hold date groups, for at most 8 steps, so
		// the walk ends even if the chain loops.
		for (int guard = 0; child != null && child.getDataObject () instanceof DateGroup && guard < 8; ++guard)
		{
			mask |= 1 << (((DateGroup) child.getDataObject ()).getGroupBy () - 1);
			child = child.getDataObject ().getChildField ();
		}
		// When no date unit is found, it falls back on months.
		return mask != 0 ? mask : eMonths;
	}

	/**
	 * Groups the cache field of field by these settings.
	 */
	void applyTo (PivotField field) throws XmlParseException
	{
		PivotField2 source = field.getSourceField ();
		// The type chosen at construction decides the kind of grouping; units are passed only for
		// dates.
		if (type == ClientAnchor.EType.eDate)
			source.makeDateGroup (units, autoStart, autoEnd, start, end, increment);
		else
			source.makeNumericGroup (autoStart, autoEnd, start, end, increment);
	}
} // InvalidNameException
