/*
 * Serializes one pivot cache definition either as SpreadsheetML XML or as a stream of binary
 * records, and writes the cache's row records into a separate archive part when the cache holds
 * all rows. Each public write returns the relationships that link the definition to that records
 * part. Both formats walk the same order: header, cache source, cache fields (each with shared
 * items, a field group, or both), then calculated items. Both also use the same conditions to
 * choose shared items versus groups, and discrete versus range properties. The calculatedItemCount
 * field is set at the start of each write and read by the calculated-item writers, so those
 * writers only make sense inside a write call.
 */
package app.pivot;

import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.packaging.PartRelations;

import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.FormulaRef;
import app.sheet.RecordWriter;
import app.sheet.Workbook;
import app.sheet.XmlUtil;

import app.collation.BiffString;
import app.collation.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Calendar;

public class PivotCacheWriter {

    /**
     * Supplies the group that is assigned to each shared item just before that item is written, in
     * both output formats.
     */
    private final Workbook workbook;
    /**
     * Copied from the cache at the start of either write overload and read later by the
     * calculated-item writers. An instance holds one cache's count at a time, so interleaved
     * writes on the same instance would mix counts.
     */
    private int calculatedItemCount;

    public PivotCacheWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Writes the XML definition into sw and, when the cache holds all rows, writes the records XML
     * into its own archive part. The returned relations are empty when no records part was
     * created.
     */
    public PartRelations write(PivotCache pivotCache, java.io.StringWriter sw, PackageArchive arc)
            throws IOException {
        XmlWriter xml = new XmlWriter(sw);
        // Must be set before writeCalculatedItems runs at the end of this method, because that
        // method reads the field rather than the cache.
        calculatedItemCount = pivotCache.getCalculatedItemCount();
        xml.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The root start tag is left open so that the attributes below can be appended; it is
        // closed by the lone ">" after recordCount.
        xml.write("<pivotCacheDefinition "
                + "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");
        PartRelations rels = new PartRelations();
        if (pivotCache.hasAllRows()) {
            // The cache index is zero-based, so cache 0 produces pivotCacheRecords1.xml, stored as
            // xl/pivotCache/pivotCacheRecords1.xml.
            String reln = "pivotCacheRecords" + (pivotCache.getIndex() + 1) + ".xml";
            String rId = rels.GenerateRelationId();
            rels.Add(rId, new PartRelation(reln,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            // The same id that was registered in rels is written as r:id, which is how the
            // definition points at the records part.
            xml.write("r:id=\"" + rId + "\" ");
            String part = "xl/pivotCache/" + reln;
            PivotCacheWriter2 pcw2 = new PivotCacheWriter2();
            OutputStream os = arc.CreatePart(part,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml");
            // DirectStringWriter pushes text to os in chunks while writeXml runs. The write that
            // follows sends whatever is still buffered, so without it the tail of the records part
            // would be lost.
            DirectStringWriter sw2 = new DirectStringWriter(os);
            pcw2.writeXml(pivotCache, sw2);
            os.write(sw2.toString().getBytes("UTF-8"));
        }
        // saveData is written only when it is false; the true case is left implicit.
        if (!pivotCache.isSaveData()) {
            xml.write("saveData=\"0\" ");
        }
        xml.writeAttribute("refreshOnLoad", true, false);
        // A source type outside the known set turns refresh off, while writeCacheSource still
        // labels the source as worksheet.
        if (hasUnknownSourceType(pivotCache)) {
            xml.write("enableRefresh=\"0\" ");
        }
        xml.write("refreshedBy=\"" + pivotCache.getRefreshedBy() + "\" ");
        xml.write("refreshedDate=\"" + pivotCache.getRefreshedDate() + "\" ");
        xml.write("createdVersion=\"" + pivotCache.getCreatedVersion() + "\" ");
        xml.write("refreshedVersion=\"" + pivotCache.getRefreshedVersion() + "\" ");
        xml.write("minRefreshableVersion=\"" + pivotCache.minRefreshableVersion() + "\" ");
        xml.write("recordCount=\"" + pivotCache.getRecordCount() + "\" ");
        xml.write(">");
        // The child order here matches the binary path: source, fields, then calculated items.
        writeCacheSource(pivotCache, xml);
        writeCacheFields(pivotCache, xml);
        writeCalculatedItems(pivotCache, xml);
        xml.write("</pivotCacheDefinition>");
        return rels;
    }

    /**
     * True exactly when sourceTypeName returns null, that is, for any type other than 0 through 4.
     */
    private boolean hasUnknownSourceType(PivotCache pivotCache) {
        return sourceTypeName(pivotCache.getSourceType()) == null;
    }

    /**
     * Types 0 and 3 both map to "worksheet". Any other value yields null, which callers treat as
     * an unknown type.
     */
    private String sourceTypeName(int sourceType) {
        switch (sourceType) {
            case 0:
                return "worksheet";
            case 1:
                return "external";
            case 2:
                return "consolidation";
            case 3:
                return "worksheet";
            case 4:
                return "scenario";
        }
        return null;
    }

    private void writeCacheSource(PivotCache pivotCache, XmlWriter xml)
            throws IOException {
        xml.write("<cacheSource ");
        int sourceType = pivotCache.getSourceType();
        String sTypeName = sourceTypeName(sourceType);
        String connID = pivotCache.getConnectionID();
        // Unknown types fall back to "worksheet" so that the type attribute never receives a null.
        String tempStr = hasUnknownSourceType(pivotCache) ? "worksheet" : sTypeName;
        // A connection id overrides the source type. For example, type 2 with connection id "5" is
        // written as type="external" connectionId="5" and gets no worksheetSource child.
        if (connID != null) {
            xml.write("type=\"external\" connectionId=\"" + connID + "\">");
        } else {
            xml.write("type=\"" + tempStr + "\">");
        }
        // Only worksheet-type sources without a connection get a worksheetSource. The name is
        // chosen in this order: a defined name first, then the unparsed name, and only when both
        // are absent an explicit ref and sheet.
        if ((sourceType == 0 || sourceType == 3) && connID == null) {
            DefinedName def = pivotCache.getDefinedName();
            if (def != null) {
                xml.write("<worksheetSource name=\"" + def.getName() + "\"/>");
            } else {
                String uName = pivotCache.getUnparsedName();
                if (uName != null) {
                    xml.write("<worksheetSource name=\"" + uName + "\"/>");
                } else {
                    xml.write("<worksheetSource ");
                    // This branch is reached only when there is neither a defined nor an unparsed
                    // name, so the cache must carry a range here.
                    String refStr = pivotCache.getRef().toString();
                    xml.write("ref=\"" + refStr + "\" ");
                    String sheetStr = pivotCache.getSheet();
                    // Of the three worksheetSource forms, only the sheet name is passed through
                    // encodeXML before it is written.
                    xml.write("sheet=\"" + XmlUtil.encodeXML(sheetStr) + "\">");
                    xml.write("</worksheetSource>");
                }
            }
        }
        xml.write("</cacheSource>");
    }

    /**
     * The count attribute equals the number of cacheField children, which are written in index
     * order from 0 to fieldCount - 1.
     */
    private void writeCacheFields(PivotCache pivotCache, XmlWriter xml) throws IOException {
        xml.write("<cacheFields ");
        int fieldCount = pivotCache.getFieldCount();
        xml.write("count=\"" + fieldCount + "\">");
        for (int fi = 0; fi < fieldCount; fi++) {
            PivotField2 field = pivotCache.getField(fi);
            writeCacheField(field, xml);
        }
        xml.write("</cacheFields>");
    }

    private void writeCacheField(PivotField2 field, XmlWriter xml) throws IOException {
        // Reset at the start of every field, in both formats, before any of the field's items are
        // visited.
        field.resetIdentityIndex();
        xml.write("<cacheField ");
        xml.write("name=\"" + XmlUtil.encodeXML(field.getName().toString()) + "\" ");
        // A field without a value format is written with format id 0.
        int fmtId = field.getValueFormat() != null ? field.getValueFormat().getLegacyNewIndex() : 0x00;
        xml.write("numFmtId=\"" + fmtId + "\" ");
        // Only calculated fields carry a formula, and it is XML-encoded because formulas can
        // contain quotes and angle brackets.
        if (field.isCalculatedField()) {
            xml.write("formula=\"" + XmlUtil.encodeXML(field.getFormula00()) + "\" ");
        }
        if (!field.isDatabaseField()) {
            xml.write("databaseField=\"0\" ");
        }
        xml.write(">");
        // There are three outcomes. A field without data gets only shared items. A field with data
        // whose legacy index is in range gets both shared items and a fieldGroup. A field with
        // data whose legacy index is out of range gets only a fieldGroup.
        if (!field.hasData() || field.isLegacyIndexInRange()) {
            writeSharedItems(field, xml);
        }
        if (field.hasData()) {
            writeFieldGroup(field, xml);
        }
        xml.write("</cacheField>");
    }

    private void writeSharedItems(PivotField2 field, XmlWriter xml) throws IOException {
        // With zero items no sharedItems element is produced at all, not even an empty one.
        int itemCount = field.getItemCount();
        if (itemCount < 1) {
            return;
        }
        xml.write("<sharedItems ");
        // The boolean flags are written through writeAttribute, whose third argument differs per
        // flag. These attributes stay in the start tag, which is still open.
        xml.writeAttribute("containsSemiMixedTypes", field.hasSemiMixedTypes(), true);
        xml.writeAttribute("containsNonDate", field.hasNonDates(), true);
        xml.writeAttribute("containsDate", field.containsDate(), false);
        xml.writeAttribute("containsString", field.hasStrings(), true);
        xml.writeAttribute("containsBlank", field.hasBlanks(), false);
        xml.writeAttribute("containsMixedTypes", field.hasMixedTypes(), false);
        xml.writeAttribute("containsNumber", field.hasNumbers(), false);
        xml.writeAttribute("containsInteger", field.hasIntegers(), false);
        // Date bounds take precedence, so a field that has both dates and numbers writes only
        // minDate and maxDate. Numeric bounds apply only when no date is present.
        if (field.hasData() && field.containsDate()) {
            xml.write("minDate=\"" + XmlWriter.CalendarToString(DateItem.toCalendar(DateItem.toBits(0, field.getMinDate()))) + "\" ");
            xml.write("maxDate=\"" + XmlWriter.CalendarToString(DateItem.toCalendar(DateItem.toBits(0, field.getMaxDate()))) + "\" ");
        } else if (field.hasData() && field.hasNumbers()) {
            xml.write("minValue=\"" + field.getMinValue() + "\" ");
            xml.write("maxValue=\"" + field.getMaxValue() + "\" ");
        }
        // flag records whether the count attribute has already closed the start tag. Otherwise a
        // bare ">" closes it, leaving an element with attributes and no children.
        boolean flag = false;
        if (field.hasSharedItems()) {
            flag = true;
            // The leading space keeps count separate from the preceding attribute text.
            xml.write(" count=\"" + itemCount + "\">");
            for (int i = 0; i < itemCount; i++) {
                Item item = field.itemAt(i);
                // Every shared item is bound to the workbook's group before it is serialized;
                // group items written later do not get this call.
                item.setGroup(workbook.getGroup());
                writeSharedItem(item, xml);
            }
        }
        if (!flag) {
            xml.write(">");
        }
        xml.write("</sharedItems>");
    }

    private void writeSharedItem(Item item, XmlWriter xml) throws IOException {
        // The first matching test decides the element name, in the order number, string, date,
        // boolean, blank, error. An item matching none of them becomes "e" with no v attribute.
        String type = "e";
        if (item.isNumber()) {
            type = "n";
        } else if (item.isString()) {
            type = "s";
        } else if (item.isDate()) {
            type = "d";
        } else if (item.isBoolean()) {
            type = "b";
        } else if (item.isBlank()) {
            type = "m";
        } else if (item.isError()) {
            type = "e";
        }
        xml.write("<" + type + " ");
        // Value attributes follow the same order as the element name. Blank "m" items carry no
        // value, booleans become 1 or 0, and strings, dates and errors are XML-encoded.
        if (item.isNumber()) {
            xml.write("v=\"" + item.getNumberValue() + "\" ");
        } else if (item.isString()) {
            xml.write("v=\"" + XmlUtil.encodeXML(item.getStringValue()) + "\" ");
            // f="1" marks a calculated string item; other item kinds never receive it.
            if (item.isCalculated()) {
                xml.write("f=\"1\" ");
            }
        } else if (item.isDate()) {
            xml.write("v=\"" + XmlUtil.encodeXML(XmlWriter.CalendarToString(item.getDateValue())) + "\" ");
        } else if (item.isBoolean()) {
            xml.write("v=\"" + (item.getBooleanValue() ? "1" : "0") + "\" ");
        } else if (item.isBlank()) {
        } else if (item.isError()) {
            xml.write("v=\"" + XmlUtil.encodeXML(item.getErrorValue()) + "\" ");
        }
        // Each item is written as an explicit open and close pair rather than a self-closing tag.
        xml.write(">");
        xml.write("</" + type + ">");
    }

    private void writeFieldGroup(PivotField2 field, XmlWriter xml) throws IOException {
        xml.write("<fieldGroup ");
        if (field.hasParent()) {
            xml.write("par=\"" + field.getParent() + "\" ");
        }
        // Date and numeric fields use their own index as base. Other fields use base00, except
        // text groups whose legacy index is in range, which get no base attribute at all.
        if (field.containsDate() || field.hasNumbers()) {
            xml.write("base=\"" + field.getIndex() + "\" ");
        } else if (!field.isTextGroup() || !field.isLegacyIndexInRange()) {
            xml.write("base=\"" + field.getBase00() + "\" ");
        }
        xml.write(">");
        // A text group out of range gets discretePr plus groupItems. A non-text group gets rangePr
        // plus groupItems. A text group in range gets an otherwise empty fieldGroup.
        if (field.isTextGroup() && !field.isLegacyIndexInRange()) {
            writeDiscretePr(field, xml);
        } else if (!field.isTextGroup()) {
            writeRangePr(field, xml);
        }
        if (!field.isTextGroup() || !field.isLegacyIndexInRange()) {
            writeGroupItems(field, xml);
        }
        xml.write("</fieldGroup>");
    }

    private void writeGroupItems(PivotField2 field, XmlWriter xml) throws IOException {
        xml.write("<groupItems ");
        // Text groups list the field's own items, while range groups list their generated group
        // labels.
        if (field.isTextGroup()) {
            // This guard repeats the caller's condition, so it can only fire if a caller stops
            // excluding in-range text groups.
            if (field.isLegacyIndexInRange()) {
                throw new AssertionError();
            }
            int itemCount = field.getItemCount();
            xml.write("count=\"" + itemCount + "\" >");
            for (int i = 0; i < itemCount; i++) {
                Item item = field.itemAt(i);
                writeSharedItem(item, xml);
            }
        } else {
            int gLabelCount = field.getGroupLabelCount();
            xml.write("count=\"" + gLabelCount + "\" >");
            for (int i = 0; i < gLabelCount; i++) {
                Item item = field.getGroupLabel(i);
                writeSharedItem(item, xml);
            }
        }
        xml.write("</groupItems>");
    }

    private void writeRangePr(PivotField2 field, XmlWriter xml) throws IOException {
        xml.write("<rangePr ");
        xml.write("autoStart=\"" + (field.wantAutoStart() ? "1" : "0") + "\" ");
        xml.write("autoEnd=\"" + (field.wantAutoEnd() ? "1" : "0") + "\" ");
        // Date groups describe their range with groupBy and dates; numeric groups use startNum and
        // endNum.
        if (field.isDateGroup()) {
            int groupBy = field.getGroupBy();
            String groupByStr = groupByName(groupBy);
            xml.write("groupBy=\"" + groupByStr + "\" ");
            xml.write("startDate=\"" + XmlWriter.CalendarToString(field.getStartDate()) + "\" ");
            xml.write("endDate=\"" + XmlWriter.CalendarToString(field.getEndDate()) + "\" ");
            double val = field.getGroupInterval();
            // For date groups, groupInterval is written only when grouping by hours (groupBy 3),
            // the legacy index is in range, the field has no parent, and the interval is not 1.
            // For example, hours with interval 2.0 writes groupInterval="2.0".
            if (groupBy == 3 && field.isLegacyIndexInRange()
                    && !field.hasParent() && val != 1.0) {
                xml.write("groupInterval=\"" + val + "\" ");
            }
        } else {
            xml.write("startNum=\"" + field.getStartNum() + "\" ");
            xml.write("endNum=\"" + field.getEndNum() + "\" ");
            double val = field.getGroupInterval();
            // Numeric groups omit the interval only when it is exactly 1.0, so 0.5 or 10.0 are
            // written.
            if (val != 1.0) {
                xml.write("groupInterval=\"" + val + "\" ");
            }
        }
        xml.write("/>");
    }

    /**
     * Maps group-by codes 0 through 7 to their attribute names; any other code gives null.
     */
    private String groupByName(int groupBy) {
        switch (groupBy) {
            case 0:
                return "range";
            case 1:
                return "seconds";
            case 2:
                return "minutes";
            case 3:
                return "hours";
            case 4:
                return "days";
            case 5:
                return "months";
            case 6:
                return "quarters";
            case 7:
                return "years";
        }
        return null;
    }

    private void writeDiscretePr(PivotField2 field, XmlWriter xml) throws IOException {
        xml.write("<discretePr ");
        // Each discrete entry is written as an x element whose v is getDiscreteItem(i), and count
        // matches the number of x elements.
        int count = field.getDiscreteItemCount();
        xml.write("count=\"" + count + "\">");
        for (int i = 0; i < count; i++) {
            xml.write("<x ");
            xml.write("v=\"" + field.getDiscreteItem(i) + "\" ");
            xml.write("/>");
        }
        xml.write("</discretePr>");
    }

    private void writeCalculatedItems(PivotCache pivotCache, XmlWriter xml)
            throws IOException {
        // Nothing at all is written when the count stored by write is zero.
        if (calculatedItemCount > 0) {
            xml.write("<calculatedItems ");
            xml.write("count=\"" + calculatedItemCount + "\">");
            for (int ci = 0; ci < calculatedItemCount; ++ci) {
                writeCalculatedItem(pivotCache, xml, ci);
            }
            xml.write("</calculatedItems>");
        }
    }

    private void writeCalculatedItem(PivotCache pivotCache, XmlWriter xml, int ci)
            throws IOException {
        // The formula attribute must be written while the start tag is still open. The pivot area
        // from DataBar is nested before finishElement closes the element.
        xml.startElement("calculatedItem");
        xml.writeAttribute("formula", calculatedItemText(pivotCache, ci), null);
        PivotCache.CalculatedItemWT ciwt = pivotCache.getCalculatedItem(ci);
        DataBar paw = new DataBar();
        paw.writePivotArea(ciwt.getPivotArea(), xml);
        xml.finishElement();
    }

    private GroupItem.Array getCalculatedItemArray(PivotCache pivotCache, int ci) {
        // The record data must be a CalcFields.Item, or the cast throws. The same applies at
        // lines 368 and 373.
        CalcFields.Item item = (CalcFields.Item) pivotCache.getRule(ci).getData();
        return item.getGroupItems();
    }

    private FormulaRef getCalculatedItemFormula(PivotCache pivotCache,
            int ci) {
        CalcFields.Item item = (CalcFields.Item) pivotCache.getRule(ci).getData();
        return item.getFormula();
    }

    /**
     * The calculated item's formula is rendered to text through a FormulaIndexParser and the
     * workbook's locale information. The result is null when format returns null.
     */
    private String calculatedItemText(PivotCache pivotCache, int ci) {
        CalcFields.Item item = (CalcFields.Item) pivotCache.getRule(ci).getData();
        BiffString fText = item.format(new FormulaIndexParser(pivotCache, false),
                pivotCache.getWorkbook().getGroup().getBasicLocaleInfo(),
                false);
        return fText != null ? fText.toString() : null;
    }

    /**
     * Binary counterpart of the XML write. The definition goes into writer as records, and when
     * all rows are present the row records go into a separate .bin part.
     */
    public PartRelations write(PivotCache pivotCache, RecordWriter writer,
            PackageArchive arc) throws IOException {
        calculatedItemCount = pivotCache.getCalculatedItemCount();
        PartRelations rels = new PartRelations();
        // The id is generated before the all-rows check, so the header record carries an id even
        // when no records part was registered under it.
        String rId = rels.GenerateRelationId();
        if (pivotCache.hasAllRows()) {
            // As in the XML path, cache index 0 gives pivotCacheRecords1.bin.
            String reln = "pivotCacheRecords" + (pivotCache.getIndex() + 1) + ".bin";
            rels.Add(rId, new PartRelation(reln,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            String part = "xl/pivotCache/" + reln;
            PivotCacheWriter2 pcw2 = new PivotCacheWriter2();
            OutputStream os = arc.CreatePart(part, "application/vnd.ms-excel.pivotCacheRecords");
            // The records part gets its own RecordWriter, which shares the book and write
            // director, so that writer keeps producing only the definition records.
            RecordWriter recordWriter = new RecordWriter(writer.m_book, writer.xlsbWriteDirector);
            recordWriter.init(os);
            pcw2.writeBinary(pivotCache, recordWriter);
        }
        // Bits 0–7 hold the refreshed version, bits 8–15 the minimum refreshable version, and bits
        // 16–23 the created version. 0x01000000 marks saveData, and 0x10000000 is always set. For
        // example, versions 6, 3, 6 with saveData give 0x11060306. Each version must be at most
        // 127 to stay within its byte.
        int flags = 0;
        int version = 0;
        int subtotalHiddenItems = -1;
        double lastRefreshed = pivotCache.getRefreshedDate();
        // Bits 1 and 2 are both set below, so recordSets is written as 3.
        byte recordSets = 0;
        int records = pivotCache.getRecordCount();
        BiffString sourceName = new BiffString(pivotCache.getUnparsedName());
        BiffString recId = new BiffString(rId);
        version |= (byte) pivotCache.getRefreshedVersion();
        flags |= version;
        flags |= (byte) pivotCache.minRefreshableVersion() << 8;
        flags |= (byte) pivotCache.getCreatedVersion() << 16;
        if (pivotCache.isSaveData()) {
            flags |= 0x01000000;
        }
        boolean m_bAutoFormat = (flags & 0x02000000) != 0;
        boolean m_bHasRelId = (flags & 0x04000000) != 0;
        boolean m_bTelephony = (flags & 0x08000000) != 0;
        if (true) {
            flags |= 0x10000000;
        }
        boolean m_bPntObject = (flags & 0x20000000) != 0;
        if (false) {
            flags |= 0x40000000;
        }
        boolean m_bAlwaysRefresh = (flags & 0x80000000) != 0;
        if (true) {
            recordSets |= 1;
        }
        if (true) {
            recordSets |= 2;
        }
        boolean m_bLoadOnOpen = (recordSets & 0x4) != 0;
        boolean m_bOptimizeMemory = (recordSets & 0x8) != 0;
        // 0xB3 opens the definition and the empty 0xB4 at the end closes it; every source, field
        // and calculated-item record sits between the two.
        writer.start(0xB3);
        writer.putInt(flags);
        writer.putInt(subtotalHiddenItems);
        writer.putDouble(lastRefreshed);
        writer.putByte(recordSets);
        writer.putInt(records);
        writer.putXLWideString(sourceName.toString());
        writer.putXLWideString(recId.toString());
        writer.write();
        // The sub-record order matches the XML element order of the other write overload.
        writeBinaryCacheSource(pivotCache, writer);
        writeBinaryCacheFields(pivotCache, writer);
        writeBinaryCalculatedItems(pivotCache, writer);
        writer.start(0xB4);
        writer.write();
        return rels;
    }

    private void writeBinaryCacheSource(PivotCache pivotCache, RecordWriter writer)
            throws IOException {
        int sourceType = pivotCache.getSourceType();
        String sTypeName = sourceTypeName(sourceType);
        String connID = pivotCache.getConnectionID();
        int cidflag = 0;
        int cid = 0;
        // A connection id must be a decimal integer, or parseInt throws NumberFormatException. For
        // example, "5" is written as flag 1 with id 5.
        if (connID != null) {
            cidflag = 1;
            cid = Integer.parseInt(connID);
        }
        // 0xB9 is always written and 0xBA always closes the source; the worksheet-source records
        // are optional in between.
        writer.start(0xB9);
        writer.putInt(cidflag);
        writer.putInt(cid);
        writer.write();
        if ((sourceType == 0 || sourceType == 3) && connID == null) {
            DefinedName def = pivotCache.getDefinedName();
            String uName = pivotCache.getUnparsedName();
            String sheetStr = pivotCache.getSheet();
            CellRange2 ref = pivotCache.getRef();
            byte flag = 0x00;
            // A named source sets flag 0x01 and writes only the name. An unnamed one sets bf2 0x02
            // and writes the sheet name followed by four range integers.
            boolean isWorksheetSource = def != null || uName != null;
            if (isWorksheetSource) {
                flag |= 0x01;
            }
            boolean isDefined = false;
            boolean isBuildIn = false;
            byte bf2 = 0x00;
            boolean isExtern = !isWorksheetSource;
            if (isExtern) {
                bf2 |= 0x02;
            }
            // A null m_bBuildIn leaves the built-in byte at 0.
            if (pivotCache.m_bBuildIn != null) {
                isBuildIn = pivotCache.m_bBuildIn;
            }
            writer.start(0xBB);
            writer.putByte(flag);
            writer.putByte((byte) (isBuildIn ? 1 : 0));
            writer.putByte(bf2);
            if (isExtern) {
                writer.putXLWideString(sheetStr);
            }
            if (isDefined) {
                writer.putXLWideString("");
            }
            if (isWorksheetSource) {
                String rStr = null;
                // When both names are present, the unparsed name overrides the defined name here.
                rStr = def != null ? def.getName() : null;
                rStr = uName != null ? uName : rStr;
                writer.putXLWideString(rStr);
            } else {
                // The range is written rows first, then columns: row1, row2, col1, col2.
                writer.putInt(ref.getRow1());
                writer.putInt(ref.getRow2());
                writer.putInt(ref.getCol1());
                writer.putInt(ref.getCol2());
            }
            // The 0xBB record is followed by an empty 0xBC end marker.
            writer.write();
            writer.start(0xBC);
            writer.write();
        }
        writer.start(0xBA);
        writer.write();
    }

    private void writeBinaryCacheFields(PivotCache pivotCache, RecordWriter writer)
            throws IOException {
        int fieldCount = pivotCache.getFieldCount();
        // 0xB5 carries the field count, one field record group follows per field, and 0xB6 closes
        // the list.
        writer.start(0xB5);
        writer.putInt(fieldCount);
        writer.write();
        for (int fi = 0; fi < fieldCount; fi++) {
            PivotField2 field = pivotCache.getField(fi);
            writeBinaryCacheField(field, writer);
        }
        writer.start(0xB6);
        writer.write();
    }

    private void writeBinaryCacheField(PivotField2 field, RecordWriter writer)
            throws IOException {
        field.resetIdentityIndex();
        byte flag = 0x00;
        boolean m_bHasRangePr = (flag & 0x01) != 0;
        boolean m_bHasSharedItems = (flag & 0x02) != 0;
        // Flag bit 0x04 is set for database fields and flag2 bit 0x01 for calculated ones; a field
        // grouping another field has neither, as the XML path marks it databaseField="0".
        boolean m_bDatabaseField = field.isDatabaseField();
        if (m_bDatabaseField) {
            flag |= 0x04;
        }
        boolean m_bServerField = (flag & 0x08) != 0;
        boolean m_bUniqueList = (flag & 0x10) != 0;
        byte flag2 = 0x00;
        boolean m_bCalcField = field.isCalculatedField();
        if (m_bCalcField) {
            flag2 |= 0x01;
        }
        boolean m_bCalcFieldGroup = (flag2 & 0x02) != 0;
        // Uses the same format-id rule as the XML path: 0 when the field has no value format.
        int fmtId = field.getValueFormat() != null ? field.getValueFormat().getLegacyNewIndex() : 0x00;
        int intChar = 0;
        int idxEventItem = 0;
        int numberFormat = 0;
        int cFormulaSize = 0;
        int cCalcItems = 0;
        String name = field.getName().toString();
        // 0xB7 layout: two flag bytes, the format id, a short, three integers, then the name,
        // followed by optional formula data.
        writer.start(0xB7);
        writer.putByte(flag);
        writer.putByte(flag2);
        writer.putInt(fmtId);
        writer.putShort(intChar);
        writer.putInt(idxEventItem);
        writer.putInt(numberFormat);
        writer.putInt(cCalcItems);
        writer.putXLWideString(name);
        if (m_bServerField) {
            writer.putXLWideString("");
        }
        if (m_bCalcField) {
            // prepareFormula buffers the formula and returns its size. The size must be written
            // before writeFormula emits the bytes, so this order is fixed.
            cFormulaSize = writer.prepareFormula(field.getCalcFormula(), 0, 0, 0);
            writer.putInt(cFormulaSize);
            writer.writeFormula();
        }
        if (cCalcItems > 0) {
            for (int i = 0; i < cCalcItems; i++) {
                writer.putInt(0);
            }
        }
        if (m_bCalcFieldGroup) {
            writer.putXLWideString("");
        }
        // The field record is closed before nested records are written, because those are separate
        // records and not part of 0xB7.
        writer.write();
        if (m_bCalcField) {
            // A calculated field is followed by its name array, which writes nothing when the
            // array is empty.
            GroupItem.Array array = field.getPTNameArray();
            writeBinaryGroupItemArray(array, writer);
        }
        // Shared items and the field group are chosen by exactly the same conditions as in
        // writeCacheField.
        if (!field.hasData() || field.isLegacyIndexInRange()) {
            writeBinarySharedItems(field, writer);
        }
        if (field.hasData()) {
            writeBinaryFieldGroup(field, writer);
        }
        writer.start(0xB8);
        writer.write();
    }

    private void writeBinarySharedItems(PivotField2 field, RecordWriter writer)
            throws IOException {
        int itemCount = field.getItemCount();
        if (itemCount < 1) {
            return;
        }
        // buildIn is a bit set: 0x01 calculated/text, 0x02 non-date, 0x04 date, 0x08 string, 0x10
        // blank, 0x20 mixed, 0x40 number, 0x80 integer, 0x100 min/max present. For example, a
        // field with strings and non-dates only gives 0x0B.
        int buildIn = 0;
        int cItems = itemCount;
        boolean isString = field.hasStrings();
        boolean isCalculated = field.getTextEtcField();
        boolean isBlankItem = field.hasBlanks();
        // Strings or blanks force bit 0x01 even when getTextEtcField reports false.
        if (isString && !isCalculated) {
            isCalculated = true;
        }
        if (isBlankItem && !isCalculated) {
            isCalculated = true;
        }
        if (isCalculated) {
            buildIn |= 0x0001;
        }
        boolean m_bSharedItemsDateTypeOrMixedType = field.hasNonDates();
        if (m_bSharedItemsDateTypeOrMixedType) {
            buildIn |= 0x0002;
        }
        boolean isDate = field.hasDates();
        if (isDate) {
            buildIn |= 0x0004;
        }
        if (isString) {
            buildIn |= 0x0008;
        }
        if (isBlankItem) {
            buildIn |= 0x0010;
        }
        if (field.hasMixedTypes()) {
            buildIn |= 0x0020;
        }
        boolean isNumber = field.hasNumbers();
        if (isNumber) {
            buildIn |= 0x0040;
        }
        if (field.hasIntegers()) {
            buildIn |= 0x0080;
        }
        boolean isUsedMinMaxValue = field.isUsedMinMaxValue();
        if (isUsedMinMaxValue) {
            buildIn |= 0x0100;
        }
        isCalculated = (buildIn & 0x0200) != 0;
        // min/max are only written for date or numeric items
        if (!isDate && !isNumber && isUsedMinMaxValue) {
            isUsedMinMaxValue = false;
        }
        isDate |= isNumber && isDate;
        // Without shared items the record still carries the type bits, but its item count is 0 and
        // the item loop below is skipped.
        if (!field.hasSharedItems()) {
            cItems = 0;
        }
        writer.start(0xBD);
        writer.putShort(buildIn);
        writer.putInt(cItems);
        // The two bounds are appended only if the min/max flag survived the date-or-number check.
        // Date bounds are preferred over numeric ones, as in the XML path.
        if (isUsedMinMaxValue) {
            double minVal = 0;
            double maxVal = 0;
            if (field.containsDate()) {
                minVal = field.getMinDate();
                maxVal = field.getMaxDate();
            } else if (field.hasNumbers()) {
                minVal = field.getMinValue();
                maxVal = field.getMaxValue();
            }
            writer.putDouble(minVal);
            writer.putDouble(maxVal);
        }
        writer.write();
        if (field.hasSharedItems()) {
            int firstVType = 0;
            int cntVt = cItems;
            // itemAt(0) exists here because the early return guarantees itemCount is at least 1.
            Item firstItem = field.itemAt(0);
            if (firstItem.isNumber()) {
                firstVType = 1;
            } else if (firstItem.isString()) {
                firstVType = 2;
            } else if (firstItem.isBoolean()) {
                firstVType = 4;
            } else if (firstItem.isError()) {
                firstVType = 16;
            } else if (firstItem.isDate()) {
                firstVType = 32;
            } else {
                firstVType = 256;
            }
            for (int i = 0; i < itemCount; i++) {
                Item item = field.itemAt(i);
                item.setGroup(workbook.getGroup());
                writeBinaryItem(item, writer);
            }
        }
        writer.start(0xBE);
        writer.write();
    }

    private void writeBinaryItem(Item item, RecordWriter writer)
            throws IOException {
        // The empty-value test comes first, so an empty item becomes record 20 whatever else it
        // reports.
        if (item.isEmptyValue()) {
            writer.start(20);
            writer.write();
        } else if (item.isNumber()) {
            double val = item.getNumberValue();
            // Record ids by kind: 20 blank or other, 21 number, 22 boolean, 23 error, 24 string,
            // 25 date, 31 calculated string.
            writer.start(21);
            writer.putDouble(val);
            writer.write();
        } else if (item.isString()) {
            // String items must be WeightTableRef and error items (line 743) must be ErrorItem, or
            // the cast throws ClassCastException.
            WeightTableRef sharedString = (WeightTableRef) item;
            String text = item.getStringValue();
            // Calculated strings use record 31, which appends a short 0x02 and an integer 0 after
            // the text.
            if (sharedString.isCalculated()) {
                writer.start(31);
                writer.putXLWideString(text);
                writer.putShort(0x02);
                writer.putInt(0);
                writer.write();
            } else {
                writer.start(24);
                writer.putXLWideString(text);
                writer.write();
            }
        } else if (item.isDate()) {
            Calendar cal = item.getDateValue();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added and March is written as 3. Year and
            // month take two bytes each, and the remaining fields take one byte each.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            writer.start(25);
            writer.putShort(year);
            writer.putShort(month);
            writer.putByte((byte) day);
            writer.putByte((byte) hour);
            writer.putByte((byte) minute);
            writer.putByte((byte) second);
            writer.write();
        } else if (item.isBoolean()) {
            boolean val = item.getBooleanValue();
            writer.start(22);
            // Booleans take a single byte, 1 for true and 0 for false.
            writer.putByte((byte) (val ? 1 : 0));
            writer.write();
        } else if (item.isBlank()) {
            writer.start(20);
            writer.write();
        } else if (item.isError()) {
            // The error code is written as one byte, so only its low 8 bits are kept.
            int val = ((ErrorItem) item).getErrorCode();
            writer.start(23);
            writer.putByte((byte) val);
            writer.write();
        } else {
            // Items of no recognized kind are written the same way as blanks.
            writer.start(20);
            writer.write();
        }
    }

    private void writeBinaryFieldGroup(PivotField2 field, RecordWriter writer)
            throws IOException {
        // par is -1 when the group has no parent. base stays 0 for a text group with discrete
        // items.
        int par = field.hasParent() ? field.getParent() : -1;
        // base follows the XML rule. It stays 0 exactly where the XML omits the base attribute.
        int base = 0x00;
        if (field.containsDate() || field.hasNumbers()) {
            base = field.getIndex();
        } else if (!field.isTextGroup() || !field.isLegacyIndexInRange()) {
            base = field.getBase00();
        }
        int indexField = field.getIndex();
        // 0xDB holds parent and base; the child records follow, and an empty 0xDC closes the
        // group.
        writer.start(0xDB);
        writer.putInt(par);
        writer.putInt(base);
        writer.write();
        if (field.isTextGroup() && !field.isLegacyIndexInRange()) {
            writeBinaryDiscreteItems(field, writer);
        } else if (!field.isTextGroup()) {
            writeBinaryRangePr(field, writer);
        }
        if (!field.isTextGroup() || !field.isLegacyIndexInRange()) {
            writeBinaryGroupItems(field, writer);
        }
        writer.start(0xDC);
        writer.write();
    }

    private void writeBinaryDiscreteItems(PivotField2 field, RecordWriter writer)
            throws IOException {
        int discreteItemCount = field.getDiscreteItemCount();
        // 0xE1 carries the count, each discrete index becomes its own record 26 holding one
        // integer, and 0xE2 closes the list.
        writer.start(0xE1);
        writer.putInt(discreteItemCount);
        writer.write();
        for (int i = 0; i < discreteItemCount; i++) {
            int val = field.getDiscreteItem(i);
            writer.start(26);
            writer.putInt(val);
            writer.write();
        }
        writer.start(0xE2);
        writer.write();
    }

    private void writeBinaryRangePr(PivotField2 field, RecordWriter writer)
            throws IOException {
        int flags = 0x00;
        double startNum = 0.0;
        double endNum = 0.0;
        double groupInterval = field.getGroupInterval();
        // Numeric groups put 0 in the low bits, while date groups put their group-by code there.
        byte groupBy = (byte) (field.isDateGroup() ? field.getGroupBy() : 0);
        // groupBy (0, a range, for numbers) fills the low bits, 0x10 marks autoStart and 0x20
        // marks autoEnd. For example, groupBy 5 with autoStart only gives 0x15.
        flags |= groupBy;
        if (field.wantAutoStart()) {
            flags |= 0x0010;
        }
        if (field.wantAutoEnd()) {
            flags |= 0x0020;
        }
        boolean m_bParentKey = (flags & 0x0040) != 0;
        // Date groups write their start and end as serial numbers. groupInterval is always
        // written, including the value 1.0 that the XML path omits.
        if (!field.isDateGroup()) {
            startNum = field.getStartNum();
            endNum = field.getEndNum();
        } else {
            // For date groups the field's data object must be a RangeGroup, or the cast throws
            // ClassCastException.
            startNum = ((RangeGroup) field.getDataObject()).getInitialValue();
            endNum = ((RangeGroup) field.getDataObject()).getFinalValue();
        }
        // 0xDF holds the short flags followed by start, end and interval as doubles; an empty 0xE0
        // follows.
        writer.start(0xDF);
        writer.putShort(flags);
        writer.putDouble(startNum);
        writer.putDouble(endNum);
        writer.putDouble(groupInterval);
        writer.write();
        writer.start(0xE0);
        writer.write();
    }

    private void writeBinaryGroupItems(PivotField2 field, RecordWriter writer)
            throws IOException {
        // Item source and guard are as in writeGroupItems, but the count goes in a 0xDD record and
        // 0xDE closes the list.
        if (field.isTextGroup()) {
            if (field.isLegacyIndexInRange()) {
                throw new AssertionError();
            }
            int itemCount = field.getItemCount();
            writer.start(0xDD);
            writer.putInt(itemCount);
            writer.write();
            for (int i = 0; i < itemCount; i++) {
                Item item = field.itemAt(i);
                writeBinaryItem(item, writer);
            }
        } else {
            int gLabelCount = field.getGroupLabelCount();
            writer.start(0xDD);
            writer.putInt(gLabelCount);
            writer.write();
            for (int i = 0; i < gLabelCount; i++) {
                Item item = field.getGroupLabel(i);
                writeBinaryItem(item, writer);
            }
        }
        writer.start(0xDE);
        writer.write();
    }

    private void writeBinaryCalculatedItems(PivotCache pivotCache, RecordWriter writer)
            throws IOException {
        // 0xF3 carries the count and 0xF4 closes the list. Each item is bracketed by 0xF5 (field
        // and formula) and 0xF6, with its pivot area and group item array in between.
        if (calculatedItemCount > 0) {
            writer.start(0xF3);
            writer.putInt(calculatedItemCount);
            writer.write();
            for (int ci = 0; ci < calculatedItemCount; ++ci) {
                FormulaRef fRef = getCalculatedItemFormula(pivotCache, ci);
                writer.start(0xF5);
                // The field slot is always written as -1 for calculated items.
                int field = -1;
                writer.putInt(field);
                int cFormulaSize = 0;
                cFormulaSize = writer.prepareFormula(fRef, 0, 0, 0);
                writer.putInt(cFormulaSize);
                writer.writeFormula();
                writer.write();
                PivotCache.CalculatedItemWT ciwt = pivotCache.getCalculatedItem(ci);
                DataBar paw = new DataBar();
                paw.writeBinaryPivotArea(ciwt.getPivotArea(), writer);
                // The group item array comes after the pivot area and before the 0xF6 end record;
                // an empty array adds nothing.
                writeBinaryGroupItemArray(getCalculatedItemArray(pivotCache, ci), writer);
                writer.start(0xF6);
                writer.write();
            }
            writer.start(0xF4);
            writer.write();
        }
    }

    private void writeBinaryGroupItemArray(GroupItem.Array array, RecordWriter writer)
            throws IOException {
        // An empty array writes nothing, not even the 0xFD/0xFE pair.
        int num = array.getSize();
        if (num > 0) {
            writer.start(0xFD);
            writer.putInt(num);
            writer.write();
            for (int i = 0; i < num; ++i) {
                GroupItem gi = array.get(i);
                PivotField2 field = gi.getField();
                Item item = gi.getItem();
                // The field's legacy index is used only when the entry has a field and no item.
                // Entries with an item, or with no field, write -1.
                int idx = -1;
                if (field != null && item == null) {
                    idx = field.getLegacyNewIndex();
                }
                // cParents always ends up as 1, written as a single byte.
                int cParents = 0x00;
                if (true) {
                    cParents |= 0x0001;
                }
                boolean m_bParent = (0x00 & 0x0001) != 0;
                writer.start(0xFF);
                writer.putInt(idx);
                writer.putByte((byte) cParents);
                writer.putByte((byte) 0x00);
                writer.write();
                // An entry with an item adds a nested block: 0x0101 with count 1, a 0x0103 holding
                // flag 0 and the item's start and end indexes, then 0x0104 and 0x0102. Every
                // entry, with or without an item, is closed by 0x0100.
                if (item != null) {
                    writer.start(0x0101);
                    writer.putInt(1);
                    writer.write();
                    int f = 0x00;
                    m_bParent = (f & 0x0001) != 0;
                    boolean m_bIndexFlag = (f & 0x0002) != 0;
                    int start = gi.getStartIndex();
                    int end = gi.getEndIndex();
                    writer.start(0x0103);
                    writer.putByte((byte) f);
                    writer.putInt(start);
                    writer.putInt(end);
                    writer.write();
                    writer.start(0x0104);
                    writer.write();
                    writer.start(0x0102);
                    writer.write();
                }
                writer.start(0x0100);
                writer.write();
            }
            writer.start(0xFE);
            writer.write();
        }
    }

    // Flushes the buffered text to the stream after every 1000 writes.
    class DirectStringWriter extends java.io.StringWriter {

        /**
         * Receives the flushed UTF-8 chunks; the same stream is written once more by the caller
         * after writeXml returns.
         */
        OutputStream os;
        /**
         * Counts the string writes since the last flush.
         */
        int count;

        /**
         * Only calls that reach this overload are counted. Text added through other write
         * overloads is buffered without advancing count.
         */
        @Override
        public void write(String s) {
            super.write(s);
            count++;
            // The flush happens on the 1001st counted write, when count reaches 1001. count is
            // reset before encoding, so a failing write still starts a fresh count.
            if (count > 1000) {
                try {
                    count = 0;
                    // The length is captured before encoding so that only the text just sent is
                    // deleted. The buffer then holds nothing until the next write, and the
                    // caller's final toString returns only the unsent tail.
                    int len = this.getBuffer().length();
                    os.write(this.toString().getBytes("UTF-8"));
                    this.getBuffer().delete(0, len);
                } catch (IOException ex) {
                    // write(String) cannot throw a checked exception here, so the IOException is
                    // rethrown as an UncheckedIOException, which propagates out of writeXml.
                    throw new java.io.UncheckedIOException(ex);
                }
            }
        }

        DirectStringWriter(OutputStream os) {
            this.os = os;
        }
    }
}
