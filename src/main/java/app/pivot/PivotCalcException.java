/*
 * Defines the error kinds a calculated field or item can raise, each an entry of PivotResources,
 * and builds the exception from one of them.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Error of a calculated field or item: the formula, its name or the summaries it allows.
 */
public class PivotCalcException extends PivotException
{
	public static final XmlParseException.EType eGeneric = new XmlParseException.EType (PivotResources.class, 0x40000052);
	public static final XmlParseException.EType eNoComplexSummariesAndCalcItems = new XmlParseException.EType (PivotResources.class, 0x40000051);
	public static final XmlParseException.EType eNoCustomTotalsAndCalcItems = new XmlParseException.EType (PivotResources.class, 0x40000053);
	public static final XmlParseException.EType eTwiceEnteredFieldsAndCalcItems = new XmlParseException.EType (PivotResources.class, 0x40000054);

	/**
	 * Passes the kind on unchanged to PivotException.
	 */
	public PivotCalcException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotCalcException
