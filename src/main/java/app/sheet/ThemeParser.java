/*
 * Builds a table of theme colors from either a DOM theme element or a streamed theme XML, then
 * answers color lookups by index or by name. Both parse paths store each scheme color under two
 * keys: an uppercase constant such as ACCENT_1 and the scheme tag name such as accent1. Both then
 * derive tx1 and tx2 from dk1 and dk2. The index lookup maps through colorKeys to the uppercase
 * keys, while name lookups use the tag names, so one table serves both. Both paths write into the
 * same table, so a later parse overwrites colors stored by an earlier one.
 */
package app.sheet;

import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.awt.Color;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;

public class ThemeParser {
	/**
	 * 0:LIGHT_1;1:DARK_1;2:LIGHT_2;3:DARK_2;
	 */
	String[] colorKeys = { "LIGHT_1", "DARK_1", "LIGHT_2", "DARK_2",
			"ACCENT_1", "ACCENT_2", "ACCENT_3", "ACCENT_4", "ACCENT_5",
			"ACCENT_6", "HYPERLINK", "FOLLOWED_HYPERLINK", "LIGHT_1",
			"LIGHT_2" };
	/**
	 * Raw Hashtable of String keys to Color values, so lookups cast. An empty table is what makes
	 * getThemeColor(int) answer black before any parse has stored a color.
	 */
	Hashtable colorsByKey = new Hashtable();

	/**
	 * Set from the name attribute of the theme root by either parse path; stays null when the
	 * attribute is absent.
	 */
	String themeName;
	/**
	 * Set only by the DOM path, from the clrScheme name attribute.
	 */
	String colorSchemeName;

	ThemeParser() {

	}

	/**
	 * Reads dk1 through folHlink under a:themeElements/a:clrScheme. A null element leaves the
	 * table unchanged, and a missing color child simply leaves its two keys unset.
	 */
	void parseThemeElement(Element themeElement) {
		if (themeElement == null)
			return;
		if (app.packaging.XmlUtil.hasAttribute(themeElement, "name")) {
			themeName = app.packaging.XmlUtil.getAttribute(themeElement, "name");
		}
		Element themeElements = app.packaging.XmlUtil.getChildNodeByTagName(themeElement,
				"a:themeElements");
		Element clrScheme = app.packaging.XmlUtil.getChildNodeByTagName(themeElements,
				"a:clrScheme");

		if (app.packaging.XmlUtil.hasAttribute(clrScheme, "name")) {
			colorSchemeName = app.packaging.XmlUtil.getAttribute(clrScheme, "name");
		}

		Element dk1 = app.packaging.XmlUtil.getChildNodeByTagName(clrScheme, "a:dk1");
		if (dk1 != null) {
			Color c = parseColor(dk1);
			colorsByKey.put("DARK_1", c);
			colorsByKey.put("dk1", c);
		}

		Element lt1 = app.packaging.XmlUtil.getChildNodeByTagName(clrScheme, "a:lt1");
		if (lt1 != null) {
			Color c = parseColor(lt1);
			colorsByKey.put("LIGHT_1", parseColor(lt1));
			colorsByKey.put("lt1", parseColor(lt1));
		}

		Element dk2 = app.packaging.XmlUtil.getChildNodeByTagName(clrScheme, "a:dk2");
		if (dk2 != null) {
			Color c = parseColor(dk2);
			colorsByKey.put("DARK_2", c);
			colorsByKey.put("dk2", c);
		}

		Element lt2 = app.packaging.XmlUtil.getChildNodeByTagName(clrScheme, "a:lt2");

		if (lt2 != null) {
			Color c = parseColor(lt2);
			colorsByKey.put("LIGHT_2", c);
			colorsByKey.put("lt2", c);
		}

		Element accent1 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent1");
		if (accent1 != null) {
			Color c = parseColor(accent1);
			colorsByKey.put("ACCENT_1", c);
			colorsByKey.put("accent1", c);
		}

		Element accent2 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent2");
		if (accent2 != null) {
			Color c = parseColor(accent2);
			colorsByKey.put("ACCENT_2", c);
			colorsByKey.put("accent2", c);
		}

		Element accent3 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent3");
		if (accent3 != null) {
			Color c = parseColor(accent3);
			colorsByKey.put("ACCENT_3", c);
			colorsByKey.put("accent3", c);
		}

		Element accent4 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent4");
		if (accent4 != null) {
			Color c = parseColor(accent4);
			colorsByKey.put("ACCENT_4", c);
			colorsByKey.put("accent4", c);
		}

		Element accent5 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent5");
		if (accent5 != null) {
			Color c = parseColor(accent5);
			colorsByKey.put("ACCENT_5", c);
			colorsByKey.put("accent5", c);
		}

		Element accent6 = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:accent6");
		if (accent6 != null) {
			Color c = parseColor(accent6);
			colorsByKey.put("ACCENT_6", c);
			colorsByKey.put("accent6", c);
		}

		Element hlink = app.packaging.XmlUtil.getChildNodeByTagName(clrScheme, "a:hlink");
		if (hlink != null) {
			Color c = parseColor(hlink);
			colorsByKey.put("HYPERLINK", c);
			colorsByKey.put("hlink", c);
		}

		Element folHlink = app.packaging.XmlUtil
				.getChildNodeByTagName(clrScheme, "a:folHlink");
		if (folHlink != null) {
			Color c = parseColor(folHlink);
			colorsByKey.put("FOLLOWED_HYPERLINK", c);
			colorsByKey.put("folHlink", c);
		}

		/*
		 * the text colors tx1 and tx2 take the values of dk1 and dk2
		 */
		Color tx1clr = getThemeColor("dk1");
		// getThemeColor falls back to black, so tx1 and tx2 are always stored even when dk1 or dk2
		// is absent. This step must follow the dk1/dk2 puts, or it would read missing or earlier
		// values.
		colorsByKey.put("tx1", tx1clr);

		Color tx2clr = getThemeColor("dk2");
		colorsByKey.put("tx2", tx2clr);

	}

	/**
	 * A sysClr child takes precedence over srgbClr. Returns black when neither is present.
	 */
	private Color parseColor(Element e) {
		// sysClr is checked first, so an element carrying both children yields the system color.
		Element node = app.packaging.XmlUtil.getChildNodeByTagName(e, "a:sysClr");
		if (node != null) {
			String clrVal = app.packaging.XmlUtil.getAttribute(node, "val");

			// Matching ignores case, so "WINDOW" also gives white. Any other system name, e.g.
			// "btnFace", gives a fixed system text color.
			if (clrVal.equalsIgnoreCase("window")) {
				return new Color(0xffffff);
			} else if (clrVal.equalsIgnoreCase("windowText")) {
				return new Color(0x000000);
			} else {
				return com.selnotia.SystemColors.scText;
			}
		} else {
			Element node2 = app.packaging.XmlUtil.getChildNodeByTagName(e, "a:srgbClr");
			if (node2 != null) {
				String clrVal = app.packaging.XmlUtil.getAttribute(node2, "val");
				// Parsing as long and then narrowing avoids a parseInt overflow on an 8-digit
				// value. Color(int) keeps only the low 24 bits with full alpha, e.g. "4F81BD"
				// gives red 0x4F, green 0x81, blue 0xBD. A non-hex value throws
				// NumberFormatException.
				int c = (int) Long.parseLong(clrVal, 16);
				return new Color(c);
			}

		}
		return new Color(0x000000);
	}

	public Color getThemeColor(int index) {
		// Before any color is stored, every index answers black. Indexes above 11 answer white, so
		// only HYPERLINK (11) and below reach the table. A negative index throws
		// ArrayIndexOutOfBoundsException, and an index whose color was never parsed returns null.
		if (colorsByKey.size() == 0)
			return Color.BLACK;
		if (index > 11)
			return Color.WHITE;
		return (Color) colorsByKey.get(colorKeys[index]);
	}

	public Color getThemeColor(String name) {
		// The exact key is tried first; only when it misses are bg1 and bg2 (any case) redirected
		// to lt1 and lt2. E.g. "bg1" with lt1 stored as white returns white. An unknown name such
		// as "accent9" returns black, never null.
		Object o = colorsByKey.get(name);
		if (o == null) {
			if (name.equalsIgnoreCase("bg1"))
				o = colorsByKey.get("lt1");
			else if (name.equalsIgnoreCase("bg2"))
				o = colorsByKey.get("lt2");
		}
		return o != null ? (Color) o : Color.BLACK;
	}

	/**
	 * Reads the theme XML with a reader bound to the drawingml main namespace: the root's name
	 * attribute, then themeElements and only its clrScheme child. Any exception, including a bad
	 * hex value, is caught and ends parsing, keeping whatever colors were stored up to that point.
	 */
	void parseThemeStream(InputStream is) {
		try {
			XmlNamespaceMap ns = new XmlNamespaceMap(
					"http://schemas.openxmlformats.org/drawingml/2006/main");

			XmlReader xmlr = new XmlReaderFactory().createXMLReader(ns,
					Element4Theme.class, Attribute4Theme.class, is, null);

			Iterator<Attribute4Theme> atit = xmlr.<Attribute4Theme>attributes().iterator();
			while (atit.hasNext()) {
				Attribute4Theme at = atit.next();

				switch (at) {
				case name:
					this.themeName = xmlr.getText();
					break;
				default:
					break;
				}
			}
			Iterator<Element4Theme> it = xmlr.<Element4Theme>childElements().iterator();
			while (it.hasNext()) {
				Element4Theme nm = it.next();

				switch (nm) {
				case themeElements:
					// The inner loop walks themeElements' own children on the same reader.
					// Children other than clrScheme, such as fontScheme, are passed over.
					for (Element4Theme nm2 : xmlr.<Element4Theme>childElements()) {
						switch (nm2) {
						case clrScheme:

							readColorScheme(xmlr);
							break;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads each scheme child with readColor and stores it under both key forms; unlisted tags
	 * fall to the default branch. tx1/tx2 are derived after the loop so they reflect the final
	 * dk1/dk2.
	 */
	private void readColorScheme(XmlReader xmlr) throws XlsxParseException {
		Iterator<Element4Theme> it = xmlr.<Element4Theme>childElements().iterator();
		while (it.hasNext()) {
			Element4Theme nm = it.next();

			switch (nm) {
			case dk1:
				Color dk1clr = readColor(xmlr);
				colorsByKey.put("DARK_1", dk1clr);
				colorsByKey.put("dk1", dk1clr);
				break;
			case lt1:
				Color lt1clr = readColor(xmlr);
				colorsByKey.put("LIGHT_1", lt1clr);
				colorsByKey.put("lt1", lt1clr);
				break;
			case dk2:
				Color dk2clr = readColor(xmlr);
				colorsByKey.put("DARK_2", dk2clr);
				colorsByKey.put("dk2", dk2clr);
				break;
			case lt2:
				Color lt2clr = readColor(xmlr);
				colorsByKey.put("LIGHT_2", lt2clr);
				colorsByKey.put("lt2", lt2clr);
				break;
			case accent1:
				Color accent1clr = readColor(xmlr);
				colorsByKey.put("ACCENT_1", accent1clr);
				colorsByKey.put("accent1", accent1clr);
				break;
			case accent2:
				Color accent2clr = readColor(xmlr);
				colorsByKey.put("ACCENT_2", accent2clr);
				colorsByKey.put("accent2", accent2clr);
				break;
			case accent3:
				Color accent3clr = readColor(xmlr);
				colorsByKey.put("ACCENT_3", accent3clr);
				colorsByKey.put("accent3", accent3clr);
				break;
			case accent4:
				Color accent4clr = readColor(xmlr);
				colorsByKey.put("ACCENT_4", accent4clr);
				colorsByKey.put("accent4", accent4clr);
				break;
			case accent5:
				Color accent5clr = readColor(xmlr);
				colorsByKey.put("ACCENT_5", accent5clr);
				colorsByKey.put("accent5", accent5clr);
				break;
			case accent6:
				Color accent6clr = readColor(xmlr);
				colorsByKey.put("ACCENT_6", accent6clr);
				colorsByKey.put("accent6", accent6clr);
				break;
			case hlink:
				Color hlinkclr = readColor(xmlr);
				colorsByKey.put("HYPERLINK", hlinkclr);
				colorsByKey.put("hlink", hlinkclr);
				break;
			case folHlink:
				Color folHlinkclr = readColor(xmlr);
				colorsByKey.put("FOLLOWED_HYPERLINK", folHlinkclr);
				colorsByKey.put("folHlink", folHlinkclr);
				break;
			default:
				break;
			}
		}
		/*
		 * the text colors tx1 and tx2 take the values of dk1 and dk2
		 */
		Color tx1clr = getThemeColor("dk1");
		colorsByKey.put("tx1", tx1clr);

		Color tx2clr = getThemeColor("dk2");
		colorsByKey.put("tx2", tx2clr);

	}

	/**
	 * Returns the color of the first sysClr or srgbClr child that has a val attribute, using the
	 * same mapping as parseColor. Returns black if no such child is found.
	 */
	private Color readColor(XmlReader xmlr) throws XlsxParseException {
		Iterator<Element4Theme> it = xmlr.<Element4Theme>childElements().iterator();
		while (it.hasNext()) {
			Element4Theme nm = it.next();

			switch (nm) {
			case sysClr:
				Iterator<Attribute4Theme> atit = xmlr.<Attribute4Theme>attributes().iterator();
				while (atit.hasNext()) {
					Attribute4Theme at = atit.next();

					switch (at) {
					case val:
						String clrVal = xmlr.getText();
						if (clrVal.equalsIgnoreCase("window")) {
							return new Color(0xffffff);
						} else if (clrVal.equalsIgnoreCase("windowText")) {
							return new Color(0x000000);
						} else {
							return com.selnotia.SystemColors.scText;
						}
					default:
						break;
					}
				}
				break;
			case srgbClr:
				atit = xmlr.<Attribute4Theme>attributes().iterator();
				while (atit.hasNext()) {
					Attribute4Theme at = atit.next();

					switch (at) {
					case val:
						String clrVal = xmlr.getText();
						int c = (int) Long.parseLong(clrVal, 16);
						return new Color(c);
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return new Color(0x000000);
	}

	/**
	 * Attributes read from theme XML.
	 */
	public static enum Attribute4Theme {
		/**
		 * Only name and val are acted on in this class; the other constants fall to default
		 * branches.
		 */
		name, val, lastClr, typeface, script, rotWithShape, pos, ang, scaled
	}

	/**
	 * Elements read from theme XML.
	 */
	public static enum Element4Theme {
		/**
		 * Only themeElements, clrScheme, the twelve color slots, sysClr and srgbClr are acted on
		 * in this class; the remaining constants fall to default branches.
		 */
		theme, themeElements, clrScheme, dk1, lt1, dk2, lt2, accent1, accent2, accent3, accent4, accent5, accent6, hlink, folHlink, sysClr, fontScheme, majorFont, minorFont, latin, ea, cs, font, fmtScheme, fillStyleLst, solidFill, schemeCl, gradFill, gsLst, gs, schemeClr, tint, satMod, lin, lnStyleLst, ln, effectStyleLst, bgFillStyleLst, objectDefaults, extraClrSchemeLst, srgbClr

	}
}
