/*
 * Holds a color that can be a palette index, an RGB value or an automatic color. The constructors
 * choose which of these it carries and what value is passed to DirectColor. setRGB turns an
 * index-only value into an RGB one.
 */
package app.drawing;

public class ColorValue extends DirectColor
{
	private int rgb;
	private int index;
	boolean indexOnly;
	boolean auto;

	public ColorValue(boolean bAuto)
	{
		super(0);
		rgb = 0;
		index = 0;
		indexOnly = true;
		auto = bAuto;
	}

	public ColorValue(int rgb)
	{
		super(rgb);
		this.rgb = rgb;
		index = rgb;
		indexOnly = true;
		auto = false;
	}

	public ColorValue(ColorValue other)
	{
		super(other.index);
		rgb = other.rgb;
		index = other.index;
		indexOnly = other.indexOnly;
		auto = other.auto;
	}

	public ColorValue(int _rgb, int _index)
	{
		super(_index);
		this.rgb = _rgb & 0xffffffff;
		index = _index;
		indexOnly = false;
		auto = false;
	}

	public ColorValue(int _rgb, boolean bIndex)
	{
		// Unless bIndex is set, the alpha byte is forced opaque for the superclass, while rgb and
		// index keep only the low 24 bits. For example, 0x12345678 gives super 0xFF345678 and rgb
		// 0x345678.
		super(bIndex ? _rgb : _rgb | 0xff000000);
		this.rgb = _rgb & 0x00ffffff;
		index = this.rgb;
		indexOnly = bIndex;
		auto = false;
	}

	public ColorValue(int _rgb, int _index, boolean bIndex)
	{
		super(_index);
		this.rgb = _rgb & 0xffffffff;
		index = _index;
		indexOnly = bIndex;
		auto = false;
	}

	public boolean isIndexOnly()
	{
		return indexOnly && !auto;
	}

	public boolean isAuto()
	{
		return auto;
	}

	public int getRGB()
	{
		return rgb & 0xffffffff;
	}

	public void setRGB(int color)
	{
		rgb = color;
		indexOnly = false;
	}

	public byte getIndex()
	{
		// An index of 32767 reads as 0. Any other value keeps only its low byte, so 256 also gives
		// 0.
		if (index == 32767) return 0;
		return (byte) index;
	}

	public void setIndex(int value)
	{
		index = value;
	}

	public boolean equals(ColorValue colorValue2)
	{
		return rgb == colorValue2.rgb && index == colorValue2.index && auto == colorValue2.auto;
	}

	public ColorValue copy()
	{
		return new ColorValue(rgb, index, indexOnly);
	}

	public String toString()
	{
		return "RGBColor(auto=" + auto + ",m_rgb=0x" + HexUtil.toHexString8(rgb) + ",index=" + index + ",indexOnly=" + indexOnly + ")";
	}
}
