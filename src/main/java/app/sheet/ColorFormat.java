/*
 * A conditional-format value point that carries a color besides its range type and value. The
 * java.awt.Color forms store the color's RGB in both slots of a ColorValue, while the ColorValue
 * forms store the given value as it is.
 */
package app.sheet;

import java.awt.Color;

import app.drawing.ColorValue;

public class ColorFormat extends Cfvo {

	private ColorValue colors;

	public ColorFormat() {

	}

	public ColorFormat(int rangeType, String value, Color cv) {
		this(rangeType, value, new ColorValue(cv.getRGB(), cv.getRGB()));
	}

	public ColorFormat(int rangeType, String value, ColorValue cv) {
		super(rangeType, value);
		colors = cv;
	}

	public void setFormatColorRGB(Color c) {
		colors = new ColorValue(c.getRGB(), c.getRGB());
	}
	
	public void setFormatColorRGB(ColorValue c) {
		colors = c;
	}

	public ColorValue getFormatColorRGB() {
		return colors;
	}
}
