/*
 * Declares the fill settings a format holds: visibility, solid or patterned type, foreground and
 * background colors read as RGB or palette index, and an automatic foreground. The EProperty
 * constants are the keys that implementations mark as defined when a setting changes. The EPattern
 * constants name the pattern codes 2 to 18 that FillFormat maps from numbers.
 */
package app.drawing;

import app.collation.NumberFormatBase;
import app.collation.PropertyHolder;

public interface Fill extends PropertyHolder
{
	public final static EProperty eAuto = new EProperty();
	public final static EProperty eBackColor = new EProperty();
	public final static EProperty eForeColor = new EProperty();
	public final static EProperty eFillType = new EProperty();
	public final static EProperty eVisible = new EProperty();

	/**
	 * Wraps a short pattern code, which is passed through to NumberFormatBase.
	 */
	final static class EPattern extends app.collation.NumberFormatBase
	{
		public EPattern(short i)
		{
			super(i);
		}
	}

	final static class EType extends app.collation.NumberFormatBase
	{
	}

	/**
	 * Each code here matches the case in FillFormat.getEPattern that returns this constant, so
	 * changing one number means changing both places.
	 */
	final static EPattern ePattern10Percent = new EPattern((short) 18);
	final static EPattern ePattern20Percent = new EPattern((short) 17);
	final static EPattern ePattern25Percent = new EPattern((short) 4);
	final static EPattern ePattern30Percent = new EPattern((short) 16);
	final static EPattern ePattern50Percent = new EPattern((short) 2);
	final static EPattern ePattern70Percent = new EPattern((short) 3);
	final static EPattern ePatternDarkDownwardDiagonal = new EPattern((short) 7);
	final static EPattern ePatternDarkHorizontal = new EPattern((short) 5);
	final static EPattern ePatternDarkUpwardDiagonal = new EPattern((short) 8);
	final static EPattern ePatternDarkVertical = new EPattern((short) 6);
	final static EPattern ePatternLightDownwardDiagonal = new EPattern((short) 13);
	final static EPattern ePatternLightHorizontal = new EPattern((short) 11);
	final static EPattern ePatternLightUpwardDiagonal = new EPattern((short) 14);
	final static EPattern ePatternLightVertical = new EPattern((short) 12);
	final static EPattern ePatternSmallCheckerBoard = new EPattern((short) 9);
	final static EPattern ePatternSmallGrid = new EPattern((short) 15);
	final static EPattern ePatternTrellis = new EPattern((short) 10);
	public final static EType eFillPatterned = new EType();
	public final static EType eFillSolid = new EType();

	ColorValue getBackColor();

	ColorValue getBackColorIndex();

	ColorValue getForeColor();

	ColorValue getForeColorIndex();

	EPattern getPattern();

	EType getType();

	boolean isAuto();

	boolean isBackColorIndex();

	boolean isForeColorIndex();

	boolean isSolid();

	boolean isVisible();

	void setAuto(boolean value);

	void setBackColor(ColorValue color);

	void setBackColorIndex(ColorValue color);

	void setForeColor(ColorValue color);

	void setForeColorIndex(ColorValue color);

	void setPattern(EPattern pattern);

	void setSolid();

	void setVisible(boolean value);

	public final static class EProperty extends PropertyHolder.EProperty
	{
		/**
		 * This counter is shared by every Fill.EProperty instance, so all of them draw positions
		 * from one sequence.
		 */
		private static int nextId = 0;

		@Override
		public int getNextPosition()
		{
			// Returns the current value and then advances it: the first call gives 0, the next
			// gives 1.
			return nextId++;
		}
	}
}
