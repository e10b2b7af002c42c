/*
 * A calculation error of a calculated item's name. It carries eCalcName, or any other
 * XmlParseException type it is given.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Error of a calculated item name.
 */
public class CalcItemException extends PivotCalcException
{
	public static final XmlParseException.EType eCalcName = new XmlParseException.EType (PivotResources.class, 0x40000055);

	public CalcItemException (XmlParseException.EType type)
	{
		super (type);
	}
} // CalcItemException
