/*
 * Extends the cell border with inside horizontal and vertical lines. copy, equals and hashCode
 * first run the BorderData versions and then add the two extra styles and colours.
 */
package app.drawing;

/**
 * The borders of a differential format. Besides the edges and the diagonal of BorderData it holds
 * the inside horizontal and vertical lines that a differential format may apply to a range.
 */
public class BorderSet extends BorderData {

	public byte			m_nHorizontalStyle;

	public byte			m_nVerticalStyle;

	public ColorValue	m_nHorizontalColor	= new ColorValue(0);

	public ColorValue	m_nVerticalColor	= new ColorValue(0);

	public BorderSet() {
	}

	/**
	 * This overloads BorderData.copy rather than overriding it. A BorderSet passed in through a
	 * BorderData reference therefore copies only the outer edges and the diagonal.
	 */
	public void copy(BorderSet source) {
		super.copy(source);
		this.m_nHorizontalStyle = source.m_nHorizontalStyle;
		this.m_nVerticalStyle = source.m_nVerticalStyle;
		this.m_nHorizontalColor = copyColor(source.m_nHorizontalColor);
		this.m_nVerticalColor = copyColor(source.m_nVerticalColor);
	}

	@Override
	public boolean equals(Object other) {
		if ( !(other instanceof BorderSet) || !super.equals(other)) {
			return false;
		}
		BorderSet that = (BorderSet)other;
		return this.m_nHorizontalStyle == that.m_nHorizontalStyle && this.m_nVerticalStyle == that.m_nVerticalStyle
				&& sameColor(this.m_nHorizontalColor, that.m_nHorizontalColor)
				&& sameColor(this.m_nVerticalColor, that.m_nVerticalColor);
	}

	@Override
	public int hashCode() {
		// The inside styles are shifted 3 and 9 bits and folded into the edge hash; colours are
		// again left out.
		return super.hashCode() ^ (this.m_nHorizontalStyle << 3) ^ (this.m_nVerticalStyle << 9);
	}
}
