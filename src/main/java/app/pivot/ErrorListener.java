/*
 * Reports layout problems one EType constant at a time. EType's private constructor keeps the set
 * to the constants declared in it.
 */
package app.pivot;

import app.collation.NumberFormatBase;

import java.util.EventListener;

/**
 * Told of the errors a pivot range meets while it is laid out.
 */
public interface ErrorListener extends EventListener
{
	public void onError (EType error);

	/**
	 * The errors, each one shared constant.
	 */
	public static final class EType extends NumberFormatBase
	{
		private EType (short value)
		{
			super (value);
		}

		// Calculated fields or items refer to each other in a circle.
		public static final EType eCircularReference = new EType ((short) 0);
		// A field has more items than a pivot range can show.
		public static final EType eTooManyItems = new EType ((short) 1);
	}
} // ErrorListener
