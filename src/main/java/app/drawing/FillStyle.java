/*
 * Holds a fill as a pattern code plus a fill color, a pattern color, a gradient flag and optional
 * texture data. The code selects the kind of fill: 0 hollow, 1 solid, 2–49 patterns, 51–64
 * gradients, 65–88 standard textures, 89 a named texture, 90 pattern bytes and 91 texture bytes.
 * The static tests classify a code by itself; the instance tests of 89–91 also check the texture
 * data's type. Single-field setters clear the gradient flag and report whether anything changed.
 * compare gives only 0 or 1, meaning equal or different, for the copy framework.
 */
package app.drawing;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.Guid;

public class FillStyle extends AbstractFillStyle {

	private int		fillColor;
	private int		patternColor;
	private int		pattern;
	private boolean	gradient;
	/**
	 * A String for a named texture (code 89), or a byte[] for codes 90 and 91.
	 */
	private Object	textureData;

	public static Guid[]	s_guids			= null;

	public FillStyle() {
		// A new style starts as solid (1) with fill color 1, pattern color 0 and gradient set.
		this.setAuto(true);
	}

	@Override
	public ContextInstance newInstance(CopyContext context) {
		return new FillStyle();
	}

	@Override
	public void copy(CopyTarget target, CopyContext context) {
		// Copies only when the target is a FillStyle; any other AbstractFillStyle leaves this
		// object unchanged.
		copy((AbstractFillStyle)target);
	}

	public void copy(FillStyle source) {
		this.fillColor = source.fillColor;
		this.patternColor = source.patternColor;
		this.pattern = source.pattern;
		this.gradient = source.gradient;
		// The texture reference is assigned, so both styles share the same String or byte array.
		this.textureData = source.textureData;
	}

	public void copy(AbstractFillStyle source) {
		if (source instanceof FillStyle) {
			copy((FillStyle)source);
		}
	}

	private boolean bytesEqual(Object lhs, Object rhs) {
		if (lhs == rhs) {
			return true;
		} else if (lhs == null || rhs == null) {
			return false;
		} else if ( !(lhs instanceof byte[]) || !(rhs instanceof byte[])) {
			return false;
		}
		byte[] a = (byte[])lhs;
		byte[] b = (byte[])rhs;
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean stringEquals(Object lhs, Object rhs) {
		if (lhs == rhs) {
			return true;
		} else if (lhs == null || rhs == null) {
			return false;
		}
		if ( !(lhs instanceof String) || !(rhs instanceof String)) {
			return false;
		}
		return ((String)lhs).equals((String)rhs);
	}

	/**
	 * A String on the left is compared by value. Anything else goes to the byte-array check, which
	 * returns false for two distinct non-array objects.
	 */
	private boolean valuesEqual(Object lhs, Object rhs) {
		if (lhs == rhs) {
			return true;
		} else if (lhs == null || rhs == null) {
			return false;
		} else if (lhs instanceof String) {
			return this.stringEquals(lhs, rhs);
		} else {
			// byte[]
			return this.bytesEqual(lhs, rhs);
		}
	}

	@Override
	public int compare(CopyTarget target, CopyContext context) {
		// Returns 0 only when all five fields match, with texture data compared by content; it
		// never orders styles.
		if (target == this) {
			return 0;
		}
		if ( !(target instanceof FillStyle)) {
			return 1;
		}

		FillStyle source = (FillStyle)target;
		if ( !(this.fillColor == source.fillColor)) {
			return 1;
		}
		if ( !(this.patternColor == source.patternColor)) {
			return 1;
		}
		if ( !(this.pattern == source.pattern)) {
			return 1;
		}
		if ( !(this.gradient == source.gradient)) {
			return 1;
		}
		if ( !this.valuesEqual(this.textureData, source.textureData)) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getFillColor() {
		return this.fillColor;
	}

	public int getPattern() {
		return this.pattern;
	}

	/**
	 * Return name of texture, or null if not a texture.
	 *
	 * @return name of texture, or null if not a texture
	 */
	public String getTextureName() {
		if (this.isNamedTexture()) {
			return (String)this.textureData;
		}
		return null;
	}

	@Override
	public int getPatternColor() {
		return this.patternColor;
	}

	public static boolean isGradient(int ipattern) {
		// 50 falls in none of the kind ranges, yet isValidPattern still accepts it.
		return (ipattern >= 51) && (ipattern <= 64);
	}

	@Override
	public boolean isGradient() {
		return isGradient(this.pattern);
	}

	@Override
	public boolean isHollow() {
		return (this.pattern == 0);
	}

	public static boolean isPattern(int ipattern) {
		return ( (ipattern >= 2) && (ipattern <= 49)) || isPatternBytes(ipattern);
	}

	public static boolean isStandardTexture(int ipattern) {
		return ( (ipattern >= 65) && (ipattern <= 88));
	}

	public static boolean isNamedTexture(int ipattern) {
		return (ipattern == 89);
	}

	public static boolean isPatternBytes(int ipattern) {
		return (ipattern == 90);
	}

	public static boolean isTextureBytes(int ipattern) {
		return (ipattern == 91);
	}

	public static boolean isTexture(int ipattern) {
		return isStandardTexture(ipattern) || isNamedTexture(ipattern) || isTextureBytes(ipattern);
	}

	@Override
	public boolean isPattern() {
		// The static test already accepts 90, so code 90 counts as a pattern even when textureData
		// is null.
		return isPattern(this.pattern) || this.isPatternBytes();
	}

	@Override
	public boolean isSolid() {
		return (this.pattern == 1);
	}

	@Override
	public void setSolid() {
		this.pattern = 1;
	}

	public boolean isStandardTexture() {
		return isStandardTexture(this.pattern);
	}

	@Override
	public boolean isNamedTexture() {
		// Unlike the static isNamedTexture(89), this needs the data to be a String; code 89 with
		// null data gives false and getTextureName returns null.
		return this.pattern == 89 && this.textureData != null && this.textureData instanceof String;
	}

	public boolean isPatternBytes() {
		return this.pattern == 90 && this.textureData != null && this.textureData instanceof byte[];
	}

	public boolean isTextureBytes() {
		return this.pattern == 91 && this.textureData != null && this.textureData instanceof byte[];
	}

	@Override
	public boolean isTexture() {
		return this.isStandardTexture() || this.isNamedTexture() || this.isTextureBytes();
	}

	public static boolean isValidPattern(int ipattern) {
		// Codes 0–89 pass the range test, and 90 and 91 pass through isPattern and isTexture. For
		// example, -1 and 92 are invalid.
		return (ipattern >= 0 && ipattern <= 89) || isTexture(ipattern) || isPattern(ipattern);
	}

	public boolean set(int pattern, int fillColor, int patternColor, boolean gradient) {
		// Fields are written only when at least one differs, and the result says whether a write
		// happened.
		boolean changed = (this.pattern != pattern || this.fillColor != fillColor
				|| this.patternColor != patternColor || this.gradient != gradient);
		if (changed) {
			this.pattern = pattern;
			this.fillColor = fillColor;
			this.patternColor = patternColor;
			this.gradient = gradient;
		}
		return changed;
	}

	public void setAuto(boolean bGradient) {
		// setAuto(false) only clears the gradient flag and keeps the other fields; setAuto(true)
		// resets to solid with colors 1 and 0.
		this.gradient = bGradient;
		if (bGradient) {
			this.set(1, 1, 0, bGradient);
		}
	}

	@Override
	public boolean setFillColor(int clrFill) {
		// A set gradient flag forces a change: with fill 5 and gradient on, setFillColor(5)
		// returns true and clears the gradient.
		boolean changed = (this.fillColor != clrFill || this.gradient);
		if (changed) {
			this.gradient = false;
			this.fillColor = clrFill;
		}
		return changed;
	}

	public boolean setPattern(int pattern) {
		boolean changed = (this.pattern != pattern || this.gradient);
		if (changed) {
			this.gradient = false;
			this.pattern = pattern;
		}
		return changed;
	}

	@Override
	public boolean setPatternColor(int clrPattern) {
		boolean changed = (this.patternColor != clrPattern || this.gradient);
		if (changed) {
			this.gradient = false;
			this.patternColor = clrPattern;
		}
		return changed;
	}

	@Override
	public String toString() {
		String results = super.toString();
		return results;
	}

	@Override
	public void invert() {
		// swap fill color with pattern color
		int tempColor = this.patternColor;
		// Only the two colors swap; the pattern code and gradient flag stay the same.
		this.patternColor = this.fillColor;
		this.fillColor = tempColor;
	}
}
