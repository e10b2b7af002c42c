package app.drawing;

/**
 * The font basis of a chart font: the chart size and font height the font was scaled from, as
 * the chart's FBI record stores them.
 */
public class FontBasis {

	/** The width of the chart, in twips, when the font was set. */
	public short	m_sWidth;

	/** The height of the chart, in twips, when the font was set. */
	public short	m_sHeight;

	/** The font height, in twips, applied to the chart. */
	public short	m_sFontHeight;

	/** The scale of the chart, 0 meaning the chart area. */
	public short	m_sScale;

	public FontBasis() {
	}
}
