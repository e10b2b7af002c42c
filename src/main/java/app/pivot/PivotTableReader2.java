/*
 * Parses a pivot table part from a package archive into a PivotRangeImpl by walking a stream of
 * typed binary records. read() feeds the part to one shared RecordReader and sends each top-level
 * record id to a helper. Each helper reads its header values and then consumes its own nested
 * records until its end id or the end of the stream, so read() resumes after that block. The
 * definition record attaches a cache from PivotCacheReader2. The other helpers resolve field
 * indices against the range to fill its row, column, page and data areas and its format rules, and
 * finishRead() runs once the stream is exhausted.
 */
package app.pivot;

import app.sheet.BaseReader;
import app.sheet.BinaryBookReader;
import app.sheet.CellFormatRecord;
import app.sheet.CellRange2;
import app.sheet.RecordReader;
import app.sheet.SheetScope;
import app.sheet.Worksheet;

import app.collation.BiffString;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one pivot table per call to read(), filling the PivotRangeImpl the caller passes in. The
 * record reader's position is shared state across all helpers, so they must run in stream order.
 */
public class PivotTableReader2 {
    /**
     * Book-level reader used only to resolve differential format ids in readFormats.
     */
    private final BaseReader bookReader;
    /**
     * Source of pivot caches by id and of the workbook's value formats for data fields.
     */
    private final PivotCacheReader2 workbook;
    /**
     * Single record cursor over the current part, reinitialised by each read() call and shared
     * with fieldReader.
     */
    private RecordReader recordReader;
    /**
     * Reads the nested records of each pivot field from the same recordReader, so it advances the
     * shared stream position.
     */
    private PivotFieldReader fieldReader;

    /**
     * The RecordReader is tied to the sheet's book and the binary book reader, and the field
     * reader is given that same RecordReader so both consume one stream.
     */
    public PivotTableReader2(BinaryBookReader bookReader, Worksheet sheet, PivotCacheReader2 cacheReader) {
        this.bookReader = bookReader;
        this.workbook = cacheReader;
        recordReader = new RecordReader(sheet.m_book, bookReader);
        fieldReader = new PivotFieldReader(workbook, recordReader);
    }

    /**
     * Returns the filled range, or null when the definition names a cache id that the cache reader
     * cannot supply. In that case the remaining records are left unread and finishRead() is not
     * called.
     */
    public PivotRangeImpl read(PivotRangeImpl pivotRangeImpl, app.packaging.PackageArchive archive, String s)
            throws XmlParseException, IOException {
        InputStream inputStream = archive.GetPart(s);
        // Reinitialising here lets one reader instance parse several parts one after another.
        recordReader.init(inputStream);
        while (true) {
            recordReader.readRecord();
            int recordID = recordReader.getRecordID();
            // A record id of -1 marks the end of the stream and is the only normal way out of the
            // loop.
            if (recordID == -1) {
                break;
            }
            switch (recordID) {
                case 280:
                    if (!readPivotDefinition(pivotRangeImpl)) {
                        return null;
                    }
                    break;
                case 287:
                    readFields( pivotRangeImpl);
                    break;
                case 291:
                    readPageFields( pivotRangeImpl);
                    break;
                case 295:
                    readDataFields( pivotRangeImpl);
                    break;
                case 299:
                    readLineItems(true, pivotRangeImpl);
                    break;
                case 301:
                    readLineItems(false, pivotRangeImpl);
                    break;
                case 305:
                    readFormats(pivotRangeImpl);
                    break;
                case 309:
                    readAxisFieldRefs(true, pivotRangeImpl);
                    break;
                case 311:
                    readAxisFieldRefs(false, pivotRangeImpl);
                    break;
                case 314:
                    readLocation(pivotRangeImpl);
                    break;
                case 483:
                    readPivotAreas(pivotRangeImpl);
                    break;
                case 513:
                    readTableStyle(pivotRangeImpl);
                    break;
                case 560:
                    readDxfRules(pivotRangeImpl);
                    break;
                // These ids are consumed without reading any payload and without being dumped.
                case 310:
                case 312:
                case 313:
                case 315:
                    break;
                default:
                    // Unknown top-level records are passed to dumpRecord rather than parsed, and
                    // the loop continues with the next record.
                    recordReader.dumpRecord(recordID);
                    break;
            }
        }
        // Runs only after the whole stream has been read, so every area and format rule is already
        // attached.
        pivotRangeImpl.finishRead();
        return pivotRangeImpl;
    }

    /**
     * The header count is kept and checked against the range's item zone count when the closing
     * record arrives. Each field record hands control to fieldReader, which reads that field's
     * nested records.
     */
    private void readFields( PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int n = recordReader.getInt();
        while (true) {
            recordReader.readRecord();
            int recordId = recordReader.getRecordID();
            if (recordId == -1) {
                break;
            }
            switch (recordId) {
                case 285:
                    PivotField pivotField = pivotRangeImpl.makeField();
                    // Passing null as the second argument leaves any extra context for the field
                    // reader unset.
                    fieldReader.readFieldRecords(pivotField, null);
                    break;
                case 288:
                    // If the stream ends before the closing record, the loop exits through the -1
                    // check and this count check never runs.
                    if (n != pivotRangeImpl.getItemZoneCount()) {
                        throw new AssertionError();
                    }
                    return;
                case 286:
                    break;
                default:
                    recordReader.dumpRecord(recordId);
            }
        }
    }

    /**
     * Reads an options short and then a length-prefixed style name. Only the name is stored on the
     * range.
     */
    private void readTableStyle(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        short options = recordReader.getShort();
        boolean showRows = (options & 0x01) != 0;
        boolean showColumns = (options & 0x02) != 0;
        boolean showRowStripes = (options & 0x04) != 0;
        boolean showColumnStripes = (options & 0x08) != 0;
        int cbStyleName = recordReader.getInt();
        BiffString styleName = recordReader.readString(null, 0, cbStyleName);
        pivotRangeImpl.setTableStyle(styleName);
    }

    /**
     * Reads three flag words, four single bytes and four ints in fixed order, then a run of
     * optional length-prefixed captions, and finally copies the decoded flags to the range. It
     * returns false only when cacheId is not -1 and the cache reader returns null for it. A
     * cacheId of -1 returns true with no cache attached.
     */
    private boolean readPivotDefinition( PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        // Defaults are applied first, and each of them is overwritten from the flag words after
        // the captions are read. If a caption read throws, the range keeps these defaults.
        setDefaults(pivotRangeImpl);
        PivotRangeImpl.RWPivotRangeImpl pivotRWR = pivotRangeImpl.getRWPivotRangeImpl();
        boolean gotCache = true;


        int flags = recordReader.getInt();
        int extFlags = recordReader.getInt();
        int extFlags2 = recordReader.getInt();
        byte bDataOnRows = recordReader.getByte();
        byte bAxis = recordReader.getByte();
        byte updatedVersion = recordReader.getByte();
        byte minRefreshableVersion = recordReader.getByte();
        int dataPosition = recordReader.getInt();
        int autoFormat = recordReader.getInt();
        int chartFormat = recordReader.getInt();
        int cacheId = recordReader.getInt();
        // The low byte of the first flag word holds the created version, and the bits above it are
        // single flags. For example, flags 0x03000100 give createdVersion 0, showItems true and
        // indentLevel 3.
        byte createdVersion = (byte) (flags & 255);
        boolean showItems = (((flags & 256) != 0));
        boolean notPrintDrill = (flags & 512) != 0;
        boolean disableFieldList = (flags & 1024) != 0;
        boolean hiddenFieldList = (flags & 2048) != 0;
        boolean noItemList = (flags & 4096) != 0;
        boolean _m_nrtHtmlView = (flags & 8192) != 0;
        boolean wantShowMultipleLabel = ((flags & 16384) != 0);
        boolean hideDataDDBtn = (flags & 65536) != 0;
        boolean hideDrill = (flags & 1048576) != 0;
        boolean printDrill = ((flags & 2097152) != 0);
        boolean showPropTips = ((flags & 4194304) != 0);
        boolean hideDataTips = (flags & 8388608) != 0;
        // Masks bits 24 to 30 and shifts them down, so the indent level ranges from 0 to 127.
        byte indentLevel = (byte) ((flags & 2130706432) >> 24);
        // The mask is the sign bit, so this flag is set exactly when flags is negative as an int.
        boolean hideHeaders = (flags & -2147483648) != 0;


        boolean _m_drillSmartTips = (extFlags & 1) != 0;
        boolean _m_drillAttrTips = (extFlags & 2) != 0;
        boolean showEmptyRow = ((extFlags & 4) != 0);
        boolean showEmptyColumn = ((extFlags & 8) != 0);
        boolean showExpandButtons = ((extFlags & 16) != 0);
        boolean isDrillingEnabled = ((extFlags & 32) != 0);
        boolean fieldPropertiesEnabled = ((extFlags & 64) != 0);
        boolean showFieldButtons = ((extFlags & 128) != 0);
        boolean useAutoFormatting = ((extFlags & 256) != 0);
        boolean useErrorCaption = ((extFlags & 512) != 0);
        boolean useMissingCaption = ((extFlags & 1024) != 0);
        boolean pageOverThenDown = ((extFlags & 2048) != 0);
        boolean subtotalHiddenItems = ((extFlags & 4096) != 0);
        boolean wantRowGrandTotals = ((extFlags & 8192) != 0);
        boolean wantColumnGrandTotals = ((extFlags & 16384) != 0);
        boolean wantFieldPrintTitles = ((extFlags & 32768) != 0);
        boolean wantItemPrintTitles = ((extFlags & 131072) != 0);
        boolean wantMergedItems = ((extFlags & 262144) != 0);
        boolean hasDataCaption = ((extFlags & 524288) != 0);
        boolean hasGrandTotalCaption = ((extFlags & 1048576) != 0);
        boolean hasPageStyle = ((extFlags & 2097152) != 0);
        boolean hasPivotStyle = ((extFlags & 4194304) != 0);
        boolean hasVacatedStyle = (extFlags & 8388608) != 0;
        boolean applyNumberFormats = ((extFlags & 16777216) != 0);
        boolean applyFontFormats = ((extFlags & 33554432) != 0);
        boolean applyAlignmentFormats = ((extFlags & 67108864) != 0);
        boolean applyBorderFormats = ((extFlags & 134217728) != 0);
        boolean applyPatternFormats = ((extFlags & 268435456) != 0);
        boolean applyWidthHeightFormats = ((extFlags & 536870912) != 0);
        boolean hasTag = ((extFlags & 1073741824) != 0);


        // The third flag word holds layout and caption-suppression bits. Its error and missing
        // caption bits are inverted: when a bit is set, that caption is absent from the stream.
        boolean wantCompact = ((extFlags2 & 1) != 0);
        boolean wantOutline = ((extFlags2 & 2) != 0);
        boolean wantOutlineData = (((extFlags2 & 4) != 0));
        boolean wantCompactData = (((extFlags2 & 8) != 0));
        boolean showDropZones = (((extFlags2 & 16) != 0));
        boolean unpublished = (((extFlags2 & 32) != 0));
        boolean noErrorCaption = (((extFlags2 & 64) != 0));
        boolean noMissingCaption = (((extFlags2 & 128) != 0));
        boolean immersiveUIHidden = (((extFlags2 & 256) != 0));
        boolean disableFieldFilters = (((extFlags2 & 512) != 0));
        boolean _m_rowHeaderCaption = (((extFlags2 & 1024) != 0));
        boolean _m_colHeaderCaption = (((extFlags2 & 2048) != 0));
        boolean fieldSortDesc = (((extFlags2 & 4096) != 0));
        boolean _m_hideCustSort = (extFlags2 & 16384) != 0;

        // Only a cacheId other than -1 is looked up, and the range is left without a cache when
        // the lookup returns null.
        if (cacheId != -1) {
            PivotCache pcache = workbook.getCache(cacheId);
            gotCache = (pcache != null);
            if (gotCache) {
                pivotRangeImpl.setCache(pcache);
            }
        }
        String name;
        BiffString label;

        // Each caption is an int byte count followed by the string. The table name is always
        // present, and a null string becomes the empty string.
        int bugetCB = recordReader.getInt();
        label = recordReader.readString(null, 0, bugetCB);
        name = label != null ? label.toString() : "";
        pivotRangeImpl.setName(name);
        // The optional captions must be read in exactly this order, because each is consumed only
        // when its flag is set. A wrong order or flag would shift every later read.
        if (hasDataCaption) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setDataCaption(name);
        }
        if (hasGrandTotalCaption) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setGrandTotalCaption(name);
        }
        // Error and missing captions are read unless their suppression bits are set, which is the
        // reverse of the other optional captions.
        if (!(noErrorCaption)) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setErrorCaption(name);
        }
        if (!(noMissingCaption)) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setMissingCaption(name);
        }
        if (hasPageStyle) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setPageStyle(name);
        }
        if (hasPivotStyle) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setPivotRangeStyle(name);
        }
        if (hasVacatedStyle) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setVacatedStyle(name);
        }
        if (hasTag) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setTag(name);
        }
        // The column header caption precedes the row header caption in the stream, even though the
        // flags were decoded in the opposite order.
        if (_m_colHeaderCaption) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setColumnHeaderCaption(name);
        }
        if (_m_rowHeaderCaption) {
             bugetCB = recordReader.getInt();
            label = recordReader.readString(null, 0, bugetCB);
            name = label != null ? label.toString() : "";
            pivotRangeImpl.setRowHeaderCaption(name);
        }


        // Only a byte value of exactly 1 means data on rows, so any other nonzero value counts as
        // false.
        pivotRangeImpl.setIsDataOnRows(bDataOnRows == 1);
        pivotRangeImpl.setDataPosition(dataPosition);

        // autoFormat is narrowed to a short, which keeps only its low 16 bits.
        pivotRWR.setAutoFormat((short) autoFormat);

        pivotRangeImpl.setApplyNumberFormats(applyNumberFormats);
        pivotRangeImpl.setApplyBorderFormats(applyBorderFormats);
        pivotRangeImpl.setApplyFontFormats(applyFontFormats);
        pivotRangeImpl.setApplyPatternFormats(applyPatternFormats);
        pivotRangeImpl.setApplyAlignmentFormats(applyAlignmentFormats);
        pivotRangeImpl.setApplyWidthHeightFormats(applyWidthHeightFormats);
        pivotRangeImpl.setUseErrorCaption(useErrorCaption);
        pivotRangeImpl.setUseMissingCaption(useMissingCaption);
        pivotRangeImpl.setUpdatedVersion(updatedVersion);
        pivotRangeImpl.setMinRefreshableVersion(minRefreshableVersion);
        pivotRangeImpl.setShowItems(showItems);
        pivotRangeImpl.setIsFieldListDisabled(disableFieldList);
        pivotRangeImpl.setWantShowMultipleLabel(wantShowMultipleLabel);
        // Stored hide bits are inverted into show settings here, as are the unpublished, immersive
        // UI, field filter, sort and custom sort bits below.
        pivotRangeImpl.setShowDataDropDown(!hideDataDDBtn);
        pivotRangeImpl.setShowDrill(!hideDrill);
        pivotRangeImpl.setPrintDrill(printDrill);
        pivotRangeImpl.setShowMemberPropertyTips(showPropTips);
        pivotRangeImpl.setShowDataTips(!hideDataTips);
        pivotRangeImpl.setShowExpandButtons(showExpandButtons);
        pivotRangeImpl.setIsDrillingEnabled(isDrillingEnabled);
        pivotRangeImpl.setFieldPropertiesEnabled(fieldPropertiesEnabled);
        pivotRangeImpl.setShowFieldButtons(showFieldButtons);
        pivotRangeImpl.setUseAutoFormatting(useAutoFormatting);
        // The byte read as bAxis is what sets pages per row, widened to an int with its sign kept.
        pivotRangeImpl.setPagesPerRow((int) bAxis);
        pivotRangeImpl.setPageOverThenDown(pageOverThenDown);
        pivotRangeImpl.setSubtotalHiddenItems(subtotalHiddenItems);
        pivotRangeImpl.setWantRowGrandTotals(wantRowGrandTotals);
        pivotRangeImpl.setWantColumnGrandTotals(wantColumnGrandTotals);
        pivotRangeImpl.setWantFieldPrintTitles(wantFieldPrintTitles);
        pivotRangeImpl.setWantItemPrintTitles(wantItemPrintTitles);
        pivotRangeImpl.setWantMergedItems(wantMergedItems);
        // One bit drives both the drop zone display and the in-grid drop zone setting.
        pivotRangeImpl.setShowDropZones(showDropZones);
        pivotRangeImpl.setCreatedVersion(createdVersion);
        pivotRangeImpl.setIndentLevel(indentLevel);
        pivotRangeImpl.setShowEmptyRow(showEmptyRow);
        pivotRangeImpl.setShowEmptyColumn(showEmptyColumn);
        pivotRangeImpl.setShowHeaders(!hideHeaders);
        pivotRangeImpl.setWantCompact(wantCompact);
        pivotRangeImpl.setWantOutline(wantOutline);
        pivotRangeImpl.setWantOutlineData(wantOutlineData);
        pivotRangeImpl.setWantCompactData(wantCompactData);
        pivotRangeImpl.setIsPublished(!(unpublished));
        pivotRangeImpl.setWantInGridDropZones(showDropZones);
        pivotRangeImpl.setWantImmersiveUI(!immersiveUIHidden);
        pivotRangeImpl.setAllowMultipleFieldFilters(!disableFieldFilters);
        pivotRangeImpl.setChartFormat(chartFormat);
        pivotRangeImpl.setIsFieldListSortAscending(!fieldSortDesc);
        pivotRangeImpl.setAllowCustomSorting(!_m_hideCustSort);
        return gotCache;
    }

    /**
     * Sets a baseline for every property that readPivotDefinition later writes. Indent level 1 and
     * compact layout are the starting state.
     */
    private void setDefaults(PivotRangeImpl pivotRangeImpl) {
        pivotRangeImpl.setIsDataOnRows(false);
        pivotRangeImpl.setUseErrorCaption(false);


        pivotRangeImpl.setUseMissingCaption(true);
        pivotRangeImpl.setShowItems(true);
        pivotRangeImpl.setIsFieldListDisabled(false);
        pivotRangeImpl.setWantShowMultipleLabel(true);
        pivotRangeImpl.setShowDataDropDown(true);
        pivotRangeImpl.setShowDrill(true);
        pivotRangeImpl.setPrintDrill(false);
        pivotRangeImpl.setShowMemberPropertyTips(true);
        pivotRangeImpl.setShowDataTips(true);
        pivotRangeImpl.setShowExpandButtons(true);
        pivotRangeImpl.setIsDrillingEnabled(true);
        pivotRangeImpl.setFieldPropertiesEnabled(true);
        pivotRangeImpl.setShowFieldButtons(true);
        pivotRangeImpl.setUseAutoFormatting(false);

        pivotRangeImpl.setPageOverThenDown(false);
        pivotRangeImpl.setSubtotalHiddenItems(false);
        pivotRangeImpl.setWantRowGrandTotals(true);
        pivotRangeImpl.setWantColumnGrandTotals(true);
        pivotRangeImpl.setWantFieldPrintTitles(false);
        pivotRangeImpl.setWantItemPrintTitles(false);
        pivotRangeImpl.setWantMergedItems(false);
        pivotRangeImpl.setShowDropZones(true);

        pivotRangeImpl.setIndentLevel(1);
        pivotRangeImpl.setShowEmptyRow(false);
        pivotRangeImpl.setShowEmptyColumn(false);
        pivotRangeImpl.setShowHeaders(true);
        pivotRangeImpl.setWantCompact(true);
        pivotRangeImpl.setWantOutline(false);
        pivotRangeImpl.setWantOutlineData(false);
        pivotRangeImpl.setWantCompactData(true);
        pivotRangeImpl.setIsPublished(false);
        pivotRangeImpl.setWantInGridDropZones(false);
        pivotRangeImpl.setWantImmersiveUI(true);
        pivotRangeImpl.setAllowMultipleFieldFilters(true);
        pivotRangeImpl.setIsFieldListSortAscending(false);
        pivotRangeImpl.setAllowCustomSorting(true);
    }

    /**
     * Nine ints arrive as first row, first column, last row and last column, then header and data
     * offsets and the page counts.
     */
    private void readLocation(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int r1 = recordReader.getInt();
        int c1 = recordReader.getInt();
        int r2 = recordReader.getInt();
        int c2 = recordReader.getInt();
        int rowHeaderRow = recordReader.getInt();
        int rowDataRow = recordReader.getInt();
        int colDataCol = recordReader.getInt();
        int pageRowCount = recordReader.getInt();
        int pageColCount = recordReader.getInt();
        // CellRange2 takes both rows before both columns, unlike the stream's row, column, row,
        // column order.
        pivotRangeImpl.setLocation(new CellRange2(r1, r2, c1, c2));
        pivotRangeImpl.setFirstHeaderRow(rowHeaderRow);
        // The data row and data column are stored relative to the table, so they are added to the
        // first row and column of getBounds(). For example, with row1 at 4 and rowDataRow at 2 the
        // data row becomes 6.
        pivotRangeImpl.setDataRow(pivotRangeImpl.getBounds().getRow1() + rowDataRow);
        pivotRangeImpl.setDataCol(pivotRangeImpl.getBounds().getCol1() + colDataCol);
        pivotRangeImpl.setRowPageCount(pageRowCount);
        pivotRangeImpl.setColumnPageCount(pageColCount);
    }

    /**
     * Appends field references to the row or column area as the flag selects. The count must not
     * be negative, and every index must resolve to a field.
     */
    private void readAxisFieldRefs(boolean isAxisRow, PivotRangeImpl pivotRangeImpl)
            throws CorruptDataException, IOException {
        AxisFieldList fieldList = isAxisRow ? pivotRangeImpl.getRowArea() : pivotRangeImpl.getColumnArea();

        int count = recordReader.getInt();
        if (count < 0) {
            throw new CorruptDataException();
        }
        for (int i = 0; i < count; i++) {
            FieldRef ref = null;
            int field = recordReader.getInt();
            // A field index of -2 selects the range's data field instead of an ordinary field.
            if (field == -2) {
                ref = pivotRangeImpl.getDataField();
            } else {
                ref = pivotRangeImpl.getFieldAt(field);
            }
            if (ref == null) {
                throw new CorruptDataException();
            }
            fieldList.add(ref);
        }
        // Compares the header count with the area's field count after all appends.
        if (count != fieldList.getFieldCount2()) {
            throw new AssertionError();
        }
    }

    /**
     * Builds the row or column line items. Each line item is started by a header record and filled
     * by one or more member-index records, and the block ends on either of two closing ids or at
     * the end of the stream.
     */
    private void readLineItems(boolean isAxisRow, PivotRangeImpl pivotRangeImpl)
            throws CorruptDataException, IOException {
        int lineItemsCount = recordReader.getInt();
        if (lineItemsCount < 0) {
            throw new CorruptDataException();
        }
        AxisFieldList fieldList = isAxisRow ? pivotRangeImpl.getRowArea() : pivotRangeImpl.getColumnArea();
        LineItem lineItem = null;
        int count = 0;
        int i = 0;
        while (true) {
            recordReader.readRecord();
            int recordId = recordReader.getRecordID();
            if (recordId == -1) {
                return;
            }
            switch (recordId) {
                case 297:
                    // skip is how many leading positions this line item leaves to earlier lines,
                    // so member indices are written starting at position skip.
                    short skip = recordReader.getShort();
                    short item_type = recordReader.getShort();
                    count = recordReader.getInt();
                    int dataIndex = recordReader.getInt();
                    lineItem = fieldList.makeLineItem(item_type);
                    // Resetting i here makes each new line item start its positions from 0, or
                    // from skip when skip is positive.
                    i = 0;
                    if (skip > 0) {
                        i = skip;
                    }
                    lineItem.setRepeatedItemsCount(skip);
                    lineItem.setDataFieldIndex(dataIndex);
                    break;
                case 388:
                    // Uses the count from the latest header record and writes one element per
                    // position, pairing each member index with the area field at that position.
                    // For example, with skip 2 and count 3, positions 2, 3 and 4 are filled.
                    for (int skCnt = 0; skCnt < count; ++skCnt) {
                        int m_memberIndex = recordReader.getInt();
                        // This member index value is stored as -5 instead of its raw value.
                        if (m_memberIndex == 1048832) {
                            m_memberIndex = -5;
                        }
                        lineItem.setElement(i, m_memberIndex, fieldList.getField2(i));
                        ++i;
                    }
                    break;
                case 298:
                case 389:
                    break;
                // Either closing id ends the block, whichever axis is being read.
                case 300:
                    return;
                case 302:
                    return;
                case 498:
                    break;
                default:
                    recordReader.dumpRecord(recordId);
                    break;
            }
        }
    }



    /**
     * Reads the page area. Each page field record names a field, an optional item index, an
     * optional hierarchy index and an optional name and caption, and the block ends on its closing
     * id.
     */
    private void readPageFields(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int pageFieldsCount = recordReader.getInt();
        if (pageFieldsCount < 0) {
            throw new CorruptDataException();
        }
        PageFieldList pageFields = pivotRangeImpl.getPageArea();
        records:
        while (true) {
            recordReader.readRecord();
            int recordID = recordReader.getRecordID();
            if (recordID == -1) {
                break;
            }
            switch (recordID) {
                case 289:
                    int field = recordReader.getInt();
                    int itemIndex = recordReader.getInt();
                    int chosenDimension = recordReader.getInt();
                    byte lParam = recordReader.getByte();
                    // The looked-up reference is cast to PivotField, because page entries carry
                    // page-specific settings.
                    PivotField pageField = (PivotField) pivotRangeImpl.getFieldAt(field);
                    pageFields.add(pageField);

                    // Negative item indices and the value 1048830 leave the field's legacy item
                    // index unchanged.
                    if (itemIndex >= 0 && itemIndex != 1048830) {
                        pageField.setLegacyItemIndex(itemIndex);
                    }

                    if (chosenDimension >= 0) {
                        pageField.setPageHierarchyIndex(chosenDimension);
                    }

                    // Bit 0 of lParam marks a page name and bit 1 a caption. The name is read
                    // before the caption whenever both are present.
                    boolean hasName = (lParam & 1) != 0;
                    boolean hasCaption = (lParam & 2) != 0;
                    if (hasName) {
                        pageField.setPageName(recordReader.readXLWideString());
                    }
                    if (hasCaption) {
                        pageField.setPageCaption(recordReader.readXLWideString());
                    }

                // Execution from the page field record falls through to this break, which returns
                // to the record loop.
                case 290:
                    break;
                case 292:
                    // The labeled break leaves the while loop and not just the switch, so the
                    // count check below runs.
                    break records;
                default:
                    recordReader.dumpRecord(recordID);
                    break;
            }
        }
        // Reached both on the closing record and at the end of the stream, and requires the page
        // area's field count to match the header.
        if (pageFieldsCount != pageFields.getFieldCount2()) {
            throw new AssertionError();
        }
    }


    /**
     * Reads a block of pivot areas, creating each one on the range through makePivotArea. The
     * block ends on its closing id or at the end of the stream.
     */
    private void readPivotAreas(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int formatsCount = recordReader.getInt();
        if (formatsCount < 0) {
            throw new CorruptDataException();
        }
        PivotAreaReader areaReader = new PivotAreaReader( recordReader);
        CellFormatRecord cellFormat = null;

        while (true) {
            recordReader.readRecord();
            int recordID = recordReader.getRecordID();
            if (recordID == -1) {
                break;
            }
            switch (recordID) {
                case 247:
                    PivotArea pivotArea = pivotRangeImpl.makePivotArea();
                    areaReader.read(pivotArea, null);
                    if (cellFormat != null) {
                        pivotRangeImpl.createFormatRule(cellFormat, pivotArea);
                    }
                // The pivot area record falls through into these ids, which carry no data to read.
                case 481:
                case 482:
                    break;
                case 484:
                    return;
                default:
                    recordReader.dumpRecord(recordID);
                    break;
            }
        }
    }


    /**
     * Builds conditional format rules. A 558 record sets the current scope, top-N type and
     * priority. Each pivot area record adds a rule scoped to the sheet, and a 559 record stamps
     * the current settings onto the most recently added rule.
     */
    private void readDxfRules(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int rc;
        int count = recordReader.getInt();
        if (count < 0) {
            throw new CorruptDataException();
        }
        PivotAreaReader areaReader = new PivotAreaReader(  recordReader);
        SheetScope sheetScope = new SheetScope(pivotRangeImpl.getSheet());
        // These starting values apply to any 559 record that comes before the first 558 record.
        PivotScope pivotScope = PivotScope.selection;
        PivotTopNType topNType = PivotTopNType.none;
        int priority = 0;
        int i = count;
        do {
            recordReader.readRecord();
            rc = recordReader.getRecordID();
            if (rc == -1) {
                break;
            }
            switch (rc) {
                case 247:
                    PivotArea area = pivotRangeImpl.makePivotArea();
                    areaReader.read(area, null);
                    pivotRangeImpl.createFormatRule(sheetScope, area);
                    break;
                case 559:
                    // Only the last rule in the range's list is updated, so a 559 record belongs
                    // to the area read just before it.
                    FormatRule formatRule = pivotRangeImpl.getFormatRule(pivotRangeImpl.getFormatRulesCount() - 1);
                    if (formatRule != null) {
                        FormatData fd = (FormatData) formatRule .getData();
                         fd.m_priority = priority;
                         fd.m_scope = pivotScope;
                         fd.m_type = topNType;
                    }
                    break;
                case 558:
                    int index = recordReader.getInt();
                    // Scope and top-N type are stored as enum ordinals and are checked against
                    // values() so that an out-of-range index raises CorruptDataException instead
                    // of an index error.
                    PivotScope[] scopes = PivotScope.values();
                    if (index < 0 || index >= scopes.length) {
                        throw new CorruptDataException();
                    }
                    pivotScope = scopes[index];
                    index = recordReader.getInt();
                    PivotTopNType[] topNTypes = PivotTopNType.values();
                    if (index < 0 || index >= topNTypes.length) {
                        throw new CorruptDataException();
                    }
                    topNType = topNTypes[index];
                    priority = recordReader.getInt();
                    break;
                case 561:
                    break;
                case 641:
                    // This record carries one int, which is read only to move past it.
                    recordReader.getInt();
                    break;
                case 642:
                    break;
                default:
                    recordReader.dumpRecord(rc);
                    break;
            }
        }
        while (rc != 561);
    }

    /**
     * Reads format records. A 303 record chooses a differential format, and each pivot area record
     * that follows gets a format rule with that format until the next 303 record.
     */
    private void readFormats(PivotRangeImpl pivotRangeImpl)
            throws XmlParseException, IOException {
        int formatsCount = recordReader.getInt();
        if (formatsCount < 0) {
            throw new CorruptDataException();
        }
        PivotAreaReader areaReader = new PivotAreaReader( recordReader);
        CellFormatRecord cellFormat = null;

        while (true) {
            recordReader.readRecord();
            int recordID = recordReader.getRecordID();
            if (recordID == -1) {
                break;
            }
            switch (recordID) {
                case 247:
                    PivotArea pivotArea = pivotRangeImpl.makePivotArea();
                    areaReader.read(pivotArea, null);
                    // An area that comes before any 303 record is passed a null format.
                    pivotRangeImpl.createFormatRule(cellFormat, pivotArea);
                    break;
                case 303:
                    // The short is read only to move past it before the int format id.
                    int reserved1 = recordReader.getShort();
                    int dxfID = recordReader.getInt();
                    int reserved2 = reserved1 & 3;
                    cellFormat = bookReader.getDxf(dxfID);
                    break;
                case 304:
                    break;
                case 306:
                    return;
                default:
                    recordReader.dumpRecord(recordID);
                    break;
            }
        }
    }



    /**
     * Reads the data area. Each data field record adds a summary for a source field and sets its
     * subtotal, show-as mode, optional custom name, base field, base item and number format. The
     * block ends on its closing record or at the end of the stream.
     */
    private void readDataFields(PivotRangeImpl pivotRangeImpl)
            throws CorruptDataException, IOException {
        DataFieldList dfList = pivotRangeImpl.getDataArea();
        int dataFieldsCount = recordReader.getInt();
        if (dataFieldsCount < 0) {
            throw new CorruptDataException();
        }
        PivotSummaryItem summaryItem = null;
        while (true) {
            recordReader.readRecord();
            int recordId = recordReader.getRecordID();
            if (recordId != -1) {
                switch (recordId) {
                    case 293:
                        int fieldIndex = recordReader.getInt();
                        int subtotal = recordReader.getInt();
                        int showDataAs = recordReader.getInt();
                        int baseField = recordReader.getInt();
                        int baseItem = recordReader.getInt();
                        int numFmtId = recordReader.getInt();
                        // Bit 0 of flags marks a custom name that follows as a length-prefixed
                        // string. Without it, the summary's name is set to null.
                        byte flags = recordReader.getByte();
                        BiffString name = null;
                        boolean isCustomName = (flags & 1) != 0;
                        if (isCustomName) {

                            int cbName = recordReader.getInt();

                            name = recordReader.readString(null, 0, cbName);
                        }
                        summaryItem = null;
                        // A field index of -1 is rejected as corrupt, so every data field record
                        // must name a field.
                        if (fieldIndex != -1) {
                            if (summaryItem != null) {
                                throw new AssertionError();
                            }
                            summaryItem = dfList.addSummary(pivotRangeImpl.getFieldAt(fieldIndex));

                            // Marks the underlying cache field as used, through the summary's
                            // pivot field.
                            summaryItem.getPivotField().getSourceField().setUsed(true);
                        } else {
                            throw new CorruptDataException();
                        }
                        summaryItem.setSubtotal(subtotal);
                        summaryItem.setShowDataAs(showDataAs);
                        summaryItem.setName(name);
                        // A negative base field is left unset.
                        if (baseField >= 0) {
                            summaryItem.setBaseField(baseField);
                        }
                        // The value 1048832 leaves the base item unset, 1048828 is stored as -1,
                        // 1048829 is stored as -2, and any other value is stored as read.
                        if (baseItem != 1048832) {
                            if (baseItem == 1048828) {
                                baseItem = -1;
                            } else if (baseItem == 1048829) {
                                baseItem = -2;
                            }
                            summaryItem.setBaseItem(baseItem);
                        }
                        // Only positive format ids are looked up among the workbook's value
                        // formats, so id 0 leaves the format string unset.
                        if (numFmtId > 0) {
                            summaryItem.setFormatString(workbook.getWorkbookRW().getValueFormat(numFmtId));
                        }

                    // The data field record falls through to this break after its values are
                    // applied.
                    case 294:
                        break;
                    case 296:
                        break;

                    default:
                        recordReader.dumpRecord(recordId);
                        break;
                }
                // The 296 record leaves the loop, and the end of the stream leaves it through the
                // outer break.
                if (recordId == 296) {
                    break;
                }
                continue;
            }
            break;
        }

        // Requires the data area's field count to equal the header count once the block is read.
        if (dataFieldsCount != dfList.getFieldCount2()) {
            throw new AssertionError();
        }
    }

}
