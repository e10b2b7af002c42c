/*
 * Combines four parts supplied by subclasses (alignment, fill, font, number format) and a lazily
 * made line into one style, and puts the CellStyle accessors in front of them. A property is
 * reached either through a typed accessor or through a numeric id. Typed accessors for ranged
 * values check the range and throw ErrorCode before delegating. getManagedObject maps an id to its
 * part and getEProperty maps it to its key; the two switches must agree, and subclasses that add
 * ids must extend both. Loading several cells means one set call, then add calls that leave mixed
 * values undefined.
 */
package app.drawing;

import app.collation.CellNumberFormat;
import app.collation.CellStyle;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyableNode;
import app.collation.ErrorCode;
import app.collation.ManagedObject;
import app.collation.PropertyHolder;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

/**
 * The base of a whole format: alignment, fill, font and number parts behind the CellStyle
 * interface, plus a line. Each property also has a numeric id, which getEProperty and
 * getManagedObject map to the property key and the part holding it; subclasses add ids for their
 * own parts.
 * <p>
 * Ids: 0 font name, 1 size, 2 bold, 3 italic, 4 underline, 5 strikeout, 6 colour, 7 superscript,
 * 8 subscript, 9 horizontal alignment, 10 vertical alignment, 11 word wrap, 12 orientation, 13
 * pattern, 14 pattern foreground, 15 pattern background, 16 value format, 17 value format type.
 */
public abstract class BaseFormat extends CopyableNode implements CellStyle, DrawingObject {

	/** The highest property id a format may use. */
	protected static final short	MAX_PROPERTY_ID	= 40;

	/**
	 * Null means the format carries no line settings. getLineFormat creates it on demand, and init
	 * or sharedCopy can set it back to null.
	 */
	private LineFormat				line;

	/**
	 * Only stored, returned and copied in this class; init clears it.
	 */
	private String					patternURL;

	/**
	 * Only stored and copied in this class, and init leaves it unchanged.
	 */
	private boolean					undefinedAlwaysAllowed;

	protected BaseFormat() {
	}

	protected BaseFormat(BaseFormat source, CopyContext copyContext) {
		super(source, copyContext);
	}

	public abstract AlignFormat getAlignFormat();

	protected abstract FillFormat getFillFormat();

	public abstract FontFormat getFontFormat();

	public abstract CellNumberFormat getNumberFormat();

	public abstract boolean isAlignmentUsed();

	/**
	 * The line of the format; it is made on first use.
	 */
	protected LineFormat getLineFormat() {
		if (this.line == null) {
			this.line = new LineFormat();
		}
		return this.line;
	}

	/**
	 * Resets the state held here; subclasses reset their parts first.
	 */
	public void init() {
		// The line is dropped rather than reset, so the next getLineFormat starts from a new
		// default LineFormat.
		this.line = null;
		this.patternURL = null;
	}

	//----------------------------------------------------------------------
	// Property ids
	//----------------------------------------------------------------------

	/**
	 * Returns the key of property id; ids this format does not know throw ErrorCode.
	 */
	protected PropertyHolder.EProperty getEProperty(short property) throws ErrorCode {
		// Example: id 10 maps to FormatSettings.eVerticalAlignment here and to the alignment part
		// in getManagedObject. Ids 18 to MAX_PROPERTY_ID are unknown at this level and throw.
		switch (property) {
			case 0:
				return FontFormat.eName;
			case 1:
				return FontFormat.eSize;
			case 2:
				return FontFormat.eBold;
			case 3:
				return FontFormat.eItalic;
			case 4:
				return FontFormat.eUnderline;
			case 5:
				return FontFormat.eStrikeout;
			case 6:
				return FontFormat.eColor;
			case 7:
				return FontFormat.eSuperscript;
			case 8:
				return FontFormat.eSubscript;
			case 9:
				return FormatSettings.eHorizontalAlignment;
			case 10:
				return FormatSettings.eVerticalAlignment;
			case 11:
				return FormatSettings.eWordWrap;
			case 12:
				return FormatSettings.eOrientation;
			case 13:
				return Fill.eFillType;
			case 14:
				return Fill.eForeColor;
			case 15:
				return Fill.eBackColor;
			case 16:
				return app.collation.CellFormat.eFormat;
			case 17:
				return app.collation.CellFormat.eType;
		}
		throw new ErrorCode();
	}

	/**
	 * Returns the part that holds property id, or null for an unknown id.
	 */
	protected ManagedObject getManagedObject(short property) {
		// Any id outside 0 to 17 gives null. isDefineProp answers that with false, and checkedPart
		// with ErrorCode.
		if (property >= 0 && property <= 8) {
			return getFontFormat();
		}
		if (property >= 9 && property <= 12) {
			return getAlignFormat();
		}
		if (property >= 13 && property <= 15) {
			return getFillFormat();
		}
		if (property == 16 || property == 17) {
			return getNumberFormat();
		}
		return null;
	}

	/**
	 * Whether property id is defined; unknown ids are not.
	 */
	public boolean isDefineProp(short property) {
		ManagedObject part = getManagedObject(property);
		if (part == null) {
			return false;
		}
		// getEProperty can still throw when a subclass maps an id to a part but not to a key; that
		// case also counts as not defined.
		try {
			return part.isDefineProp(getEProperty(property));
		} catch (ErrorCode ex) {
			return false;
		}
	}

	public boolean isUndefined(short which) throws XmlParseException {
		// Unlike isDefineProp, an unknown id throws ErrorCode here instead of giving an answer.
		return !checkedPart(which).isDefineProp(getEProperty(which));
	}

	public void setUndefined(short which, boolean undef) throws XmlParseException {
		checkedPart(which).setDefineProp(getEProperty(which), !undef);
	}

	/**
	 * Whether the part holding property id takes part in the format.
	 */
	public boolean isUsed(short which) throws XmlParseException {
		return checkedPart(which).isUsed();
	}

	/**
	 * Makes the part holding property id take part in the format, or resets it when used is
	 * false. Use is kept per part, so the other properties of the part follow.
	 */
	public void setUsed(short which, boolean used) throws XmlParseException {
		ManagedObject part = checkedPart(which);
		if (used) {
			part.useAll();
		} else {
			// A part that stops being used is reset in full by init. So setUsed(3, false), aimed
			// at italic, also resets the name, size, colour and other font settings of ids 0 to 8.
			part.init();
		}
	}

	public boolean isUndefinedAlwaysAllowed() {
		return this.undefinedAlwaysAllowed;
	}

	public void setUndefinedAlwaysAllowed(boolean allowed) {
		this.undefinedAlwaysAllowed = allowed;
	}

	/**
	 * Shared by the id-based methods, so an unknown id throws ErrorCode instead of failing on a
	 * null part.
	 */
	private ManagedObject checkedPart(short which) throws ErrorCode {
		ManagedObject part = getManagedObject(which);
		if (part == null) {
			throw new ErrorCode();
		}
		return part;
	}

	/**
	 * The distinct parts of this format, found through the property ids.
	 */
	private java.util.List<ManagedObject> parts() {
		java.util.List<ManagedObject> parts = new java.util.ArrayList<ManagedObject>();
		// Scans every id up to MAX_PROPERTY_ID inclusive, so parts that subclasses map through ids
		// 18 to 40 are found too. contains keeps a part that holds many ids from being listed more
		// than once.
		for (short id = 0; id <= MAX_PROPERTY_ID; id++) {
			ManagedObject part = getManagedObject(id);
			if (part != null && !parts.contains(part)) {
				parts.add(part);
			}
		}
		return parts;
	}

	/**
	 * Makes every part take part in the format, or none: a part that is no longer used is reset.
	 */
	public void setAllUsed(boolean used) {
		// Going through parts() reaches subclass parts too. setAllDefined and isAnythingDefined,
		// by contrast, name the four base parts directly.
		for (ManagedObject part : parts()) {
			if (used) {
				part.useAll();
			} else {
				part.init();
			}
		}
	}

	/**
	 * Sets the defined flags of the alignment, fill, font and number parts in one pass.
	 */
	public void setAllDefined(boolean def) {
		getAlignFormat().setAllDefined(def);
		getFillFormat().setAllDefined(def);
		getFontFormat().setAllDefined(def);
		getNumberFormat().setAllDefined(def);
	}

	/** Whether any property of the alignment, fill, font or number part is defined. */
	public boolean isAnythingDefined() {
		return getAlignFormat().isDefined() || getFillFormat().isDefined() || getFontFormat().isDefined()
				|| getNumberFormat().isDefined();
	}

	public boolean isFontUsed() {
		return getFontFormat().isUsed();
	}

	public boolean isBrushUsed() {
		return getFillFormat().isUsed();
	}

	public boolean isValueFormatUsed() {
		return getNumberFormat().isUsed();
	}

	/**
	 * Turns the colours of the parts into palette indexes.
	 */
	public void values2Indexes() {
		// Delegates the conversion to the fill part, then asks the font part for its colour index.
		getFillFormat().values2Indexes();
		getFontFormat().getColorIndex();
	}

	//----------------------------------------------------------------------
	// Loading from cells
	//----------------------------------------------------------------------

	/**
	 * Loads the font part from font and narrows it by the fonts of the runs.
	 */
	public void setFont(Font font, TextRuns runs) {
		// put takes the cell font as the starting values. Each run font then goes through add, so
		// a setting that differs in any run ends up undefined.
		getFontFormat().put(font);
		if (runs != null) {
			for (int i = 0; i < runs.getNumFonts(); i++) {
				getFontFormat().add(runs.getFont(i));
			}
		}
	}

	/**
	 * Loads the font part from the fonts used by the characters start to end of a text: the run
	 * covering start, narrowed by the runs that begin up to end. Without runs the cell font is
	 * taken.
	 */
	public void setFont(Font font, TextRuns runs, int start, int end) {
		if (runs == null || runs.getNumFonts() == 0) {
			getFontFormat().put(font);
			return;
		}
		// Only runs that start after the first one and no later than end narrow the result, and
		// the bound is inclusive. Example: with runs at 0, 5 and 9, and findFontForPos giving the
		// run at 5, the range 6 to 9 also adds the run at 9.
		int first = runs.findFontForPos(start);
		getFontFormat().put(runs.getFont(first));
		for (int i = first + 1; i < runs.getNumFonts() && runs.getFontPos(i) <= end; i++) {
			getFontFormat().add(runs.getFont(i));
		}
	}

	/**
	 * Narrows the font part by one more cell's font and runs.
	 */
	public void addFont(Font font, TextRuns runs) {
		// The cell font goes through add rather than put, so this only narrows what an earlier
		// setFont loaded.
		getFontFormat().add(font);
		if (runs != null) {
			for (int i = 0; i < runs.getNumFonts(); i++) {
				getFontFormat().add(runs.getFont(i));
			}
		}
	}

	/**
	 * Writes the defined font settings into font.
	 */
	public void getFont(Font font) {
		getFontFormat().get(font);
	}

	public void setAlignment(short horizontal, short vertical, short orientation, boolean wordWrap, short readingOrder) {
		getAlignFormat().set(horizontal, vertical, orientation, wordWrap, readingOrder);
	}

	/**
	 * Merges one more cell's alignment; any property that differs from the stored value becomes
	 * undefined.
	 */
	public void addAlignment(short horizontal, short vertical, short orientation, boolean wordWrap, short readingOrder) {
		getAlignFormat().add(horizontal, vertical, orientation, wordWrap, readingOrder);
	}

	/**
	 * Loads the fill part: pattern code (0 none, 1 solid, 2 to 18 patterns) and its colours.
	 */
	public void setPattern(short pattern, ColorValue foreground, ColorValue background) throws XmlParseException {
		getFillFormat().setPattern(pattern, foreground, background);
	}

	/**
	 * Merges one more cell's fill through the fill part, the same way addFont does for fonts.
	 */
	public void addPattern(short pattern, ColorValue foreground, ColorValue background) throws XmlParseException {
		getFillFormat().addPattern(pattern, foreground, background);
	}

	public void setValueFormat(ValueFormat format) {
		getNumberFormat().setValueFormat(format);
	}

	public void addValueFormat(ValueFormat format) {
		// Narrows the number part by one more cell's value format.
		getNumberFormat().add(format);
	}

	public ValueFormat getValueFormatObject() {
		return getNumberFormat().getValueFormatObject();
	}

	/**
	 * Keeps the value that the number format shows as its sample.
	 */
	public void setValueFormatSampleValue(CellValue value) {
		getNumberFormat().setValueFormatSampleValue(value);
	}

	//----------------------------------------------------------------------
	// CellStyle: number format
	//----------------------------------------------------------------------

	public String getValueFormat() {
		return getNumberFormat().getCustomFormat();
	}

	public String getValueFormatLocal() {
		return getNumberFormat().getCustomFormatLocal();
	}

	public void setValueFormat(String format) throws XmlParseException {
		getNumberFormat().setCustomFormat(format);
	}

	public void setValueFormatLocal(String format) throws XmlParseException {
		getNumberFormat().setCustomFormatLocal(format);
	}

	/** The type code of the number format, 0 (general) when it cannot be told. */
	public short getValueFormatType() {
		// A format type that cannot be worked out reads as 0 instead of throwing, so callers of
		// this getter need no error handling.
		try {
			return getNumberFormat().getFormatType().getValue();
		} catch (XmlParseException ex) {
			return 0;
		}
	}

	public CellValue getValueFormatSampleValue() {
		return getNumberFormat().getValueFormatSampleValue();
	}

	//----------------------------------------------------------------------
	// CellStyle: alignment
	//----------------------------------------------------------------------

	public short getHorizontalAlignment() {
		return getAlignFormat().getHorizontalAlignment();
	}

	public void setHorizontalAlignment(short alignment) throws XmlParseException {
		// Horizontal codes run from 0 to 7. A value outside that throws ErrorCode before the
		// alignment or its defined flag is touched.
		checkRange(alignment, 0, 7);
		getAlignFormat().setHorizontalAlignment(alignment);
	}

	public short getVerticalAlignment() {
		return getAlignFormat().getVerticalAlignment();
	}

	public void setVerticalAlignment(short alignment) throws XmlParseException {
		checkRange(alignment, 0, 4);
		getAlignFormat().setVerticalAlignment(alignment);
	}

	public short getReadingOrder() {
		return getAlignFormat().getReadingOrder();
	}

	public void setReadingOrder(short readingOrder) throws XmlParseException {
		checkRange(readingOrder, 0, 2);
		getAlignFormat().setReadingOrder(readingOrder);
	}

	public short getOrientation() {
		return getAlignFormat().getRotation();
	}

	/** Takes 0 to 180, or 255 for stacked text. */
	public void setOrientation(short orientation) throws XmlParseException {
		// 255 skips the range check; 181 to 254 and negative values throw ErrorCode.
		if (orientation != 255) {
			checkRange(orientation, 0, 180);
		}
		getAlignFormat().setRotation(orientation);
	}

	public boolean isWordWrap() {
		return getAlignFormat().isWordWrap();
	}

	public void setWordWrap(boolean wordWrap) {
		getAlignFormat().setWordWrap(wordWrap);
	}

	//----------------------------------------------------------------------
	// CellStyle: line
	//----------------------------------------------------------------------

	public boolean isLineAuto() {
		return getLineFormat().isAuto();
	}

	public void setLineAuto(boolean autoColor) {
		getLineFormat().setAuto(autoColor);
	}

	public ColorValue getLineColor() {
		return getLineFormat().getColor();
	}

	public void setLineColor(ColorValue color) {
		// Sets the top byte of the given colour's value to 0xff in place before storing it, so the
		// caller's ColorValue changes too.
		color.setRGB(color.getRGB() | 0xff000000);
		getLineFormat().setColor(color);
	}

	public ColorValue getLineColorIndex() {
		ColorValue color = getLineFormat().getColor();
		// The palette conversion works on the object that getColor returns.
		toPaletteIndex(color);
		return color;
	}

	public void setLineColorIndex(ColorValue colorIndex) {
		getLineFormat().setColor(colorIndex);
	}

	public short getLineStyle() {
		return (short)getLineFormat().getStyle();
	}

	public void setLineStyle(short style) throws XmlParseException {
		LineFormat.checkStyle(style);
		getLineFormat().setStyle(style);
	}

	public int getLineWeight() {
		return getLineFormat().getWeight();
	}

	public void setLineWeight(int weight) throws XmlParseException {
		// Zero is accepted; only negative weights throw ErrorCode.
		if (weight < 0) {
			throw new ErrorCode();
		}
		getLineFormat().setWeight(weight);
	}

	//----------------------------------------------------------------------
	// CellStyle: font
	//----------------------------------------------------------------------

	public String getFontName() {
		return getFontFormat().getName();
	}

	public void setFontName(String name) {
		getFontFormat().setName(name);
	}

	/** The font size in twips. */
	public int getFontSize() {
		return getFontFormat().getSizeTwips();
	}

	/** Sets the font size in twips: 20 (1 point) to 8180 (409 points). */
	public void setFontSize(int size) throws XmlParseException {
		// Example: 20 twips is 1 point and 8180 twips is 409 points. 19 or 8181 throw ErrorCode.
		checkRange(size, 20, 8180);
		getFontFormat().setSizeTwips(size);
	}

	public double getFontSizeInPoints() {
		// Example: 210 twips gives 10.5 points.
		return getFontFormat().getSizeTwips() / 20.0;
	}

	public void setFontSizeInPoints(double size) throws XmlParseException {
		// Points are multiplied by 20 and rounded. So 10.5 becomes 210 twips, and 10.49 becomes
		// 209.8, rounded to 210. Sizes under 1 point fail the check in setFontSize; 0.5 gives 10
		// twips, for instance.
		setFontSize((int)Math.round(size * 20.0));
	}

	public boolean isFontBold() {
		return getFontFormat().isBold();
	}

	public void setFontBold(boolean bold) {
		getFontFormat().setBold(bold);
	}

	public boolean isFontItalic() {
		return getFontFormat().isItalic();
	}

	public void setFontItalic(boolean italic) {
		getFontFormat().setItalic(italic);
	}

	public boolean isFontUnderline() {
		return getFontFormat().isUnderline();
	}

	public void setFontUnderline(boolean underline) {
		getFontFormat().setUnderline(underline);
	}

	public boolean isFontSuperscript() {
		return getFontFormat().isSuperscript();
	}

	public void setFontSuperscript(boolean superscript) {
		getFontFormat().setSuperscript(superscript);
	}

	public boolean isFontSubscript() {
		return getFontFormat().isSubscript();
	}

	public void setFontSubscript(boolean subscript) {
		getFontFormat().setSubscript(subscript);
	}

	public boolean isFontStrikeout() {
		return getFontFormat().isStrikeout();
	}

	public void setFontStrikeout(boolean strikeout) {
		getFontFormat().setStrikeout(strikeout);
	}

	public ColorValue getFontColor() {
		return getFontFormat().getColor();
	}

	public void setFontColor(ColorValue color) {
		getFontFormat().setColor(color);
	}

	public ColorValue getFontColorIndex() {
		return getFontFormat().getColorIndex();
	}

	public void setFontColorIndex(ColorValue colorIndex) {
		getFontFormat().setColorIndex(colorIndex);
	}

	public boolean isFontOutline() {
		return getFontFormat().isOutline();
	}

	public void setFontOutline(boolean outline) {
		getFontFormat().setOutline(outline);
	}

	public boolean isFontShadow() {
		return getFontFormat().isShadow();
	}

	public void setFontShadow(boolean shadow) {
		getFontFormat().setShadow(shadow);
	}

	//----------------------------------------------------------------------
	// CellStyle: pattern
	//----------------------------------------------------------------------

	public String getPatternURL() {
		return this.patternURL;
	}

	public void setPatternURL(String url) {
		this.patternURL = url;
	}

	public boolean isPatternAuto() {
		return getFillFormat().isAuto();
	}

	public void setPatternAuto(boolean autoColor) {
		getFillFormat().setAuto(autoColor);
	}

	public ColorValue getPatternBG() {
		return getFillFormat().getBackColor();
	}

	public void setPatternBG(ColorValue colorBG) {
		getFillFormat().setBackColor(colorBG);
	}

	public ColorValue getPatternBGIndex() {
		return getFillFormat().getBackColorIndex();
	}

	public void setPatternBGIndex(ColorValue colorBGIndex) {
		getFillFormat().setBackColorIndex(colorBGIndex);
	}

	public ColorValue getPatternFG() {
		return getFillFormat().getForeColor();
	}

	public void setPatternFG(ColorValue colorFG) {
		getFillFormat().setForeColor(colorFG);
	}

	public ColorValue getPatternFGIndex() {
		return getFillFormat().getForeColorIndex();
	}

	public void setPatternFGIndex(ColorValue colorFGIndex) {
		getFillFormat().setForeColorIndex(colorFGIndex);
	}

	/**
	 * The pattern code: 0 no fill, 1 solid, 2 to 18 the patterns.
	 */
	public short getPattern() {
		FillFormat fill = getFillFormat();
		// An invisible fill reads as no pattern even when a pattern object is set.
		if ( !fill.isVisible()) {
			return 0;
		}
		// A solid fill, or a visible fill without a pattern object, reports 1.
		if (fill.isSolid() || fill.getPattern() == null) {
			return 1;
		}
		return fill.getPattern().getValue();
	}

	public void setPattern(short pattern) {
		try {
			getFillFormat().setPattern(pattern);
		} catch (ErrorCode ex) {
			// an unknown pattern code leaves the fill as it was
		}
	}

	//----------------------------------------------------------------------
	// Copying
	//----------------------------------------------------------------------

	/**
	 * Gives an RGB colour the index of the nearest palette colour, in place.
	 */
	protected void toPaletteIndex(ColorValue color) {
		Palette palette = getPalette();
		// The colour is left untouched when there is no palette, when it is null, index-only or
		// automatic, or when its RGB value already is a palette colour. Otherwise the index that
		// getNearestPaletteIndex finds, starting from Palette.FIRST_INDEXED, is stored in it.
		if (palette != null && color != null && !color.isIndexOnly() && !color.isAuto()
				&& !Palette.isPaletteColor(color.getRGB())) {
			color.setIndex(palette.getNearestPaletteIndex(color.getRGB(), Palette.FIRST_INDEXED));
		}
	}

	@Override
	protected void sharedCopy(CopyTarget from, CopyContext copyContext) {
		// This method copies only the fields kept in BaseFormat itself.
		BaseFormat source = (BaseFormat)from;
		this.patternURL = source.patternURL;
		this.undefinedAlwaysAllowed = source.undefinedAlwaysAllowed;
		// The source line is copied into this format's own line, which is created first if needed,
		// so the two formats never hold the same LineFormat object. A source without a line leaves
		// this format without one too.
		if (source.line != null) {
			getLineFormat().copy(source.line);
		} else {
			this.line = null;
		}
	}

	/**
	 * Compares the alignment, fill, font and number parts; 0 when all match.
	 */
	@Override
	public int compare(CopyTarget other, CopyContext copyContext) {
		// Parts are compared in the order alignment, fill, font, number format, and the first
		// non-zero result is returned.
		int result = super.compare(other, copyContext);
		if (result != 0) {
			return result;
		}
		BaseFormat that = (BaseFormat)other;
		if ((result = getAlignFormat().compare(that.getAlignFormat(), copyContext)) != 0) {
			return result;
		}
		if ((result = getFillFormat().compare(that.getFillFormat(), copyContext)) != 0) {
			return result;
		}
		if ((result = getFontFormat().compare(that.getFontFormat(), copyContext)) != 0) {
			return result;
		}
		return getNumberFormat().compare(that.getNumberFormat(), copyContext);
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static void checkRange(int value, int min, int max) throws ErrorCode {
		if (value < min || value > max) {
			throw new ErrorCode();
		}
	}
}
