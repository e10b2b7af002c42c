/*
 * Describes a pivot summary field: a name and a number format that can be read and set, where both
 * setters may throw XmlParseException. It also declares the fixed set of aggregate functions such
 * a field can use.
 */
package app.pivot;

import app.collation.CellFormat;
import app.collation.NumberFormatBase;
import app.collation.XmlParseException;

public interface SummaryField
{
	/**
	 * Wraps a short code that is passed to NumberFormatBase. The eleven constants carry the
	 * distinct codes 0 through 10.
	 */
	final class EFunctionType extends NumberFormatBase
	{
		//Constructors

		protected EFunctionType (short value)
		{
			super (value);
		}

		//declarations
		public static final EFunctionType eSum = new EFunctionType ((short) 0);
		public static final EFunctionType eCount = new EFunctionType ((short) 1);
		public static final EFunctionType eAverage = new EFunctionType (
			(short) 2);
		public static final EFunctionType eMax = new EFunctionType ((short) 3);
		public static final EFunctionType eMin = new EFunctionType ((short) 4);
		public static final EFunctionType eProduct = new EFunctionType (
			(short) 5);
		public static final EFunctionType eCountNums = new EFunctionType (
			(short) 6);
		public static final EFunctionType eStdDev = new EFunctionType (
			(short) 7);
		public static final EFunctionType eStdDevp = new EFunctionType (
			(short) 8);
		public static final EFunctionType eVar = new EFunctionType ((short) 9);
		public static final EFunctionType eVarp = new EFunctionType ((short) 10);
	}

	/**
	 * Lists all eleven function constants in code order, so entry i has code i; for example,
	 * s_functions[2] is eAverage with code 2.
	 */
	public static EFunctionType[] s_functions = { EFunctionType.eSum,
		EFunctionType.eCount, EFunctionType.eAverage, EFunctionType.eMax,
		EFunctionType.eMin, EFunctionType.eProduct, EFunctionType.eCountNums,
		EFunctionType.eStdDev, EFunctionType.eStdDevp, EFunctionType.eVar,
		EFunctionType.eVarp };

	String getName ();

	CellFormat getNumberFormat ();

	void setName (String name) throws XmlParseException;

	void setNumberFormat (CellFormat format) throws XmlParseException;
}
