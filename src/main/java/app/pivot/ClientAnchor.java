/*
 * Holds no state and cannot be instantiated. Its two EType constants, numeric as 0 and date as 1,
 * are the only instances, since the EType constructor is private, so they can be compared by
 * identity.
 */
package app.pivot;

import app.collation.NumberFormatBase;

/**
 * The kinds of grouping settings a pivot field offers (InvalidNameException): ranges of numbers or
 * units of dates.
 */
public final class ClientAnchor
{
	private ClientAnchor ()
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

		public static final EType eNumeric = new EType ((short) 0);
		public static final EType eDate = new EType ((short) 1);
	}
} // ClientAnchor
