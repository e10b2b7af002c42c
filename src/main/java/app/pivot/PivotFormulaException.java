/*
 * Adds no types of its own; the caller picks the type to raise.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Error in the formula of a calculated field or item.
 */
public class PivotFormulaException extends PivotCalcException
{

	public PivotFormulaException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotFormulaException
