/*
 * Defines the moves a pivot item can make within its list as a closed set of shared constants,
 * valued 0 to 3 from eToBeginning to eToEnd.
 */
package app.pivot;

import app.collation.NumberFormatBase;

/**
 * Something of a pivot range that can be moved within its list, such as a field in its area.
 */
public interface MovableItem
{
	/**
	 * The moves: to the start or end of the list, or one place back or forward. Each move is one
	 * shared constant.
	 */
	public static final class EMoveType extends NumberFormatBase
	{
		/**
		 * Private, so the four constants below are the only moves that exist.
		 */
		private EMoveType (short value)
		{
			super (value);
		}

		public static final EMoveType eToBeginning = new EMoveType ((short) 0);
		public static final EMoveType eToPrevious = new EMoveType ((short) 1);
		public static final EMoveType eToNext = new EMoveType ((short) 2);
		public static final EMoveType eToEnd = new EMoveType ((short) 3);
	}
} // MovableItem
