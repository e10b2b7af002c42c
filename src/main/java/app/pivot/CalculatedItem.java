/*
 * Wraps the given name in a new BiffString and marks the item calculated at construction, so every
 * item made by the public constructor is calculated.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;

/**
 * A calculated item of a cache field: a text item named by the user whose value a formula of the
 * cache (a calculation rule with CalcFields.Item data) computes.
 */
public class CalculatedItem extends WeightTableRef
{
	public CalculatedItem (BiffString name)
	{
		super (new BiffString (name));
		setCalculated (true);
	}

	CalculatedItem (CalculatedItem other, CopyContext context)
	{
		super (other, context);
	}
} // CalculatedItem
