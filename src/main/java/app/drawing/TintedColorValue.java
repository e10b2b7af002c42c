/*
 * Extends a colour with the theme index and tint it came from; both are fixed at construction and
 * carried over by copy.
 */
package app.drawing;

/**
 * A colour that a file gave as a theme colour with a tint: the colour itself (rgb and nearest
 * palette index, as the reader worked them out) plus the theme index and the tint, so that a
 * writer can give the colour back in the same form.
 */
public class TintedColorValue extends ColorValue
{
	private final int m_nThemeIndex;
	private final double m_dTint;

	public TintedColorValue(ColorValue color, int nThemeIndex, double dTint)
	{
		super(color);
		m_nThemeIndex = nThemeIndex;
		m_dTint = dTint;
	}

	/** The index of the colour in the theme's colour scheme. */
	public int getThemeIndex()
	{
		return m_nThemeIndex;
	}

	/** The tint, from -1 (black) to 1 (white); 0 for the theme colour itself. */
	public double getTint()
	{
		return m_dTint;
	}

	public ColorValue copy()
	{
		// The colour part is copied through the base class and wrapped again, so the copy keeps
		// the same theme index and tint.
		return new TintedColorValue(super.copy(), m_nThemeIndex, m_dTint);
	}
}
