/*
 * Marks its cache field as calculated when it is created and holds the formula object that
 * computes its values; setCalcField keeps the link both ways.
 */
package app.pivot;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A calculated field of a pivot cache: a field without source data whose values its formula
 * (CalcFields.Field) computes from other fields.
 */
public class DerivedPivotField extends PivotField2
{
	private CalcFields.Field calcField;

	protected DerivedPivotField (PivotCache cache)
	{
		super (cache);
		setCalculatedField (true);
	}

	protected DerivedPivotField (DerivedPivotField other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	public ContextInstance sharedNewInstance (CopyContext context)
	{
		return new DerivedPivotField (this, context);
	}

	@Override
	public void sharedCopy (CopyTarget from, CopyContext context)
	{
		DerivedPivotField other = (DerivedPivotField) from;
		super.sharedCopy (from, context);
		if (other.calcField != null)
		{
			// The formula's copy in this context is used when one exists; otherwise the copy
			// shares the source's formula object.
			calcField = (CalcFields.Field) other.calcField.getDstCopy (context);
			if (calcField == null)
				calcField = other.calcField;
		}
	}

	// The formula of the field.
	public CalcFields.Field getCalcField ()
	{
		return calcField;
	}

	public void setCalcField (CalcFields.Field calcField)
	{
		this.calcField = calcField;
		// The formula is told its field, so it points back here. A null formula leaves the
		// previous formula's link as it was.
		if (calcField != null)
			calcField.setField (this);
	}
} // DerivedPivotField
