/*
 * Holds the error kinds for changes refused over calculated items or formulas, and builds the
 * exception from one of them.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * A change refused because it conflicts with the pivot's calculated items or formulas.
 */
public class PivotConstraintException extends PivotException
{
	public static final XmlParseException.EType eBadFormula = new XmlParseException.EType (PivotResources.class, 0x40000050);
	/**
	 * Same resource class and code as the constant of that name in PivotCalcException.
	 */
	public static final XmlParseException.EType eNoComplexSummariesAndCalcItems = new XmlParseException.EType (PivotResources.class, 0x40000051);

	public PivotConstraintException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotConstraintException
