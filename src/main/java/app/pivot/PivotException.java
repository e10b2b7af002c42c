/*
 * Gives each pivot error a type built from PivotResources.class and a message code, and passes
 * that type on to SheetException. The types are shared static constants, one per refusal, created
 * once when the class loads; callers throw a new exception carrying one of them.
 */
package app.pivot;

import app.collation.XmlParseException;
import app.sheet.SheetException;

/**
 * Error of a pivot table operation: a layout, grouping, item or formula change the pivot refuses.
 * Each type pairs PivotResources.class with its message code. It is a sheet exception, since the
 * anchors of a pivot range refuse sheet edits with it.
 */
public class PivotException extends SheetException
{
	/**
	 * These types take the codes 0x40000040 to 0x4000004F in order; PivotError and
	 * PivotFieldException declare theirs outside this run.
	 */
	public static final XmlParseException.EType eTooManyRowsColumns = new XmlParseException.EType (PivotResources.class, 0x40000040);
	public static final XmlParseException.EType ePartialChange = new XmlParseException.EType (PivotResources.class, 0x40000041);
	public static final XmlParseException.EType eFieldNotInPageArea = new XmlParseException.EType (PivotResources.class, 0x40000042);
	public static final XmlParseException.EType ePivotRangesOverlap = new XmlParseException.EType (PivotResources.class, 0x40000043);
	public static final XmlParseException.EType eNotAnItem = new XmlParseException.EType (PivotResources.class, 0x40000044);
	public static final XmlParseException.EType eIncrementNotPositive = new XmlParseException.EType (PivotResources.class, 0x40000045);
	public static final XmlParseException.EType eTooManyItems = new XmlParseException.EType (PivotResources.class, 0x40000046);
	public static final XmlParseException.EType eNotOverwritingValues = new XmlParseException.EType (PivotResources.class, 0x40000047);
	public static final XmlParseException.EType eNoNullName = new XmlParseException.EType (PivotResources.class, 0x40000048);
	public static final XmlParseException.EType eMustUngroup = new XmlParseException.EType (PivotResources.class, 0x40000049);
	public static final XmlParseException.EType eFieldNotCalcField = new XmlParseException.EType (PivotResources.class, 0x4000004A);
	public static final XmlParseException.EType eCircularFields = new XmlParseException.EType (PivotResources.class, 0x4000004B);
	public static final XmlParseException.EType eCannotSummarizeCalcField = new XmlParseException.EType (PivotResources.class, 0x4000004C);
	public static final XmlParseException.EType eAllItemsHidden = new XmlParseException.EType (PivotResources.class, 0x4000004D);
	public static final XmlParseException.EType eItemFormulaWithIndexName = new XmlParseException.EType (PivotResources.class, 0x4000004E);
	public static final XmlParseException.EType eCannotGroup = new XmlParseException.EType (PivotResources.class, 0x4000004F);

	/**
	 * Without a type the exception carries the generic type eGeneric.
	 */
	public PivotException ()
	{
		this (eGeneric);
	}

	/**
	 * Any type may be given, including those declared by subclasses.
	 */
	public PivotException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotException
