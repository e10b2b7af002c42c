/*
 * Declares the eCalcName type and hands any type it is given to PivotCalcException unchanged.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Error of a pivot field refused by a calculated field or item.
 */
public class PivotFieldException extends PivotCalcException
{
	public static final XmlParseException.EType eCalcName = new XmlParseException.EType (PivotResources.class, 0x40000055);

	public PivotFieldException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotFieldException
