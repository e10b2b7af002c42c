/*
 * Keeps one shape's fill state and records, through setDefineProp, which fill properties have been
 * explicitly set. Public setters first make the fill visible and then store the color or pattern;
 * the NoSetVisible variants skip that step. The numeric entry points setPattern(short...) and
 * addPattern decode a pattern code: 0 hides the fill, while 1 or a valid code with no named
 * pattern gives a solid fill. Other codes map through getEPattern. addPattern and compare merge a
 * second source into this one, keeping a property defined only where both agree.
 */
package app.drawing;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.PropertyHolder;

public class FillFormat extends FormatBase implements Fill, FormatComponent
{
	protected EType fillType;
	/**
	 * Color objects are stored by reference, and setters replace them with the caller's instance,
	 * so a ColorValue passed in is shared with this format afterwards.
	 */
	protected ColorValue backColor = new ColorValue(0);
	protected ColorValue foreColor = new ColorValue(0);
	protected EPattern pattern;
	protected boolean visible;

	protected FillFormat(FillFormat other, CopyContext c)
	{
		super(other, c);
	}

	public FillFormat(FormatOwner object)
	{
		super(object);
	}

	@Override
	public void init()
	{
		super.init();
		visible = false;
		fillType = eFillSolid;
		backColor.setIndex(4);
		foreColor.setIndex(5);
	}

	public ColorValue getBackColor()
	{
		// toPaletteIndex runs on the stored object before it is returned. The returned object is
		// the field itself, so a caller that modifies it changes this fill.
		toPaletteIndex(backColor);
		return backColor;
	}

	public ColorValue getBackColorIndex()
	{
		toPaletteIndex(backColor);
		return backColor;
	}

	public ColorValue getForeColor()
	{
		toPaletteIndex(foreColor);
		return foreColor;
	}

	public ColorValue getForeColorIndex()
	{
		toPaletteIndex(foreColor);
		return foreColor;
	}

	public EPattern getPattern()
	{
		return pattern;
	}

	public EType getType()
	{
		return fillType;
	}

	public boolean isAuto()
	{
		// getIndex returns 0 for index 32767 or for any index whose low byte is 0, and each of
		// these counts as automatic.
		return foreColor.getIndex() == 0;
	}

	public boolean isBackColorIndex()
	{
		if (backColor.isIndexOnly())
		{
			return true;
		}
		else
		{
			return Palette.isPaletteColor(backColor.getRGB());
		}
	}

	public boolean isForeColorIndex()
	{
		if (foreColor.isIndexOnly())
		{
			return true;
		}
		else
		{
			return Palette.isPaletteColor(foreColor.getRGB());
		}
	}

	public boolean isSolid()
	{
		return fillType == eFillSolid;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setAuto(boolean value)
	{
		setVisible(true);
		if (value)
		{
			setForeColorIndex(new ColorValue(0));
		}
		else if (isAuto())
		{
			// Turning auto off re-stores the current fore color through setForeColor, which forces
			// its alpha byte opaque and clears its index-only flag.
			setForeColor(getForeColorIndex());
		}
		setDefineProp(eAuto, true);
	}

	public void setBackColor(ColorValue color)
	{
		setVisible(true);
		setBackColorNoSetVisible(color);
	}

	public void setBackColorIndex(ColorValue color)
	{
		setVisible(true);
		setBackColorIndexNoSetVisible(color);
	}

	public void setForeColor(ColorValue color)
	{
		setVisible(true);
		// The caller's object is changed in place: its alpha is set to 0xff, and setRGB clears
		// indexOnly.
		color.setRGB(color.getRGB() | 0xff000000);
		foreColor = color;
		setDefineProp(eForeColor, true);
	}

	public void setForeColorIndex(ColorValue color)
	{
		setVisible(true);
		foreColor = color;
		setDefineProp(eForeColor, true);
	}

	public void setPattern(EPattern pattern)
	{
		setVisible(true);
		this.pattern = pattern;
		fillType = eFillPatterned;
		setDefineProp(eFillType, true);
	}

	public void setSolid()
	{
		setVisible(true);
		pattern = null;
		fillType = eFillSolid;
		setDefineProp(eFillType, true);
	}

	public void setVisible(boolean value)
	{
		// Hiding replaces the back color with index 1 in index-only form.
		if (!value)
			setBackColorIndexNoSetVisible(new ColorValue(1));
		else if (!visible)
		{
			// On first becoming visible, a back color index that is not a system color is resolved
			// to its palette RGB and stored together with that index.
			byte by = getBackColorIndex().getIndex();
			if (!Palette.isExcelSystemColor(by))
				setBackColorNoSetVisible(new ColorValue(getPalette().getRGB(by), by));
		}
		visible = value;
		setDefineProp(eVisible, true);
	}

	private void applyPattern(EPattern oPattern, ColorValue oForeColor, ColorValue oBackColor)
	{
		if (isUseProp(eFillType))
		{
			// Both define flags survive only if this fill was already defined, with the same
			// pattern, and visible; otherwise both are cleared.
			boolean keep = isDefineProp(eFillType) && pattern == oPattern && visible;
			setDefineProp(eVisible, keep);
			setDefineProp(eFillType, keep);
		}
		else
		{
			setPattern(oPattern);
		}
		compare(oForeColor, oBackColor);
	}

	// Pattern type 0 means no fill, 1 means solid fill.
	public void addPattern(short _patternType, ColorValue foreColor, ColorValue backColor) throws ErrorCode
	{
		if (_patternType == 0)
		{
			compare(foreColor, backColor);
			// If eVisible is in use, the visibility and type flags stay defined only when they
			// were already defined and this fill is hidden. Otherwise the fill is hidden outright.
			if (isUseProp(eVisible))
			{
				boolean keep = isDefineProp(eVisible) && !visible;
				setDefineProp(eVisible, keep);
				setDefineProp(eFillType, keep);
			}
			else
			{
				setVisible(false);
			}
		}
		else
		{
			// Code 1, and any valid code that getEPattern leaves unnamed, both give null and take
			// the solid branch. For example, code 7 yields ePatternDarkDownwardDiagonal.
			EPattern oPattern = (_patternType != 1) ? getEPattern(_patternType) : null;
			if (oPattern == null)
			{
				if (isUseProp(eFillType))
				{
					boolean keep = isDefineProp(eFillType) && fillType == eFillSolid && visible;
					setDefineProp(eVisible, keep);
					setDefineProp(eFillType, keep);
				}
				else
				{
					setSolid();
				}
				compare(foreColor, backColor);
			}
			else
			{
				applyPattern(oPattern, foreColor, backColor);
			}
		}
	}

	public void setBackColorNoSetVisible(ColorValue color)
	{
		color.setRGB(color.getRGB() | 0xff000000);
		backColor = color;
		setDefineProp(eBackColor, true);
	}

	public void setBackColorIndexNoSetVisible(ColorValue color)
	{
		backColor = color;
		setDefineProp(eBackColor, true);
	}

	public void setForeColorNoSetVisible(ColorValue color)
	{
		color.setRGB(color.getRGB() | 0xff000000);
		foreColor = color;
		setDefineProp(eForeColor, true);
	}

	public void setForeColorIndexNoSetVisible(ColorValue color)
	{
		foreColor = color;
		setDefineProp(eForeColor, true);
	}

	public void setPattern(EPattern _pattern, ColorValue foreColor, ColorValue backColor)
	{
		setPattern(_pattern);
		copy(foreColor, backColor);
	}

	public void setPattern(short _pattern) throws ErrorCode
	{
		if (_pattern == 0)
		{
			setVisible(false);
			setDefineProp(eFillType, true);
		}
		else
		{
			EPattern oPattern = (_pattern != 1) ? getEPattern(_pattern) : null;
			if (oPattern == null)
			{
				setSolid();
			}
			else
			{
				setPattern(oPattern);
			}
		}
	}

	public void setPattern(short _pattern, ColorValue foreColor, ColorValue backColor) throws ErrorCode
	{
		if (_pattern == 0)
		{
			setVisible(false, foreColor, backColor);
			setDefineProp(eFillType, true);
		}
		else
		{
			EPattern oPattern = (_pattern != 1) ? getEPattern(_pattern) : null;
			if (oPattern == null)
			{
				setSolid(foreColor, backColor);
			}
			else
			{
				setPattern(oPattern, foreColor, backColor);
			}
		}
	}

	public void setSolid(ColorValue foreColor, ColorValue backColor)
	{
		setSolid();
		copy(foreColor, backColor);
	}

	public void setVisible(boolean value, ColorValue foreColor, ColorValue backColor)
	{
		copy(foreColor, backColor);
		setVisible(value);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void validateProperty(PropertyHolder.EProperty property) throws ErrorCode
	{
		// Only Fill.EProperty keys are accepted; any other property key throws ErrorCode.
		if (!(property instanceof Fill.EProperty))
			throw new ErrorCode();
	}

	public void values2Indexes()
	{
		toPaletteIndex(foreColor);
		toPaletteIndex(backColor);
	}

	public EPattern getEPattern(short parm1) throws ErrorCode
	{
		// Codes rejected by FillStyle.isValidPattern throw ErrorCode, while valid codes outside
		// 2..18 fall through to null.
		if (!FillStyle.isValidPattern(parm1))
			throw new ErrorCode();
		else
			switch (parm1)
			{
				case 2:
					return ePattern50Percent;
				case 3:
					return ePattern70Percent;
				case 4:
					return ePattern25Percent;
				case 5:
					return ePatternDarkHorizontal;
				case 6:
					return ePatternDarkVertical;
				case 7:
					return ePatternDarkDownwardDiagonal;
				case 8:
					return ePatternDarkUpwardDiagonal;
				case 9:
					return ePatternSmallCheckerBoard;
				case 10:
					return ePatternTrellis;
				case 11:
					return ePatternLightHorizontal;
				case 12:
					return ePatternLightVertical;
				case 13:
					return ePatternLightDownwardDiagonal;
				case 14:
					return ePatternLightUpwardDiagonal;
				case 15:
					return ePatternSmallGrid;
				case 16:
					return ePattern30Percent;
				case 17:
					return ePattern20Percent;
				case 18:
					return ePattern10Percent;
			}
		return null;
	}

	protected void compare(ColorValue oForeColor, ColorValue oBackColor)
	{
		if (isUseProp(eForeColor))
		{
			// When the property is in use, it stays defined only if it already was and the colors
			// match by ColorValue.equals, which ignores indexOnly. When it is not in use, the
			// incoming color is taken, and that also makes the fill visible.
			setDefineProp(eForeColor, isDefineProp(eForeColor) && foreColor.equals(oForeColor));
		}
		else
		{
			setForeColorIndex(oForeColor);
		}
		if (isUseProp(eBackColor))
		{
			setDefineProp(eBackColor, isDefineProp(eBackColor) && backColor.equals(oBackColor));
		}
		else
		{
			setBackColorIndex(oBackColor);
		}
	}

	protected void copy(ColorValue foreColor, ColorValue backColor)
	{
		setForeColorIndex(foreColor);
		setBackColorIndex(backColor);
	}

	@Override
	public ContextInstance newInstance(CopyContext c)
	{
		return new FillFormat(this, c);
	}

	@Override
	public void copy(CopyTarget other, CopyContext c)
	{
		FillFormat that = (FillFormat) other;
		fillType = that.fillType;
		// Color objects are shared with the source rather than duplicated.
		foreColor = that.foreColor;
		backColor = that.backColor;
		pattern = that.pattern;
		visible = that.visible;
		super.copy(other, c);
	}

	@Override
	public int compare(CopyTarget other, CopyContext c)
	{
		int nDiff = super.compare(other, c);
		if (nDiff != 0) return nDiff;
		FillFormat that = (FillFormat) other;
		// Colors are compared by identity, so only formats sharing the same ColorValue objects
		// compare equal. The result is only ever 0 or 1, never an ordering.
		return (fillType == that.fillType &&
			foreColor == that.foreColor &&
			backColor == that.backColor &&
			pattern == that.pattern &&
			visible == that.visible) ? 0 : 1;
	}
}
