package app.sheet;

import app.collation.PropertyHolder;

/**
 * DrawObject is an interface providing access to properties common to
 * drawing objects.
 */
public interface DrawObject extends PropertyHolder
{
	final class EProperty extends PropertyHolder.EProperty
	{
		/**
		 * This counter is shared by all EProperty descriptors of this class. Each call hands out
		 * the next number, so positions follow the order of the calls.
		 */
		private static int position=0;

		/** position. {@inheritDoc} */
		@Override
		public int getNextPosition() { return position++; }
	}

	/** placementStyle property descriptor. */
	EProperty ePlacement = new EProperty();

	/** isPrintObject property descriptor. */
	EProperty ePrintObject = new EProperty();

	/**
	 * get the "isPrintObject" property.
	 *
	 * @return the "isPrintObject" property value.
	 */
	boolean isPrintObject();

	/**
	 * set the "isPrintObject" property.
	 *
	 * @param bPrintObject if <B>true</B>, the object will be included when the
	 *	sheet is printed.
	 */
	void setPrintObject(boolean bPrintObject);

	/**
	 * get the placementStyle property.
	 *
	 * @return the value of the placementStyle property.
	 */
	AnchorPlacement.EPlacement getPlacementStyle();

	/**
	 * Set the "placementStyle" property.
	 *
	 * @param nPlacementStyle the new placement style.
	 */
	void setPlacementStyle(AnchorPlacement.EPlacement nPlacementStyle);

}	// Interface DrawObject
