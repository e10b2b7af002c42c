/*
 * Turns one pivot table definition XML element into the state of a PivotRangeImpl that the caller
 * supplies. read first applies defaults and the top-level attributes, resolving the cache by
 * cacheId through the shared PivotCacheReader, and returns null if that lookup fails. It then
 * visits each optional child section in a fixed order: location, pivot fields, row fields and
 * items, column fields and items, page fields, data fields, formats, conditional formats and table
 * style, and ends with finishRead. The list readers require a count attribute, walk the matching
 * child elements and resolve numeric field indexes against fields already added to the range,
 * throwing CorruptDataException when data is missing or cannot be resolved. Styles supply
 * differential formats and number formats, and the worksheet scopes conditional formats.
 */
package app.pivot;

import app.packaging.XmlUtil;

import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;

import app.sheet.BaseReader;
import app.sheet.CellFormatRecord;
import app.sheet.CellRange2;
import app.sheet.SheetScope;
import app.sheet.Worksheet;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one pivot table definition element into a PivotRangeImpl: its attributes, location, field
 * lists, item lines, formats, conditional formats and table style.
 */
public class PivotTableReader {

	/**
	 * Resolves the cacheId attribute to a PivotCache and is handed on to each PivotFieldReader
	 * created for the pivotFields section.
	 */
	private final PivotCacheReader cacheLookup;
	/**
	 * Source of differential format records (dxfId) and of number format strings (numFmtId) for
	 * formats and data fields.
	 */
	private final BaseReader styles;
	
	/**
	 * Used only to build the SheetScope attached to each conditional format rule.
	 */
	private final Worksheet worksheet;

	/**
	 * Stores the three collaborators; the reader holds no per-table state, so one instance can
	 * read several definitions on the same worksheet.
	 */
	public PivotTableReader(final BaseReader styles, final Worksheet worksheet, final PivotCacheReader cacheLookup) {
		this.styles = styles;
		this.cacheLookup = cacheLookup;
		this.worksheet = worksheet;
	}

	/**
	 * Fills pivotRange in place and returns that same object, or null when the cacheId attribute
	 * names a cache that cacheLookup does not know.
	 */
	public PivotRangeImpl read(final PivotRangeImpl pivotRange, final Element element)
			throws XmlParseException, IOException {
		
		// A failed cache lookup stops the read before any child section is parsed, so the range
		// then holds only defaults and top-level attributes.
		if (!readAttributes(pivotRange, element))
			return null;
		
		Element child;
		child = XmlUtil.getChildNodeByTagName(element, "location");
		if (child != null)
			readLocation(pivotRange, child);

		// Pivot fields are read before the row, column, page and data sections, because those
		// sections look fields up by index in the range.
		child = XmlUtil.getChildNodeByTagName(element, "pivotFields");
		if (child != null)
			readPivotFields(pivotRange, child);

		// Each axis has its field list read before its item lines, since readItems asks the axis
		// list for the field at each position.
		child = XmlUtil.getChildNodeByTagName(element, "rowFields");
		if (child != null)
			readFields(true, pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "rowItems");
		if (child != null)
			readItems(true, pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "colFields");
		if (child != null)
			readFields(false, pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "colItems");
		if (child != null)
			readItems(false, pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "pageFields");
		if (child != null)
			readPageFields(pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "dataFields");
		if (child != null)
			readDataFields(pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "formats");
		if (child != null)
			readFormats(pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "conditionalFormats");
		if (child != null)
			readConditionalFormats (pivotRange, child);

		child = XmlUtil.getChildNodeByTagName(element, "pivotTableStyleInfo");
		if (child != null)
			readTableStyle(pivotRange, child);

		// Runs after every section has been applied, so it sees the fully populated range.
		pivotRange.finishRead();

		return pivotRange;
	}

	/**
	 * Only the style name is taken from pivotTableStyleInfo; the element's other attributes are
	 * not read here.
	 */
	private void readTableStyle(final PivotRangeImpl pivotRange, final Element element) {
		if (XmlUtil.hasAttribute(element, "name"))
			pivotRange.setTableStyle(new BiffString(XmlUtil.getAttribute(element, "name")));
	}

	/**
	 * Returns false only when cacheId is present and the lookup returns null; a missing cacheId
	 * leaves the cache unset and still returns true.
	 */
	private boolean readAttributes(final PivotRangeImpl pivotRange, final Element element)
			throws XmlParseException, IOException {
		// Defaults go in first so that any attribute absent from the element keeps its default
		// value rather than an earlier one.
		applyDefaults(pivotRange);
		
		boolean success = true;
		
		// The RW view is needed only for autoFormatId, which is set through it rather than through
		// pivotRange itself.
		final PivotRangeImpl.RWPivotRangeImpl rangeImpl = pivotRange.getRWPivotRangeImpl();
		
		if (XmlUtil.hasAttribute(element, "name"))
			pivotRange.setName(XmlUtil.getAttribute(element, "name"));
		
		// Reading continues after a failed lookup, so the remaining attributes are still applied
		// even though read will return null.
		if (XmlUtil.hasAttribute(element, "cacheId")) {
			final PivotCache cache = cacheLookup.getCache(XmlUtil.getAttributeAsInt(element, "cacheId"));
			success = cache != null;
			if (success)
				pivotRange.setCache(cache);
		}
		
		if (XmlUtil.hasAttribute(element, "dataOnRows"))
			pivotRange.setIsDataOnRows(XmlUtil.getAttributeAsBoolean(element, "dataOnRows"));
		
		if (XmlUtil.hasAttribute(element, "dataPosition"))
			pivotRange.setDataPosition(XmlUtil.getAttributeAsInt(element, "dataPosition"));
		
		if (XmlUtil.hasAttribute(element, "autoFormatId"))
			rangeImpl.setAutoFormat((short) XmlUtil.getAttributeAsInt(element, "autoFormatId"));
		
		if (XmlUtil.hasAttribute(element, "applyNumberFormats"))
			pivotRange.setApplyNumberFormats(XmlUtil.getAttributeAsBoolean(element, "applyNumberFormats"));
		
		if (XmlUtil.hasAttribute(element, "applyBorderFormats"))
			pivotRange.setApplyBorderFormats(XmlUtil.getAttributeAsBoolean(element, "applyBorderFormats"));
		
		if (XmlUtil.hasAttribute(element, "applyFontFormats"))
			pivotRange.setApplyFontFormats(XmlUtil.getAttributeAsBoolean(element, "applyFontFormats"));
		
		if (XmlUtil.hasAttribute(element, "applyPatternFormats"))
			pivotRange.setApplyPatternFormats(XmlUtil.getAttributeAsBoolean(element, "applyPatternFormats"));
		
		if (XmlUtil.hasAttribute(element, "applyAlignmentFormats"))
			pivotRange.setApplyAlignmentFormats(XmlUtil.getAttributeAsBoolean(element, "applyAlignmentFormats"));
		
		if (XmlUtil.hasAttribute(element, "applyWidthHeightFormats"))
			pivotRange.setApplyWidthHeightFormats(XmlUtil.getAttributeAsBoolean(element, "applyWidthHeightFormats"));
		
		if (XmlUtil.hasAttribute(element, "dataCaption"))
			pivotRange.setDataCaption(XmlUtil.getAttribute(element, "dataCaption"));
		
		if (XmlUtil.hasAttribute(element, "grandTotalCaption"))
			pivotRange.setGrandTotalCaption(XmlUtil.getAttribute(element, "grandTotalCaption"));
		
		if (XmlUtil.hasAttribute(element, "errorCaption"))
			pivotRange.setErrorCaption(XmlUtil.getAttribute(element, "errorCaption"));
		
		if (XmlUtil.hasAttribute(element, "showError"))
			pivotRange.setUseErrorCaption(XmlUtil.getAttributeAsBoolean(element, "showError"));
		
		if (XmlUtil.hasAttribute(element, "missingCaption"))
			pivotRange.setMissingCaption(XmlUtil.getAttribute(element, "missingCaption"));
		
		if (XmlUtil.hasAttribute(element, "showMissing"))
			pivotRange.setUseMissingCaption(XmlUtil.getAttributeAsBoolean(element, "showMissing"));
		
		if (XmlUtil.hasAttribute(element, "pageStyle"))
			pivotRange.setPageStyle(XmlUtil.getAttribute(element, "pageStyle"));
		
		if (XmlUtil.hasAttribute(element, "pivotTableStyle"))
			pivotRange.setPivotRangeStyle(XmlUtil.getAttribute(element, "pivotTableStyle"));
		
		if (XmlUtil.hasAttribute(element, "vacatedStyle"))
			pivotRange.setVacatedStyle(XmlUtil.getAttribute(element, "vacatedStyle"));
		
		if (XmlUtil.hasAttribute(element, "tag"))
			pivotRange.setTag(XmlUtil.getAttribute(element, "tag"));
		
		if (XmlUtil.hasAttribute(element, "updatedVersion"))
			pivotRange.setUpdatedVersion(XmlUtil.getAttributeAsInt(element, "updatedVersion"));
		
		if (XmlUtil.hasAttribute(element, "minRefreshableVersion"))
			pivotRange.setMinRefreshableVersion(XmlUtil.getAttributeAsInt(element, "minRefreshableVersion"));
		
		if (XmlUtil.hasAttribute(element, "showItems"))
			pivotRange.setShowItems(XmlUtil.getAttributeAsBoolean(element, "showItems"));
		
		if (XmlUtil.hasAttribute(element, "disableFieldList"))
			pivotRange.setIsFieldListDisabled(XmlUtil.getAttributeAsBoolean(element, "disableFieldList"));
		
		if (XmlUtil.hasAttribute(element, "showMultipleLabel"))
			pivotRange.setWantShowMultipleLabel(XmlUtil.getAttributeAsBoolean(element, "showMultipleLabel"));
		
		if (XmlUtil.hasAttribute(element, "showDataDropDown"))
			pivotRange.setShowDataDropDown(XmlUtil.getAttributeAsBoolean(element, "showDataDropDown"));
		
		if (XmlUtil.hasAttribute(element, "showDrill"))
			pivotRange.setShowDrill(XmlUtil.getAttributeAsBoolean(element, "showDrill"));
		
		if (XmlUtil.hasAttribute(element, "printDrill"))
			pivotRange.setPrintDrill(XmlUtil.getAttributeAsBoolean(element, "printDrill"));
		
		if (XmlUtil.hasAttribute(element, "showMemberPropertyTips"))
			pivotRange.setShowMemberPropertyTips(XmlUtil.getAttributeAsBoolean(element, "showMemberPropertyTips"));
		
		if (XmlUtil.hasAttribute(element, "showDataTips"))
			pivotRange.setShowDataTips(XmlUtil.getAttributeAsBoolean(element, "showDataTips"));
		
		if (XmlUtil.hasAttribute(element, "enableWizard"))
			pivotRange.setEnableWizard(XmlUtil.getAttributeAsBoolean(element, "enableWizard"));
		
		if (XmlUtil.hasAttribute(element, "enableDrill"))
			pivotRange.setIsDrillingEnabled(XmlUtil.getAttributeAsBoolean(element, "enableDrill"));
		
		if (XmlUtil.hasAttribute(element, "enableFieldProperties"))
			pivotRange.setFieldPropertiesEnabled(XmlUtil.getAttributeAsBoolean(element, "enableFieldProperties"));
		
		if (XmlUtil.hasAttribute(element, "preserveFormatting"))
			pivotRange.setPreserveFormatting(XmlUtil.getAttributeAsBoolean(element, "preserveFormatting"));

		if (XmlUtil.hasAttribute(element, "useAutoFormatting"))
			pivotRange.setUseAutoFormatting(XmlUtil.getAttributeAsBoolean(element, "useAutoFormatting"));
		
		// pageWrap is stored as the number of pages per row.
		if (XmlUtil.hasAttribute(element, "pageWrap"))
			pivotRange.setPagesPerRow(XmlUtil.getAttributeAsInt(element, "pageWrap"));
		
		if (XmlUtil.hasAttribute(element, "pageOverThenDown"))
			pivotRange.setPageOverThenDown(XmlUtil.getAttributeAsBoolean(element, "pageOverThenDown"));
		
		if (XmlUtil.hasAttribute(element, "subtotalHiddenItems"))
			pivotRange.setSubtotalHiddenItems(XmlUtil.getAttributeAsBoolean(element, "subtotalHiddenItems"));
		
		if (XmlUtil.hasAttribute(element, "rowGrandTotals"))
			pivotRange.setWantRowGrandTotals(XmlUtil.getAttributeAsBoolean(element, "rowGrandTotals"));
		
		if (XmlUtil.hasAttribute(element, "colGrandTotals"))
			pivotRange.setWantColumnGrandTotals(XmlUtil.getAttributeAsBoolean(element, "colGrandTotals"));
		
		if (XmlUtil.hasAttribute(element, "fieldPrintTitles"))
			pivotRange.setWantFieldPrintTitles(XmlUtil.getAttributeAsBoolean(element, "fieldPrintTitles"));
		
		if (XmlUtil.hasAttribute(element, "itemPrintTitles"))
			pivotRange.setWantItemPrintTitles(XmlUtil.getAttributeAsBoolean(element, "itemPrintTitles"));
		
		if (XmlUtil.hasAttribute(element, "mergeItem"))
			pivotRange.setWantMergedItems(XmlUtil.getAttributeAsBoolean(element, "mergeItem"));
		
		if (XmlUtil.hasAttribute(element, "showDropZones"))
			pivotRange.setShowDropZones(XmlUtil.getAttributeAsBoolean(element, "showDropZones"));
		
		if (XmlUtil.hasAttribute(element, "createdVersion"))
			pivotRange.setCreatedVersion(XmlUtil.getAttributeAsInt(element, "createdVersion"));
		
		if (XmlUtil.hasAttribute(element, "indent"))
			pivotRange.setIndentLevel(XmlUtil.getAttributeAsInt(element, "indent"));
		
		if (XmlUtil.hasAttribute(element, "showEmptyRow"))
			pivotRange.setShowEmptyRow(XmlUtil.getAttributeAsBoolean(element, "showEmptyRow"));
		
		if (XmlUtil.hasAttribute(element, "showEmptyCol"))
			pivotRange.setShowEmptyColumn(XmlUtil.getAttributeAsBoolean(element, "showEmptyCol"));
		
		if (XmlUtil.hasAttribute(element, "showHeaders"))
			pivotRange.setShowHeaders(XmlUtil.getAttributeAsBoolean(element, "showHeaders"));
		
		if (XmlUtil.hasAttribute(element, "compact"))
			pivotRange.setWantCompact(XmlUtil.getAttributeAsBoolean(element, "compact"));
		
		if (XmlUtil.hasAttribute(element, "outline"))
			pivotRange.setWantOutline(XmlUtil.getAttributeAsBoolean(element, "outline"));
		
		if (XmlUtil.hasAttribute(element, "outlineData"))
			pivotRange.setWantOutlineData(XmlUtil.getAttributeAsBoolean(element, "outlineData"));
		
		if (XmlUtil.hasAttribute(element, "compactData"))
			pivotRange.setWantCompactData(XmlUtil.getAttributeAsBoolean(element, "compactData"));
		
		if (XmlUtil.hasAttribute(element, "published"))
			pivotRange.setIsPublished(XmlUtil.getAttributeAsBoolean(element, "published"));
		
		if (XmlUtil.hasAttribute(element, "gridDropZones"))
			pivotRange.setWantInGridDropZones(XmlUtil.getAttributeAsBoolean(element, "gridDropZones"));
		
		if (XmlUtil.hasAttribute(element, "immersive"))
			pivotRange.setWantImmersiveUI(XmlUtil.getAttributeAsBoolean(element, "immersive"));
		
		if (XmlUtil.hasAttribute(element, "multipleFieldFilters"))
			pivotRange.setAllowMultipleFieldFilters(XmlUtil.getAttributeAsBoolean(element, "multipleFieldFilters"));
		
		if (XmlUtil.hasAttribute(element, "chartFormat"))
			pivotRange.setChartFormat(XmlUtil.getAttributeAsInt(element, "chartFormat"));
		
		if (XmlUtil.hasAttribute(element, "rowHeaderCaption"))
			pivotRange.setRowHeaderCaption(XmlUtil.getAttribute(element, "rowHeaderCaption"));
		
		if (XmlUtil.hasAttribute(element, "colHeaderCaption"))
			pivotRange.setColumnHeaderCaption(XmlUtil.getAttribute(element, "colHeaderCaption"));
		
		if (XmlUtil.hasAttribute(element, "fieldListSortAscending"))
			pivotRange.setIsFieldListSortAscending(XmlUtil.getAttributeAsBoolean(element, "fieldListSortAscending"));
		
		if (XmlUtil.hasAttribute(element, "customListSort"))
			pivotRange.setAllowCustomSorting(XmlUtil.getAttributeAsBoolean(element, "customListSort"));

		return success;
	}

	/**
	 * Sets the values these flags take when the element omits them; all are booleans except the
	 * indent level of 1. Captions, versions, pageWrap, chartFormat and dataPosition have no
	 * default here and stay as they were unless their attribute is present.
	 */
	private void applyDefaults(final PivotRangeImpl pivotRange) {
		pivotRange.setIsDataOnRows(false);
		pivotRange.setUseErrorCaption(false);
		pivotRange.setUseMissingCaption(true);
		pivotRange.setShowItems(true);
		pivotRange.setIsFieldListDisabled(false);
		pivotRange.setWantShowMultipleLabel(true);
		pivotRange.setShowDataDropDown(true);
		pivotRange.setShowDrill(true);
		pivotRange.setPrintDrill(false);
		pivotRange.setShowMemberPropertyTips(true);
		pivotRange.setShowDataTips(true);
		pivotRange.setEnableWizard(true);
		pivotRange.setIsDrillingEnabled(true);
		pivotRange.setFieldPropertiesEnabled(true);
		pivotRange.setPreserveFormatting(true);
		pivotRange.setUseAutoFormatting(false);
		pivotRange.setPageOverThenDown(false);
		pivotRange.setSubtotalHiddenItems(false);
		pivotRange.setWantRowGrandTotals(true);
		pivotRange.setWantColumnGrandTotals(true);
		pivotRange.setWantFieldPrintTitles(false);
		pivotRange.setWantItemPrintTitles(false);
		pivotRange.setWantMergedItems(false);
		pivotRange.setShowDropZones(true);
		pivotRange.setIndentLevel(1);
		pivotRange.setShowEmptyRow(false);
		pivotRange.setShowEmptyColumn(false);
		pivotRange.setShowHeaders(true);
		pivotRange.setWantCompact(true);
		pivotRange.setWantOutline(false);
		pivotRange.setWantOutlineData(false);
		pivotRange.setWantCompactData(true);
		pivotRange.setIsPublished(false);
		pivotRange.setWantInGridDropZones(false);
		pivotRange.setWantImmersiveUI(true);
		pivotRange.setAllowMultipleFieldFilters(true);
		pivotRange.setIsFieldListSortAscending(false);
		pivotRange.setAllowCustomSorting(true);
	}

	/**
	 * Reads the table's area and the offsets of its header and data inside that area.
	 */
	private void readLocation(final PivotRangeImpl addTo, final Element element)
			throws XmlParseException, IOException {
		
		if (XmlUtil.hasAttribute(element, "ref")) {
			final String ref = XmlUtil.getAttribute(element, "ref");
			
			// The ref text is parsed into a range, and its four corners are copied into a new
			// CellRange2 that the range keeps.
			final CellRefParser parser = new CellRefParser();
			CellRange2 range = parser.getArea(ref);
			addTo.setLocation(new CellRange2(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()));
		}
		
		if (XmlUtil.hasAttribute(element, "firstHeaderRow"))
			addTo.setFirstHeaderRow(XmlUtil.getAttributeAsInt(element, "firstHeaderRow"));
		
		// firstDataRow and firstDataCol are offsets added to the first row and column of
		// getBounds(); for bounds starting at row 4 and column 1, firstDataRow 2 and firstDataCol
		// 1 give data row 6 and data column 2.
		if (XmlUtil.hasAttribute(element, "firstDataRow"))
			addTo.setDataRow(addTo.getBounds().getRow1() + XmlUtil.getAttributeAsInt(element, "firstDataRow"));
		
		if (XmlUtil.hasAttribute(element, "firstDataCol"))
			addTo.setDataCol(addTo.getBounds().getCol1() + XmlUtil.getAttributeAsInt(element, "firstDataCol"));
		
		if (XmlUtil.hasAttribute(element, "rowPageCount"))
			addTo.setRowPageCount(XmlUtil.getAttributeAsInt(element, "rowPageCount"));
		
		if (XmlUtil.hasAttribute(element, "colPageCount"))
			addTo.setColumnPageCount(XmlUtil.getAttributeAsInt(element, "colPageCount"));
	}

	/**
	 * Builds one field per pivotField element, in document order, so a field's index in the range
	 * is its position in this list.
	 */
	private void readPivotFields(final PivotRangeImpl addTo, final Element element)
		throws XmlParseException, IOException {
		
		// A missing count stays at -1 and is rejected as corrupt, so the attribute is required.
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "pivotField");
		
		// One PivotFieldReader serves every field in this section and shares the cache lookup with
		// this reader.
		final PivotFieldReader reader = new PivotFieldReader(cacheLookup);
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			// makeField creates the next field on the range, and the reader then fills it from the
			// element.
			reader.insertItem(addTo.makeField(), child);
		}
		
		// A count that disagrees with the number of fields the range reports raises
		// AssertionError, an Error rather than a checked exception.
		if (count != addTo.getItemZoneCount())
			throw new AssertionError();
	}

	/**
	 * Appends the fields named by the field elements to the row area when isRowFields is true,
	 * otherwise to the column area.
	 */
	private void readFields(final boolean isRowFields, final PivotRangeImpl addTo, final Element element)
			throws CorruptDataException, IOException {
		
		final AxisFieldList fieldsRef = isRowFields ? addTo.getRowArea() : addTo.getColumnArea();
		
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "field");
		
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			FieldRef field = null;
			
			// A field element with no x attribute refers to index 0.
			int x = 0;
			if (XmlUtil.hasAttribute(child, "x"))
				x = XmlUtil.getAttributeAsInt(child, "x");
			
			// an index of -2 refers to the data field
			if (x == -2)
				field = addTo.getDataField();
			else
				field = addTo.getFieldAt(x);
			
			// An index that resolves to no field, for example one past the last pivot field, is
			// reported as corrupt data.
			if (field == null)
				throw new CorruptDataException();
			
			// Only real pivot fields mark their source field as used; the data field is added
			// without that step.
			if (field instanceof PivotField)
				((PivotField) field).getSourceField().setUsed(true);
			
			fieldsRef.add(field);
		}
		
		// The check uses the list's own field count after all additions, so fields already in the
		// list count toward it as well.
		if (count != fieldsRef.getFieldCount2())
			throw new AssertionError();
	}

	/**
	 * Builds one line item per i element on the row or column axis and fills its cells from the
	 * nested x elements.
	 */
	private void readItems(final boolean isRowFields, final PivotRangeImpl addTo, final Element element)
			throws CorruptDataException, IOException {
		
		final AxisFieldList fieldsRef = isRowFields ? addTo.getRowArea() : addTo.getColumnArea();
		
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		// Declared outside the loop, so an i element without a t attribute keeps the type of the
		// previous one; the first such element gets 0.
		short areaType = 0;
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "i");
		
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			if (XmlUtil.hasAttribute(child, "t"))
				areaType = parseFunction(XmlUtil.getAttribute(child, "t"));
			
			int repeated = 0;
			int fieldIndex = 0;
			int firstIndex = 0;
			
			// r sets both the repeated count and the first position written: with r=2 and two x
			// children, cells are set at positions 2 and 3, each paired with the axis field at
			// that position.
			if (XmlUtil.hasAttribute(child, "r"))
				repeated = firstIndex = XmlUtil.getAttributeAsInt(child, "r");
			
			// The i attribute is stored as the line's data field index and defaults to 0.
			if (XmlUtil.hasAttribute(child, "i"))
				fieldIndex = XmlUtil.getAttributeAsInt(child, "i");
			
			final LineItem line = fieldsRef.makeLineItem(areaType);
			
			line.setRepeatedItemsCount(repeated);
			line.setDataFieldIndex(fieldIndex);
			
			final NodeList elements = XmlUtil.getChildNodesByTagName(child, "x");
			
			int element2 = 0;
			while (element2 < elements.getLength()) {
				final Element child2 = (Element) elements.item(element2++);
				
				// An x element with no v attribute stores 0.
				int x = 0;
				
				if (XmlUtil.hasAttribute(child2, "v"))
					x = XmlUtil.getAttributeAsInt(child2, "v");
				
				// the marker value 1048832 is stored as -5
				if (x == 1048832)
					x = -5;
				
				// Positions advance one per x element, so the field passed is the one at the same
				// position in the axis list.
				line.setElement(firstIndex, x, fieldsRef.getField2(firstIndex));
				
				++firstIndex;
			}
		}
	}

	/**
	 * Maps the t attribute of an item line to a short code, ignoring case; null and unrecognised
	 * text both give 0, the same as "data".
	 */
	private short parseFunction(final String input) {
		if (input != null) {
			if (input.equalsIgnoreCase("data"))
				return 0;
			if (input.equalsIgnoreCase("default"))
				return 1;
			if (input.equalsIgnoreCase("sum"))
				return 2;
			if (input.equalsIgnoreCase("countA"))
				return 3;
			if (input.equalsIgnoreCase("avg"))
				return 4;
			if (input.equalsIgnoreCase("max"))
				return 5;
			if (input.equalsIgnoreCase("min"))
				return 6;
			if (input.equalsIgnoreCase("product"))
				return 7;
			if (input.equalsIgnoreCase("count"))
				return 8;
			if (input.equalsIgnoreCase("stdDev"))
				return 9;
			if (input.equalsIgnoreCase("stdDevP"))
				return 10;
			if (input.equalsIgnoreCase("var"))
				return 11;
			if (input.equalsIgnoreCase("varP"))
				return 12;
			if (input.equalsIgnoreCase("grand"))
				return 13;
			if (input.equalsIgnoreCase("blank"))
				return 14;
		}
		
		return 0;
	}

	/**
	 * Adds each pageField's field to the page area and copies its item, hierarchy, name and
	 * caption onto that field.
	 */
	private void readPageFields(final PivotRangeImpl addTo, final Element element)
			throws CorruptDataException, IOException,
			PivotException {
		
		final PageFieldList pageFields = addTo.getPageArea();
		
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "pageField");
		
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			PivotField field = null;
			int itemIndex = -1;
			int hierarchyIndex = -1;
			String pageName = null;
			String caption = null;
			
			if (XmlUtil.hasAttribute(child, "fld")) {
				if (field != null)
					throw new AssertionError();
				
				// fld is a field index and its result is cast to PivotField; the field is added to
				// the page area before the other attributes are read.
				field = (PivotField) addTo.getPivotField(XmlUtil.getAttributeAsInt(child, "fld"));
				
				pageFields.add(field);
			}
			
			if (XmlUtil.hasAttribute(child, "item"))
				itemIndex = XmlUtil.getAttributeAsInt(child, "item");
			
			if (XmlUtil.hasAttribute(child, "hier"))
				hierarchyIndex = XmlUtil.getAttributeAsInt(child, "hier");
			
			if (XmlUtil.hasAttribute(child, "name"))
				pageName = XmlUtil.getAttribute(child, "name");
			
			if (XmlUtil.hasAttribute(child, "cap"))
				caption = XmlUtil.getAttribute(child, "cap");
			
			// A pageField with no fld attribute is rejected as corrupt.
			if (field == null)
				throw new CorruptDataException();
			
			// item and hier are applied only when present and non-negative, so -1 stands for
			// absent.
			if (itemIndex >= 0)
				field.setLegacyItemIndex(itemIndex);
			
			if (hierarchyIndex >= 0)
				field.setPageHierarchyIndex(hierarchyIndex);
			
			// name and cap are applied only when the attribute exists; an empty string still
			// counts as present.
			if (pageName != null)
				field.setPageName(pageName);
			
			if (caption != null)
				field.setPageCaption(caption);
		}
		
		if (count != pageFields.getFieldCount2())
			throw new AssertionError();
	}

	/**
	 * Creates one format rule for every pivotArea under every format element, pairing each area
	 * with that format's differential format.
	 */
	private void readFormats(final PivotRangeImpl addTo, final Element element)
			throws XmlParseException, IOException {
		
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "format");
		
		final PivotViewReader reader = new PivotViewReader();
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			// Without a dxfId the rules are created with a null format.
			CellFormatRecord format = null;
			
			if (XmlUtil.hasAttribute(child, "dxfId")) {
				final int index = XmlUtil.getAttributeAsInt(child, "dxfId");
				format = styles.getDxf(index);
			}
			
			// Several pivotArea children of one format share the same CellFormatRecord object
			// across their rules.
			final NodeList children = XmlUtil.getChildNodesByTagName(child, "pivotArea");
			int child2 = 0;
			while (child2 < children.getLength()) {
				final Element child3 = (Element) children.item(child2++);
				
				final PivotArea pivotArea = addTo.makePivotArea();
				
				reader.readPivotArea(pivotArea, child3);
				
				addTo.createFormatRule(format, pivotArea);
			}
		}
	}

    /**
     * Creates a scoped format rule for each pivotArea of each conditionalFormat, then copies the
     * priority, scope and type attributes onto the last rule created.
     */
    private void readConditionalFormats(PivotRangeImpl addTo, Element element)
        throws XmlParseException, IOException
    {
    	int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "conditionalFormat");
		
		final PivotViewReader reader = new PivotViewReader();
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			// A fresh SheetScope on this worksheet is made per conditionalFormat and shared by all
			// of its pivot areas.
			SheetScope scope = new SheetScope(worksheet);
			
			// Defaults when attributes are absent: selection scope, no top-N type and priority 0.
			PivotScope scope_pivot = PivotScope.selection;
			PivotTopNType topn_type = PivotTopNType.none;
			int priority = 0;
			
			
			// The scope and type attributes are turned into values with valueOf, so their text
			// must match a constant name exactly.
			if (XmlUtil.hasAttribute(child, "scope"))
				scope_pivot = PivotScope.valueOf(XmlUtil.getAttribute(child, "scope"));
			
			if (XmlUtil.hasAttribute(child, "priority"))
				priority = XmlUtil.getAttributeAsInt(child, "priority");
			
			if (XmlUtil.hasAttribute(child, "type"))
				topn_type = PivotTopNType.valueOf(XmlUtil.getAttribute(child, "type"));
			
			// Pivot areas sit one level deeper here than in formats, inside a pivotAreas wrapper
			// element.
			Element pivotAreasElement = XmlUtil.getChildNodeByTagName(child, "pivotAreas");
			
			if (pivotAreasElement != null)
			{
				final NodeList children = XmlUtil.getChildNodesByTagName(pivotAreasElement, "pivotArea");
				int child2 = 0;
				while (child2 < children.getLength()) {
					final Element child3 = (Element) children.item(child2++);
					
					final PivotArea pivotArea = addTo.makePivotArea();
					
					reader.readPivotArea(pivotArea, child3);
					addTo.createFormatRule(scope, pivotArea);
				}
			}
			
			// apply the parameters to the most recently added format rule
			FormatRule cformat = addTo.getFormatRule(addTo.getFormatRulesCount() - 1);
			
			// When a conditionalFormat has several pivot areas, only the rule added for the last
			// of them receives these values.
			if (cformat != null)
			{
				// The rule's data is cast to FormatData, and its fields are written directly.
				FormatData data = (FormatData)cformat.getData();
				data.m_priority = priority;
				data.m_scope = scope_pivot;
				data.m_type = topn_type;
			}
		}
    }

		
	/**
	 * Adds a summary per dataField element to the data area and applies its name, subtotal,
	 * display mode, base field, base item and number format.
	 */
	private void readDataFields(final PivotRangeImpl addTo, final Element element)
			throws CorruptDataException, IOException {
		
		final DataFieldList dataFieldsRef = addTo.getDataArea();
		
		int count = -1;
		if (XmlUtil.hasAttribute(element, "count"))
			count = XmlUtil.getAttributeAsInt(element, "count");
		
		if (count < 0)
			throw new CorruptDataException();
		
		final NodeList nodes = XmlUtil.getChildNodesByTagName(element, "dataField");
		
		int item = 0;
		while (item < nodes.getLength()) {
			final Element child = (Element) nodes.item(item++);
			
			// Locals start at their defaults: subtotal 0 (sum), showDataAs 0 (normal), baseField
			// -1 (none), numberFormat 0 (none).
			PivotSummaryItem dataField = null;
			String name = null;
			short subtotal = 0;
			short showDataAs = 0;
			int baseField = -1;
			int baseItem = 1048832;
			int numberFormat = 0;
			
			if (XmlUtil.hasAttribute(child, "fld")) {
				if (dataField != null)
					throw new AssertionError();
				
				// The summary is created on the field at the fld index, and that field's source
				// field is marked as used.
				dataField = dataFieldsRef.addSummary(addTo.getFieldAt(XmlUtil.getAttributeAsInt(child, "fld")));
				dataField.getPivotField().getSourceField().setUsed(true);
			}
			
			if (XmlUtil.hasAttribute(child, "name"))
				name = XmlUtil.getAttribute(child, "name");
			
			if (XmlUtil.hasAttribute(child, "subtotal"))
				subtotal = parseSubtotal(XmlUtil.getAttribute(child, "subtotal"));
			// The subtotal is always set, so a dataField without the attribute gets 0, which
			// parseSubtotal also gives for "sum".
			dataField.setSubtotal(subtotal);
			
			if (XmlUtil.hasAttribute(child, "showDataAs")) {
				showDataAs = parseShowDataAs(XmlUtil.getAttribute(child, "showDataAs"));
				dataField.setShowDataAs(showDataAs);
			}
			
			// baseField and baseItem are only collected here and are applied further down when
			// showDataAs is not 0.
			if (XmlUtil.hasAttribute(child, "baseField"))
				baseField = XmlUtil.getAttributeAsInt(child, "baseField");
			
			if (XmlUtil.hasAttribute(child, "baseItem"))
				baseItem = XmlUtil.getAttributeAsInt(child, "baseItem");
			
			if (XmlUtil.hasAttribute(child, "numFmtId"))
				numberFormat = XmlUtil.getAttributeAsInt(child, "numFmtId");
			
			if (dataField == null)
				throw new CorruptDataException();
			
			if (name != null)
				dataField.setName(new BiffString(name));
			
			// A base field is applied only for a non-normal display mode and a non-negative index,
			// so a dataField with showDataAs="normal" never gets one.
			if (baseField >= 0 && showDataAs != 0)
				dataField.setBaseField(baseField);
			
			// 1048832 means no base item; 1048828 and 1048829 map to -1 and -2
			if (baseItem != 1048832
					&& showDataAs != 0) {
				// For example baseItem 1048829 with showDataAs="difference" is stored as -2, and
				// any other value, such as 3, is stored as it is.
				if (baseItem == 1048828)
					baseItem = -1;
				else if (baseItem == 1048829)
					baseItem = -2;
				dataField.setBaseItem(baseItem);
			}
			
			// numFmtId 0 or below leaves the format string unset; positive ids are turned into a
			// format string by the styles reader.
			if (numberFormat > 0)
				dataField.setFormatString(styles.getDxfValueFormat(numberFormat));
		}
		
		if (count != dataFieldsRef.getFieldCount2())
			throw new AssertionError();
	}

	/**
	 * Turns the subtotal attribute into a code from 0 to 10, ignoring case; null and unrecognised
	 * text give 0, the same code as "sum".
	 */
	private short parseSubtotal(final String input) {
		if (input != null) {
			if (input.equalsIgnoreCase("sum"))
				return 0;
			if (input.equalsIgnoreCase("count"))
				return 1;
			if (input.equalsIgnoreCase("average"))
				return 2;
			if (input.equalsIgnoreCase("max"))
				return 3;
			if (input.equalsIgnoreCase("min"))
				return 4;
			if (input.equalsIgnoreCase("product"))
				return 5;
			if (input.equalsIgnoreCase("countNums"))
				return 6;
			if (input.equalsIgnoreCase("stdDev"))
				return 7;
			if (input.equalsIgnoreCase("stdDevp"))
				return 8;
			if (input.equalsIgnoreCase("var"))
				return 9;
			if (input.equalsIgnoreCase("varp"))
				return 10;
		}
		
		return 0;
	}

	/**
	 * Turns the showDataAs attribute into a code from 0 to 8, ignoring case; null and unrecognised
	 * text give 0, the same code as "normal", which readDataFields treats as having no base field
	 * or base item.
	 */
	private short parseShowDataAs(final String input) {
		if (input != null) {
			if (input.equalsIgnoreCase("normal"))
				return 0;
			if (input.equalsIgnoreCase("difference"))
				return 1;
			if (input.equalsIgnoreCase("percent"))
				return 2;
			if (input.equalsIgnoreCase("percentDiff"))
				return 3;
			if (input.equalsIgnoreCase("runTotal"))
				return 4;
			if (input.equalsIgnoreCase("percentOfRow"))
				return 5;
			if (input.equalsIgnoreCase("percentOfCol"))
				return 6;
			if (input.equalsIgnoreCase("percentOfTotal"))
				return 7;
			if (input.equalsIgnoreCase("index"))
				return 8;
		}
		
		return 0;
	}

}
