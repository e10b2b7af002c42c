/*
 * Serializes one pivot field in two encodings that carry the same settings. writePivotField emits
 * attributes on a pivotField element, each boolean passed with the default the CT_PivotField
 * schema gives it, then an items element when the field has items. writePivotFieldRecords packs
 * the same settings into bit masks of a settings record, writes the optional strings the masks
 * announce, then a counted item list with one record per item and a closing record. Item type
 * codes index ITEM_TYPES in the XML and go as a raw byte in the records.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.XmlWriter;
import app.sheet.RecordWriter;

import java.io.IOException;

/**
 * Writes a field of a pivot range with its items: as a pivotField element of the table part
 * (CT_PivotField), or as the records 285 to 286 of an xlsb table part. PivotFieldReader reads
 * both back.
 */
public class PivotFieldWriter
{
	// The item types by code, as the t attribute of an item writes them.
	static final String[] ITEM_TYPES = {
		"data", "default", "sum", "countA", "avg", "max", "min", "product", "count", "stdDev",
		"stdDevP", "var", "varP", "grand", "blank" };

	public PivotFieldWriter ()
	{
	}

	// The axis attribute of an axis code: 1 rows, 2 columns, 4 pages, 8 values.
	static String axisName (int axis)
	{
		// Codes other than 1, 2, 4 and 8 give null, and the caller then writes no axis attribute.
		switch (axis)
		{
			case 1: return "axisRow";
			case 2: return "axisCol";
			case 4: return "axisPage";
			case 8: return "axisValues";
			default: return null;
		}
	}

	public void writePivotField (PivotField field, XmlWriter xml) throws IOException, PivotException
	{
		xml.startElement ("pivotField");

		BiffString name = field.getBaseName ();
		if (name != null)
			xml.writeAttribute ("name", name);
		String axis = axisName (field.getAxis ());
		// Axis code 8 writes no axis attribute, even though axisName has a name for it.
		if (axis != null && field.getAxis () != 8)
			xml.writeAttribute ("axis", axis);
		xml.writeAttribute ("dataField", field.isDataAxis (), false);
		if (field.getSubtotalCaption () != null)
			xml.writeAttribute ("subtotalCaption", field.getSubtotalCaption ());
		xml.writeAttribute ("showDropDowns", field.showDropDowns (), true);
		xml.writeAttribute ("hiddenLevel", field.hasHiddenLevel (), false);
		if (field.getUniqueMemberProperty () != null)
			xml.writeAttribute ("uniqueMemberProperty", field.getUniqueMemberProperty ());
		xml.writeAttribute ("compact", field.wantCompact (), true);
		xml.writeAttribute ("allDrilled", field.allItemsAreExpanded (), false);
		xml.writeAttribute ("outline", field.wantOutline (), true);
		xml.writeAttribute ("subtotalTop", field.wantTopSubtotals (), true);
		xml.writeAttribute ("dragToRow", field.allowDragToRow (), true);
		xml.writeAttribute ("dragToCol", field.allowDragToColumn (), true);
		xml.writeAttribute ("multipleItemSelectionAllowed", field.allowMultipleItemsSelection (), false);
		xml.writeAttribute ("dragToPage", field.allowDragToPage (), true);
		xml.writeAttribute ("dragToData", field.allowDragToData (), true);
		xml.writeAttribute ("dragOff", field.allowDragOff (), true);
		xml.writeAttribute ("showAll", field.wantAllItemsShown (), true);
		xml.writeAttribute ("insertBlankRow", field.wantBlankRows (), false);
		xml.writeAttribute ("serverField", field.isServerField (), false);
		xml.writeAttribute ("autoShow", field.isAutoShowEnabled (), false);
		xml.writeAttribute ("topAutoShow", field.wantTopAutoShow (), true);
		xml.writeAttribute ("hideNewItems", field.wantNewItemsHidden (), false);
		xml.writeAttribute ("measureFilter", field.hasMeasureFilter (), false);
		xml.writeAttribute ("includeNewItemsInFilter", field.wantNewItemsInFilter (), false);
		xml.writeAttribute ("itemPageCount", field.getItemPageCount (), 10);
		int sortType = field.getSortType ();
		// Sort type 0 writes nothing, 1 writes ascending and any other value writes descending.
		if (sortType != 0)
			xml.writeAttribute ("sortType", sortType == 1 ? "ascending" : "descending");
		xml.writeAttribute ("dataSourceSort", field.wantDataSourceOrder (), false);
		xml.writeAttribute ("nonAutoSortDefault", field.isNonAutoSortDefault (), false);
		int rankBy = field.getAutoShowRankBy ();
		// A negative rank-by index writes no attribute.
		if (rankBy >= 0)
			xml.writeAttribute ("rankBy", rankBy);
		xml.writeAttribute ("defaultSubtotal", field.wantDefaultSubtotal (), true);
		xml.writeAttribute ("sumSubtotal", field.wantSumSubtotal (), false);
		xml.writeAttribute ("countASubtotal", field.wantCountASubtotal (), false);
		xml.writeAttribute ("avgSubtotal", field.wantAverageSubtotal (), false);
		xml.writeAttribute ("maxSubtotal", field.wantMaxSubtotal (), false);
		xml.writeAttribute ("minSubtotal", field.wantMinSubtotal (), false);
		xml.writeAttribute ("productSubtotal", field.wantProductSubtotal (), false);
		xml.writeAttribute ("countSubtotal", field.wantCountSubtotal (), false);
		xml.writeAttribute ("stdDevSubtotal", field.wantStdDevSubtotal (), false);
		xml.writeAttribute ("stdDevPSubtotal", field.wantStdDevPSubtotal (), false);
		xml.writeAttribute ("varSubtotal", field.wantVarSubtotal (), false);
		xml.writeAttribute ("varPSubtotal", field.wantVarPSubtotal (), false);
		xml.writeAttribute ("showPropCell", field.showPropertyCell (), false);
		xml.writeAttribute ("showPropTip", field.showPropertyTip (), false);

		// The total sets both the count attribute and how many items are written.
		int count = field.getItemTotal ();
		// A field without items writes no items element.
		if (count > 0)
		{
			xml.startElement ("items");
			xml.writeAttribute ("count", count);
			for (int i = 0; i < count; ++i)
				writeItem (field.getItem (i), xml);
			xml.finishElement ();
		}

		xml.finishElement ();
	}

	private void writeItem (PivotItem item, XmlWriter xml)
	{
		// Item attributes use short names: n is the caption, h hidden, s string, sd detail shown,
		// f calculated, m missing, c child items, d expanded and e drilling.
		xml.startElement ("item");
		if (item.getName () != null)
			xml.writeAttribute ("n", item.getName ());
		int type = item.getItemIndex ();
		// Type 0, a data item, writes no t attribute, so the data entry of ITEM_TYPES is never
		// written; types past the end of the table are dropped too.
		if (type > 0 && type < ITEM_TYPES.length)
			xml.writeAttribute ("t", ITEM_TYPES[type]);
		xml.writeAttribute ("h", item.isHidden (), false);
		xml.writeAttribute ("s", item.isString (), false);
		xml.writeAttribute ("sd", item.isShowingDetail (), true);
		xml.writeAttribute ("f", item.isCalculated (), false);
		xml.writeAttribute ("m", item.isMissing (), false);
		xml.writeAttribute ("c", item.hasChildItems (), false);
		// Only an item with a cache item writes x, the index of that cache item; subtotal items
		// have none.
		if (item.getItemSource () != null)
			xml.writeAttribute ("x", item.getItemSource ().getLegacyNewIndex ());
		xml.writeAttribute ("d", item.isExpanded (), false);
		xml.writeAttribute ("e", item.allowsDrilling (), true);
		xml.finishElement ();
	}

	/**
	 * The records of a field: 285 with the field's settings, 283 to 284 with one 282 per item,
	 * and 286 to end.
	 */
	public void writePivotFieldRecords (PivotField field, RecordWriter out) throws IOException
	{
		BiffString name = field.getBaseName ();
		String caption = field.getSubtotalCaption ();
		String property = field.getUniqueMemberProperty ();

		// Example: a field wanting only the default and sum subtotals writes 0x0003.
		int subtotals = 0;
		if (field.wantDefaultSubtotal ()) subtotals |= 0x0001;
		if (field.wantSumSubtotal ()) subtotals |= 0x0002;
		if (field.wantCountASubtotal ()) subtotals |= 0x0004;
		if (field.wantAverageSubtotal ()) subtotals |= 0x0008;
		if (field.wantMaxSubtotal ()) subtotals |= 0x0010;
		if (field.wantMinSubtotal ()) subtotals |= 0x0020;
		if (field.wantProductSubtotal ()) subtotals |= 0x0040;
		if (field.wantCountSubtotal ()) subtotals |= 0x0080;
		if (field.wantStdDevSubtotal ()) subtotals |= 0x0100;
		if (field.wantStdDevPSubtotal ()) subtotals |= 0x0200;
		if (field.wantVarSubtotal ()) subtotals |= 0x0400;
		if (field.wantVarPSubtotal ()) subtotals |= 0x0800;

		int flags2 = 0;
		if (field.allItemsAreExpanded ()) flags2 |= 0x01;
		if (field.hasHiddenLevel ()) flags2 |= 0x04;
		// Bits 0x20, 0x40 and 0x08 announce the name, caption and member property written at the
		// end of the record, in that order.
		if (property != null) flags2 |= 0x08;
		if (field.wantCompact ()) flags2 |= 0x10;
		if (name != null) flags2 |= 0x20;
		if (caption != null) flags2 |= 0x40;
		if (field.wantDataSourceOrder ()) flags2 |= 0x80;

		int flags3 = 0;
		if (field.allowDragToRow ()) flags3 |= 0x0001;
		if (field.allowDragToColumn ()) flags3 |= 0x0002;
		if (field.allowDragToPage ()) flags3 |= 0x0004;
		if (field.allowDragOff ()) flags3 |= 0x0008;
		if (field.allowDragToData ()) flags3 |= 0x0010;
		if (field.wantAllItemsShown ()) flags3 |= 0x0020;
		if (field.wantOutline ()) flags3 |= 0x0040;
		if (field.wantBlankRows ()) flags3 |= 0x0080;
		if (field.wantTopSubtotals ()) flags3 |= 0x0100;
		if (field.isServerField ()) flags3 |= 0x0200;
		if (field.isAutoShowEnabled ()) flags3 |= 0x0800;
		// Only sort type 1 sets a bit; other sort types leave 0x2000 clear.
		if (field.getSortType () == 1) flags3 |= 0x2000;
		if (field.wantTopAutoShow ()) flags3 |= 0x8000;

		int dataFill = 0;
		if (field.wantNewItemsHidden ()) dataFill |= 0x0001;
		if (field.wantNewItemsInFilter ()) dataFill |= 0x0002;
		if (field.hasMeasureFilter ()) dataFill |= 0x0004;
		if (field.allowMultipleItemsSelection ()) dataFill |= 0x0008;
		if (field.isNonAutoSortDefault ()) dataFill |= 0x0010;
		if (field.showPropertyCell ()) dataFill |= 0x0020;
		if (field.showPropertyTip ()) dataFill |= 0x0040;
		if (field.showDropDowns ()) dataFill |= 0x0080;

		out.start (285);
		// The axis is cast to a byte; codes 1, 2, 4 and 8 fit.
		out.putByte ((byte) field.getAxis ());
		out.putShort ((short) subtotals);
		out.putByte ((byte) flags2);
		// Four zero bytes always go between flags2 and flags3.
		out.putInt (0);
		out.putShort ((short) flags3);
		out.putShort ((short) dataFill);
		out.putInt (field.getItemPageCount ());
		// The rank-by index goes as it is, including a negative value that the XML leaves out.
		out.putInt (field.getAutoShowRankBy ());
		if (name != null)
			out.putXLWideString (name.toString ());
		if (caption != null)
			out.putXLWideString (caption);
		if (property != null)
			out.putXLWideString (property);
		out.write ();

		// Record 283 carries the item count ahead of the items, so the count must match the number
		// of item records written.
		int count = field.getItemTotal ();
		out.start (283);
		out.putInt (count);
		out.write ();
		for (int i = 0; i < count; ++i)
			writeItemRecord (field.getItem (i), out);
		out.start (284);
		out.write ();

		out.start (286);
		out.write ();
	}

	private void writeItemRecord (PivotItem item, RecordWriter out) throws IOException
	{
		int flags = 0;
		if (item.isHidden ()) flags |= 0x0001;
		// This bit is set when detail is hidden, the inverse of the sd attribute.
		if (!item.isShowingDetail ()) flags |= 0x0002;
		if (item.isCalculated ()) flags |= 0x0004;
		if (item.isSelected ()) flags |= 0x0008;
		if (item.getName () != null) flags |= 0x0010;
		if (item.isExpanded ()) flags |= 0x0020;
		if (item.hasChildItems ()) flags |= 0x0040;
		if (item.allowsDrilling ()) flags |= 0x0080;

		out.start (282);
		out.putByte ((byte) item.getItemIndex ());
		out.putShort ((short) flags);
		// An item without a cache item writes -1 in place of an index.
		out.putInt (item.getItemSource () != null ? item.getItemSource ().getLegacyNewIndex () : -1);
		// The caption follows only when bit 0x0010 announces it.
		if (item.getName () != null)
			out.putXLWideString (item.getName ().toString ());
		out.write ();
	}
} // PivotFieldWriter
