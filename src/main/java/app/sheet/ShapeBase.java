/*
 * Reads the attributes and children that every VML shape has and applies them to a Shape: id
 * number, note visibility, fill colour, text, and client data with its anchor. Subclasses call
 * these helpers while they parse, and they override applyCheckBoxProperties and
 * applyListProperties, which parseClientData picks by ObjectType. Anchor offsets go from pixels to
 * anchor units using the column widths and row heights of worksheet, or fixed cells of 64 by 20
 * pixels when no worksheet is set. recordShapeType fills the context's map from shape type id to
 * o:spt for later lookups.
 */
package app.sheet;

import app.packaging.XmlUtil;
import app.shapes.CommentShape;
import app.shapes.Shape;

import org.w3c.dom.Element;

/**
 * Base of the parsers of VML shapes: reads the parts every shape has (its id, style, fill, text
 * box and client data) and leaves the kind-specific parts to the subclasses.
 */
public class ShapeBase
{
	/** The sheet whose drawing gets the shapes. */
	protected Worksheet worksheet;

	/**
	 * The shape id in the id attribute (_x0000_s1025 gives 1025), or -1 when there is none.
	 */
	protected int getSID(Element shapeElement)
	{
		// A missing id attribute gives -1 at once.
		String id = XmlUtil.getAttribute(shapeElement, "id");
		if (id == null)
			return -1;
		// Walks back over the trailing digits, so i ends on the first of them. An id with no
		// trailing digits leaves i at the length, and the next test returns -1.
		int i = id.length();
		while (i > 0 && Character.isDigit(id.charAt(i - 1)))
			i--;
		if (i == id.length() || !id.startsWith("_x0000_s"))
			return -1;
		try {
			// A run of digits too long for an int fails here and also gives -1.
			return Integer.parseInt(id.substring(i));
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Reads the style attribute: visibility:hidden hides a note until its cell is pointed at. */
	protected void applyStyle(Element shapeElement, Shape shape)
	{
		String style = XmlUtil.getAttribute(shapeElement, "style");
		if (style == null)
			return;
		// Each item is key:value. Items without a colon, such as the empty one after a trailing
		// semicolon, are skipped. When the same key comes twice, the later item wins.
		for (String item : style.split(";")) {
			int colon = item.indexOf(':');
			if (colon < 0)
				continue;
			String key = item.substring(0, colon).trim();
			String value = item.substring(colon + 1).trim();
			// Only visibility on a note has an effect; any value other than hidden, such as
			// visible, shows the note.
			if (key.equalsIgnoreCase("visibility") && shape instanceof CommentShape)
				((CommentShape) shape).setVisible(!value.equalsIgnoreCase("hidden"));
		}
	}

	/** Reads the fillColor attribute, given as #rrggbb or #rgb, possibly followed by [index]. */
	protected void applyFillColor(Element shapeElement, Shape shape)
	{
		int rgb = parseColor(XmlUtil.getAttribute(shapeElement, "fillColor"));
		// Negative means the colour could not be read, so the shape keeps its fill; every valid
		// #rrggbb value is 0 or more.
		if (rgb >= 0)
			shape.setFillColor(rgb);
	}

	/** The RGB value of a VML colour, or -1 when it is not given as #rrggbb or #rgb. */
	static int parseColor(String color)
	{
		if (color == null)
			return -1;
		color = color.trim();
		// Everything from the first space on is dropped, so "#ff0000 [10]" becomes "#ff0000" and
		// then 16711680.
		int space = color.indexOf(' ');
		if (space > 0)
			color = color.substring(0, space);
		if (!color.startsWith("#"))
			return -1;
		String hex = color.substring(1);
		// The short form doubles each digit: #f80 becomes ff8800.
		if (hex.length() == 3)
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		if (hex.length() != 6)
			return -1;
		try {
			// Base 16 gives 0xrrggbb; any non-hex digit falls to -1.
			return Integer.parseInt(hex, 16);
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Reads the text of the text box: the text of its div. */
	protected void parseTextBox(Element textbox, Shape shape)
	{
		Element div = XmlUtil.getChildNodeByTagName(textbox, "div");
		// Without a div child, the text of the text box itself is used.
		applyText(div != null ? div : textbox, shape);
	}

	/** Puts the text of the node into the shape. */
	protected void applyText(Element textNode, Shape shape)
	{
		shape.setText(XmlUtil.getValue(textNode));
	}

	/**
	 * Reads x:ClientData: the anchor, and the properties of the kind named by ObjectType.
	 */
	protected void parseClientData(Element clientData, Shape shape)
	{
		Element anchorNode = XmlUtil.getChildNodeByTagName(clientData, "x:Anchor");
		if (anchorNode != null) {
			// An anchor that cannot be read leaves the shape's anchor as it was.
			AnchoredRange anchor = readAnchor(XmlUtil.getValue(anchorNode));
			if (anchor != null)
				shape.setClientAnchor(anchor);
		}
		String type = XmlUtil.getAttribute(clientData, "ObjectType");
		// Type names are compared without case; any other type sets only the anchor.
		if ("Checkbox".equalsIgnoreCase(type))
			applyCheckBoxProperties(clientData, shape);
		else if ("Drop".equalsIgnoreCase(type) || "List".equalsIgnoreCase(type))
			applyListProperties(clientData, shape);
	}

	/** Reads the properties of a check box; kinds without check boxes ignore them. */
	protected void applyCheckBoxProperties(Element clientDataNode, Shape shape)
	{
	}

	/** Reads the properties of a drop-down or list box; kinds without lists ignore them. */
	protected void applyListProperties(Element clientDataNode, Shape shape)
	{
	}

	/**
	 * Reads an x:Anchor value, "col1, x1, row1, y1, col2, x2, row2, y2" with offsets in pixels,
	 * into an anchor whose offsets count 1/1024 of a column and 1/256 of a row.
	 */
	protected AnchoredRange readAnchor(String value)
	{
		if (value == null)
			return null;
		// Exactly eight comma-separated integers are needed, or the result is null; trim is needed
		// because Integer.parseInt rejects spaces.
		String[] parts = value.split(",");
		if (parts.length != 8)
			return null;
		int[] v = new int[8];
		try {
			for (int i = 0; i < 8; i++)
				v[i] = Integer.parseInt(parts[i].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		AnchoredRange anchor = new AnchoredRange();
		// Column and row indexes sit at the even positions, and their pixel offsets at the odd
		// positions after them.
		anchor.setCol1(v[0]);
		anchor.setRow1(v[2]);
		anchor.setCol2(v[4]);
		anchor.setRow2(v[6]);
		// In a 64-pixel column, a 16-pixel offset gives 16*1024/64 = 256, a quarter of the column.
		anchor.m_nC1 = toOffset(v[1], colPixels(v[0]), 1024);
		anchor.m_nR1 = toOffset(v[3], rowPixels(v[2]), 256);
		anchor.m_nC2 = toOffset(v[5], colPixels(v[4]), 1024);
		anchor.m_nR2 = toOffset(v[7], rowPixels(v[6]), 256);
		return anchor;
	}

	private static short toOffset(int pixels, int cellPixels, int scale)
	{
		// A cell of zero size or an offset of zero or less gives 0, which also avoids dividing by
		// zero.
		if (cellPixels <= 0 || pixels <= 0)
			return 0;
		// Integer division rounds down, and the cap at scale keeps an offset past the cell's end
		// at that end.
		return (short) Math.min(scale, pixels * scale / cellPixels);
	}

	private int colPixels(int col)
	{
		if (worksheet == null)
			return 64;
		// The width is the gap between the left edges of this column and the next, read from the
		// sheet's column info.
		return worksheet.m_colInfo.getLPosPixels(col + 1, 0) - worksheet.m_colInfo.getLPosPixels(col, 0);
	}

	private int rowPixels(int row)
	{
		if (worksheet == null)
			return 20;
		return worksheet.m_rowInfo.getLPosPixels(row + 1, 0) - worksheet.m_rowInfo.getLPosPixels(row, 0);
	}

	/** The text of the first child element with the tag, or null. */
	static String childValue(Element parent, String tagName)
	{
		Element e = XmlUtil.getChildNodeByTagName(parent, tagName);
		return e != null ? XmlUtil.getValue(e) : null;
	}

	/** Records a VML shape type: its id stands for the shape type code o:spt. */
	static void recordShapeType(Element shapeTypeElement, SerialContext context)
	{
		String id = XmlUtil.getAttribute(shapeTypeElement, "id");
		String spt = XmlUtil.getAttribute(shapeTypeElement, "o:spt");
		// Elements missing either attribute are ignored; a repeated id overwrites the earlier
		// code.
		if (id != null && spt != null)
			context.shapeTypeNames.put(id, spt);
	}
}
