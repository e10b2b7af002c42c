/*
 * Reads a pivot cache definition element into a caller-supplied PivotCache and also keeps a
 * registry of caches keyed by integer id. read is the entry point: it copies the top-level refresh
 * attributes, then reads the cache source, the cache fields (shared items first, then any field
 * grouping), and the calculated items. When the source is valid, it loads the records part named
 * by the relationship id. unlinkFields runs last. Missing required attributes raise
 * CorruptDataException, while structural mismatches raise AssertionError.
 */
package app.pivot;

import app.packaging.PartRelations;
import app.packaging.XmlUtil;

import app.sheet.BaseReader;
import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.FormulaException;
import app.sheet.PathUtils;
import app.sheet.Workbook;

import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;

import app.packaging.PackageArchive;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The records reader is constructed with this instance, so the id registry below is shared with it
 * during record loading.
 */
public class PivotCacheReader {

	/**
	 * Turns a cache field's numFmtId into the value format stored on each field.
	 */
	private final BaseReader baseReader;
	/**
	 * Supplies defined-name lookup, the first sheet's name for placeholder sources, and the locale
	 * used to render a defined name's formula.
	 */
	private final Workbook	workbook;
	/**
	 * Raw map keyed by the decimal string of the id, so id 7 is stored and found under "7".
	 */
	private final Map			cachesById	= new HashMap();

	public PivotCacheReader(BaseReader baseReader, Workbook workbook) {
		this.baseReader = baseReader;
		this.workbook = workbook;
	}

	/**
	 * Each id may be registered once; a second add with the same id raises AssertionError instead
	 * of replacing the entry.
	 */
	public void add(int id, PivotCache pivotCache) {
		if (cachesById.containsKey(String.valueOf(id)))
			throw new AssertionError();
		cachesById.put(String.valueOf(id), pivotCache);
	}

	/**
	 * The id must already be registered, otherwise AssertionError is raised.
	 */
	public void removeCache(int cacheID) {
		if (!cachesById.containsKey(String.valueOf(cacheID)))
			throw new AssertionError();
		cachesById.remove(String.valueOf(cacheID));
	}

	/**
	 * Returns null for an id that was never added or was removed.
	 */
	PivotCache getCache(int id) {
		return (PivotCache) cachesById.get(String.valueOf(id));
	}

	/**
	 * Fills the given cache rather than creating one and returns that same object. It returns null
	 * for a null element, and also when the source is rejected; by then the cache already holds
	 * its attributes, fields and calculated items.
	 */
	public PivotCache read(PivotCache cache, Element element, PartRelations relations, PackageArchive archive, String prefix) throws Exception {
		
		if (element == null)
			return null;
		PivotCache pivotCache = null;
		boolean hasSourceData = true;
		boolean canRemoteFieldList = true;
		String userName = null;
		// NaN marks refreshedDate as absent so the check below can detect it; -1 does the same for
		// recordCount.
		double refreshDate = Double.NaN;
		int createdVersion = 0;
		int refreshedVersion = 0;
		int minRefreshVersion = 0;
		int recordCount = -1;
		String cacheRecordsTarget = null;
		// The relationships-namespace id names the relation whose target, combined with
		// "xl/pivotCache/", is the records part loaded after the fields.
		if (XmlUtil.hasAttributeNS(element, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
			String id = XmlUtil.getAttributeNS(element, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			cacheRecordsTarget = PathUtils.CombinePath("xl/pivotCache/", relations.getTarget(id));
		}
		// saveData and enableRefresh default to true, and the three version numbers default to 0,
		// when their attributes are absent.
		if (XmlUtil.hasAttribute(element, "saveData"))
			hasSourceData = XmlUtil.getAttributeAsBoolean(element, "saveData");
		if (XmlUtil.hasAttribute(element, "enableRefresh"))
			canRemoteFieldList = XmlUtil.getAttributeAsBoolean(element, "enableRefresh");
		if (XmlUtil.hasAttribute(element, "refreshedBy"))
			userName = XmlUtil.getAttribute(element, "refreshedBy");
		if (XmlUtil.hasAttribute(element, "refreshedDate"))
			refreshDate = XmlUtil.getAttributeAsDouble(element, "refreshedDate");
		if (XmlUtil.hasAttribute(element, "createdVersion"))
			createdVersion = XmlUtil.getAttributeAsInt(element, "createdVersion");
		if (XmlUtil.hasAttribute(element, "refreshedVersion"))
			refreshedVersion = XmlUtil.getAttributeAsInt(element, "refreshedVersion");
		if (XmlUtil.hasAttribute(element, "minRefreshableVersion"))
			minRefreshVersion = XmlUtil.getAttributeAsInt(element, "minRefreshableVersion");
		if (XmlUtil.hasAttribute(element, "recordCount"))
			recordCount = XmlUtil.getAttributeAsInt(element, "recordCount");
		// refreshedBy, refreshedDate and recordCount are mandatory; if any is missing, the method
		// fails before the cache is modified.
		if ((userName == null || Double.isNaN(refreshDate)) || recordCount < 0) {
			throw new CorruptDataException();
		}
		pivotCache = cache;
		pivotCache.setSaveData(hasSourceData);
		pivotCache.setEnableRefresh(canRemoteFieldList);
		pivotCache.setRefreshedBy(userName);
		pivotCache.setRefreshedDate(refreshDate);
		pivotCache.setCreatedVersion(createdVersion);
		pivotCache.setRefreshedVersion(refreshedVersion);
		pivotCache.setMinRefreshableVersion(minRefreshVersion);
		pivotCache.setRecordCount(recordCount);
		// Starts as true so that a definition without a cacheSource element is still accepted.
		boolean sourceIsValid = true;
		Element cacheSource = XmlUtil.getChildNodeByTagName(element, "cacheSource");
		if (cacheSource != null)
			sourceIsValid = readCacheSource(pivotCache, cacheSource);
		Element cacheFields = XmlUtil.getChildNodeByTagName(element, "cacheFields");
		if (cacheFields != null) {
			readCacheFields(pivotCache, cacheFields);
		}
		Element calculatedItems = XmlUtil.getChildNodeByTagName(element, "calculatedItems");
		if (calculatedItems != null) {
			readCalculatedItems(pivotCache, calculatedItems);
		}

		// This check comes after fields and calculated items are read, so a rejected source skips
		// only the records and unlinkFields.
		if (!sourceIsValid)
			return null;

		if (cacheRecordsTarget != null) {
			PivotCacheRecordsReader recordsReader = new PivotCacheRecordsReader(this);
			// The part path is made absolute with a leading slash before it is looked up in the
			// archive.
			Element root = XmlUtil.parseXML(archive.GetPart("/" + cacheRecordsTarget)).getDocumentElement();
			recordsReader.readRecords(pivotCache, root);
		}

		// Runs only after the records have been read, since it follows every other step on the
		// cache.
		pivotCache.unlinkFields();
		return pivotCache;
	}

	/**
	 * Returns false for an unrecognised type, or for a worksheetSource that has neither a name nor
	 * both ref and sheet; every other path returns true. The connection id is cleared first, so
	 * only an external source leaves one set.
	 */
	private boolean readCacheSource(PivotCache cache, Element sourceNode) throws XmlParseException, IOException {

		if (cache == null)
			throw new AssertionError();
		CellRange2 range = null;
		String sheetName = null;
		DefinedName definedSourceName = null;

		cache.setConnectionID(null);
		if (XmlUtil.hasAttribute(sourceNode, "type")) {
			String type = XmlUtil.getAttribute(sourceNode, "type");
			// A worksheet type, like an absent type, falls through to the worksheetSource handling
			// below.
			if (type.equalsIgnoreCase("worksheet")) {
			} else if (type.equalsIgnoreCase("external")) {
				cache.setConnectionID(XmlUtil.getAttribute(sourceNode, "connectionId"));
				// external data has no sheet range; point at a placeholder range on the first sheet
				cache.setSheetSource(cache.getWorkbook().getSheet(0).getName(), new CellRange2(0, 1, 0, 1));
				return true;
			} else
				return false;
		}
		// With no worksheetSource child, the method returns true without setting any sheet source.
		Element worksheetSource = XmlUtil.getChildNodeByTagName(sourceNode, "worksheetSource");
		if (worksheetSource != null) {
			if (XmlUtil.hasAttribute(worksheetSource, "ref")) {
				String refArea = XmlUtil.getAttribute(worksheetSource, "ref");
				// Only the two row and two column bounds of the parsed area are kept, in a new
				// CellRange2.
				CellRange2 fullRange = new CellRefParser().getArea(refArea);
				range = new CellRange2(fullRange.getRow1(), fullRange.getCol1(), fullRange.getRow2(), fullRange.getCol2());
			}
			if (XmlUtil.hasAttribute(worksheetSource, "sheet"))
				sheetName = XmlUtil.getAttribute(worksheetSource, "sheet");

			// A name attribute takes precedence over ref and sheet: once it is present, the method
			// returns true whether or not the name resolves.
			if (XmlUtil.hasAttribute(worksheetSource, "name")) {
				String name = XmlUtil.getAttribute(worksheetSource, "name");
				DefinedName foundName = workbook.findDefinedName(name);
				// For an unresolved name, the given sheet (or the first sheet when none is given)
				// gets the placeholder range (0, 0, 1, 1), and the raw name is kept through
				// setUnparsedName.
				if (foundName == null) {
					if (sheetName == null)
						sheetName = workbook.getSheet(0).getName();
					cache.setSheetSource(sheetName, new CellRange2(0, 0, 1, 1));
					cache.setUnparsedName(name);
					return true;
				}
				// The defined name's formula is rendered relative to row 0, column 0 using the
				// workbook group's locale info.
				String calculatedFormula = foundName.getFormula(workbook, 0, 0, workbook.getGroup().getBasicLocaleInfo());
				if (calculatedFormula != null) {
					int firstParen = calculatedFormula.indexOf("(");
					int bang = calculatedFormula.indexOf("!");
					// Only a plain reference without parentheses is split. For example,
					// "Data!A1:C10" has its bang at index 4, giving sheet "Data" and area
					// "A1:C10". The defined name itself is then set as the source for any non-null
					// formula.
					if (firstParen == -1 && bang != -1) {
						String sheetName2 = calculatedFormula.substring(0, bang);
						String sheetRefArea = calculatedFormula.substring(bang + 1);
						CellRange2 triple2 = new CellRefParser().getArea(sheetRefArea);
						cache.setSheetSource(sheetName2, new CellRange2(triple2.getRow1(), triple2.getCol1(), triple2.getRow2(), triple2.getCol2()));
					}
					cache.setSheetSource(foundName);
				}
				return true;
			}

			// Without a name attribute, both ref and sheet are required for the source to be
			// valid.
			if (range == null || sheetName == null)
				return false;
			try {
				cache.setSheetSource(sheetName, range);
			} catch (XmlParseException e) {
				throw new CorruptDataException();
			}
		}
		return true;
	}

	/**
	 * The count attribute must be present and non-negative. Each calculatedItem child is then read
	 * in document order into the item returned by getCalculatedItem.
	 */
	private void readCalculatedItems(PivotCache cache, Element calculatedItemsNode) throws CorruptDataException, IOException {
		
		if (cache == null)
			throw new AssertionError();
		int count = -1;
		if (XmlUtil.hasAttribute(calculatedItemsNode, "count"))
			count = XmlUtil.getAttributeAsInt(calculatedItemsNode, "count");

		if (count < 0)
			throw new CorruptDataException();
		// One PivotViewReader is reused for every pivot area of every calculated item.
		PivotViewReader pivotViewReader = new PivotViewReader();
		NodeList calculatedItemList = XmlUtil.getChildNodesByTagName(calculatedItemsNode, "calculatedItem");
		if (calculatedItemList != null) {
			for (int i = 0; i < calculatedItemList.getLength(); i++) {
				Element calculatedItem = (Element) calculatedItemList.item(i);
				if (calculatedItem != null) {
					try {
						String formula = "";
						if (XmlUtil.hasAttribute(calculatedItem, "formula")) {
							formula = XmlUtil.getAttribute(calculatedItem, "formula");
						}

						// getCalculatedItem is called once per calculatedItem element. All of that
						// element's pivotArea children are read into the same pivot area before
						// its formula is stored.
						PivotCache.CalculatedItemRD calculatedItemRD = cache.getCalculatedItem();

						NodeList list3 = XmlUtil.getChildNodesByTagName(calculatedItem, "pivotArea");
						for (int j = 0; j < list3.getLength(); j++) {
							Element e3 = (Element) list3.item(j);

							pivotViewReader.readPivotArea(calculatedItemRD.getPivotArea(), e3);
						}

						calculatedItemRD.setFormula(formula);
					} catch (XmlParseException e) {
						// XML parse errors inside a calculated item surface as
						// CorruptDataException wrapping the cause.
						throw new CorruptDataException(e);
					}
				}
			}
		}
	}

	/**
	 * The count attribute must be present and non-negative. Every cacheField needs a name, and
	 * numFmt is not reset between fields, so a field without numFmtId keeps the previous field's
	 * value and only the first field must carry it.
	 */
	private void readCacheFields(PivotCache cache, Element cacheFields) throws CorruptDataException, IOException {
		
		String name = null;
		int numFmt = -1;
		String formula = null;
		int baseFieldId = -1;
		// Counts the fields seen before the first one with a databaseField attribute; baseFieldId
		// stays -1 until that field appears.
		int currentFieldId = 0;
		boolean databaseField = true;
		int numFields = -1;
		if (XmlUtil.hasAttribute(cacheFields, "count"))
			numFields = XmlUtil.getAttributeAsInt(cacheFields, "count");
		if (numFields < 0)
			throw new CorruptDataException();
		NodeList elementList = XmlUtil.getChildNodesByTagName(cacheFields, "cacheField");
		if (elementList != null) {
			for (int i = 0; i < elementList.getLength(); i++) {
				Element cacheField = (Element) elementList.item(i);
				name = null;
				formula = null;
				databaseField = true;

				if (XmlUtil.hasAttribute(cacheField, "name"))
					name = XmlUtil.getAttribute(cacheField, "name");
				if (XmlUtil.hasAttribute(cacheField, "numFmtId"))
					numFmt = XmlUtil.getAttributeAsInt(cacheField, "numFmtId");
				if (XmlUtil.hasAttribute(cacheField, "databaseField")) {
					databaseField = XmlUtil.getAttributeAsBoolean(cacheField, "databaseField");
					// For example, with fields A and B lacking the attribute and C carrying it: A
					// sets the find count to 1, B sets it to 2, and C fixes baseFieldId at 2 and
					// sets the count to 2 again. If no field carries the attribute, the count ends
					// at the number of fields.
					if (baseFieldId < 0) {
						baseFieldId = currentFieldId;
						cache.setFindCount(baseFieldId);
					}
				}
				if (XmlUtil.hasAttribute(cacheField, "formula"))
					formula = XmlUtil.getAttribute(cacheField, "formula");
				if (name == null || numFmt < 0) {
					throw new CorruptDataException();
				}
				// count the source fields until the first one carrying a databaseField attribute
				if (baseFieldId < 0) {
					currentFieldId++;
					cache.setFindCount(currentFieldId);
				}
				// The second argument is true when a formula attribute was read. The formula is
				// applied only if the new field reports isCalculatedField.
				PivotField2 pivotField = cache.makeField(name, formula != null);
				if (pivotField.isCalculatedField()) {
					try {
						pivotField.setFormula(formula);
					} catch (FormulaException e) {
						throw new CorruptDataException(e);
					}
				}
				// The numFmtId is resolved through the base reader into the field's value format.
				pivotField.setValueFormat(baseReader.getDxfValueFormat(numFmt));
				// Shared items are read before the field group because readFieldGroup reads
				// containsDate and isNumeric from the field, and these flags are set here.
				Element sharedItems = XmlUtil.getChildNodeByTagName(cacheField, "sharedItems");
				if (sharedItems != null)
					readSharedItems(pivotField, sharedItems);

				Element fieldGroup = XmlUtil.getChildNodeByTagName(cacheField, "fieldGroup");
				// databaseField is this field's databaseField attribute, true when absent;
				// readFieldGroup asserts it agrees with the group's base.
				if (fieldGroup != null)
					readFieldGroup(cache, pivotField, fieldGroup, databaseField);
			}
		}
	}

	private void readSharedItems(PivotField2 pivotField, Element sharedItems) throws CorruptDataException, IOException {
		
		// Every flag is reset to its default before the attributes are read: semi-mixed, non-date
		// and string default to true, all others to false. min and max values and dates are set
		// only when present.
		pivotField.setContainsSemiMixedTypes(true);
		pivotField.setContainsNonDate(true);
		pivotField.setContainsDate(false);
		pivotField.setContainsString(true);
		pivotField.setContainsBlank(false);
		pivotField.setContainsMixedTypes(false);
		pivotField.setContainsNumber(false);
		pivotField.setContainsInteger(false);
		int count = 0;
		if (XmlUtil.hasAttribute(sharedItems, "containsSemiMixedTypes"))
			pivotField.setContainsSemiMixedTypes(XmlUtil.getAttributeAsBoolean(sharedItems, "containsSemiMixedTypes"));
		if (XmlUtil.hasAttribute(sharedItems, "containsNonDate"))
			pivotField.setContainsNonDate(XmlUtil.getAttributeAsBoolean(sharedItems, "containsNonDate"));
		if (XmlUtil.hasAttribute(sharedItems, "containsDate"))
			pivotField.setContainsDate(XmlUtil.getAttributeAsBoolean(sharedItems, "containsDate"));
		if (XmlUtil.hasAttribute(sharedItems, "containsString"))
			pivotField.setContainsString(XmlUtil.getAttributeAsBoolean(sharedItems, "containsString"));
		if (XmlUtil.hasAttribute(sharedItems, "containsBlank"))
			pivotField.setContainsBlank(XmlUtil.getAttributeAsBoolean(sharedItems, "containsBlank"));
		if (XmlUtil.hasAttribute(sharedItems, "containsMixedTypes"))
			pivotField.setContainsMixedTypes(XmlUtil.getAttributeAsBoolean(sharedItems, "containsMixedTypes"));
		if (XmlUtil.hasAttribute(sharedItems, "containsNumber"))
			pivotField.setContainsNumber(XmlUtil.getAttributeAsBoolean(sharedItems, "containsNumber"));
		if (XmlUtil.hasAttribute(sharedItems, "containsInteger"))
			pivotField.setContainsInteger(XmlUtil.getAttributeAsBoolean(sharedItems, "containsInteger"));
		if (XmlUtil.hasAttribute(sharedItems, "minDate"))
			pivotField.setMinDate(XmlUtil.getAttributeAsDate(sharedItems, "minDate"));
		if (XmlUtil.hasAttribute(sharedItems, "maxDate"))
			pivotField.setMaxDate(XmlUtil.getAttributeAsDate(sharedItems, "maxDate"));
		if (XmlUtil.hasAttribute(sharedItems, "minValue"))
			pivotField.setMinValue(XmlUtil.getAttributeAsDouble(sharedItems, "minValue"));
		if (XmlUtil.hasAttribute(sharedItems, "maxValue"))
			pivotField.setMaxValue(XmlUtil.getAttributeAsDouble(sharedItems, "maxValue"));
		if (XmlUtil.hasAttribute(sharedItems, "count"))
			count = XmlUtil.getAttributeAsInt(sharedItems, "count");

		// Items are read only when count is positive. Afterwards the field's item count must equal
		// count; for example, count="3" requires exactly three items.
		if (count > 0) {
			readItems(pivotField, sharedItems);
		}

		if (pivotField.getItemCount() != count)
			throw new AssertionError();
	}

	private void readItems(PivotField2 pivotField, Element item) throws CorruptDataException, IOException {

		// Walks every child in document order and skips text and other non-element nodes.
		// Unrecognised tag names are ignored, and tags are matched case-insensitively.
		NodeList children = item.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element))
				continue;
			Element nextChild = (Element) child;
			String childType = child.getNodeName();
			if (childType.equalsIgnoreCase("n")) {
				double value = Double.NaN;
				if (XmlUtil.hasAttribute(nextChild, "v"))
					value = XmlUtil.getAttributeAsDouble(nextChild, "v");
				// NaN stands for a missing v attribute, which is rejected.
				if (Double.isNaN(value))
					throw new CorruptDataException();
				pivotField.makeNumber(value);
			} else if (childType.equalsIgnoreCase("s")) {
				String value = null;
				boolean isFormula = false;
				if (XmlUtil.hasAttribute(nextChild, "v"))
					value = XmlUtil.getAttribute(nextChild, "v");
				if (XmlUtil.hasAttribute(nextChild, "f"))
					isFormula = XmlUtil.getAttributeAsBoolean(nextChild, "f");
				if (value == null)
					throw new CorruptDataException();
				// An f attribute of true turns the string into a calculated item instead of a
				// plain string item.
				if (isFormula)
					pivotField.makeCalculated(value);
				else
					pivotField.makeString(value);
			} else if (childType.equalsIgnoreCase("d")) {
				Calendar date = null;
				if (XmlUtil.hasAttribute(nextChild, "v"))
					date = XmlUtil.getAttributeAsDate(nextChild, "v");
				if (date == null)
					throw new CorruptDataException();
				pivotField.makeDate(date);
			} else if (childType.equalsIgnoreCase("b")) {
				int value = 0;
				// The boolean's v attribute is read without a presence check.
				pivotField.makeBoolean(XmlUtil.getAttributeAsBoolean(nextChild, "v"));
			} else if (childType.equalsIgnoreCase("m")) {
				pivotField.makeBlank();
			} else if (childType.equalsIgnoreCase("e")) {
				short errorValue = 0;
				String value = XmlUtil.getAttribute(nextChild, "v");
				if (value == null)
					throw new CorruptDataException();
				// The error name is mapped to a numeric code before it is stored.
				pivotField.makeError(getSheetErrorValue(value));
			}
		}

		// finishItems then checkItems run once, after all children are added, for shared items and
		// group items alike.
		pivotField.finishItems();
		pivotField.checkItems();
	}

	/**
	 * Case-insensitive mapping of NULL, DIV0, VALUE, REF, NAME, NUM and NA to codes 0 through 6;
	 * for example, "div0" gives 1. A null or unrecognised name also yields 0, the same as NULL.
	 */
	public short getSheetErrorValue(String name) {
		if (name != null) {
			if (name.equalsIgnoreCase("NULL"))
				return 0;
			if (name.equalsIgnoreCase("DIV0"))
				return 1;
			if (name.equalsIgnoreCase("VALUE"))
				return 2;
			if (name.equalsIgnoreCase("REF"))
				return 3;
			if (name.equalsIgnoreCase("NAME"))
				return 4;
			if (name.equalsIgnoreCase("NUM"))
				return 5;
			if (name.equalsIgnoreCase("NA"))
				return 6;
		}
		return 0;
	}

	/**
	 * If base is absent or equals the field's own index, the field groups itself, and this must
	 * match databaseField. A text group is one whose base field is neither date nor numeric.
	 * discretePr is allowed only on text groups, and rangePr only on other groups.
	 */
	private void readFieldGroup(PivotCache cache, PivotField2 pivotField, Element fieldGroup, boolean databaseField) throws CorruptDataException, IOException {
		
		if (pivotField == null)
			throw new AssertionError();
		int base = -1;
		int par = -1;
		if (XmlUtil.hasAttribute(fieldGroup, "par"))
			par = XmlUtil.getAttributeAsInt(fieldGroup, "par");
		if (XmlUtil.hasAttribute(fieldGroup, "base"))
			base = XmlUtil.getAttributeAsInt(fieldGroup, "base");
		// For a field at index 3, a missing base or base="3" means it groups itself; base="1"
		// means it does not, and the text-group test then uses field 1's flags.
		boolean groupsItself = base < 0 || base == pivotField.getIndex();
		if (groupsItself != databaseField)
			throw new AssertionError();
		PivotField2 baseField = groupsItself ? pivotField : cache.getField(base);
		// This is set before the discretePr and rangePr checks and before readGroupItems, all of
		// which branch on it.
		pivotField.setIsTextGroup(!baseField.containsDate() && !baseField.isNumeric());
		pivotField.setNestedGroup(par >= 0);
		// par and base are passed as read, so -1 reaches makeGroup when either is absent.
		pivotField.makeGroup(par, base);
		Element discretePr = XmlUtil.getChildNodeByTagName(fieldGroup, "discretePr");
		if (discretePr != null) {
			if (!pivotField.isTextGroup())
				throw new AssertionError();
			readDiscreteItems(pivotField, discretePr);
		}
		Element rangePr = XmlUtil.getChildNodeByTagName(fieldGroup, "rangePr");
		if (rangePr != null) {
			if (pivotField.isTextGroup())
				throw new AssertionError();
			readRangePr(pivotField, rangePr);
		}
		Element groupItems = XmlUtil.getChildNodeByTagName(fieldGroup, "groupItems");
		if (groupItems != null) {
			readGroupItems(pivotField, groupItems);
		}
	}

	/**
	 * count must lie between 0 and the number of x children, and each x fills the next slot, so a
	 * surplus x is also rejected. For example, count="2" with three x children fails on the third.
	 * Every v must be non-negative.
	 */
	private void readDiscreteItems(PivotField2 pivotField, Element discreteItemsNode) throws CorruptDataException, IOException {

		int count = -1;
		if (XmlUtil.hasAttribute(discreteItemsNode, "count"))
			count = XmlUtil.getAttributeAsInt(discreteItemsNode, "count");
		NodeList itemList = XmlUtil.getChildNodesByTagName(discreteItemsNode, "x");
		if (count < 0 || count > itemList.getLength())
			throw new CorruptDataException();
		int fieldIDs[] = new int[count];
		int currentID = 0;
		for (int i = 0; i < itemList.getLength(); i++) {
			Element x = (Element) itemList.item(i);
			if (x != null) {
				int id = -1;
				if (XmlUtil.hasAttribute(x, "v"))
					id = XmlUtil.getAttributeAsInt(x, "v");
				if (id < 0 || currentID >= fieldIDs.length)
					throw new CorruptDataException();
				else
					fieldIDs[currentID++] = id;
			}
		}
		pivotField.setDiscreteItems(fieldIDs);
	}

	private void readRangePr(PivotField2 pivotField, Element rangePr) throws CorruptDataException, IOException {
		
		// autoStart and autoEnd default to true and the interval defaults to 1 before the
		// attributes are applied.
		pivotField.setWantAutoStart(true);
		pivotField.setWantAutoEnd(true);
		pivotField.setGroupInterval(1);
		if (XmlUtil.hasAttribute(rangePr, "autoStart"))
			pivotField.setWantAutoStart(XmlUtil.getAttributeAsBoolean(rangePr, "autoStart"));
		if (XmlUtil.hasAttribute(rangePr, "autoEnd"))
			pivotField.setWantAutoEnd(XmlUtil.getAttributeAsBoolean(rangePr, "autoEnd"));
		if (XmlUtil.hasAttribute(rangePr, "groupBy")) {
			// A groupBy that maps to 0, whether "range" or an unknown word, raises AssertionError,
			// so only seconds through years are accepted.
			short groupBy = parseGroupBy(XmlUtil.getAttribute(rangePr, "groupBy"));
			if (groupBy == 0)
				throw new AssertionError("GroupBy is using 'range'!!! How did we produce this type of grouping in Excel?  --xyz");
			pivotField.setGroupBy(groupBy);
		}
		if (XmlUtil.hasAttribute(rangePr, "startDate"))
			pivotField.setStartDate(XmlUtil.getAttributeAsDate(rangePr, "startDate"));
		if (XmlUtil.hasAttribute(rangePr, "endDate"))
			pivotField.setEndDate(XmlUtil.getAttributeAsDate(rangePr, "endDate"));
		if (XmlUtil.hasAttribute(rangePr, "startNum"))
			pivotField.setStartNum(XmlUtil.getAttributeAsDouble(rangePr, "startNum"));
		if (XmlUtil.hasAttribute(rangePr, "endNum"))
			pivotField.setEndNum(XmlUtil.getAttributeAsDouble(rangePr, "endNum"));
		if (XmlUtil.hasAttribute(rangePr, "groupInterval"))
			pivotField.setGroupInterval(XmlUtil.getAttributeAsDouble(rangePr, "groupInterval"));
	}

	/**
	 * Case-insensitive mapping of seconds through years to 1 through 7; "range", null and unknown
	 * names all give 0.
	 */
	private short parseGroupBy(String name) {
		if (name != null) {
			if (name.equalsIgnoreCase("range"))
				return 0;
			if (name.equalsIgnoreCase("seconds"))
				return 1;
			if (name.equalsIgnoreCase("minutes"))
				return 2;
			if (name.equalsIgnoreCase("hours"))
				return 3;
			if (name.equalsIgnoreCase("days"))
				return 4;
			if (name.equalsIgnoreCase("months"))
				return 5;
			if (name.equalsIgnoreCase("quarters"))
				return 6;
			if (name.equalsIgnoreCase("years"))
				return 7;
		}
		return 0;
	}

	private void readGroupItems(PivotField2 pivotField, Element groupItems) throws CorruptDataException, IOException {
		
		// count stays -1 when absent, and the items are read before count is checked.
		int count = -1;
		if (XmlUtil.hasAttribute(groupItems, "count"))
			count = XmlUtil.getAttributeAsInt(groupItems, "count");
		readItems(pivotField, groupItems);
		// A non-text group compares count with its group label count, while a text group compares
		// it with its item count; for example, a text group with count="4" needs exactly four
		// items.
		if (!pivotField.isTextGroup() && pivotField.getGroupLabelCount() != count)
			throw new AssertionError();
		if (pivotField.isTextGroup() && pivotField.getItemCount() != count)
			throw new AssertionError();
	}
}
