/*
 * Declares the alignment accessors, the property keys that mark each setting defined, and small
 * value types that wrap alignment and rotation codes.
 */
package app.drawing;

import app.collation.NumberFormatBase;
import app.collation.PropertyHolder;

/**
 * The alignment settings of a format: horizontal and vertical alignment, word wrap, rotation and
 * reading order, with their property keys.
 * <p>
 * Horizontal codes: 0 general, 1 left, 2 centre, 3 right, 4 fill, 5 justify, 6 centre across
 * cells, 7 distributed. Vertical codes: 0 top, 1 centre, 2 bottom, 3 justify, 4 distributed.
 * Rotation: 0 to 90 degrees up, 91 to 180 down (90 + degrees), 255 stacked. Reading order: 0 by
 * context, 1 left to right, 2 right to left.
 */
public interface FormatSettings {

	/**
	 * These keys belong to this holder's own numbering, and FontFormat.validateProperty refuses
	 * them.
	 */
	public static final EProperty		eHorizontalAlignment	= new EProperty();

	public static final EProperty		eVerticalAlignment		= new EProperty();

	public static final EProperty		eWordWrap				= new EProperty();

	public static final EProperty		eOrientation			= new EProperty();

	public static final EProperty		eReadingOrder			= new EProperty();

	/** No rotation. */
	public static final EOrientation	eOrientationNone		= new EOrientation((short)0);

	short getHorizontalAlignment();

	void setHorizontalAlignment(short alignment);

	short getVerticalAlignment();

	void setVerticalAlignment(short alignment);

	boolean isWordWrap();

	void setWordWrap(boolean wordWrap);

	/**
	 * The rotation is a code, not plain degrees. For example, 135 means 45 degrees down (90 + 45),
	 * and 255 means stacked text.
	 */
	short getRotation();

	void setRotation(short rotation);

	short getReadingOrder();

	void setReadingOrder(short readingOrder);

	/**
	 * Sets all five settings at once and marks them defined.
	 */
	void set(short horizontal, short vertical, short rotation, boolean wordWrap, short readingOrder);

	/**
	 * A horizontal alignment value; its code is the horizontal alignment code.
	 */
	public static class EHorizontal extends NumberFormatBase {

		public EHorizontal(short code) {
			super(code);
		}
	}

	/**
	 * A rotation value; its code is the rotation.
	 */
	public static class EOrientation extends NumberFormatBase {

		public EOrientation(short code) {
			super(code);
		}
	}

	/**
	 * The keys of the alignment properties, numbered apart from other holders.
	 */
	public static class EProperty extends PropertyHolder.EProperty {

		/**
		 * Counts separately from FontFormat's keys, so an alignment key and a font key can get the
		 * same position number.
		 */
		private static int	nextId	= 0;

		@Override
		public int getNextPosition() {
			// Each call returns the next number, counting up from 0 in call order.
			return nextId++;
		}
	}
}
