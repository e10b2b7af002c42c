/*
 * readPivotArea copies the element's attributes onto the area, using the schema defaults for
 * absent flags. It then adds one reference for each reference child, with its subtotal bits and
 * its x indexes. Text codes become numbers through tables: a type by its position in TYPES, and an
 * axis by fixed bit codes. A field number that cannot be parsed throws CorruptDataException.
 */
package app.pivot;

import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;
import app.packaging.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a pivotArea element (CT_PivotArea) of a pivot table or cache part into a PivotArea, the
 * way DataBar.writePivotArea writes it.
 */
public class PivotViewReader
{
	// The subtotal attributes of a reference, in the order of the apply flag bits.
	private static final String[] SUBTOTALS = {
		"defaultSubtotal", "sumSubtotal", "countASubtotal", "avgSubtotal", "maxSubtotal",
		"minSubtotal", "productSubtotal", "countSubtotal", "stdDevSubtotal", "stdDevPSubtotal",
		"varSubtotal", "varPSubtotal" };

	// The area types by code.
	private static final String[] TYPES = {
		"none", "normal", "data", "all", "origin", "button", "topRight" };

	public PivotViewReader ()
	{
	}

	public void readPivotArea (PivotArea area, Element element) throws XmlParseException
	{
		// Without the attribute, the area's field is left as it was.
		if (XmlUtil.hasAttribute (element, "field"))
			area.setField (readIndex (XmlUtil.getAttribute (element, "field")));

		// An area without a type is a normal one.
		area.setType (XmlUtil.hasAttribute (element, "type") ?
			typeFromString (XmlUtil.getAttribute (element, "type")) : 1);

		// Flags take the schema's defaults when absent.
		area.setIsDataOnly (flag (element, "dataOnly", true));
		area.setIsLabelOnly (flag (element, "labelOnly", false));
		area.setIsRowGrandTotal (flag (element, "grandRow", false));
		area.setIsColumnGrandTotal (flag (element, "grandCol", false));
		area.setIsCacheIndex (flag (element, "cacheIndex", false));
		area.setIsOutline (flag (element, "outline", true));
		area.setCollapsedLevelsAreSubtotals (flag (element, "collapsedLevelsAreSubtotals", false));
		if (XmlUtil.hasAttribute (element, "offset"))
			area.setOffset (new CellRefParser ().getArea (XmlUtil.getAttribute (element, "offset")));
		if (XmlUtil.hasAttribute (element, "axis"))
			area.setAxis (axisFromString (XmlUtil.getAttribute (element, "axis")));
		if (XmlUtil.hasAttribute (element, "fieldPosition"))
			area.setFieldPosition (XmlUtil.getAttributeAsInt (element, "fieldPosition"));

		Element references = XmlUtil.getChildNodeByTagName (element, "references");
		if (references != null)
			readReferences (area, references);
	}

	private void readReferences (PivotArea area, Element element) throws XmlParseException
	{
		// Each reference child adds one PivotReference, in document order.
		NodeList nodes = XmlUtil.getChildNodesByTagName (element, "reference");
		for (int i = 0; i < nodes.getLength (); ++i)
		{
			Element child = (Element) nodes.item (i);

			// A reference without a field refers to the data field.
			int field = XmlUtil.hasAttribute (child, "field") ?
				readIndex (XmlUtil.getAttribute (child, "field")) : -2;
			// A reference is selected unless the attribute says otherwise.
			boolean selected = !XmlUtil.hasAttribute (child, "selected")
				|| XmlUtil.getAttributeAsBoolean (child, "selected");

			PivotReference reference = area.addReference (field, selected);

			// For example, sumSubtotal and maxSubtotal both true set bits 1 and 4, which gives 2 |
			// 16 = 18.
			int flags = 0;
			for (int bit = 0; bit < SUBTOTALS.length; ++bit)
				if (XmlUtil.hasAttribute (child, SUBTOTALS[bit])
					&& XmlUtil.getAttributeAsBoolean (child, SUBTOTALS[bit]))
					flags |= 1 << bit;
			reference.setApplyFlags (flags);

			NodeList items = XmlUtil.getChildNodesByTagName (child, "x");
			// The count is set first, because each setCacheIndex then appends one index.
			reference.setItemIndexCount (items.getLength ());
			for (int x = 0; x < items.getLength (); ++x)
			{
				Element item = (Element) items.item (x);
				// An x element without v gives index 0.
				reference.setCacheIndex (XmlUtil.hasAttribute (item, "v") ?
					XmlUtil.getAttributeAsInt (item, "v") : 0);
			}
		}
	}

	private static boolean flag (Element element, String name, boolean defaultValue)
	{
		return XmlUtil.hasAttribute (element, name) ? XmlUtil.getAttributeAsBoolean (element, name)
			: defaultValue;
	}

	// Field indexes are unsigned; 4294967294 is the data field, -2.
	private static int readIndex (String text) throws CorruptDataException
	{
		try
		{
			// The text is trimmed and parsed as a long, so unsigned values above the int range
			// still parse; the cast keeps the low 32 bits. For example, "7" gives 7.
			return (int) Long.parseLong (text.trim ());
		}
		catch (NumberFormatException e)
		{
			throw new CorruptDataException ();
		}
	}

	private static int typeFromString (String text)
	{
		for (int i = 0; i < TYPES.length; ++i)
			if (TYPES[i].equals (text))
				return i;
		// A type that is not known counts as normal.
		return 1;
	}

	// The axis codes of the binary formats: 1 rows, 2 columns, 4 pages, 8 values.
	private static int axisFromString (String text)
	{
		if ("axisRow".equals (text))
			return 1;
		if ("axisCol".equals (text))
			return 2;
		if ("axisPage".equals (text))
			return 4;
		if ("axisValues".equals (text))
			return 8;
		return 0;
	}
} // PivotViewReader
