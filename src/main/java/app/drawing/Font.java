/*
 * Stores one font record as public fields plus a private colour. copy and the CopyTarget hooks
 * move every setting across, and compare decides whether two fonts look alike. equals and hashCode
 * follow compare, so fonts can be matched in hashed collections. getLocalSansSerif builds a plain
 * font in the face that the locale chooses.
 */
package app.drawing;

import app.collation.AbstractFilterRecord;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.LocaleDefaults;

/**
 * A font entry of a workbook: face name, height in twips, style flags, underline kind, character
 * set, family, theme scheme and colour. The book keeps its fonts in a list, and cells, text runs
 * and formats refer to them by object; the list index is the font's legacy new index.
 */
public class Font extends AbstractFilterRecord {

	/** The face name. */
	public String		m_name;

	/** The height in twips; 200 is 10 points. */
	public int			m_nHeight;

	public boolean		m_bBold;

	public boolean		m_bItalic;

	public boolean		m_bUnderline;

	/** The underline kind: 1 single, 2 double, 0x21 single accounting, 0x22 double accounting. */
	public int			m_iUnderline;

	public boolean		m_bStrikeout;

	public boolean		m_bSuperscript;

	public boolean		m_bSubscript;

	public boolean		m_bOutline;

	public boolean		m_bShadow;

	public int			m_iCharSet;

	public int			m_iFamily;

	/** The theme font scheme: 0 none, 1 major, 2 minor. */
	public int			m_iScheme;

	/** The theme font scheme as the file names it, or null. */
	public String		m_scheme;

	/** Set on the built-in font slot that no format may use. */
	public boolean		m_bNeverEverUse;

	/** The chart font basis, or null for a font that has none. */
	public FontBasis	m_fontBasis;

	/**
	 * Every new font gets its own colour object; copy later replaces it with the source's object,
	 * which is then shared.
	 */
	private ColorValue	color			= new ColorValue(0x7FFF);

	/**
	 * The context is not kept. The font starts with a null name, zero height and every flag off.
	 */
	public Font(EngineContext group) {
	}

	public Font(Font source) {
		copy(source);
	}

	protected Font(Font source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	protected void sharedCopy(CopyTarget copyTarget, CopyContext copyContext) {
		// The shared-copy path reuses copy(Font), so copyTarget must be a Font for the cast to
		// succeed.
		copy((Font)copyTarget);
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		// Anything that is not a Font counts as different.
		return (copyTarget instanceof Font) ? compare((Font)copyTarget) : 1;
	}

	/**
	 * Returns a new font of the locale's sans-serif face.
	 *
	 * @param group the context whose UI locale chooses the face; null for the default locale
	 * @param height the height in twips
	 */
	public static Font getLocalSansSerif(EngineContext group, int height, boolean bold, boolean italic) {
		Font font = new Font(group);
		// setFont also clears underline, strikeout and the script flags, so the result is plain
		// apart from the requested bold and italic.
		font.setFont(height, LocaleDefaults.getDocFontSansSerif(group == null ? LocaleDefaults.getDefault() : group.getUILocale()), bold, italic);
		return font;
	}

	/**
	 * Copies every setting of source; the colour object is shared. The list index and the
	 * mapping flag are not copied.
	 */
	public void copy(Font source) {
		this.m_name = source.m_name;
		this.m_nHeight = source.m_nHeight;
		this.m_bBold = source.m_bBold;
		this.m_bItalic = source.m_bItalic;
		this.m_bUnderline = source.m_bUnderline;
		this.m_iUnderline = source.m_iUnderline;
		this.m_bStrikeout = source.m_bStrikeout;
		this.m_bSuperscript = source.m_bSuperscript;
		this.m_bSubscript = source.m_bSubscript;
		this.m_bOutline = source.m_bOutline;
		this.m_bShadow = source.m_bShadow;
		this.m_iCharSet = source.m_iCharSet;
		this.m_iFamily = source.m_iFamily;
		this.m_iScheme = source.m_iScheme;
		this.m_scheme = source.m_scheme;
		this.m_fontBasis = source.m_fontBasis;
		// The colour is shared, not cloned: setting the RGB of one font's colour object changes
		// both fonts.
		this.color = source.color;
	}

	/**
	 * Returns 0 when both fonts look the same (name ignoring case, height, styles, underline kind,
	 * character set, family, scheme and colour index), otherwise 1.
	 */
	public int compare(Font other) {
		if (other == this) {
			return 0;
		}
		if (other == null) {
			return 1;
		}
		// Names are matched ignoring case, so two spellings that differ only in case count as the
		// same face. The scheme name and the font basis are not compared.
		boolean same = (this.m_name == null ? other.m_name == null : this.m_name.equalsIgnoreCase(other.m_name))
				&& this.m_nHeight == other.m_nHeight && this.m_bBold == other.m_bBold
				&& this.m_bItalic == other.m_bItalic && this.m_bUnderline == other.m_bUnderline
				&& this.m_iUnderline == other.m_iUnderline && this.m_bStrikeout == other.m_bStrikeout
				&& this.m_bSuperscript == other.m_bSuperscript && this.m_bSubscript == other.m_bSubscript
				&& this.m_bOutline == other.m_bOutline && this.m_bShadow == other.m_bShadow
				&& this.m_iCharSet == other.m_iCharSet && this.m_iFamily == other.m_iFamily
				&& this.m_iScheme == other.m_iScheme
				&& (this.color == other.color || (this.color != null && other.color != null && this.color.equals(other.color)));
		return same ? 0 : 1;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof Font) && compare((Font)other) == 0;
	}

	@Override
	public int hashCode() {
		// The name is lowered before hashing so that hashCode agrees with the case-blind compare.
		// Example: a null name, height 200, bold and not italic gives 0 ^ 200 ^ 1 = 201.
		return (this.m_name == null ? 0 : this.m_name.toLowerCase().hashCode()) ^ this.m_nHeight
				^ (this.m_bBold ? 1 : 0) ^ (this.m_bItalic ? 2 : 0);
	}

	/**
	 * Sets the face, height and style, clearing underline, strikeout and the script flags.
	 */
	public void setFont(int height, String name, boolean bold, boolean italic) {
		this.m_nHeight = height;
		this.m_name = name;
		this.m_bBold = bold;
		this.m_bItalic = italic;
		this.m_bUnderline = false;
		// The underline kind is reset together with the flag so the two cannot disagree.
		this.m_iUnderline = 0;
		this.m_bStrikeout = false;
		this.m_bSuperscript = false;
		this.m_bSubscript = false;
	}

	public String getName() {
		return this.m_name;
	}

	public void setFontName(String name) {
		this.m_name = name;
	}

	/** The height in twips. */
	public int getHeight() {
		return this.m_nHeight;
	}

	/** Sets the height in twips. */
	public void setSize(short height) {
		this.m_nHeight = height;
	}

	public boolean getBold() {
		return this.m_bBold;
	}

	public void setBold(boolean bold) {
		this.m_bBold = bold;
	}

	public boolean getItalic() {
		return this.m_bItalic;
	}

	public boolean getUnderline() {
		return this.m_bUnderline;
	}

	public boolean getStrikeout() {
		return this.m_bStrikeout;
	}

	public int getCharSet() {
		return this.m_iCharSet;
	}

	public void setCharSet(int charSet) {
		this.m_iCharSet = charSet;
	}

	public ColorValue getColor() {
		return this.color;
	}

	public void setColor(ColorValue color) {
		this.color = color;
	}

	public boolean isFontBasis() {
		// A font is a chart font basis exactly when it carries one.
		return this.m_fontBasis != null;
	}

	public FontBasis getFontBasis() {
		return this.m_fontBasis;
	}

	@Override
	public String toString() {
		// Example: name Serif, height 240 and italic only gives "Font(Serif,240,italic)".
		return "Font(" + this.m_name + "," + this.m_nHeight + (this.m_bBold ? ",bold" : "") + (this.m_bItalic ? ",italic" : "") + ")";
	}
}
