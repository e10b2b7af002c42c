/*
 * Holds the line style and colour of each cell edge and of the diagonal as public fields that
 * callers read and write directly. set fills everything from its arguments and keeps the caller's
 * colour objects. copy gives this border its own colour copies, so later changes to the source's
 * colours never reach it. equals compares styles, flags and colours, and two null colours count as
 * equal; hashCode looks only at the styles.
 */
package app.drawing;

/**
 * The borders of a cell format: a style code and a colour for each of the four edges and for the
 * diagonal, with flags for the two diagonal directions. Style codes are the border styles 0 to
 * 13, 0 meaning no line.
 */
public class BorderData {

	public byte			m_nTopStyle;

	public byte			m_nLeftStyle;

	public byte			m_nBottomStyle;

	public byte			m_nRightStyle;

	public byte			m_nDiagonalStyle;

	/**
	 * Each colour starts as its own ColorValue(0), so a new border shares no colour object with
	 * any other.
	 */
	public ColorValue	m_nTopColor			= new ColorValue(0);

	public ColorValue	m_nLeftColor		= new ColorValue(0);

	public ColorValue	m_nBottomColor		= new ColorValue(0);

	public ColorValue	m_nRightColor		= new ColorValue(0);

	public ColorValue	m_nDiagonalColor	= new ColorValue(0);

	public boolean		m_bDiagonalUp;

	public boolean		m_bDiagonalDown;

	public BorderData() {
	}

	/**
	 * Sets every edge at once. The styles and colours come in the order left, top, right, bottom,
	 * diagonal; the colours are kept by reference.
	 */
	public void set(int leftStyle, int topStyle, int rightStyle, int bottomStyle, int diagonalStyle,
			ColorValue leftColor, ColorValue topColor, ColorValue rightColor, ColorValue bottomColor,
			ColorValue diagonalColor, boolean diagonalUp, boolean diagonalDown) {
		// The casts keep only the low eight bits, and the style codes 0 to 13 fit unchanged.
		this.m_nLeftStyle = (byte)leftStyle;
		this.m_nTopStyle = (byte)topStyle;
		this.m_nRightStyle = (byte)rightStyle;
		this.m_nBottomStyle = (byte)bottomStyle;
		this.m_nDiagonalStyle = (byte)diagonalStyle;
		// Stored by reference: changing leftColor afterwards also changes this border. Use copy
		// for a border that stands on its own.
		this.m_nLeftColor = leftColor;
		this.m_nTopColor = topColor;
		this.m_nRightColor = rightColor;
		this.m_nBottomColor = bottomColor;
		this.m_nDiagonalColor = diagonalColor;
		this.m_bDiagonalUp = diagonalUp;
		this.m_bDiagonalDown = diagonalDown;
	}

	/**
	 * Copies the styles and flags of source; the colours are copied into new ColorValue objects so
	 * the two borders do not share them.
	 */
	public void copy(BorderData source) {
		this.m_nTopStyle = source.m_nTopStyle;
		this.m_nLeftStyle = source.m_nLeftStyle;
		this.m_nBottomStyle = source.m_nBottomStyle;
		this.m_nRightStyle = source.m_nRightStyle;
		this.m_nDiagonalStyle = source.m_nDiagonalStyle;
		// A null colour in source stays null here instead of raising an error.
		this.m_nTopColor = copyColor(source.m_nTopColor);
		this.m_nLeftColor = copyColor(source.m_nLeftColor);
		this.m_nBottomColor = copyColor(source.m_nBottomColor);
		this.m_nRightColor = copyColor(source.m_nRightColor);
		this.m_nDiagonalColor = copyColor(source.m_nDiagonalColor);
		this.m_bDiagonalUp = source.m_bDiagonalUp;
		this.m_bDiagonalDown = source.m_bDiagonalDown;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if ( !(other instanceof BorderData)) {
			return false;
		}
		BorderData that = (BorderData)other;
		return this.m_nTopStyle == that.m_nTopStyle && this.m_nLeftStyle == that.m_nLeftStyle
				&& this.m_nBottomStyle == that.m_nBottomStyle && this.m_nRightStyle == that.m_nRightStyle
				&& this.m_nDiagonalStyle == that.m_nDiagonalStyle && this.m_bDiagonalUp == that.m_bDiagonalUp
				&& this.m_bDiagonalDown == that.m_bDiagonalDown && sameColor(this.m_nTopColor, that.m_nTopColor)
				&& sameColor(this.m_nLeftColor, that.m_nLeftColor) && sameColor(this.m_nBottomColor, that.m_nBottomColor)
				&& sameColor(this.m_nRightColor, that.m_nRightColor)
				&& sameColor(this.m_nDiagonalColor, that.m_nDiagonalColor);
	}

	@Override
	public int hashCode() {
		// Only the styles are mixed in, each shifted to its own bit position. Borders that differ
		// only in colours or diagonal flags therefore hash alike, which is allowed because equal
		// borders always have equal styles. Example: a top style of 1 with every other style 0
		// gives 1 << 24 = 16777216.
		return (this.m_nTopStyle << 24) ^ (this.m_nLeftStyle << 18) ^ (this.m_nBottomStyle << 12)
				^ (this.m_nRightStyle << 6) ^ this.m_nDiagonalStyle;
	}

	protected static ColorValue copyColor(ColorValue color) {
		return color == null ? null : new ColorValue(color);
	}

	protected static boolean sameColor(ColorValue a, ColorValue b) {
		// Identical references match, including two nulls; one null and one non-null never match.
		return a == b || (a != null && b != null && a.equals(b));
	}
}
