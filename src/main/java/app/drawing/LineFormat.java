/*
 * Holds a line as a color, a style code, a weight and an auto flag. Valid style codes are 0–9,
 * plus 255, which marks a null (transparent) line. Each weight unit is 635 EMUs. Each explicit
 * setter clears auto, while setAuto(true) resets to a solid line with weight 0 and ColorValue(0).
 * RWPenImpl exposes this same state through the Pen interface by delegating to the enclosing
 * object.
 */
package app.drawing;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.DefinedName;
import app.collation.ErrorCode;

/**
 * The line format
 *
 */
public class LineFormat extends AbstractLineFormat implements DefinedName {

	private ColorValue	color = new ColorValue(0);

	private int			style	;

	private int			weight;

	private boolean		auto;

	protected LineFormat(LineFormat source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new LineFormat(this, copyContext);
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		copy((LineFormat)copyTarget);
	}

	public LineFormat() {
		setAuto(true);
	}

	public static void checkStyle(int style) throws ErrorCode {
		// Accepts 0–9 and 255; for example, 10 or 254 throws ErrorCode.
		if ( (style < 0 || style > 9) && (style != 0xff)) {
			throw new ErrorCode();
		}
	}

	public void copy(LineFormat source) {
		// The ColorValue reference is shared, not duplicated.
		this.color = source.color;
		this.style = source.style;
		this.weight = source.weight;
		this.auto = source.auto;
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		// Colors are compared with equals and the rest by value; the result is 0 for equal and 1
		// otherwise.
		if (copyTarget == this) {
			return 0;
		}
		if ( !(copyTarget instanceof LineFormat)) {
			return 1;
		}

		LineFormat source = (LineFormat)copyTarget;
		if ( !this.color.equals(source.color)) {
			return 1;
		}
		if ( !(this.style == source.style)) {
			return 1;
		}
		if ( !(this.weight == source.weight)) {
			return 1;
		}
		if ( !(this.auto == source.auto)) {
			return 1;
		}
		return 0;
	}

	@Override
	public ColorValue getColor() {
		return this.color;
	}

	public int getStyle() {
		return this.style;
	}

	public int getWeight() {
		return this.weight;
	}

	public boolean isAuto() {
		return this.auto;
	}

	@Override
	public boolean isNull() {
		return (this.style == 255);
	}

	public boolean isSolid() {
		return (this.style == 1);
	}

	public boolean set(int newStyle, ColorValue newColor, int newWeight, boolean newAuto) {
		// The color is compared by identity here, so a distinct but equal ColorValue still counts
		// as a change and is stored.
		boolean changed = (this.style != newStyle || this.color != newColor || this.weight != newWeight || this.auto != newAuto);
		if (changed) {
			this.style = newStyle;
			this.color = newColor;
			this.weight = newWeight;
			this.auto = newAuto;
		}
		return changed;
	}

	public void setAuto(boolean newAutoVal) {
		// With false, only the flag is cleared and the current style, color and weight remain.
		this.auto = newAutoVal;
		if (newAutoVal) {
			// auto uses the solid line style
			this.set(1, new ColorValue(0), 0, this.auto);
		}
	}

	public void setColor(ColorValue newColor) {
		// Each explicit setter clears auto, so any manual edit leaves the format non-automatic.
		this.color = newColor;
		this.auto = false;
	}

	public void setStyle(int newStyleVal) {
		this.style = newStyleVal;
		this.auto = false;
	}

	public void setWeight(int newLineWeightVal) {
		this.weight = newLineWeightVal;
		this.auto = false;
	}

	@Override
	public String toString() {
		String results = super.toString();
		return results;
	}

	/**
	 * Returns the width of the line in EMUs
	 *
	 * @return	the line width in E.M.U.
	 */
	public int getWidthEMUs() {
		// For example, a weight of 2 gives 1270 EMUs.
		return getWeight() * 635;
	}

	/**
	 * Sets the width of the line as measure in E.M.U
	 *
	 * @param	widthEMUs the line width in E.M.U.
	 */
	public void setWidthEMUs(int widthEMUs) {
		// Integer division truncates: 1000 EMUs gives weight 1, which reads back as 635, and
		// anything under 635 gives 0.
		setWeight(widthEMUs / 635);
	}

	//----------------------------------------------------------------------
	// Implement the RWPen Interface
	//----------------------------------------------------------------------
	public Pen getRWPen() {
		return new RWPenImpl();
	}

	/**
	 * Each getRWPen call returns a new view over the same LineFormat, so writes through the pen
	 * change this object.
	 */
	protected class RWPenImpl implements Pen {

		public ColorValue getColor() {
			return LineFormat.this.getColor();
		}

		public boolean isTransparent() {
			return LineFormat.this.isNull();
		}

		public void setColor(ColorValue color) {
			LineFormat.this.setColor(color);

		}

		public boolean isDefaultColor() {
			// && binds tighter than ||, so this reads as auto, or else a solid style with a color
			// index of 0.
			return LineFormat.this.auto
					|| LineFormat.this.style == 1
					&& LineFormat.this.color.getIndex() == 0;
		}

		public void setTransparent() {
			LineFormat.this.setStyle(255);
		}

		public boolean isAuto() {
			return LineFormat.this.auto;
		}

		public int getStyle() {
			return LineFormat.this.style;
		}

		public void setStyle(int lineStyle) {
			LineFormat.this.setStyle(lineStyle);
		}

		public int getWidthEMUs() {
			return LineFormat.this.getWeight() * 635;
		}

		public void setWidthEMUs(int widthEmus) {
			LineFormat.this.setWeight(widthEmus / 635);
		}

		public boolean isDefaultWidth() {
			// A weight of 0 is the one treated as the default width.
			return LineFormat.this.weight == 0;
		}

		public void setDefaultColor(ColorValue colorValue) {
			LineFormat.this.setColor(colorValue);
		}

	}

}
