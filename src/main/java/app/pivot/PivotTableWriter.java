/*
 * Turns a pivot table model into two outputs: an XML pivotTableDefinition written to a
 * StringWriter, and a sequence of binary records written through a RecordWriter. Each public write
 * method first calls updateLegacyIndexes and then hands one shared XmlWriter or RecordWriter to
 * private helpers in a fixed order. Because the helpers write in sequence, the order of the calls
 * is the order of the sections in the output. Format rules go through one shared filter,
 * countFormats, and every written format is registered with the BaseReader given to the
 * constructor. The id that reader returns is stored with the format.
 */
package app.pivot;

import app.sheet.BaseReader;
import app.sheet.CellRange2;
import app.sheet.RecordWriter;
import app.sheet.XmlUtil;

import app.collation.BiffString;
import app.collation.XmlWriter;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

import java.io.IOException;
import java.io.StringWriter;

public class PivotTableWriter {
    /**
     * The reader is kept as the target for addDFX. Both the XML and the binary format writers
     * register each emitted format there and write back the id it returns.
     */
    public PivotTableWriter(BaseReader reader) {
        dxfTable = reader;
    }

    /**
     * Writes one complete XML part: the declaration, then a pivotTableDefinition root with the
     * main and relationships namespaces, then each child section in the order of the calls below.
     * The root is closed last. Reordering these calls reorders the child elements in the output.
     */
    public void write(PivotRangeImpl rtable, StringWriter out) throws IOException, PivotException {
        XmlWriter xmlw = new XmlWriter(out);
        xmlw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlw.startElement("pivotTableDefinition");
        xmlw.writeAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        xmlw.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        // Runs before any section is written, so every helper below reads the table after this
        // update; the binary write path does the same.
        rtable.updateLegacyIndexes();
        writePivotTableAttributes(rtable, xmlw);
        writeLocation(rtable, xmlw);
        writePivotFields(rtable, xmlw);
        // Row fields and row items come before column fields and column items. The boolean selects
        // the row area or the column area in both helpers.
        writeAxisFields(true, rtable, xmlw);
        writeAxisItems(true, rtable, xmlw);
        writeAxisFields(false, rtable, xmlw);
        writeAxisItems(false, rtable, xmlw);
        writePageFields(rtable, xmlw);
        writeDataFields(rtable, xmlw);
        writeFormats(rtable, xmlw);
        writeConditionalFormats(rtable, xmlw);
        writeStyleInfo(rtable, xmlw);
        xmlw.finishElement();
    }

    /**
     * Emits one format element per rule that is not conditional and defines at least one of font,
     * border, pattern, alignment or value format, which is exactly what countFormats counts.
     * Nothing is written when no rule qualifies.
     */
    private void writeFormats(PivotRangeImpl table, XmlWriter xmlw) {
        int count = countFormats(table);
        if (count == 0) return;
        xmlw.startElement("formats");
        xmlw.writeAttribute("count", String.valueOf(count));
        // count starts as the number of qualifying rules and grows by one for each skipped rule,
        // so the loop walks far enough to reach every qualifying one. Example: rules [conditional,
        // bold font, conditional] give count 1; fi 0 is skipped and count becomes 2, fi 1 is
        // written, and the loop stops at fi 2.
        for (int fi = 0; fi < count; fi++) {
            FormatRule rule = table.getFormatRule(fi);
            int type = rule.getType();
            FormatData format = (FormatData) rule.getData();
            // This test must match the filter in countFormats; if the two differ, the count
            // attribute no longer equals the number of format elements written.
            if (format.isConditionalFormatting() ||
                (!format.isFontDefined() && !format.isBorderDefined() &&
                 !format.isPatternDefined() && !format.isAlignDefined() &&
                 !format.isValueFormatDefined())) {
                ++count;
                continue;
            }

            xmlw.startElement("format");
            // Registers the format data with the reader and writes the returned id as dxfId. The
            // pivot area for the same rule index follows inside the element.
            int dxfid = dxfTable.addDFX(format);
            xmlw.writeAttribute("dxfId", String.valueOf(dxfid));
            new DataBar().writePivotArea(table.getPivotArea(fi), xmlw);
            xmlw.finishElement();
        }
        xmlw.finishElement();
    }

    /**
     * Mirror of writeFormats for conditional rules. Only rules flagged as conditional formatting
     * are written, each with its optional scope and type, its priority and one pivot area inside a
     * pivotAreas wrapper.
     */
    private void writeConditionalFormats(PivotRangeImpl table, XmlWriter xmlw) {
        int count = countConditionalFormats(table);
        if (count == 0) return;
        xmlw.startElement("conditionalFormats");
        xmlw.writeAttribute("count", String.valueOf(count));
        // Same walking scheme as writeFormats: each non-conditional rule that is skipped raises
        // count by one, so every conditionally formatted rule is reached.
        for (int fi = 0; fi < count; fi++) {
            FormatRule rule = table.getFormatRule(fi);
            int type = rule.getType();
            FormatData format = (FormatData) rule.getData();
            if (!format.isConditionalFormatting()) {
                ++count;
                continue;
            }

            xmlw.startElement("conditionalFormat");
            int pri = format.m_priority;
            PivotScope scope = format.m_scope;
            PivotTopNType top = format.m_type;
            // scope is written only when it differs from selection, and type only when it differs
            // from none, both as the enum constant's string form. priority is written for every
            // conditional format.
            if (scope != PivotScope.selection) {
                xmlw.writeAttribute("scope", String.valueOf(scope));
            }
            if (top != PivotTopNType.none) {
                xmlw.writeAttribute("type", String.valueOf(top));
            }
            xmlw.writeAttribute("priority", String.valueOf(pri));
            xmlw.startElement("pivotAreas");
            xmlw.writeAttribute("count", "1"); // there is always a pivotArea
            new DataBar().writePivotArea(table.getPivotArea(fi), xmlw);
            xmlw.finishElement();
            xmlw.finishElement();
        }
        xmlw.finishElement();
    }

    /**
     * Counts the rules whose format data is flagged as conditional formatting. An empty rule list
     * returns 0 before any rule is fetched.
     */
    private int countConditionalFormats(PivotRangeImpl table) {
        int count = table.getFormatRulesCount();
        if (count == 0) return 0;
        int condcount = 0;
        for (int fi = 0; fi < count; fi++) {
            FormatRule rule = table.getFormatRule(fi);
            int type = rule.getType();
            FormatData format = (FormatData) rule.getData();
            if (!format.isConditionalFormatting()) continue;
            ++condcount;
        }
        return condcount;
    }

    /**
     * Counts plain format rules: conditional ones are skipped, as are rules that define none of
     * font, border, pattern, alignment or value format. The result sizes both the XML formats
     * element and the binary format count record.
     */
    private int countFormats(PivotRangeImpl table) {
        int count = table.getFormatRulesCount();
        if (count == 0) return 0;
        int fmtcount = 0;
        for (int fi = 0; fi < count; fi++) {
            FormatRule rule = table.getFormatRule(fi);
            int type = rule.getType();
            FormatData format = (FormatData) rule.getData();
            if (format.isConditionalFormatting()) continue;
            if (!format.isFontDefined() && !format.isBorderDefined() &&
                !format.isPatternDefined() && !format.isAlignDefined() &&
                !format.isValueFormatDefined()) {
                continue;
            }
            fmtcount++;
        }
        return fmtcount;
    }

    /**
     * Writes the root element's attributes. The auto-format id comes from the table's RW view and
     * every other value from the table itself. The six apply flags are written as the literal
     * strings 1 or 0. Captions, styles and the tag pass null as the third argument, while flags
     * and numbers pass a constant of their own type.
     */
    private void writePivotTableAttributes(PivotRangeImpl rtable, XmlWriter xmlw) {
        PivotRangeImpl.RWPivotRangeImpl ptm = rtable.getRWPivotRangeImpl();
        xmlw.writeAttribute("name", rtable.getName());
        // cacheId comes from the index of the cache object the table returns.
        xmlw.writeAttribute("cacheId", String.valueOf(rtable.getCache().getIndex()));
        xmlw.writeAttribute("dataOnRows", rtable.isDataOnRows(), false);
        xmlw.writeAttribute("dataPosition", rtable.getDataPosition(), -1);
        xmlw.writeAttribute("autoFormatId", ptm.getAutoFormat(), -1);
        xmlw.writeAttribute("applyNumberFormats", rtable.applyNumberFormats()?"1":"0");
        xmlw.writeAttribute("applyBorderFormats", rtable.applyBorderFormats()?"1":"0");
        xmlw.writeAttribute("applyFontFormats", rtable.applyFontFormats()?"1":"0");
        xmlw.writeAttribute("applyPatternFormats", rtable.applyPatternFormats()?"1":"0");
        xmlw.writeAttribute("applyAlignmentFormats", rtable.applyAlignmentFormats()?"1":"0");
        xmlw.writeAttribute("applyWidthHeightFormats", rtable.applyWidthHeightFormats()?"1":"0");
        xmlw.writeAttribute("dataCaption", rtable.getDataCaption(), null);
        xmlw.writeAttribute("grandTotalCaption", rtable.getGrandTotalCaption(), null);
        xmlw.writeAttribute("errorCaption", rtable.getErrorCaption(), null);
        xmlw.writeAttribute("showError", rtable.useErrorCaption(), false);
        xmlw.writeAttribute("missingCaption", rtable.getMissingCaption(), null);
        xmlw.writeAttribute("showMissing", rtable.useMissingCaption(), true);
        xmlw.writeAttribute("pageStyle", rtable.getPageStyle(), null);
        xmlw.writeAttribute("pivotTableStyle", rtable.getPivotRangeStyle(), null);
        xmlw.writeAttribute("vacatedStyle", rtable.getVacatedStyle(), null);
        xmlw.writeAttribute("tag", rtable.getTag(), null);
        xmlw.writeAttribute("updatedVersion", rtable.getUpdatedVersion(), 0);
        xmlw.writeAttribute("minRefreshableVersion", rtable.getMinRefreshableVersion(), 0);
        xmlw.writeAttribute("showItems", rtable.showItems(), true);
        xmlw.writeAttribute("showMultipleLabel", rtable.wantShowMultipleLabel(), true);
        xmlw.writeAttribute("showDataDropDown", rtable.showDataDropDown(), true);
        xmlw.writeAttribute("showDrill", rtable.showDrill(), true);
        xmlw.writeAttribute("printDrill", rtable.printDrill(), false);
        xmlw.writeAttribute("showMemberPropertyTips", rtable.showMemberPropertyTips(), true);
        xmlw.writeAttribute("showDataTips", rtable.showDataTips(), true);
        xmlw.writeAttribute("enableWizard", rtable.isWizardEnabled(), true);
        xmlw.writeAttribute("enableDrill", rtable.isDrillingEnabled(), true);
        xmlw.writeAttribute("enableFieldProperties", rtable.areFieldPropertiesEnabled(), true);
        xmlw.writeAttribute("preserveFormatting", rtable.wantPreserveFormatting(), true);
        xmlw.writeAttribute("useAutoFormatting", rtable.useAutoFormatting(), false);
        xmlw.writeAttribute("pageWrap", rtable.getPagesPerRow(), 0);
        xmlw.writeAttribute("pageOverThenDown", rtable.pageOverThenDown(), false);
        xmlw.writeAttribute("subtotalHiddenItems", rtable.subtotalHiddenItems(), false);
        xmlw.writeAttribute("rowGrandTotals", rtable.wantRowGrandTotals(), true);
        xmlw.writeAttribute("colGrandTotals", rtable.wantColumnGrandTotals(), true);
        xmlw.writeAttribute("fieldPrintTitles", rtable.wantFieldPrintTitles(), false);
        xmlw.writeAttribute("itemPrintTitles", rtable.wantItemPrintTitles(), false);
        xmlw.writeAttribute("mergeItem", rtable.wantMergedItems(), false);
        xmlw.writeAttribute("showDropZones", rtable.showDropZones(), true);
        xmlw.writeAttribute("createdVersion", rtable.getCreatedVersion(), 0);
        xmlw.writeAttribute("indent", rtable.getIndentLevel(), 1);
        xmlw.writeAttribute("showEmptyRow", rtable.showEmptyRow(), false);
        xmlw.writeAttribute("showEmptyCol", rtable.showEmptyColumn(), false);
        xmlw.writeAttribute("showHeaders", rtable.showHeaders(), true);
        xmlw.writeAttribute("compact", rtable.wantCompact(), true);
        xmlw.writeAttribute("outline", rtable.wantOutline(), false);
        xmlw.writeAttribute("outlineData", rtable.wantOutlineData(), false);
        xmlw.writeAttribute("compactData", rtable.wantCompactData(), true);
        xmlw.writeAttribute("published", rtable.isPublished(), false);
        xmlw.writeAttribute("gridDropZones", rtable.wantInGridDropZones(), false);
        xmlw.writeAttribute("immersive", rtable.wantImmersiveUI(), true);
        xmlw.writeAttribute("multipleFieldFilters", rtable.allowMultipleFieldFilters(), true);
        xmlw.writeAttribute("chartFormat", rtable.getChartFormat(), 0);
        xmlw.writeAttribute("rowHeaderCaption", rtable.getRowHeaderCaption(), null);
        xmlw.writeAttribute("colHeaderCaption", rtable.getColumnHeaderCaption(), null);
        xmlw.writeAttribute("fieldListSortAscending", rtable.isFieldListSortAscending(), false);
        xmlw.writeAttribute("customListSort", rtable.allowCustomSorting(), true);
    }

    /**
     * ref is the string form of the location range. A negative first data column is clamped to 0
     * here, while the binary location record writes the value as returned.
     */
    private void writeLocation(PivotRangeImpl rtable, XmlWriter xmlw) {
        xmlw.startElement("location");
        xmlw.writeAttribute("ref", rtable.getLocation().toString());
        xmlw.writeAttribute("firstHeaderRow", rtable.getFirstHeaderRow());
        xmlw.writeAttribute("firstDataRow", rtable.getFirstDataRow());
        int firstcol = rtable.getFirstDataColumnX();
        if (firstcol < 0) firstcol = 0;
        xmlw.writeAttribute("firstDataCol", firstcol);
        xmlw.writeAttribute("rowPageCount", rtable.getRowPageCount(), 0);
        xmlw.writeAttribute("colPageCount", rtable.getColumnPageCount(), 0);
        xmlw.finishElement();
    }

    /**
     * Writes one pivotField per item zone, for indexes 0 to count minus 1, so the count attribute
     * equals the number of children. A single PivotFieldWriter serves all of them.
     */
    private void writePivotFields(PivotRangeImpl table, XmlWriter xmlw) throws IOException, PivotException {
        xmlw.startElement("pivotFields");
        int cnt = table.getItemZoneCount();
        xmlw.writeAttribute("count", String.valueOf(cnt));
        PivotFieldWriter pfd = new PivotFieldWriter();
        for (int i = 0; i < cnt; i++) {
            pfd.writePivotField(table.getPivotField(i), xmlw);
        }
        xmlw.finishElement();
    }

    /**
     * Writes rowFields or colFields with one field element per field in the chosen area, each
     * holding that field's index. The whole element is omitted when the area has no fields.
     */
    private void writeAxisFields(boolean rowaxis, PivotRangeImpl table, XmlWriter xmlw) {
        AxisFieldList frl = rowaxis ? table.getRowArea() : table.getColumnArea();
        int cnt = frl.getFieldCount2();
        if (cnt > 0) {
            xmlw.startElement(rowaxis ? "rowFields" : "colFields");
            xmlw.writeAttribute("count", String.valueOf(cnt));
            for (int i = 0; i < cnt; i++) {
                FieldRef fd = frl.getField2(i);
                xmlw.startElement("field");
                xmlw.writeAttribute("x", fd.getIndex(), -1);
                xmlw.finishElement();
            }
            xmlw.finishElement();
        }
    }

    /**
     * Writes rowItems or colItems as one i element per line item. Each carries its type name when
     * the code is non-zero, r for the repeated-items count and i for the data field index. An x
     * child follows for each element from position r up to the area's field count.
     */
    private void writeAxisItems(boolean row, PivotRangeImpl table, XmlWriter xmlw) {
        AxisFieldList frl = row ? table.getRowArea() : table.getColumnArea();
        int itemnum = frl.getFieldCount2();
        int cnt = frl.getLineItemCount();
        if (cnt == 0) return;
        xmlw.startElement(row ? "rowItems" : "colItems");
        xmlw.writeAttribute("count", String.valueOf(cnt));
        for (int i = 0; i < cnt; i++) {
            xmlw.startElement("i");
            LineItem item = frl.getLineItem(i);
            int typev = item.getItemType();
            if (typev != 0) {
                xmlw.writeAttribute("t", itemTypeName(typev));
            }
            int repeateditemnum = item.getRepeatedItemsCount();
            xmlw.writeAttribute("r", repeateditemnum, 0);
            int pageindex = item.getDataFieldIndex();
            xmlw.writeAttribute("i", pageindex, 0);
            // Elements before r are left out, and each element is looked up with the field at
            // position r. An element equal to -1 produces no x child. Example: with 3 fields and r
            // = 1, positions 1 and 2 are read; if position 2 yields -1, only one x is written.
            for (int j = repeateditemnum; j < itemnum; j++) {
                int dataitem = item.getElement(j, frl.getField2(repeateditemnum));
                if (dataitem == -1) continue;
                xmlw.startElement("x");
                // -5 is stored under its file index value
                if (dataitem == -5)
                    dataitem = 1048832;
                xmlw.writeAttribute("v", dataitem, 0);
                xmlw.finishElement();
            }
            xmlw.finishElement();
        }
        xmlw.finishElement();
    }

    /**
     * Maps a line item type code from 0 to 14 to its XML name and returns null for any other code.
     * writeAxisItems calls it only for non-zero codes, so case 0 is not reached from there.
     */
    private String itemTypeName(int v) {
        switch (v) {
        case 0:
            return "data";
        case 1:
            return "default";
        case 2:
            return "sum";
        case 3:
            return "countA";
        case 4:
            return "avg";
        case 5:
            return "max";
        case 6:
            return "min";
        case 7:
            return "product";
        case 8:
            return "count";
        case 9:
            return "stdDev";
        case 10:
            return "stdDevP";
        case 11:
            return "var";
        case 12:
            return "varP";
        case 13:
            return "grand";
        case 14:
            return "blank";
        default:
            return null;
        }
    }

    /**
     * Writes one pageField per field in the page area, each cast to PivotField. fld is the field's
     * index, and the selected item, hierarchy index, name and caption follow.
     */
    private void writePageFields(PivotRangeImpl table, XmlWriter xmlw) {
        PageFieldList frl = table.getPageArea();
        int cnt = frl.getFieldCount2();
        if (cnt > 0) {
            xmlw.startElement("pageFields");
            xmlw.writeAttribute("count", String.valueOf(cnt));
            for (int i = 0; i < cnt; i++) {
                xmlw.startElement("pageField");
                PivotField field = (PivotField) frl.getField2(i);
                xmlw.writeAttribute("fld", field.getIndex());
                xmlw.writeAttribute("item", field.getPageItem000(), -1);
                xmlw.writeAttribute("hier", field.getPageHierarchyIndex(), -1);
                xmlw.writeAttribute("name", field.getPageName(), null);
                xmlw.writeAttribute("cap", field.getPageCaption(), null);
                xmlw.finishElement();
            }
            xmlw.finishElement();
        }
    }

    /**
     * Writes one dataField per field in the data area, each cast to PivotSummaryItem. The display
     * name is XML-encoded before writing. subtotal and showDataAs are written only when their code
     * is non-zero, using the name tables below.
     */
    private void writeDataFields(PivotRangeImpl table, XmlWriter xmlw) {
        DataFieldList frl = table.getDataArea();
        int cnt = frl.getFieldCount2();
        if (cnt > 0) {
            xmlw.startElement("dataFields");
            xmlw.writeAttribute("count", String.valueOf(cnt));
            for (int i = 0; i < cnt; i++) {
                xmlw.startElement("dataField");
                PivotSummaryItem field = (PivotSummaryItem) frl.getField2(i);
                xmlw.writeAttribute("name", XmlUtil.encodeXML(field.getDisplayName(true).toString()));
                xmlw.writeAttribute("fld", field.getIndex());
                int subtotal = field.getSubtotal();
                if (subtotal != 0)
                    xmlw.writeAttribute("subtotal", subtotalName(subtotal));
                int dataAs = field.getShowDataAs();
                if (dataAs != 0) {
                    xmlw.writeAttribute("showDataAs", showDataAsName(dataAs));
                }
                xmlw.writeAttribute("baseField", field.getBaseField(), -1);
                int baseItem = field.getBaseItem();
                // negative special items are stored under their file index values
                if (baseItem == -1)
                    baseItem = 1048828;
                else if (baseItem == -2)
                    baseItem = 1048829;
                // Codes other than -1 and -2 pass through unchanged; 1048832 is given to the
                // writer as the third argument.
                xmlw.writeAttribute("baseItem", baseItem, 1048832);
                // numFmtId is the format string's legacy index, or 0 when the field has no format
                // string.
                xmlw.writeAttribute("numFmtId", field.getFormatString()!=null?field.getFormatString().getLegacyNewIndex():0, 0);
                xmlw.finishElement();
            }
            xmlw.finishElement();
        }
    }

    /**
     * Maps showDataAs codes 0 to 8 to their XML names and returns null otherwise. writeDataFields
     * filters out code 0 before calling.
     */
    private String showDataAsName(int v) {
        switch(v) {
            case 0: return "normal";
            case 1: return "difference";
            case 2: return "percent";
            case 3: return "percentDiff";
            case 4: return "runTotal";
            case 5: return "percentOfRow";
            case 6: return "percentOfCol";
            case 7: return "percentOfTotal";
            case 8: return "index";
            default: return null;
        }
    }

    /**
     * Maps subtotal codes 0 to 10 to their XML names and returns null otherwise. Because
     * writeDataFields omits code 0, that caller never writes sum explicitly.
     */
    private String subtotalName(int v) {
        switch(v) {
            case 0: return "sum";
            case 1: return "count";
            case 2: return "average";
            case 3: return "max";
            case 4: return "min";
            case 5: return "product";
            case 6: return "countNums";
            case 7: return "stdDev";
            case 8: return "stdDevp";
            case 9: return "var";
            case 10: return "varp";
            default: return null;
        }
    }

    /**
     * Writes pivotTableStyleInfo with the style name when the table has a style reference. Its
     * display flags are fixed: row headers, column headers and last column on, row and column
     * stripes off. A null table raises AssertionError before anything is written.
     */
    private void writeStyleInfo(PivotRangeImpl table, XmlWriter xmlw) {
        if (table == null) throw new AssertionError();
        BiffString style = table.getPivotRangeStyleRef();
        String styleName = null;
        if (style != null)
            styleName = style.toString();
        xmlw.startElement("pivotTableStyleInfo");
        if (styleName != null)
            xmlw.writeAttribute("name", styleName);
        xmlw.writeAttribute("showRowHeaders", "1");
        xmlw.writeAttribute("showColHeaders", "1");
        xmlw.writeAttribute("showRowStripes", "0");
        xmlw.writeAttribute("showColStripes", "0");
        xmlw.writeAttribute("showLastColumn", "1");
        xmlw.finishElement();
    }

    /**
     * Binary counterpart of the XML write. It updates legacy indexes and then emits records for
     * the same sections in the same order, with cache records from PivotFieldWriter in place of
     * pivotFields and no conditional-format section. A final payload-free record of type 315
     * follows everything else.
     */
    public void write(PivotRangeImpl table, RecordWriter recw)
        throws IOException, PivotException
    {
        table.updateLegacyIndexes();
        writePivotTableRecord(table, recw);
        writeLocationRecords(table, recw);
        writeCacheRecords(table, recw);
        writeAxisFieldRecords(true, table, recw);
        writeAxisItemRecords(true, table, recw);
        writeAxisFieldRecords(false, table, recw);
        writeAxisItemRecords(false, table, recw);
        writePageFieldRecords(table, recw);
        writeDataFieldRecords(table, recw);
        writeFormatRecords(table, recw);
        writeStyleRecord(table, recw);
        recw.start(315);
        recw.write();
    }

    /**
     * Builds one record of type 280 from three packed flag words, four bytes, four ints, the table
     * name and then each optional string whose presence bit is set. A reader walks the optional
     * strings in the order they are written at the end, so any new flag and its string must be
     * kept in step.
     */
    private void writePivotTableRecord(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        PivotRangeImpl.RWPivotRangeImpl ptm = table.getRWPivotRangeImpl();
        int flags;
        int grbit1;
        int grbit2 = 1<<16;
        int grbit3 = 0;
        // gdi is 1 when data sits on rows and 2 otherwise. page and the two version values are
        // truncated to a byte.
        byte gdi = (byte)(table.isDataOnRows()? 1 : 2);
        byte page = (byte)table.getPagesPerRow();
        byte ver1 = (byte)table.getUpdatedVersion();
        byte ver0 = (byte)table.getMinRefreshableVersion();
        int itabDataPos = table.getDataPosition();
        int iAutoFmt = ptm.getAutoFormat();
        int finalfmt = table.getChartFormat();
        int icache = table.getCache().getIndex();
        String new_name = table.getName().toString();
        // The low byte of grbit1 holds the created version, and higher bits carry flags. Some
        // flags are stored inverted: bits 16, 20 and 23 are set when the data drop-down, drill
        // indicators or data tips are turned off.
        grbit1 = ((byte)table.getCreatedVersion());
        if (table.showItems()) // 8
            grbit1 |= (1<<8);
        flags = (grbit1 & (1<<9));
        if (table.isFormulaFlag()) // 10
            grbit1 |= (1<<10);
        flags = (grbit1 & (1<<11));
        flags = (grbit1 & (1<<12)); // not used
        if (0 != 0) // 12
            grbit1 |= (1<<12);
        flags = (grbit1 & (1<<13));
        if (table.wantShowMultipleLabel()) // 14
            grbit1 |= (1<<14);
        flags = (grbit1 & (1<<16));
        if (!table.showDataDropDown())
            grbit1 |= (1 <<16);
        flags = (grbit1 & (1<<20));
        if (!table.showDrill())
            grbit1 |= (1<<20);
        flags = (grbit1 & (1<<21));
        if (table.printDrill())
            grbit1 |= (1<<21);
        flags = (grbit1 & (1<<22));
        if (table.showMemberPropertyTips())
            grbit1 |= (1<<22);
        flags = (grbit1 & (1<<23));
        if (!table.showDataTips())
            grbit1 |= (1<<23);
        // 24-30: indent level
        grbit1 |= (((byte)table.getIndentLevel()&0x7F)<<24);
        // Bit 31 is set when headers are hidden. The indent level is masked to seven bits and
        // shifted into bits 24 to 30, so indent 1 adds 0x01000000 and only the low seven bits of
        // larger values survive.
        if (!table.showHeaders())
            grbit1 |= (1<<31);

        // These strings are read up front. Each non-null one sets a presence bit below and is
        // appended after the fixed fields.
        String dState = table.getDataCaption();
        String cState = table.getGrandTotalCaption();
        String errS = table.getErrorCaption();
        String missS = table.getMissingCaption();
        String pfS = table.getPageStyle();
        String prS = table.getPivotRangeStyle();
        String vS = table.getVacatedStyle();
        String protStr = table.getTag();

        String cns = table.getColumnHeaderCaption();
        String rns = table.getRowHeaderCaption();

        // grbit2 starts with bit 16 already set. Bits 2 to 15, 17 and 18 follow table options,
        // bits 19 to 23 and 30 record which optional strings are present, and bits 24 to 29 mirror
        // the six apply-format options.
        flags = (grbit2 & (1<<0));
        flags = (grbit2 & (1<<1));
        if (table.showEmptyRow())
            grbit2 |= (1<<2);
        if (table.showEmptyColumn())
            grbit2 |= (1<<3);
        if (table.isWizardEnabled())
            grbit2 |= (1<<4);
        if (table.isDrillingEnabled())
            grbit2 |= (1<<5);
        if (table.areFieldPropertiesEnabled())
            grbit2 |= (1<<6);
        if (table.wantPreserveFormatting())
            grbit2 |= (1<<7);
        if (table.useAutoFormatting())
            grbit2 |= (1<<8);
        if (table.useErrorCaption())
            grbit2 |= (1<<9);
        if (table.useMissingCaption())
            grbit2 |= (1<<10);
        if (table.pageOverThenDown())
            grbit2 |= (1<<11);
        if (table.subtotalHiddenItems())
            grbit2 |= (1<<12);
        if (table.wantRowGrandTotals())
            grbit2 |= (1<<13);
        if (table.wantColumnGrandTotals())
            grbit2 |= (1<<14);
        if (table.wantFieldPrintTitles())
            grbit2 |= (1<<15);
        if (table.wantItemPrintTitles())
            grbit2 |= (1<<17);
        if (table.wantMergedItems())
            grbit2 |= (1<<18);
        boolean hdspec = (dState != null);
        if (hdspec)
            grbit2 |= (1<<19);
        boolean grdspec = (cState != null);
        if (grdspec)
            grbit2 |= (1<<20);
        boolean pfspec = (pfS != null);
        if(pfspec)
            grbit2 |= (1<<21);
        boolean prspec = false; // the pivot range style is never written
        if(prspec)
            grbit2 |= (1<<22);
        boolean vspec = (vS != null);
        if (vspec)
            grbit2 |= (1<<23);
        if (table.applyNumberFormats())
            grbit2 |= (1<<24);
        if (table.applyFontFormats())
            grbit2 |= (1<<25);
        if (table.applyAlignmentFormats())
            grbit2 |= (1<<26);
        if (table.applyBorderFormats())
            grbit2 |= (1<<27);
        if (table.applyPatternFormats())
            grbit2 |= (1<<28);
        if (table.applyWidthHeightFormats())
            grbit2 |= (1<<29);
        boolean protspec = (protStr != null);
        if(protspec)
            grbit2 |= (1<<30);
       // grbit3 packs the newer layout options into its low bits. Several are inverted: 0x20 is
       // set when the table is not published, 0x100 when the immersive UI is off, 0x200 when
       // multiple field filters are disallowed, 0x1000 when the field list is not sorted ascending
       // and 0x4000 when custom sorting is off.
       if (table.wantCompact())
           grbit3 |= 1;
       if (table.wantOutline())
           grbit3 |= 2;
       if (table.wantOutlineData())
           grbit3 |= 4;
       if (table.wantCompactData())
           grbit3 |= 8;
       if (table.wantInGridDropZones())
           grbit3 |= 0x10;
       if (!table.isPublished())
           grbit3 |= 0x20;
       // Unlike the other presence bits, 0x40 and 0x80 are set when the error or missing caption
       // is absent. The matching strings are written only when these bits are clear.
       boolean errespec = (errS == null);
       if (errespec)
           grbit3 |= 0x40;
       boolean missespec = (missS == null);
       if (missespec)
           grbit3 |= 0x80;
       if (!table.wantImmersiveUI())
           grbit3 |= 0x100;
       if (!table.allowMultipleFieldFilters())
           grbit3 |= 0x200;
       // 0x400 marks a row header caption and 0x800 a column header caption.
       boolean rhspec = (rns != null);
       if (rhspec)
           grbit3 |= 0x400;
       boolean chspec = (cns != null);
       if (chspec)
           grbit3 |= 0x800;
       if (!table.isFieldListSortAscending())
           grbit3 |= 0x1000;
       if (!table.allowCustomSorting())
           grbit3 |= 0x4000;

       // An auto-format id of -1 is written as 1; any other value goes out unchanged.
       if (iAutoFmt == -1) iAutoFmt = 1;
       recw.start(280);
       recw.putInt(grbit1);
       recw.putInt(grbit2);
       recw.putInt(grbit3);
       recw.putByte(gdi);
       recw.putByte(page);
       recw.putByte(ver1);
       recw.putByte(ver0);
       recw.putInt(itabDataPos);
       recw.putInt(iAutoFmt);
       recw.putInt(finalfmt);
       recw.putInt(icache);
       // Optional strings follow the name in this fixed order. The column header caption precedes
       // the row header caption even though its flag bit is the higher one.
       recw.putXLWideString(new_name);
       if(hdspec)
           recw.putXLWideString(dState);
       if(grdspec)
           recw.putXLWideString(cState);
       if(!errespec)
           recw.putXLWideString(errS);
       if(!missespec)
           recw.putXLWideString(missS);
       if(pfspec)
           recw.putXLWideString(pfS);
       if(prspec)
           recw.putXLWideString(prS);
       if(vspec)
           recw.putXLWideString(vS);
       if(protspec)
           recw.putXLWideString(protStr);
       if (chspec)
           recw.putXLWideString(cns);
       if(rhspec)
           recw.putXLWideString(rns);
       recw.write();
    }

    /**
     * Writes a type-314 record with the corners of the location range, the header row, data row
     * and data column, and the page counts. A payload-free type-313 record follows it.
     */
    private void writeLocationRecords(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        CellRange2 store = table.getLocation();
        int topR = store.getRow1();
        int rows = store.getRow2();
        int left = store.getCol1();
        int cols = store.getCol2();
        int hiddenRows = table.getFirstHeaderRow();
        int header = table.getFirstDataRow();
        int rcross = table.getFirstDataColumnX();
        int colPageCount = table.getColumnPageCount();
        int rowPageCount = table.getRowPageCount();
        // The first header row is capped at the first data row: header row 3 with data row 2
        // writes 2 for both. Note that the row page count is written before the column page count.
        if (hiddenRows > header) hiddenRows = header;
        recw.start(314);
        recw.putInt(topR);
        recw.putInt(rows);
        recw.putInt(left);
        recw.putInt(cols);
        recw.putInt(hiddenRows);
        recw.putInt(header);
        recw.putInt(rcross);
        recw.putInt(rowPageCount);
        recw.putInt(colPageCount);
        recw.write();
        recw.start(313);
        recw.write();
    }

    /**
     * Writes a type-287 record with the pivot field count, then each field's records through one
     * PivotFieldWriter, then a payload-free type-288 record. The count must equal the number of
     * fields that follow.
     */
    private void writeCacheRecords(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        int itemnum = table.getItemZoneCount();
        recw.start(287);
        recw.putInt(itemnum);
        recw.write();
        PivotFieldWriter pfw = new PivotFieldWriter();
        for (int i = 0; i < itemnum; i++)
            pfw.writePivotFieldRecords(table.getPivotField(i), recw);

        recw.start(288);
        recw.write();
    }

    /**
     * For a non-empty area, writes one record holding the field count and every field index (309
     * for rows, 311 for columns), followed by an empty record (310 or 312). An empty area writes
     * nothing.
     */
    private void writeAxisFieldRecords(boolean rowaxis, PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        AxisFieldList frl = rowaxis ? table.getRowArea() : table.getColumnArea();
        int cnt = frl.getFieldCount2();
        if (cnt > 0) {
            if (rowaxis) recw.start(309);
            else         recw.start(311);
            recw.putInt(cnt);
            for (int i = 0; i < cnt; i++) {
                FieldRef fd = frl.getField2(i);
                recw.putInt(fd.getIndex());
            }
            recw.write();
            if (rowaxis) recw.start(310);
            else         recw.start(312);
            recw.write();
        }
    }

    /**
     * Writes a count record (299 for rows, 301 for columns), then a group of records for each line
     * item: a header record 297, an optional element record 388 followed by 389, and a record 298.
     * A final 300 or 302 ends the list. Nothing is written when the area has no line items.
     */
    private void writeAxisItemRecords(boolean row, PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        AxisFieldList frl = row ? table.getRowArea() : table.getColumnArea();
        int itemnum = frl.getFieldCount2();
        int cnt = frl.getLineItemCount();
        if (cnt == 0) return;
        if (row) recw.start(299);
        else     recw.start(301);
        recw.putInt(cnt);
        recw.write();
        int i, j, dataitem, data_cnt, pageindex;
        int ttyp;
        for (i = 0; i < cnt; i++) {
            LineItem item = frl.getLineItem(i);
            int repeateditemnum = item.getRepeatedItemsCount(); // repeated item #
            int j1= repeateditemnum;
            ttyp = item.getItemType();
            pageindex = item.getDataFieldIndex();
            // The first pass counts the elements that will be written, so the header can carry
            // data_cnt before them. Unlike the XML path, -5 is skipped here as well as -1.
            // Example: with r = 1, three fields, and elements 4 and -5, data_cnt is 1.
            data_cnt=0;
            for (j = j1; j < itemnum; j++) {
                dataitem = item.getElement(j, frl.getField2(j1));
                if (dataitem == -1 || dataitem == -5)
                    continue;
                data_cnt++;
            }

            recw.start(297);
            // r and the item type go out as shorts; the element count and the data field index go
            // out as ints.
            recw.putShort(j1);
            recw.putShort(ttyp);
            recw.putInt(data_cnt);
            recw.putInt(pageindex);
            recw.write();
            // The element record pair is omitted when no element passes the filter, so a reader
            // must rely on data_cnt rather than expect 388 after every 297.
            if(itemnum>0 &&  data_cnt>0)
            {
                recw.start(388);
                // The second pass must apply the same filter as the first, so that the number of
                // ints written equals data_cnt.
                for (j = j1; j < itemnum; j++) {
                    dataitem = item.getElement(j, frl.getField2(j1));
                    if (dataitem == -1 || dataitem == -5)
                        continue;
                    recw.putInt(dataitem);
                }
                recw.write();
                recw.start(389);
                recw.write();
            }

            recw.start(298);
            recw.write();
        }
        if(row) recw.start(300);
        else    recw.start(302);
        recw.write();
    }

    /**
     * For a non-empty page area, writes a count record 291, then a 289 record and a payload-free
     * 290 for each field, and finally 292.
     */
    private void writePageFieldRecords(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        // Page fields
        PageFieldList frl = table.getPageArea();
        int cnt = frl.getFieldCount2();
        if( cnt > 0)
        {
            recw.start(291);
            recw.putInt(cnt);
            recw.write();
            for( int i = 0; i < cnt; i++)
            {
                PivotField field = (PivotField)frl.getField2(i);
                String name = field.getPageName();
                String namef = field.getPageCaption();
                int fldx = field.getIndex();
                int item = field.getPageItem000();
                int hier = field.getPageHierarchyIndex();
                boolean pspec = (name != null); // has name
                boolean cspec = (namef != null); // has caption
                // optr bit 1 marks a page name and bit 2 a caption. The strings follow the fixed
                // fields in that order, each only when its bit is set.
                byte optr = 0;
                if (pspec)
                    optr |= 1;
                if (cspec)
                    optr |= 2;
                // -1 is stored under its file index value
                if(item == -1) item = 1048830;
                recw.start(289);
                recw.putInt(fldx);
                recw.putInt(item);
                recw.putInt(hier);
                recw.putByte(optr);

                if(pspec)
                    recw.putXLWideString(name);
                if(cspec)
                    recw.putXLWideString(namef);
                recw.write();
                recw.start(290);
                recw.write();
            }
            recw.start(292);
            recw.write();
        }
    }

    /**
     * For a non-empty data area, writes a count record 295, then a 293 record and an empty 294 for
     * each field, then 296. Each 293 carries index, subtotal code, showDataAs code, base field,
     * base item and number format id as ints, followed by an option byte whose alias bit signals
     * the trailing name string. Unlike the XML path, the base item is written without remapping.
     */
    private void writeDataFieldRecords(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        // Data fields
        DataFieldList frl = table.getDataArea();
        int cnt = frl.getFieldCount2();
        if (cnt > 0)
        {
            recw.start(295);
            recw.putInt(cnt);
            recw.write();
            for (int i = 0; i < cnt; i++)
            {
                PivotSummaryItem field = (PivotSummaryItem)frl.getField2(i);
                String name = field.getDisplayName(true).toString();

                int fi = field.getIndex();
                int fui = field.getSubtotal();
                int dataCurrentDataField = field.getShowDataAs();
                int Fbase = field.getBaseField();
                int iIt = field.getBaseItem();
                boolean nspec = (name != null);
                byte optr2 = 0;
                final int ALIAS = 0x0001;
                if (nspec)
                    optr2 |= ALIAS;
                int ifmt = field.getFormatString()!=null?field.getFormatString().getLegacyNewIndex():0;
                recw.start(293);
                recw.putInt(fi);
                recw.putInt(fui);
                recw.putInt(dataCurrentDataField);
                recw.putInt(Fbase);
                recw.putInt(iIt);
                recw.putInt(ifmt);
                recw.putByte(optr2);
                if (nspec)
                    recw.putXLWideString(name);
                recw.write();
                recw.start(294);
                recw.write();
            }
            recw.start(296);
            recw.write();
        }
    }

    /**
     * Binary form of writeFormats. It writes a count record 305 from countFormats, then for each
     * qualifying rule a 303 record with element type and dxf id, the rule's pivot area records and
     * a payload-free 304. A 306 record ends the list.
     */
    private void writeFormatRecords(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        int count = countFormats(table);
        if (count == 0) return;
        recw.start(305);
        recw.putInt(count);
        recw.write();
        // Same skipping scheme as writeFormats: each skipped rule raises count, so the loop
        // reaches every qualifying rule. The count record was already written with the original
        // value.
        for (int fi = 0; fi < count; fi++) {
            FormatRule rule = table.getFormatRule(fi);
            int type = rule.getType();
            FormatData format = (FormatData) rule.getData();
            if (format.isConditionalFormatting() ||
                (!format.isFontDefined() && !format.isBorderDefined() &&
                 !format.isPatternDefined() && !format.isAlignDefined() &&
                 !format.isValueFormatDefined())) {
                ++count;
                continue;
            }

            // Registers the format with the reader in this path too and writes the returned id
            // after the element type.
            int dxfid = dxfTable.addDFX(format);
            recw.start(303);
            recw.putShort(DFXELEMENT);//elementType
            recw.putInt(dxfid);//formatIndex
            recw.write();
            new DataBar().writeBinaryPivotArea(table.getPivotArea(fi), recw);
            recw.start(304);
            recw.write();
        }
        recw.start(306);
        recw.write();
    }

    /**
     * Writes record 513 with a fixed option word and the style name, which is null when the table
     * has no style reference.
     */
    private void writeStyleRecord(PivotRangeImpl table, RecordWriter recw)
        throws IOException
    {
        BiffString style = table.getPivotRangeStyleRef();
        String styleName = null;

        if (style != null)
            styleName = style.toString();
        boolean showRowHeaders = false;
        boolean showColHeaders = false;
        boolean showRowStripes = false;
        boolean showColStripes = false;
        boolean showLastColumn = false;

        // grbit is the constant 2 | 16 | 32 = 0x32. Tested against the masks below, it sets the
        // row header, column stripe and last column bits and clears the column header and row
        // stripe bits.
        int grbit = 1<<1|1<<4|1<<5;
        final int showRowHeadersFlag = 0x0002;
        final int showColHeadersFlag = 0x0004;
        final int showRowStripesFlag = 0x0008;
        final int showColStripesFlag = 0x0010;
        final int showLastColumnFlag = 0x0020;
        int flag = (grbit&showRowHeadersFlag);
        showRowHeaders = (flag != 0);
        flag = (grbit&showColHeadersFlag);
        showColHeaders = (flag != 0);
        flag = (grbit&showRowStripesFlag);
        showRowStripes = (flag != 0);
        flag = (grbit&showColStripesFlag);
        showColStripes = (flag != 0);
        flag = (grbit&showLastColumnFlag);
        showLastColumn = (flag != 0);

        recw.start(513);
        recw.putShort(grbit);
        recw.putNullableWideString(styleName);
        recw.write();
    }

    /**
     * Element type written as a short at the start of each binary format record.
     */
    private static final int DFXELEMENT = 0x0001;

    /**
     * Receives every written format through addDFX and supplies the id stored with that format in
     * both output paths.
     */
    private BaseReader dxfTable;
}
