/*
 * Keeps a font's settings, each with a defined flag held by ManagedObject under the EProperty
 * keys; every setter also marks its key defined. To summarise several fonts, call add for each
 * one. The first call loads everything, and each later call clears the flag of every setting on
 * which the new font disagrees. get then applies only the still-defined settings to a target font.
 * Colours are turned into indexes of the owner's palette when read or written out.
 */
package app.drawing;

import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.PropertyHolder;

/**
 * The font part of a format: face, size in twips, style flags and colour. put loads every value
 * from a font, add narrows the defined flags to the values shared by every added font, and get
 * writes the defined values into a font.
 */
public class FontFormat extends FormatBase implements FormatComponent {

	public static final EProperty	eName			= new EProperty();

	public static final EProperty	eSize			= new EProperty();

	public static final EProperty	eBold			= new EProperty();

	public static final EProperty	eItalic			= new EProperty();

	public static final EProperty	eUnderline		= new EProperty();

	public static final EProperty	eStrikeout		= new EProperty();

	public static final EProperty	eColor			= new EProperty();

	public static final EProperty	eSuperscript	= new EProperty();

	public static final EProperty	eSubscript		= new EProperty();

	public static final EProperty	eOutline		= new EProperty();

	public static final EProperty	eShadow			= new EProperty();

	private String					name;

	private int						sizeTwips;

	private boolean					bold;

	private boolean					italic;

	private boolean					underline;

	private boolean					strikeout;

	private boolean					superscript;

	private boolean					subscript;

	private boolean					outline;

	private boolean					shadow;

	/**
	 * Each format starts with its own colour object; copy later shares the source's object.
	 */
	private ColorValue				color			= new ColorValue(0x7FFF);

	public FontFormat(FormatOwner owner) {
		super(owner);
	}

	protected FontFormat(FontFormat source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	public void init() {
		super.init();
		this.name = null;
		// 200 twips is 10 points, the size after init.
		this.sizeTwips = 200;
		this.bold = this.italic = this.underline = this.strikeout = false;
		this.superscript = this.subscript = this.outline = this.shadow = false;
		// A new object is made rather than resetting the old one, because the old one may be
		// shared with a copied format or with a caller.
		this.color = new ColorValue(0x7FFF);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
		setDefineProp(eName, true);
	}

	public int getSizeTwips() {
		return this.sizeTwips;
	}

	public void setSizeTwips(int sizeTwips) {
		this.sizeTwips = sizeTwips;
		setDefineProp(eSize, true);
	}

	public boolean isBold() {
		return this.bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
		setDefineProp(eBold, true);
	}

	public boolean isItalic() {
		return this.italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
		setDefineProp(eItalic, true);
	}

	public boolean isUnderline() {
		return this.underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
		setDefineProp(eUnderline, true);
	}

	public boolean isStrikeout() {
		return this.strikeout;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
		setDefineProp(eStrikeout, true);
	}

	public boolean isSuperscript() {
		return this.superscript;
	}

	/** Superscript and subscript exclude each other; turning one on turns the other off. */
	public void setSuperscript(boolean superscript) {
		// Only turning the flag on clears the other one. Only eSuperscript is marked defined here,
		// even when subscript is cleared.
		this.superscript = superscript;
		if (superscript) {
			this.subscript = false;
		}
		setDefineProp(eSuperscript, true);
	}

	public boolean isSubscript() {
		return this.subscript;
	}

	public void setSubscript(boolean subscript) {
		this.subscript = subscript;
		if (subscript) {
			this.superscript = false;
		}
		setDefineProp(eSubscript, true);
	}

	public boolean isOutline() {
		return this.outline;
	}

	public void setOutline(boolean outline) {
		this.outline = outline;
		setDefineProp(eOutline, true);
	}

	public boolean isShadow() {
		return this.shadow;
	}

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
		setDefineProp(eShadow, true);
	}

	/** The stored colour, turned into a palette index in place, as getColorIndex gives it. */
	public ColorValue getColor() {
		// Reading has a side effect: the stored colour object is converted to a palette index, and
		// every holder of that object sees the change.
		return getColorIndex();
	}

	/** Sets an RGB colour; the caller's object is made opaque and stored. */
	public void setColor(ColorValue color) {
		// The caller's object is changed in place. For example, 0x00FF0000 becomes 0xFFFF0000,
		// with the alpha byte fully opaque.
		color.setRGB(color.getRGB() | 0xff000000);
		this.color = color;
		setDefineProp(eColor, true);
	}

	public ColorValue getColorIndex() {
		toPaletteIndex(this.color);
		return this.color;
	}

	/** Sets a palette colour; the colour is stored as given. */
	public void setColorIndex(ColorValue color) {
		this.color = color;
		setDefineProp(eColor, true);
	}

	/**
	 * Loads every value from font and marks it defined.
	 */
	public void put(Font font) {
		setName(font.m_name);
		setSizeTwips(font.m_nHeight);
		setBold(font.m_bBold);
		setItalic(font.m_bItalic);
		setUnderline(font.m_bUnderline);
		setStrikeout(font.m_bStrikeout);
		// These are set directly rather than through the setters, because each setter would clear
		// the other flag; a font with both flags keeps both here.
		this.superscript = font.m_bSuperscript;
		this.subscript = font.m_bSubscript;
		setDefineProp(eSuperscript, true);
		setDefineProp(eSubscript, true);
		setOutline(font.m_bOutline);
		setShadow(font.m_bShadow);
		// A copy of the font's colour is stored, so later palette conversion here does not alter
		// the font.
		setColorIndex(font.getColor() == null ? null : new ColorValue(font.getColor()));
	}

	/**
	 * Adds one more font: the first one is loaded, after that each property stays defined only
	 * while the font's value equals the stored one.
	 */
	public void add(Font font) {
		// While eName is not in use, the font is taken as the first one and loaded whole by put.
		if ( !isUseProp(eName)) {
			put(font);
			return;
		}
		// Names are matched ignoring case, as in Font.compare.
		narrow(eName, this.name == null ? font.m_name == null : this.name.equalsIgnoreCase(font.m_name));
		narrow(eSize, this.sizeTwips == font.m_nHeight);
		narrow(eBold, this.bold == font.m_bBold);
		narrow(eItalic, this.italic == font.m_bItalic);
		narrow(eUnderline, this.underline == font.m_bUnderline);
		narrow(eStrikeout, this.strikeout == font.m_bStrikeout);
		narrow(eSuperscript, this.superscript == font.m_bSuperscript);
		narrow(eSubscript, this.subscript == font.m_bSubscript);
		narrow(eOutline, this.outline == font.m_bOutline);
		narrow(eShadow, this.shadow == font.m_bShadow);
		// Colours match by palette index, and a font with no colour always clears eColor. Example:
		// a stored index of 10 and a font index of 12 leave the colour undefined.
		narrow(eColor, font.getColor() != null && this.color.getIndex() == font.getColor().getIndex());
	}

	/**
	 * Writes the defined values into font; undefined ones keep the font's values.
	 */
	public void get(Font font) {
		if (isDefineProp(eName)) {
			font.m_name = this.name;
		}
		if (isDefineProp(eSize)) {
			font.m_nHeight = this.sizeTwips;
		}
		if (isDefineProp(eBold)) {
			font.m_bBold = this.bold;
		}
		if (isDefineProp(eItalic)) {
			font.m_bItalic = this.italic;
		}
		if (isDefineProp(eUnderline)) {
			font.m_bUnderline = this.underline;
			// An existing underline kind is kept: 0x22 stays 0x22, while 0 becomes 1 (single).
			// Turning underline off sets the kind to 0.
			font.m_iUnderline = this.underline ? Math.max(font.m_iUnderline, 1) : 0;
		}
		if (isDefineProp(eStrikeout)) {
			font.m_bStrikeout = this.strikeout;
		}
		if (isDefineProp(eSuperscript)) {
			font.m_bSuperscript = this.superscript;
		}
		if (isDefineProp(eSubscript)) {
			font.m_bSubscript = this.subscript;
		}
		if (isDefineProp(eOutline)) {
			font.m_bOutline = this.outline;
		}
		if (isDefineProp(eShadow)) {
			font.m_bShadow = this.shadow;
		}
		if (isDefineProp(eColor)) {
			// The stored colour is converted in place first, and the font then gets its own copy
			// of the result.
			toPaletteIndex(this.color);
			font.setColor(new ColorValue(this.color));
		}
	}

	private void narrow(PropertyHolder.EProperty property, boolean same) {
		// A flag can only go from defined to undefined here, never back. Once one font disagrees,
		// later matching fonts do not restore the flag.
		setDefineProp(property, isDefineProp(property) && same);
	}

	@Override
	public void validateProperty(PropertyHolder.EProperty property) throws ErrorCode {
		if ( !(property instanceof FontFormat.EProperty)) {
			// Keys of other holders, such as FormatSettings.EProperty, are refused with ErrorCode.
			throw new ErrorCode();
		}
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		FontFormat source = (FontFormat)copyTarget;
		this.name = source.name;
		this.sizeTwips = source.sizeTwips;
		this.bold = source.bold;
		this.italic = source.italic;
		this.underline = source.underline;
		this.strikeout = source.strikeout;
		this.superscript = source.superscript;
		this.subscript = source.subscript;
		this.outline = source.outline;
		this.shadow = source.shadow;
		// The colour is shared with the source, not cloned. The defined flags are left to
		// super.copy, which runs after the values are copied.
		this.color = source.color;
		super.copy(copyTarget, copyContext);
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		int result = super.compare(copyTarget, copyContext);
		if (result != 0) {
			return result;
		}
		FontFormat other = (FontFormat)copyTarget;
		// super.compare must report equality first. Unlike Font.compare, names are matched
		// case-sensitively here.
		boolean same = (this.name == null ? other.name == null : this.name.equals(other.name))
				&& this.sizeTwips == other.sizeTwips && this.bold == other.bold && this.italic == other.italic
				&& this.underline == other.underline && this.strikeout == other.strikeout
				&& this.superscript == other.superscript && this.subscript == other.subscript
				&& this.outline == other.outline && this.shadow == other.shadow && this.color.equals(other.color);
		return same ? 0 : 1;
	}

	/**
	 * The keys of the font properties, numbered apart from other holders.
	 */
	public static final class EProperty extends PropertyHolder.EProperty {

		private static int	nextId	= 0;

		@Override
		public int getNextPosition() {
			// Returns 0, 1, 2 and so on in call order. The counter is static, so every font key
			// draws from it.
			return nextId++;
		}
	}
}
