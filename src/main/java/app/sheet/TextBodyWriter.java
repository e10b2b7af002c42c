/*
 * Writes text as a DrawingML text body: a bodyPr element with anchor and rotation, an empty list
 * style, then one paragraph whose text is split into runs at the style's font positions. Each
 * writeTextContainer entry point sets the source field first, because the default run properties
 * later read the font and colour from it. The sink, given at construction, decides how colours are
 * written. The chart entry point writes no enclosing element, while the container entry point
 * wraps everything in xdr:txBody.
 */
package app.sheet;

import app.collation.StringUtil;
import app.collation.XmlWriter;
import app.drawing.Font;
import app.drawing.TextContainer;
import app.drawing.TextRuns;
import app.drawing.TextStyle;
import chart2.ChartText;

import java.io.StringWriter;

/**
 * TextBody Class
 */
public class TextBodyWriter
{
	/**
	 * Supplies the default font and the colour palette.
	 */
	Workbook workbook;
	/**
	 * The container or chart text currently being written; it is replaced on each write call.
	 */
	Object source;
	/**
	 * Colours are written through this object if it is a ColorSink or a ChartXmlWriter.
	 */
	Object sink;
	// DrawingML angles are expressed in 60000ths of a degree
	protected static double rotationScale = 60000;


	public TextBodyWriter(Workbook book, Object header)
	{
		this.workbook = book;
		this.sink = header;
	}

	public void writeTextContainer(TextContainer ctn, StringWriter sb)
	{
		XmlWriter wsb = new XmlWriter(sb);
		source = ctn;

		wsb.startElement("xdr:txBody");
		TextStyle style = ctn.getStyle();
		encodeXML(style, wsb);

		writeListStyle(ctn, wsb);
		writeParagraphs(ctn, wsb);

		wsb.finishElement();
	}

	public void writeTextContainer(ChartText shape, XmlWriter sb) {

		source = shape;
		// A temporary container takes the chart's text and a copy of its text style, so the shared
		// paragraph writers can handle chart text.
		TextContainer ctn = new TextContainer();
		String s = shape.getText();
		if(s!=null)
			ctn.getCharBuffer().append(s);

		ctn.getStyle().copy(shape.getTextStyle(), null);

		TextStyle style = shape.getTextStyle();
		encodeXML(style, sb);

		writeListStyle(ctn, sb);
		writeParagraphs(ctn, sb);
	}

	private void writeColor(int color, XmlWriter writer) {
		// The two checks are independent, so a sink of neither type writes no colour.
		if(sink instanceof ColorSink)
			((ColorSink)sink).writeColor(color, writer);
		if(sink instanceof ChartXmlWriter)
			((ChartXmlWriter)sink).writeSolidFill(color, writer);
	}

	private boolean useDefaultFont() {
		if(source instanceof ChartText) {
			return ((ChartText)source).isDefaultFont();
		}
		return false;
	}
	/**
	 * A container's font is taken from index 0; any other kind of source gives null, and then
	 * writeDefaultRunProps writes no defRPr.
	 */
	private Font sourceFont() {
		if(source instanceof ChartText) {
			return ((ChartText)source).getFont();
		} else if(source instanceof TextContainer) {
			return ((TextContainer)source).getFont(0);
		}
		return null;
	}

	private int sourceFontColorIndex() {
		if(source instanceof ChartText) {
			return ((ChartText)source).getFontColorIndex();
		} else if(source instanceof TextContainer) {
			return ((TextContainer)source).getFont(0).getColor().getIndex();
		}
		return 0;
	}

	private void encodeXML(TextStyle style, XmlWriter wsb)
	{
		wsb.startElement("a:bodyPr");

		if (!style.isVerticalAlignmentAuto())  {
			String anchor = verticalAlignName(style.getVerticalAlignment());
			wsb.writeAttribute("anchor",anchor);
		}

		if (!style.isOrientationAuto()) {
			style.getOrientationType();
			// Rotation is negated and scaled, so an orientation of 45 is written as rot -2700000.
			wsb.writeAttribute("rot", -(int)(style.getOrientationValue()*rotationScale));
		}

		wsb.finishElement();
	}

	private String verticalAlignName(int verticalAlignment) {

		// Codes outside 0 to 4 return null.
		switch(verticalAlignment) {
			case 0:
				return "t";
			case 1:
				return "ctr";
			case 2:
				return "b";
			case 3:
				return "just";
			case 4:
				return "dist";
		}
		return null;
	}

	private void writeListStyle(TextContainer ctn, XmlWriter wsb)
	{
		wsb.startElement("a:lstStyle");
		wsb.finishElement();
	}

	private void writeParagraphs(TextContainer ctn, XmlWriter wsb)
	{
		String sText = ctn.getText();

		// Null or empty text becomes "", so the paragraph holds only its pPr element.
		if(StringUtil.isNullOrEmpty(sText, false))
			sText = "";

		writeParagraph(sText, ctn, wsb);
	}

	private void writeParagraph(String strText, TextContainer ctn, XmlWriter sb)
	{
		Font  defaultFont = workbook.getDefaultFont();

		sb.startElement("a:p");
			writeParagraphProps(ctn, sb);

				TextStyle style= ctn.getStyle();

				if (StringUtil.isNotNullOrEmpty(strText, false)) {
					TextRuns textProps = style.getRuns();

					if (textProps != null && textProps.getNumFonts() > 0) {
						int fontCnt  = textProps.getNumFonts();
						int fontPos  = 0;

						// Run i covers the text from its font position up to the next font's
						// position, and the last run covers the rest; "Hello world" with positions
						// 0 and 6 gives "Hello " and "world".
						for (int i=0; i<fontCnt; i++) {
							Font runFont;
							String strRun;
							fontPos  = textProps.getFontPos(i);
							runFont  = textProps.getFont(i);

							if (i==fontCnt - 1) {
								strRun = strText.substring(fontPos);
							}
							else {
								int fontPos2 = textProps.getFontPos(i+1);
								strRun = strText.substring(fontPos, fontPos2);
							}

							writeRun(ctn, defaultFont, runFont, strRun, sb);
						}
					}
					else {
						// Without runs, the whole text is one run with no font, so no rPr is
						// written for it.
						writeRun(ctn, defaultFont, null, strText, sb);
					}
				}

		sb.finishElement();
	}

	private void writeParagraphProps(TextContainer ctn, XmlWriter sb)
	{
		TextStyle style = ctn.getStyle();
		sb.startElement("a:pPr");

		if (!style.isHorizontalAlignmentAuto()) {
			String align = horizontalAlignName(style.getHorizontalAlignment());
			sb.writeAttribute("algn",align);
		}

		// reading order 2 is right-to-left
		if (style.getReadingOrder()==2) {
			sb.writeAttribute("rtl","1");
		}

		writeDefaultRunProps(ctn, sb);

		sb.finishElement();
	}

	private String horizontalAlignName(int horizontalAlignment) {

		// Codes 0 and 1 both map to left; codes not listed, such as 4 and 6, return null.
		switch(horizontalAlignment) {
			case 0:
			case 1:
				return "l";
			case 2:
				return "ctr";
			case 3:
				return "r";
			case 5:
				return "just";
			case 7:
				return "dist";
		}
		return null;
	}

	private void writeRun(TextContainer ctn, Font defaultFont, Font runFont, String strText, XmlWriter sb) {

		sb.startElement("a:r");

		// Run properties are written only when the run font's compare against the default font
		// returns 1.
		if(runFont!=null && runFont.compare(defaultFont)==1) {
			writeRunProps(ctn, sb, runFont, defaultFont);
		}

		sb.startElement("a:t");
		strText = XmlUtil.encodeXML(strText);
		sb.writeText(strText);
		sb.finishElement();

		sb.finishElement();
	}

	/**
	 * Bold, italic and size are always written, while strike, underline and colour appear only
	 * where they differ from the default font. Height is in twentieths of a point and sz in
	 * hundredths, so 240 becomes 1200.
	 */
	private void writeRunProps(TextContainer ctn, XmlWriter sb, Font runFont, Font defaultFont) {
		sb.startElement("a:rPr");
		boolean newBold = runFont.getBold();
		sb.writeAttribute("b", newBold? "1" : "0");

		boolean newItalic = runFont.getItalic();
		sb.writeAttribute("i", newItalic? "1" : "0");

		boolean newStrike = runFont.getStrikeout();
		if(newStrike!=defaultFont.getStrikeout()) {
			String strike = "noStrike";
			if(newStrike)
				strike = "sngStrike";
			sb.writeAttribute("strike", strike);
		}

		int newSize = runFont.getHeight();
		sb.writeAttribute("sz", (short)((newSize/20.0)*100.0));

		boolean newUline = runFont.getUnderline();
		if(newUline!=defaultFont.getUnderline()) {
			String uline = "none";
			if(newUline)
				uline = "sng";
			sb.writeAttribute("u", uline);
		}

		if(runFont.getColor().getIndex()!=defaultFont.getColor().getIndex()) {
			// The palette converts the font's colour index to RGB before it is written.
			writeColor(workbook.getPalette().getRGB(runFont.getColor().getIndex()), sb);
		}

		writeFontFaces("a:latin", runFont, sb);
		writeFontFaces("a:ea", runFont, sb);
		writeFontFaces("a:cs", runFont, sb);

		sb.finishElement();
	}

	private void writeFontFaces(String fontSetType, Font runFont, XmlWriter sb) {
		sb.startElement(fontSetType);
		sb.writeAttribute("typeface", runFont.getName());
		int charSet = runFont.getCharSet();
		// The charset attribute is written only for character sets 0, 1 and 2.
		if(charSet==0 || charSet==1 || charSet==2) {
			sb.writeAttribute("charset", charSet);
		}
		sb.finishElement();
	}

	private void writeDefaultRunProps(TextContainer ctn, XmlWriter sb)
	{
		Font sourceFont = sourceFont();
		// The baseline is a new Font set to bold and size 360, so the workbook default stays
		// unchanged. Bold is always written, other attributes only where they differ from it.
		Font defaultFont = new Font(workbook.getDefaultFont());
		defaultFont.setBold(true);
		defaultFont.setSize((short)360);

		// Unlike in writeRunProps, bold is the only attribute always written here; italic and size
		// are compared against the bold, size-360 baseline as well.
		if(sourceFont!=null) {
			sb.startElement("a:defRPr");
			boolean newBold = sourceFont.getBold();
			sb.writeAttribute("b", newBold? "1" : "0");

			boolean newItalic = sourceFont.getItalic();
			if(newItalic!=defaultFont.getItalic())
				sb.writeAttribute("i", newItalic? "1" : "0");

			boolean newStrike = sourceFont.getStrikeout();
			if(newStrike!=defaultFont.getStrikeout()) {
				String strike = "noStrike";
				if(newStrike)
					strike = "sngStrike";
				sb.writeAttribute("strike", strike);
			}

			int newSize = sourceFont.getHeight();
			if(newSize != defaultFont.getHeight())
				sb.writeAttribute("sz", (short)((newSize/20.0)*100.0));

			boolean newUline = sourceFont.getUnderline();
			if(newUline!=defaultFont.getUnderline()) {
				String uline = "none";
				if(newUline)
					uline = "sng";
				sb.writeAttribute("u", uline);
			}

			// a chart text's colour where one is set on it or on the label it takes its font from
			if(source instanceof ChartText && sourceFontColorIndex() != 0) {
				writeColor(sourceFontColorIndex(), sb);
			}

			writeFontFaces("a:latin", sourceFont, sb);
			writeFontFaces("a:ea", sourceFont, sb);
			writeFontFaces("a:cs", sourceFont, sb);

			sb.finishElement();
		}
	}
}
