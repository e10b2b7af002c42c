/*
 * Reads a spreadsheet drawing shape element into a Shape: its name from the non-visual part, line
 * and fill settings from the shape properties, and its rich text from the text body. ParseTextBox
 * is the entry point and must run first, because it resolves the drawing context and workbook from
 * the shape's drawing client and stores them in fields that parseTextBody later hands to
 * RichTextParser. Colors for both the fill and the line pass through readSolidFill, which
 * delegates to ColorReader using the director's xlsx context.
 */
package app.sheet;

import app.drawing.FormattedText;
import app.packaging.XmlUtil;
import app.shapes.Shape;
import xlsx.ColorReader;
import org.w3c.dom.Element;

public class DrawingShapeParser {

    // fields
    SerialContext director;
    DrawingContext drawingContext;
    Workbook workbook;

    // constructor
    public DrawingShapeParser(SerialContext aContext) {
        director = aContext;
    }

    // methods
    public void ParseTextBox(Shape shape, Element rootNode) {
        // These two fields must be set before parseTextBody runs; the cast throws
        // ClassCastException if the drawing's book is not a Workbook.
        drawingContext = DrawingContext.fromDrawingClient(shape.m_dg.getClient());
        workbook = (Workbook) drawingContext.getBook();

        // read xdr:nvSpPr
        Element nvSpPrNode = XmlUtil.getChildNodeByTagName(rootNode, "xdr:nvSpPr");
        if (nvSpPrNode != null) {
            parseNonVisualProperties(shape, nvSpPrNode);
        }

        // read xdr:spPr
        Element spPrNode = XmlUtil.getChildNodeByTagName(rootNode, "xdr:spPr");
        if (spPrNode != null) {
            parseShapeProperties(shape, spPrNode);
        }

        // read xdr:txBody
        Element txBodyNode = XmlUtil.getChildNodeByTagName(rootNode, "xdr:txBody");
        if (txBodyNode != null) {
            parseTextBody(shape, txBodyNode);
        }

        // read xdr:style
        if (XmlUtil.getChildNodeByTagName(rootNode, "xdr:style") == null)
            return;
    }

    private void parseShapeProperties(Shape shape, Element rootNode) {
        // find a:gradFill
        Element lnNode = XmlUtil.getChildNodeByTagName(rootNode, "a:gradFill");
        if (lnNode != null) {
            parseGradientFill(shape, lnNode);
        }

        // find a:ln
        lnNode = XmlUtil.getChildNodeByTagName(rootNode, "a:ln");
        if (lnNode != null) {
            parseLine(shape, lnNode);
        }

        // find Fill type
        Element fillNode = XmlUtil.getChildNodeByTagName(rootNode, "a:noFill");
        if (fillNode != null) {
            // no fill: nothing to apply
        }

        // find a:pattFill
        fillNode = XmlUtil.getChildNodeByTagName(rootNode, "a:pattFill");
        if (fillNode != null) {
            parsePatternFill(shape, fillNode);
        }

        // find a:solidFill
        fillNode = XmlUtil.getChildNodeByTagName(rootNode, "a:solidFill");
        if (fillNode != null) {
            shape.setFillColor(readSolidFill(fillNode));
        }
    }

    private static void parseNonVisualProperties(Shape shape, Element rootNode) {
        // get name attribute of xdr:cNvPr
        Element clientNode = XmlUtil.getChildNodeByTagName(rootNode, "xdr:cNvPr");
        if (clientNode != null && XmlUtil.hasAttribute(clientNode, "name")) {
            shape.setName(XmlUtil.getAttribute(clientNode, "name"));
        }
    }

    /**
     * Builds a new ColorReader on every call and returns the color it reads as an int; used for
     * both the shape fill and the line color.
     */
    public int readSolidFill(Element rootNode) {
        ColorReader borderParser = new ColorReader(this.director.getXlsxDirector());
        int result = borderParser.readColor(rootNode);
        return result;
    }

    private void parseLine(Shape shape, Element rootNode) {
        if (XmlUtil.hasAttribute(rootNode, "w")) {
            // The w attribute is in EMUs, and dividing by 12700 EMUs per point gives points; for
            // example, w=19050 gives 1.5, which Math.round turns into 2.
            shape.setLineWidth((int)Math.round(XmlUtil.getAttributeAsInt(rootNode, "w") / 12700.0));
        }

        // find a:solidFill
        Element solidFillNode = XmlUtil.getChildNodeByTagName(rootNode, "a:solidFill");
        if (solidFillNode != null) {
            shape.setLineColor(readSolidFill(solidFillNode));
        }

        Element prstDash = XmlUtil.getChildNodeByTagName(rootNode, "a:prstDash");
        if (prstDash != null) {
            // dash style is not applied
        }


    }

    private void parsePatternFill(Shape shape, Element rootNode) {

    }

    private void parseGradientFill(Shape shape, Element rootNode) {

    }

    private void parseTextBody(Shape shape, Element rootNode) {
        // The text is parsed into the shape's existing FormattedText, together with the workbook
        // cached by ParseTextBox and this parser.
        FormattedText rt = shape.m_ct.getMFText();
        RichTextParser wtParser = new RichTextParser(workbook, this);
        wtParser.ParseRichText(rt, rootNode);
    }
}
