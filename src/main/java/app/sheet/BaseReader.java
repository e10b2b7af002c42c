/*
 * Shared base of the Open XML package directors. getReadDirector picks the .xlsb or .xlsx
 * director, and subclasses supply Construct, getDxf and getTheme. The base maps file values to
 * model codes: fill patterns, underlines, gradients, conditional format types and operators, font
 * schemes and palette indexes. It reads fonts and colours from DOM elements, applying theme
 * colours and tints through an RGB-to-HLS round trip. addDFX builds the dxf table that writers
 * emit with the styles, and the nested classes hold style part records and parts kept for writing
 * back.
 */
package app.sheet;

import app.collation.ValueFormat;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.packaging.PackageArchive;
import xml.XlsxParseException;
import xml.XmlReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the directors that move a book between a model and an Open XML package: the .xlsx and
 * .xlsb readers, and the writers that need the same dxf table and part loader. It holds the
 * package and the model, and the helpers that turn the file's names and values into the model's.
 */
public abstract class BaseReader
{
	/** The package read or written. */
	protected PackageArchive partStore;

	/** The book's model. */
	protected WorkbookModel model;

	/** State a director keeps between its passes over the package, if any. */
	protected Object passContext;

	/** Reads and writes comments, VML and drawing parts for this director. */
	protected SerialContext ExternalPartLoader;

	/** Relationships of the form controls written so far, by sheet. */
	public HashMap controlRelations = new HashMap();

	/** Differential formats handed out by addDFX, in dxf order. */
	protected ArrayList dxfWriteList = new ArrayList();

	public BaseReader(PackageArchive partStore, WorkbookModel model)
	{
		this.partStore = partStore;
		this.model = model;
		// The part loader receives this director, so it can reach the package, the model and the
		// dxf table.
		this.ExternalPartLoader = new SerialContext(this);
	}

	/**
	 * The director for the package: mode 1 reads .xlsb, modes 0 and 2 read .xlsx (both with the
	 * streaming reader).
	 */
	public static BaseReader getReadDirector(PackageArchive pa, WorkbookModel model, int mode)
	{
		// Every mode other than 1 gives the .xlsx reader, including values not listed.
		switch (mode)
		{
			case 1:
				return new BinaryBookReader(pa, model);
			default:
				return new SheetXmlReader(pa, model);
		}
	}

	/** Runs the whole read or write. */
	public abstract void Construct();

	/** The differential format with the given dxf index. */
	public abstract CellFormatRecord getDxf(int index);

	/**
	 * The number format with the given index, or null for -1. The binary reader keeps the
	 * number formats of its differential formats in the book's table, under their file index.
	 */
	public ValueFormat getDxfValueFormat(int index)
	{
		return index == -1 ? null : model.bookImpl().getValueFormat(index);
	}

	/** The theme colours of the package. */
	public abstract ThemeParser getTheme();

	/**
	 * Adds a differential format to the table written with the styles and returns its dxf index.
	 * An equal format already in the table is shared.
	 */
	public int addDFX(CellFormatRecord format)
	{
		// indexOf relies on the format's equals. For example, adding A, then B, then a format
		// equal to A returns 0, 1 and 0, and the list holds two entries.
		int i = dxfWriteList.indexOf(format);
		if (i >= 0)
			return i;
		dxfWriteList.add(format);
		return dxfWriteList.size() - 1;
	}

	//
	// paths
	//

	public static String CombinePath(String dir, String target)
	{
		return PathUtils.CombinePath(dir, target);
	}

	public static String GetCorrespondingRelations(String path)
	{
		return PathUtils.GetCorrespondingRelations(path);
	}

	public static String getAbsolutePath(String target)
	{
		return PathUtils.getAbsolutePath(target);
	}

	//
	// names and values of the file
	//

	/**
	 * The fill pattern number of an Open XML patternType: 0 none, 1 solid, 2 to 18 the shaded and
	 * hatched patterns in the order of the binary formats.
	 */
	public int StringToFillPattern(String s)
	{
		// A null or unknown name gives 0 (none). A known name gives its position in the table,
		// ignoring case; for example, "darkGrid" gives 9.
		if (s == null)
			return 0;
		for (int i = 0; i < FILL_PATTERNS.length; i++)
		{
			if (FILL_PATTERNS[i].equalsIgnoreCase(s))
				return i;
		}
		return 0;
	}

	static final String[] FILL_PATTERNS = {
		"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal", "darkVertical",
		"darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
		"lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"
	};

	/**
	 * The underline code of an Open XML underline value: 1 single, 2 double, 33 single accounting,
	 * 34 double accounting, 0 none. An element without a value is a single underline.
	 */
	public int StringToUnderLine(String s)
	{
		// A null value is an element with no val attribute, which counts as single. Any unknown
		// name gives 0; the accounting codes are 0x21 (33) and 0x22 (34).
		if (s == null || s.equals("single"))
			return 1;
		if (s.equals("double"))
			return 2;
		if (s.equals("singleAccounting"))
			return 0x21;
		if (s.equals("doubleAccounting"))
			return 0x22;
		return 0;
	}

	/**
	 * The gradient style of a name: 1 Horizontal, 2 Vertical, 3 Diagonl_Up, 4 Diagonl_Down,
	 * 5 From_Corner, 6 From_Center; 0 for any other.
	 */
	public int StringToExcelGradientStyle(String s)
	{
		if (s == null)
			return 0;
		for (int i = 0; i < GRADIENT_STYLES.length; i++)
		{
			// Codes start at 1, so 0 stays free for no match; names match ignoring case, so
			// "vertical" gives 2.
			if (GRADIENT_STYLES[i].equalsIgnoreCase(s))
				return i + 1;
		}
		return 0;
	}

	static final String[] GRADIENT_STYLES = {
		"Horizontal", "Vertical", "Diagonl_Up", "Diagonl_Down", "From_Corner", "From_Center"
	};

	/**
	 * Sets the style and variant of a two-colour linear gradient from its angle: the first
	 * variant runs from the first colour, the second from the other end. An angle that is not a
	 * multiple of 45 degrees gives the first horizontal variant.
	 */
	public void SetGradientStyleVariant(FillPatternData data, double degree)
	{
		// The angle is rounded and wrapped into 0 to 359. For example, -90 gives -90 % 360 = -90,
		// and adding 360 makes 270.
		int d = (int)Math.round(degree) % 360;
		if (d < 0)
			d += 360;
		// These defaults are what remain when no table angle matches, such as at 30 degrees.
		data.GradientStyle = StringToExcelGradientStyle("Horizontal");
		data.GradientVariant = 1;
		for (int i = 0; i < GRADIENT_ANGLES.length; i++)
		{
			// Comparing d % 180 makes opposite angles share a style. For example, 270 gives 90,
			// which is style 1, and variant 2 because 270 is at least 180; 45 gives style 3,
			// variant 1. The table angles differ, so at most one entry matches.
			if (d % 180 == GRADIENT_ANGLES[i])
			{
				data.GradientStyle = i + 1;
				data.GradientVariant = d < 180 ? 1 : 2;
			}
		}
	}

	/** The angle below 180 degrees of the first variant of each of the first four styles. */
	static final int[] GRADIENT_ANGLES = { 90, 0, 45, 135 };

	/**
	 * A formula as the file stores it, made ready for the parser: surrounding blanks and a leading
	 * equals sign are dropped. null stays null.
	 */
	public String normalizeFormula(String formula)
	{
		if (formula == null)
			return null;
		String s = formula.trim();
		// The text is trimmed again after the equals sign is dropped, so " = A1 " becomes "A1".
		if (s.startsWith("="))
			s = s.substring(1).trim();
		return s;
	}

	/**
	 * The reference of a chart part (the text of c:f) as formula text the engine parses: the
	 * prefix "[0]" that names the book itself is dropped, also inside a quoted sheet name, as is a
	 * leading equals sign. Sheet names cannot hold brackets, so no other text is touched. null
	 * stays null.
	 */
	public String convertReference(String ref)
	{
		if (ref == null)
			return null;
		// Normalizes first, then drops every "[0]". For example, "='[0]Sheet 1'!$A$1" becomes
		// "'Sheet 1'!$A$1".
		return normalizeFormula(ref).replace("[0]", "");
	}

	/**
	 * The boolean value of an attribute of the reader's current element, or def when it is
	 * absent: "1", "true" and "on" are true.
	 */
	public <T extends Enum<T>> boolean getBooleanAttribute(XmlReader reader, T attribute, boolean def)
		throws XlsxParseException
	{
		String value = app.packaging.XmlUtil.getAttribute(reader, attribute);
		if (value == null)
			return def;
		// The value is trimmed first, and "true" and "on" match ignoring case. Every other value,
		// "0" included, is false.
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
	}

	/**
	 * Reads the font of a run properties or font element of a DOM part into font: bold, italic,
	 * strike, outline, shadow, underline, size, colour, name, family, character set, vertical
	 * alignment and scheme. A null element leaves the font as it is.
	 */
	public void readFont(Element e, Font font)
	{
		if (e == null)
			return;
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (!(children.item(i) instanceof Element))
				continue;
			Element c = (Element)children.item(i);
			// Uses the local name when the DOM is namespace-aware, and otherwise the tag name
			// without its prefix, so both kinds of parse match the same tags.
			String tag = c.getLocalName() != null ? c.getLocalName() : c.getTagName();
			if (tag.indexOf(':') >= 0)
				tag = tag.substring(tag.indexOf(':') + 1);
			// An element without val gives null, which isTrue reads as true and StringToUnderLine
			// reads as single.
			String val = c.hasAttribute("val") ? c.getAttribute("val") : null;
			// The catch also covers the numeric parses in readColor, so a bad colour attribute
			// leaves the font's colour as it was.
			try
			{
				if (tag.equals("b"))
					font.m_bBold = isTrue(val);
				else if (tag.equals("i"))
					font.m_bItalic = isTrue(val);
				else if (tag.equals("strike"))
					font.m_bStrikeout = isTrue(val);
				else if (tag.equals("outline"))
					font.m_bOutline = isTrue(val);
				else if (tag.equals("shadow"))
					font.m_bShadow = isTrue(val);
				else if (tag.equals("u"))
				{
					font.m_iUnderline = StringToUnderLine(val);
					font.m_bUnderline = font.m_iUnderline != 0;
				}
				else if (tag.equals("sz") && val != null)
					font.m_nHeight = (int)Math.round(Double.parseDouble(val) * 20);
				else if (tag.equals("color"))
					font.setColor(readColor(c));
				else if ((tag.equals("rFont") || tag.equals("name")) && val != null)
					font.m_name = val;
				else if (tag.equals("family") && val != null)
					font.m_iFamily = Integer.parseInt(val);
				else if (tag.equals("charset") && val != null)
					font.m_iCharSet = Integer.parseInt(val);
				else if (tag.equals("vertAlign"))
				{
					// Any other value, such as baseline, clears both flags.
					font.m_bSuperscript = "superscript".equals(val);
					font.m_bSubscript = "subscript".equals(val);
				}
				else if (tag.equals("scheme"))
					font.m_iScheme = getScheme(val);
			}
			catch (NumberFormatException ex)
			{
				// a value that is not a number leaves the property as it was
			}
		}
	}

	/** A boolean value of the file: an absent value is true, "0" and "false" are false. */
	private static boolean isTrue(String val)
	{
		// For example, null, "1" and "true" are true, while "0" and "FALSE" are false.
		return val == null || !(val.equals("0") || val.equalsIgnoreCase("false"));
	}

	/**
	 * A colour element of a DOM part: automatic, a palette index, an rgb value or a theme colour,
	 * with its tint applied.
	 */
	private ColorValue readColor(Element c)
	{
		// An automatic colour ignores every other attribute of the element.
		if ("1".equals(c.getAttribute("auto")) || "true".equals(c.getAttribute("auto")))
			return new ColorValue(true);
		// dc is the palette index carried with the colour; it stays 0 when nothing sets it.
		int dc = 0;
		if (c.hasAttribute("indexed"))
			return new ColorValue(fixClr(Integer.parseInt(c.getAttribute("indexed")), dc));
		app.drawing.Palette palette = model.bookImpl().getPalette();
		int direct = -1;
		if (c.hasAttribute("rgb"))
		{
			// The hex value is parsed as a long, so eight digits that include an alpha byte fit;
			// the cast keeps the low 32 bits.
			direct = (int)Long.parseLong(c.getAttribute("rgb"), 16);
			dc = palette.getNearestPaletteIndex(direct, 8);
		}
		// When both are present and the theme resolves the colour, the theme colour replaces the
		// rgb value.
		if (c.hasAttribute("theme") && getTheme() != null)
		{
			Color theme = getTheme().getThemeColor(Integer.parseInt(c.getAttribute("theme")));
			if (theme != null)
			{
				direct = theme.getRGB();
				dc = palette.getNearestPaletteIndex(direct, 8);
			}
		}
		if (c.hasAttribute("tint"))
		{
			// The tint applies to the direct colour, or to the palette colour of dc when there is
			// none. new Color(int) drops the alpha byte.
			int base = direct != -1 ? direct : palette.getRGB(dc);
			direct = ConvertColorByTint(new Color(base), Double.parseDouble(c.getAttribute("tint"))).getRGB();
			dc = palette.getNearestPaletteIndex(direct, 8);
		}
		// A direct value of -1 means no direct colour was found, so only the palette index is
		// returned.
		return direct == -1 ? new ColorValue(dc) : new ColorValue(direct, dc);
	}

	/**
	 * The conditional format type of an Open XML rule type: 1 cell value, 3 colour scale, 4 data
	 * bar, 5 top or bottom, 6 icon set; every other rule is a formula rule, 2.
	 */
	public short getCFType(String s)
	{
		// A missing type counts as a formula rule, as do unknown types such as containsText.
		if (s == null)
			return 2;
		if (s.equals("cellIs"))
			return 1;
		if (s.equals("colorScale"))
			return 3;
		if (s.equals("dataBar"))
			return 4;
		if (s.equals("top10"))
			return 5;
		if (s.equals("iconSet"))
			return 6;
		return 2;
	}

	/**
	 * The operator of a cell value rule of a conditional format: 1 between, 2 not between,
	 * 3 equal, 4 not equal, 5 greater, 6 less, 7 greater or equal, 8 less or equal, as
	 * ConditionalFormat evaluates them; between for none or an unknown name.
	 */
	public short getCFOperator(String s)
	{
		// Names match ignoring case, and the code is the position plus one. A null name matches
		// nothing and falls through to between.
		String[] names = { "between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
			"greaterThanOrEqual", "lessThanOrEqual" };
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equalsIgnoreCase(s))
				return (short)(i + 1);
		}
		return 1;
	}

	/** The font scheme of a name: 1 major, 2 minor, 0 none. */
	public int getScheme(String s)
	{
		// Matching is case-sensitive, and null gives 0.
		if ("major".equals(s))
			return 1;
		if ("minor".equals(s))
			return 2;
		return 0;
	}

	/**
	 * The palette index of an indexed colour of the file. The first eight entries are the fixed
	 * colours that the palette holds again at 8 to 15; the system colours (64 and up) and any
	 * other index give def.
	 */
	public int fixClr(int indexed, int def)
	{
		// For example, 3 gives 11, 40 stays 40, and 64 gives def.
		if (indexed >= 0 && indexed < 8)
			return indexed + 8;
		if (indexed >= 8 && indexed < 64)
			return indexed;
		return def;
	}

	/**
	 * Applies a tint to a colour, in HLS: a negative tint darkens the lightness by that part, a
	 * positive one lightens it by that part of what is left to white.
	 */
	public Color ConvertColorByTint(Color color, double tint)
	{
		float[] hsl = rgbToHsl(color.getRed(), color.getGreen(), color.getBlue());
		double l = hsl[2];
		// For example, with lightness 0.5, a tint of -0.25 gives 0.5*0.75 = 0.375, and a tint of
		// 0.4 gives 0.5*0.6 + 0.4 = 0.7.
		if (tint < 0)
			l = l * (1.0 + tint);
		else if (tint > 0)
			l = l * (1.0 - tint) + tint;
		// Tints outside -1 to 1 could push lightness out of range, so it is clamped before
		// conversion.
		if (l < 0)
			l = 0;
		if (l > 1)
			l = 1;
		// Hue and saturation are kept, and so is the colour's alpha.
		return hslToColor(hsl[0], hsl[1], (float)l, color.getAlpha());
	}

	private static float[] rgbToHsl(int r, int g, int b)
	{
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float max = Math.max(rf, Math.max(gf, bf));
		float min = Math.min(rf, Math.min(gf, bf));
		// All three channels are in 0 to 1, and the hue is a fraction of a full turn, not degrees.
		float h = 0, s = 0, l = (max + min) / 2f;
		if (max != min)
		{
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == rf)
				h = (gf - bf) / d + (gf < bf ? 6f : 0f);
			else if (max == gf)
				h = (bf - rf) / d + 2f;
			else
				h = (rf - gf) / d + 4f;
			h /= 6f;
		}
		return new float[] { h, s, l };
	}

	private static Color hslToColor(float h, float s, float l, int alpha)
	{
		float r, g, b;
		// Zero saturation is a grey, with all channels equal to the lightness.
		if (s == 0)
		{
			r = g = b = l;
		}
		else
		{
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			// Red and blue sample the hue a third of a turn on either side of green.
			r = hueToRgb(p, q, h + 1f / 3f);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1f / 3f);
		}
		return new Color(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), alpha);
	}

	private static float hueToRgb(float p, float q, float t)
	{
		// Wraps t back into 0 to 1 after the third-of-a-turn offsets.
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1f / 6f)
			return p + (q - p) * 6f * t;
		if (t < 1f / 2f)
			return q;
		if (t < 2f / 3f)
			return p + (q - p) * (2f / 3f - t) * 6f;
		return p;
	}

	//
	// records of the style part
	//

	/**
	 * One border of the style part: style and colour of the top, bottom, left, right and diagonal
	 * lines, in that order, and which diagonals are drawn.
	 */
	public static class BordersData
	{
		/**
		 * Indexes 0 to 4 are top, bottom, left, right and diagonal, in both arrays.
		 */
		public int[] BorderStyle = new int[5];
		public ColorValue[] BorderColorIndex = new ColorValue[5];
		public boolean m_bDiagonalUp;
		public boolean m_bDiagonalDown;

		public BordersData()
		{
			// Each line's colour starts at palette index 0 rather than null.
			for (int i = 0; i < BorderColorIndex.length; i++)
				BorderColorIndex[i] = new ColorValue(0);
		}
	}

	/**
	 * One fill of the style part: the pattern with its two colours, and for a gradient (pattern
	 * 51) its style and variant.
	 */
	public static class FillPatternData
	{
		public int pattern;
		public ColorValue foreground;
		public ColorValue background;
		public int GradientStyle;
		/**
		 * The variant is 1 or 2, as SetGradientStyleVariant sets it.
		 */
		public int GradientVariant;

		public FillPatternData()
		{
			foreground = new ColorValue(0);
			background = new ColorValue(0);
		}
	}

	/**
	 * A part of the package kept as it was read, such as the VBA project, so that a writer can put
	 * it back.
	 */
	public static class ZipArchiveItem
	{
		private final String name;
		private final byte[] data;

		public ZipArchiveItem(String name, byte[] data)
		{
			this.name = name;
			this.data = data;
		}

		public byte[] getData()
		{
			// Returns the stored array itself.
			return data;
		}
	}
}
