/*
 * Holds the pivot cache source kinds as shared EType constants, each built on NumberFormatBase
 * with a short code. The private constructors limit the kinds to eList and eSXExternalData.
 */
package app.pivot;

import app.collation.NumberFormatBase;

/**
 * The kinds of source a pivot cache reads its records from, with the code the binary format
 * writes for them (SXVS).
 */
public final class SourceKinds
{
	private SourceKinds ()
	{
	}

	/**
	 * Each kind is one shared constant.
	 */
	public static final class EType extends NumberFormatBase
	{
		private EType (short value)
		{
			super (value);
		}

		// A range of a sheet.
		public static final EType eList = new EType ((short) 1);
		// Data an external query returns.
		public static final EType eSXExternalData = new EType ((short) 2);
	}
} // SourceKinds
