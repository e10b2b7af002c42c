/*
 * Fills a PivotField and its PivotItems from one of two encodings: a pivotField DOM element
 * through insertItem, or a run of binary records through readFieldRecords. Both paths first call
 * applyDefaults so that settings the input leaves out keep a known value. They then overwrite
 * settings from attributes or bit flags and create items through field.makeItem. The XML path
 * needs no record reader. The binary path reads a fixed header, optional length-prefixed strings
 * and then item records from the shared RecordReader, until an end record or the end of input.
 */
package app.pivot;

import app.sheet.RecordReader;

import app.collation.XmlParseException;
import app.collation.BiffString;
import app.collation.CorruptDataException;

import java.io.IOException;

import app.packaging.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PivotFieldReader {

	/**
	 * Cache reader given to the two-argument constructor; the one-argument constructor stores null
	 * here.
	 */
	private final PivotCacheReader2 sheetContext;
	/**
	 * Source of the records read by readFieldRecords, readFieldHeader and readItem. Only the
	 * two-argument constructor sets it, so an instance built from a PivotCacheReader can use
	 * insertItem but not readFieldRecords.
	 */
	private RecordReader reader;

	public PivotFieldReader(PivotCacheReader2 cacheReader, RecordReader reader) {
		sheetContext = cacheReader;
		this.reader = reader;
	}

	/**
	 * A reader of the pivotField elements of an xlsx table part.
	 */
	public PivotFieldReader(PivotCacheReader cacheLookup) {
		sheetContext = null;
	}

	/**
	 * Reads a pivotField element (CT_PivotField) into field: its settings, then its items, in
	 * the way PivotFieldWriter.writePivotField writes them.
	 */
	public PivotField insertItem(PivotField field, Element element) throws XmlParseException {
		// Resets every setting applyDefaults covers, so absent attributes do not leave values from
		// an earlier read. Name, axis, numFmtId, subtotal caption, unique member property, rankBy
		// and sort type are not covered and keep whatever field already held when their attributes
		// are missing.
		applyDefaults(field);
		// The xlsx defaults that differ from those of the binary header.
		field.setWantNewItemsInFilter(false);

		if (XmlUtil.hasAttribute(element, "name"))
			field.setName(new BiffString(XmlUtil.getAttribute(element, "name")));
		// An axis name that axisFromName does not recognise yields 0.
		if (XmlUtil.hasAttribute(element, "axis"))
			field.setAxis(axisFromName(XmlUtil.getAttribute(element, "axis")));
		if (XmlUtil.hasAttribute(element, "dataField"))
			field.setIsInDataArea(XmlUtil.getAttributeAsBoolean(element, "dataField"));
		if (XmlUtil.hasAttribute(element, "subtotalCaption"))
			field.setSubtotalCaption(XmlUtil.getAttribute(element, "subtotalCaption"));
		if (XmlUtil.hasAttribute(element, "uniqueMemberProperty"))
			field.setUniqueMemberProperty(XmlUtil.getAttribute(element, "uniqueMemberProperty"));
		if (XmlUtil.hasAttribute(element, "numFmtId"))
			field.setNumFmtId(XmlUtil.getAttributeAsInt(element, "numFmtId"));
		if (XmlUtil.hasAttribute(element, "itemPageCount"))
			field.setItemPageCount(XmlUtil.getAttributeAsInt(element, "itemPageCount"));
		if (XmlUtil.hasAttribute(element, "rankBy"))
			field.setAutoShowRankBy(XmlUtil.getAttributeAsInt(element, "rankBy"));
		if (XmlUtil.hasAttribute(element, "sortType")) {
			String sortType = XmlUtil.getAttribute(element, "sortType");
			// Only the two exact strings count: ascending gives 1, descending gives 2, and any
			// other value gives 0.
			field.setSortType("ascending".equals(sortType) ? 1 : "descending".equals(sortType) ? 2 : 0);
		}

		// From here each boolean attribute falls back to its own default when absent. For every
		// setter applyDefaults also calls, that fallback equals the applyDefaults value. autoShow
		// goes to setAutoShowEnabled, which applyDefaults does not call.
		field.setShowDropDowns(flag(element, "showDropDowns", true));
		field.setHasHiddenLevel(flag(element, "hiddenLevel", false));
		field.setWantCompact(flag(element, "compact", true));
		field.setAllItemsAreExpanded(flag(element, "allDrilled", false));
		field.setWantOutline(flag(element, "outline", true));
		field.setWantTopSubtotals(flag(element, "subtotalTop", true));
		field.setAllowDragToRow(flag(element, "dragToRow", true));
		field.setAllowDragToColumn(flag(element, "dragToCol", true));
		field.setAllowMultipleItemsSelection(flag(element, "multipleItemSelectionAllowed", false));
		field.setAllowDragToPage(flag(element, "dragToPage", true));
		field.setAllowDragToData(flag(element, "dragToData", true));
		field.setAllowDragOff(flag(element, "dragOff", true));
		field.setWantAllItemsShown(flag(element, "showAll", true));
		field.setWantBlankRows(flag(element, "insertBlankRow", false));
		field.setIsServerField(flag(element, "serverField", false));
		field.setAutoShowEnabled(flag(element, "autoShow", false));
		field.setWantTopAutoShow(flag(element, "topAutoShow", true));
		field.setWantNewItemsHidden(flag(element, "hideNewItems", false));
		field.setHasMeasureFilter(flag(element, "measureFilter", false));
		field.setWantNewItemsInFilter(flag(element, "includeNewItemsInFilter", false));
		field.setWantDataSourceOrder(flag(element, "dataSourceSort", false));
		field.setIsNonAutoSortDefault(flag(element, "nonAutoSortDefault", false));
		field.setWantDefaultSubtotal(flag(element, "defaultSubtotal", true));
		field.setWantSumSubtotal(flag(element, "sumSubtotal", false));
		field.setWantCountASubtotal(flag(element, "countASubtotal", false));
		field.setWantAverageSubtotal(flag(element, "avgSubtotal", false));
		field.setWantMaxSubtotal(flag(element, "maxSubtotal", false));
		field.setWantMinSubtotal(flag(element, "minSubtotal", false));
		field.setWantProductSubtotal(flag(element, "productSubtotal", false));
		field.setWantCountSubtotal(flag(element, "countSubtotal", false));
		field.setWantStdDevSubtotal(flag(element, "stdDevSubtotal", false));
		field.setWantStdDevPSubtotal(flag(element, "stdDevPSubtotal", false));
		field.setWantVarSubtotal(flag(element, "varSubtotal", false));
		field.setWantVarPSubtotal(flag(element, "varPSubtotal", false));
		field.setShowPropertyCell(flag(element, "showPropCell", false));
		field.setShowPropertyTip(flag(element, "showPropTip", false));

		// Items are read only after all field settings, one per item element under items, in node
		// list order. With no items element, no items are created here.
		Element items = XmlUtil.getChildNodeByTagName(element, "items");
		if (items != null) {
			NodeList nodes = XmlUtil.getChildNodesByTagName(items, "item");
			for (int i = 0; i < nodes.getLength(); i++)
				readXmlItem(field, (Element) nodes.item(i));
		}
		return field;
	}

	/**
	 * Returns the attribute's boolean value whenever the attribute exists, even when that value is
	 * false; only an absent attribute yields defaultValue.
	 */
	private static boolean flag(Element element, String name, boolean defaultValue) {
		return XmlUtil.hasAttribute(element, name) ? XmlUtil.getAttributeAsBoolean(element, name) : defaultValue;
	}

	// The axis code of an axis attribute: 1 rows, 2 columns, 4 pages, 8 values.
	private static short axisFromName(String name) {
		if ("axisRow".equals(name))
			return 1;
		if ("axisCol".equals(name))
			return 2;
		if ("axisPage".equals(name))
			return 4;
		if ("axisValues".equals(name))
			return 8;
		// Any other value, including an empty one, maps to 0.
		return 0;
	}

	// An item element (CT_Item): its type, cache item index and states.
	private void readXmlItem(PivotField field, Element element) throws PivotException {
		// Type is an index into PivotFieldWriter.ITEM_TYPES. The scan continues after a match, so
		// a repeated name would resolve to its later index. An absent or unmatched t leaves type
		// 0.
		int type = 0;
		if (XmlUtil.hasAttribute(element, "t")) {
			String t = XmlUtil.getAttribute(element, "t");
			for (int k = 0; k < PivotFieldWriter.ITEM_TYPES.length; k++)
				if (PivotFieldWriter.ITEM_TYPES[k].equals(t))
					type = k;
		}
		// A missing x gives index -1, which is passed to makeItem unchanged.
		int index = XmlUtil.hasAttribute(element, "x") ? XmlUtil.getAttributeAsInt(element, "x") : -1;

		PivotItem item = field.makeItem(type, index);
		if (XmlUtil.hasAttribute(element, "n"))
			item.setUserCaption(XmlUtil.getAttribute(element, "n"));
		// Defaults: sd and e are true and the other state flags false. Selection is not set on
		// this path, unlike in readItem.
		item.setIsHidden(flag(element, "h", false));
		item.setIsString(flag(element, "s", false));
		item.setIsShowingDetail(flag(element, "sd", true));
		item.setIsCalculated(flag(element, "f", false));
		item.setHasChildItems(flag(element, "c", false));
		item.setIsExpanded(flag(element, "d", false));
		item.setAllowsDrilling(flag(element, "e", true));
	}

	/**
	 * Sets the baseline both read paths start from: the boolean settings plus an item page count
	 * of 10. Name, axis, number format, captions, rank and sort type are left untouched.
	 */
	private void applyDefaults(PivotField field) {
		field.setIsInDataArea(false);
		field.setShowDropDowns(true);
		field.setHasHiddenLevel(false);
		field.setWantCompact(true);
		field.setAllItemsAreExpanded(false);
		field.setWantOutline(true);
		field.setWantTopSubtotals(true);
		field.setAllowDragToRow(true);
		field.setAllowDragToColumn(true);
		field.setAllowMultipleItemsSelection(false);
		field.setAllowDragToPage(true);
		field.setAllowDragToData(true);
		field.setAllowDragOff(true);
		field.setWantAllItemsShown(true);
		field.setWantBlankRows(false);
		field.setIsServerField(false);
		field.setAutoShowMeasure(false);
		field.setShowCalcValues(false);
		field.setWantTopAutoShow(true);
		field.setWantNewItemsHidden(false);
		field.setHasMeasureFilter(false);
		field.setWantNewItemsInFilter(false);
		field.setItemPageCount(10);
		field.setWantDataSourceOrder(false);
		field.setIsNonAutoSortDefault(false);
		field.setWantDefaultSubtotal(true);
		field.setWantSumSubtotal(false);
		field.setWantCountASubtotal(false);
		field.setWantAverageSubtotal(false);
		field.setWantMaxSubtotal(false);
		field.setWantMinSubtotal(false);
		field.setWantProductSubtotal(false);
		field.setWantCountSubtotal(false);
		field.setWantStdDevSubtotal(false);
		field.setWantStdDevPSubtotal(false);
		field.setWantVarSubtotal(false);
		field.setWantVarPSubtotal(false);
		field.setShowPropertyCell(false);
		field.setShowPropertyTip(false);
	}
	/**
	 * Reads every value of the header before applying any of them. The reader therefore ends
	 * positioned after the last optional string, whatever field holds.
	 */
	private void readFieldHeader(PivotField field, Element element) throws CorruptDataException, IOException {
		applyDefaults(field);

		// Fixed part, read in this order: axis flags, subtotal flags, a second flag byte, number
		// format id, a third flag word, a fourth flag word, item page count and autoshow rank.
		byte axisFlags = reader.getByte();
		short duFlags = reader.getShort();
		byte flags2 = reader.getByte();
		int numFmtId = reader.getInt();
		short flags3 = reader.getShort();
		short dataFill = reader.getShort();
		int itemPageCount = reader.getInt();
		int autoShowingRankBy = reader.getInt();

		// The bits 0x0001 through 0x0800 of duFlags feed, from low to high, the default, sum,
		// countA, average, max, min, product, count, stdDev, stdDevP, var and varP subtotal
		// setters at the end of this method. The setters, not the local names, give the mapping.
		boolean subfmlSum = ((duFlags & 0x0001) != 0);
		boolean noSubFmlSum = ((duFlags & 0x0002) != 0);
		boolean wantSubDefMax = ((duFlags & 0x0004) != 0);
		boolean wantSubAvg = ((duFlags & 0x0008) != 0);
		boolean wantSubMax = ((duFlags & 0x0010) != 0);
		boolean wantSubMin = ((duFlags & 0x0020) != 0);
		boolean wantSubProd = ((duFlags & 0x0040) != 0);
		boolean subCount = ((duFlags & 0x0080) != 0);
		boolean subStdDev = ((duFlags & 0x0100) != 0);
		boolean subStdDevP = ((duFlags & 0x0200) != 0);
		boolean subVar = ((duFlags & 0x0400) != 0);
		boolean subVarP = ((duFlags & 0x0800) != 0);

		boolean allItemsExpanded = ((flags2 & 0x0001) != 0);
		boolean flags2Reserved = ((flags2 & 0x0002) != 0);
		boolean hasHiddenLevel = ((flags2 & 0x0004) != 0);
		boolean containsUniquePropItem = ((flags2 & 0x0008) != 0);
		boolean compact = ((flags2 & 0x0010) != 0);
		// hasName, hasSubtotalCaption and containsUniquePropItem decide which length-prefixed
		// strings follow the fixed part.
		boolean hasName = ((flags2 & 0x0020) != 0);
		boolean hasSubtotalCaption = ((flags2 & 0x0040) != 0);
		boolean dataSourceOrder = ((flags2 & 0x0080) != 0);

		boolean dragToRow = ((flags3 & 0x0001) != 0);
		boolean dragToCol = ((flags3 & 0x0002) != 0);
		boolean dragToPage = ((flags3 & 0x0004) != 0);
		boolean dragOff = ((flags3 & 0x0008) != 0);
		boolean dragToData = ((flags3 & 0x0010) != 0);
		boolean allItemsShown = ((flags3 & 0x0020) != 0);
		boolean wantOutline = ((flags3 & 0x0040) != 0);
		boolean blanksAfterItems = ((flags3 & 0x0080) != 0);
		boolean wantSubtotals = ((flags3 & 0x0100) != 0);
		boolean serverField = ((flags3 & 0x0200) != 0);
		boolean autoShowMeasure = ((flags3 & 0x0800) != 0);
		boolean flags3Reserved = ((flags3 & 0x1000) != 0);
		boolean manualSort = ((flags3 & 0x2000) != 0);
		boolean showCalcValues = ((flags3 & 0x4000) != 0);
		boolean topNAuto = ((flags3 & 0x8000) != 0);

		boolean hideNewItems = ((dataFill & 0x0001) != 0);
		boolean newItemsInFilter = ((dataFill & 0x0002) != 0);
		boolean measureFilter = ((dataFill & 0x0004) != 0);
		boolean multSelAllow = ((dataFill & 0x0008) != 0);
		boolean nonAutoSortDefault = ((dataFill & 0x0010) != 0);
		boolean showPropertyCell = ((dataFill & 0x0020) != 0);
		boolean showPropertyTip = ((dataFill & 0x0040) != 0);
		boolean showDropDowns = ((dataFill & 0x0080) != 0);
		boolean dataFillReserved = ((dataFill & 0x0100) != 0);

		// optional strings follow the fixed part in this order: name, subtotal caption, unique member property
		if (hasName) {
			// Each string is an int length followed by readString of that length. The name is
			// stored as returned; the two caption strings become "" when readString returns null.
			int length = reader.getInt();
			field.setName(reader.readString(null, 0, length));
		}

		if (hasSubtotalCaption) {
			int length = reader.getInt();
			BiffString str2 = reader.readString(null, 0, length);
			field.setSubtotalCaption((str2 != null) ? str2.toString() : "");
		}

		if (containsUniquePropItem) {
			int length = reader.getInt();
			BiffString str3 = reader.readString(null, 0, length);
			field.setUniqueMemberProperty((str3 != null) ? str3.toString() : "");
		}

		// The lowest set axis bit wins, and the data-area flag is read from bit 0x08 on its
		// own; for example, 0x0A gives axis 2 and the data area.
		field.setAxis(axisFromFlags(axisFlags));
		field.setIsInDataArea((axisFlags & 0x08) != 0);

		field.setShowDropDowns(showDropDowns);
		field.setHasHiddenLevel(hasHiddenLevel);
		field.setWantCompact(compact);
		field.setAllItemsAreExpanded(allItemsExpanded);

		field.setNumFmtId(numFmtId);

		field.setWantOutline(wantOutline);
		// Top subtotals follow flags3 bit 0x0100.
		field.setWantTopSubtotals(wantSubtotals);

		field.setAllowDragToRow(dragToRow);
		field.setAllowDragToColumn(dragToCol);
		field.setAllowMultipleItemsSelection(multSelAllow);
		field.setAllowDragToPage(dragToPage);
		field.setAllowDragToData(dragToData);
		field.setAllowDragOff(dragOff);

		field.setWantAllItemsShown(allItemsShown);
		field.setWantBlankRows(blanksAfterItems);
		field.setIsServerField(serverField);
		// flags3 bit 0x0800 feeds setAutoShowEnabled, the same setter the XML autoShow attribute
		// uses.
		field.setAutoShowEnabled(autoShowMeasure);
		field.setShowCalcValues(showCalcValues);
		field.setWantTopAutoShow(topNAuto);
		field.setWantNewItemsHidden(hideNewItems);
		field.setHasMeasureFilter(measureFilter);
		field.setWantNewItemsInFilter(newItemsInFilter);
		// Replaces the default page count of 10 with the stored value, even when that value is 0.
		field.setItemPageCount(itemPageCount);

		// Sort type comes only from flags3 bit 0x2000: set gives 1 and clear gives 0. The value 2,
		// which the XML path gives for descending, never arises here.
		field.setSortType((manualSort ? 1 : 0));
		field.setWantDataSourceOrder(dataSourceOrder);

		field.setIsNonAutoSortDefault(nonAutoSortDefault);
		field.setAutoShowRankBy(autoShowingRankBy);

		field.setWantDefaultSubtotal(subfmlSum);
		field.setWantSumSubtotal(noSubFmlSum);
		field.setWantCountASubtotal(wantSubDefMax);
		field.setWantAverageSubtotal(wantSubAvg);
		field.setWantMaxSubtotal(wantSubMax);
		field.setWantMinSubtotal(wantSubMin);
		field.setWantProductSubtotal(wantSubProd);
		field.setWantCountSubtotal(subCount);
		field.setWantStdDevSubtotal(subStdDev);
		field.setWantStdDevPSubtotal(subStdDevP);
		field.setWantVarSubtotal(subVar);
		field.setWantVarPSubtotal(subVarP);

		field.setShowPropertyCell(showPropertyCell);
		field.setShowPropertyTip(showPropertyTip);
	}

	// maps the axis bit flags to the first axis value that is set, 0 if none
	private short axisFromFlags(int n) {
		// Bits are tested from low to high, so 0x06 returns 2 even though the page bit 0x04 is
		// also set.
		if ((n & 0x1) != 0)
			return 1;
		else if ((n & 0x2) != 0)
			return 2;
		else if ((n & 0x4) != 0)
			return 4;
		else if ((n & 0x8) != 0)
			return 8;
		else
			return 0;
	}

	/**
	 * Reads one field: the header first, then records until record 286 or until getRecordID
	 * reports -1, returning the same field object in both cases. It needs an instance built with a
	 * RecordReader.
	 */
	protected PivotField readFieldRecords(PivotField field, Element element) throws XmlParseException, IOException {

		readFieldHeader(field, element);

		// Item count announced by record 283. It stays 0 if that record never arrives before 284.
		int itemCount = 0;
		while (true) {
			reader.readRecord();
			int recID = reader.getRecordID();
			// no more records
			if (recID == -1)
				return field;

			switch (recID) {
			// Records 281 and 460 are consumed by readRecord and otherwise ignored.
			case 281:
			case 460:
				// skipped
				break;
			case 282:
				readItem(field);
				break;
			case 283:
				// Example: a 283 record carrying 3, then three 282 records, then 284 passes only
				// if field.getItemTotal() returns 3 at that point.
				itemCount = reader.getInt();
				break;
			case 284:
				// A mismatch throws AssertionError. That is an Error, so handlers that catch
				// XmlParseException or IOException do not catch it.
				if (itemCount != field.getItemTotal())
					throw new AssertionError();
				break;
			case 286:
				// end of this field's records
				return field;
			case 459:
				readPageItem(field);
				break;
			default:
				// Any other record id goes to dumpRecord, and the loop continues.
				reader.dumpRecord(recID);
			}
		}
	}

	/**
	 * Decodes one item record: a type byte, a flag word and a cache index, followed by a
	 * length-prefixed user caption when bit 0x0010 is set.
	 */
	private void readItem(PivotField field) throws CorruptDataException, IOException, PivotException {

		byte itemType = reader.getByte();
		short flags = reader.getShort();
		int index = reader.getInt(); // item index

		boolean isHidden = ((flags & 0x0001) != 0);
		boolean detailHidden = ((flags & 0x0002) != 0);
		boolean isCalculated = ((flags & 0x0004) != 0);
		boolean isSelected = ((flags & 0x0008) != 0);
		boolean hasUserName = ((flags & 0x0010) != 0);
		boolean isExpanded = ((flags & 0x0020) != 0);
		boolean hasChildItems = ((flags & 0x0040) != 0);
		boolean isDrillable = ((flags & 0x0080) != 0);
		boolean flagsReserved = ((flags & 0x0100) != 0);

		if (index == 447)
			index += 0;

		// The type byte is passed to makeItem unchanged.
		PivotItem item = field.makeItem(itemType, index);
		if (hasUserName) {
			int length = reader.getInt();
			BiffString str = reader.readString(null, 0, length);
			item.setUserCaption((str != null) ? str.toString() : "");
		}

		item.setIsHidden(isHidden);
		// Binary items are always marked as strings, whereas the XML path reads s and defaults to
		// false.
		item.setIsString(true);
		// Bit 0x0002 means detail is hidden, so it is inverted: a clear bit gives showing detail
		// true, the same as the XML sd default.
		item.setIsShowingDetail(detailHidden == false);
		item.setIsCalculated(isCalculated);
		item.setIsSelected(isSelected);
		item.setHasChildItems(hasChildItems);
		item.setIsExpanded(isExpanded);
		item.setAllowsDrilling(isDrillable);
	}

	private void readPageItem(PivotField field) throws CorruptDataException, IOException {
		if (1 == 0)
			throw new AssertionError();
	}
}
