/*
 * Serializes pivot tables and their caches as a sequence of typed binary records on a
 * RecordStream. writeCaches emits one cache definition per cache held by the workbook's pivot
 * manager, and all of them share one sub-storage created under the stream's root storage. write(p)
 * emits one table in a fixed order: a main record, then per-field and per-item records, axis and
 * page lists, data items, line items, an extended options record, format rules and closing view
 * records. Most records follow one pattern: start with a type number, put fields, then write.
 * Strings are often sized first with prepareString and their text written later, so the order of
 * these calls defines the byte layout.
 */
package app.pivot;

import app.sheet.RecordStream;
import app.sheet.CalcEngine;
import app.sheet.CellRange2;
import app.sheet.DrawingContext;
import app.sheet.FormulaRef;
import app.sheet.FormulaReference;
import app.sheet.FormulaWriter;
import app.sheet.Refreshable;
import app.sheet.Workbook;
import app.collation.BiffString;
import app.io.OleStorage;

/**
 * Entry i of convertFieldSubtotalIndexToBit is 1 << (i + 1) for the 11 subtotal indexes, so index
 * 0 maps to 0x0002 and index 10 to 0x0800. writePivotField uses it to encode custom subtotals.
 */
public class PivotCacheWriter3
    extends PivotFieldRecord {
  //*****************************************************************************************************************************
  public static final int[] convertFieldSubtotalIndexToBit = {0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800};

  //*****************************************************************************************************************************
  public PivotCacheWriter3(RecordStream w) {
    super(w);
  }

  // *****************************************************************************
  public void writeCaches() throws Exception {
    // Returns before any storage is created when the manager reports no caches, so a book without
    // pivots gets no "_SX_DB_CUR" storage. Every cache definition writes into the one storage,
    // which is released only after the loop.
    final Workbook book = stream().getBook();

    PivotCacheManager gi = book.getPivotGroupImpl();

    int count = gi.getCacheCount();

    if (count <= 0)
      return;

    OleStorage o = null;

    o = ((RecordStream)stream()).getRootStorage().createStorage("_SX_DB_CUR", 18);

    for (int i = 0; i < count; i++)
      writeCacheDefinition(gi.getCacheImpl(i), o);

    if (o != null)
      o.release();

  }

  @Override public void write(PivotRangeImpl p) throws Exception {

    // Refreshing first keeps the selection range, bounds and item counts read below in step with
    // the current data.
    p.refreshIfDirty();

    CellRange2 rangeNeccessary = p.getSelectionRange();
    // A table whose selection reaches past the stream's maximum row or column is dropped. The
    // stream is flagged with lost data and no records are written for this table.
    if (!(rangeNeccessary.getRow2() <= stream().getMaxRow() && rangeNeccessary.getCol2() <= stream().getMaxCol())) {
      stream().setLostData();
      return;
    }

    CellRange2 rangeBounds = p.getBounds();

    stream().start(176);

    stream().writeRow(rangeBounds.getRow1());
    stream().writeRow(rangeBounds.getRow2());

    stream().writeCol(rangeBounds.getCol1());
    stream().writeCol(rangeBounds.getCol2());

    stream().writeRow(p.getHeaderRow());
    stream().writeRow(p.getDataRow());

    stream().writeCol((short)p.getDataCol());

    // The cache slot holds the cache's legacy index, and the zero short after it is always
    // written.
    stream().putShort((short)p.getCache().getLegacyNewIndex());
    stream().putShort((short)0);

    // Written as 2 when the active area is anything other than the row area, and 1 otherwise.
    stream().putShort((short)((p.getActiveArea() != p.getRowArea()) ? 2 : 1));
    stream().putShort((short)p.getDataPositionValue());
    stream().putShort((short)p.getItemZoneCount());
    stream().putShort((short)p.getRowArea().getFieldCount2());
    stream().putShort((short)p.getColumnArea().getFieldCount2());
    stream().putShort((short)p.getPageArea().getFieldCount2());
    stream().putShort((short)p.getDataArea().getDataFieldCount());

    stream().writeExcelShortOrSXInt(p.getRowArea().getLegacyNewIndex());

    stream().putShort((short)p.getColumnArea().getLegacyNewIndex());

    // grandTotalCaption collects flag bits: 0x0001 for the row grand total, 0x0002 for the column
    // grand total, then 0x0008 through 0x0200 for the listed table flags. Bit 0x0004 is never set
    // here; for example, both grand totals plus auto format give 0x000B.
    int grandTotalCaption = 0;
    grandTotalCaption |= (p.hasRowGrandTotal()) ? 0x0001 : 0;
    grandTotalCaption |= (p.hasColumnGrandTotal()) ? 0x0002 : 0;

    grandTotalCaption |= (p.isAutoFormatOn()) ? 0x0008 : 0;
    grandTotalCaption |= (p.isAxisFlag()) ? 0x0010 : 0;
    grandTotalCaption |= (p.isBasicLocaleFlag()) ? 0x0020 : 0;
    grandTotalCaption |= (p.isBookFlag()) ? 0x0040 : 0;
    grandTotalCaption |= (p.isBoundsFlag()) ? 0x0080 : 0;
    grandTotalCaption |= (p.isCacheFlag()) ? 0x0100 : 0;
    grandTotalCaption |= (p.isCacheIndexFlag()) ? 0x0200 : 0;

    stream().writeExcelShortOrSXInt(grandTotalCaption);

    stream().putShort((short)0x1);

    // Name
    stream().putShort((short)stream().prepareString(p.getName()));
    // The value prepareString returned for the name goes into the fixed part. Clearing discards
    // the prepared text so the name itself is written only after both size slots.
    stream().clearPrepareString();

    // Data Name
    BiffString dataName = p.getDataArea().getFirstDataField().getName();
    // The data name comes from the first data field, so the data area must hold at least one data
    // field when this runs.
    stream().putShort((short)stream().prepareString(dataName));
    stream().clearPrepareString();

    // Text bodies follow in the same order as their size slots: table name first, then data name.
    stream().prepareString(p.getName());
    stream().writeString();

    stream().prepareString(dataName);
    stream().writeString();

    stream().write();

    // Legacy indexes are refreshed after the main record is finished and before the per-field
    // records, which write field and item legacy indexes.
    p.updateLegacyIndexes();

    // One field record, with its item records, is written per item zone. calcItemName prepares the
    // item names before they are written.
    for (int i = 0; i < p.getItemZoneCount(); i++) {
      PivotField f = p.getPivotField(i);

      f.calcItemName();
      writePivotField(f);
    }

    writeAxisFields(p.getRowArea());
    writeAxisFields(p.getColumnArea());
    writePageItems(p.getPageArea());
    p.getDataField().calcItemName();
    writeDataItems(p.getDataArea());

    // Line items for rows and then columns come after the axis, page and data lists.
    writeLineItems(p.getRowArea());
    writeLineItems(p.getColumnArea());

    // The extended options record opens with the format rule count, then holds fixed short slots
    // for six optional strings, each -1 (0xFFFF after the cast) when absent. Their texts are
    // appended after the flag words in the same order, skipping absent ones, so slot order and
    // text order must change together.
    stream().start(241);

    stream().putShort((short)p.getFormatRulesCount());

    if (p.getRowHeaderCaption() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getRowHeaderCaption()));
      stream().clearPrepareString();
    }
    if (p.getColumnHeaderCaption() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getColumnHeaderCaption()));
      stream().clearPrepareString();
    }
    if (p.getDataCaption() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getDataCaption()));
      stream().clearPrepareString();
    }

    stream().putShort((short)0);

    stream().putShort((short)p.getRowPageCount());
    stream().putShort((short)p.getColumnPageCount());

    // ls packs layout bits: bit 0 for data on rows, the layout mode shifted left by one, 512 for
    // tabular and 1024 for outline. With data on rows, layout mode 2 and tabular, it is 0x001 |
    // 0x004 | 0x200 = 0x205.
    int ls = 0;

    ls |= p.isDataOnRows() ? 1 : 0;
    ls |= p.isTabular() ? 512 : 0;
    ls |= p.wantOutline() ? 1024 : 0;

    ls |= p.getLayoutMode() << 1;

    stream().writeExcelShortOrSXInt(ls);

    // Sets one bit per option, from 1 for auto formatting up to 128 for auto format saved.
    stream().putShort((short)((p.useAutoFormatting() ? 1 : 0) | (p.wantPreserveFormatting() ? 2 : 0) | (p.showHeaders() ? 4 : 0) |
        (p.showDrill() ? 8 : 0) | (p.wantShowMultipleLabel() ? 16 : 0) | (p.isDrillingEnabled() ? 32 : 0) |
        (p.isEnableFieldList() ? 64 : 0) | (p.isAutoFormatSaved() ? 128 : 0)));

    if (p.getErrorCaption() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getErrorCaption()));
      stream().clearPrepareString();
    }

    if (p.getMissingCaption() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getMissingCaption()));
      stream().clearPrepareString();
    }

    if (p.getPageStyle() == null) {
      stream().putShort((short)0xFFFFFFFF);
    } else {
      stream().putShort((short)stream().prepareString(p.getPageStyle()));
      stream().clearPrepareString();
    }

    if (p.getRowHeaderCaption() != null) {
      stream().prepareString(p.getRowHeaderCaption());
      stream().writeString();
    }

    if (p.getColumnHeaderCaption() != null) {
      stream().prepareString(p.getColumnHeaderCaption());
      stream().writeString();
    }

    if (p.getDataCaption() != null) {
      stream().prepareString(p.getDataCaption());
      stream().writeString();
    }

    if (p.getErrorCaption() != null) {
      stream().prepareString(p.getErrorCaption());
      stream().writeString();
    }

    if (p.getMissingCaption() != null) {
      stream().prepareString(p.getMissingCaption());
      stream().writeString();
    }

    if (p.getPageStyle() != null) {
      stream().prepareString(p.getPageStyle());
      stream().writeString();
    }

    stream().write();

    // Each format rule is written after the extended record, whose leading count must match this
    // loop's count.
    int fCount = p.getFormatRulesCount();
    for (int i = 0; i < fCount; i++) {
      FormatData rule = (FormatData)p.getFormatRule(i).getData();

      writeFormatRule(rule);
    }

    // Closing records follow: view source, book options from the auto format settings, then three
    // records of type 2148 for name, flags and end, in that order.
    writeViewSource(p);

    writeBookOptions(p.getAutoFormatSettings());
    writeAddlViewName(p);
    writeAddlViewFlags(p);
    writeAddlViewEnd();
  }

// *****************************************************************************
  private void writeCacheDefinition(PivotCache c, OleStorage o) throws Exception {
    // Field indexes are reset before anything is written, so this definition numbers its fields
    // afresh.
    c.resetFieldIndexes();

    stream().start(213);

    // The index is stored one-based, so legacy index 0 is written as 1.
    stream().putShort((short)(c.getLegacyNewIndex() + 1));
    stream().write();

    // Cache records go into the shared storage. close runs in finally, so the writer is closed
    // even if writing records throws, and the exception still propagates.
    CacheRecordsWriter crw = new CacheRecordsWriter(o, (RecordStream)stream(), c);

    try {
      crw.writeRecords();
    } finally {
      crw.close();
    }

    stream().start(227);

    short cst = c.getDataSourceType();

// 3 is on multiple consolidation ranges
    Refreshable range = c.getProducer();
    // For type 3, the type is rewritten to 0 and the producer is replaced by a consolidation
    // range. The calc engine builds it from an empty CellRange2 formula on sheet 0, so the
    // definition takes the type-0 path below.
    if (cst == 3) {
      cst = 0;

      Workbook book = stream().getBook();

      final CalcEngine calcEngine = book.getCalcEngine();
      final DrawingContext sheet = (DrawingContext)book.getSheet(0);

      FormulaRef p = calcEngine.areaToFormula(sheet, book, new CellRange2());

      range = stream().getBook().getCalcEngine().getConsolidationRange(sheet, p, false, true);
    }

    // The stored code comes from CacheRecordsWriter.sourceTypeCode, so the record holds the mapped
    // code rather than cst itself.
    stream().putShort((short)CacheRecordsWriter.sourceTypeCode(cst));
    stream().write();

    // Only type 0 writes extra data, and only when the stream has a calc writer. Other source
    // types end the definition after the type record.
    switch (cst) {

      case 0: {
        FormulaWriter w = stream().getCalcWriter();

        if (w != null) {
          w.writeConsolidationRange((RecordStream)stream(), (FormulaReference)range);
        }
        break;
      }

    }
  }

  // *****************************************************************************
  private void writePivotField(PivotField f) throws Exception {
    // At most one of row 0x0001, column 0x0002 or page 0x0004 is set, and none if the layout is
    // not one of the table's areas. 0x0008 marks the data axis and may combine with an axis bit.
    stream().start(177);

    PivotRangeImpl p = f.getRange();
    Separator a = f.getLayout();

    short flags = 0;

    if (a == p.getRowArea()) // Row. -----------------------------------------------------
      flags |= 0x0001;
    else if (a == p.getColumnArea()) // Col. ------------------------------------------------------
      flags |= 0x0002;
    else if (a == p.getPageArea()) // Page. ----------------------------------------------------------
      flags |= 0x0004;

    if (f.isDataAxis())
      flags |= 0x0008;

    stream().writeExcelShortOrSXInt(flags);

    // The short after the flags is 0 for no subtotals, 1 for automatic, and otherwise the field's
    // deleted count.
    int index = f.getDeletedCount();

    stream().putShort((short)((f.getSubtotalType() != PivotFieldOptions.ESubtotalType.eNone) ? (f.getSubtotalType() != PivotFieldOptions.ESubtotalType.eAutomatic) ? index : 1 : 0));

    int st = 0;

    // st mirrors that choice: 0, 1, or the OR of convertFieldSubtotalIndexToBit over each of the
    // 11 subtotal indexes the field has. With subtotals 0 and 2 set, st is 0x0002 | 0x0008 =
    // 0x000A.
    if (f.getSubtotalType() == PivotFieldOptions.ESubtotalType.eNone)
      st |= 0;
    else if (f.getSubtotalType() == PivotFieldOptions.ESubtotalType.eAutomatic)
      st |= 1;
    else
      for (int i = 0; i < 11; i++)
        if (f.hasSubtotal(i))
          st |= convertFieldSubtotalIndexToBit[i];

    stream().putShort((short)st);

    // The item total written here is also the bound of the item loop below, so the count matches
    // the number of item records.
    stream().writeExcelShortOrSXInt(f.getItemTotal());

// Base name
    BiffString cn = f.getBaseName();
    // A missing base name is written as -1 in place of a string.
    if (cn == null)
      stream().putShort((short)-1);
    else
      stream().writeString(cn);

    stream().write();

// Fields items ---------------------------------------------------------------------------
    for (int i = 0; i < f.getItemTotal(); i++) {
      PivotItem item = f.getItem(i);

      writePivotItem(item);
    }

    // Record 256 holds extended field options. First comes a flag word with bits 0x0001 to 0x0010
    // and 0x0200 to 0x4000 (0x0020 through 0x0100 are not set here). Then comes a byte with
    // outline 0x20, blank rows 0x40 and top subtotals 0x80.
    stream().start(256);

    int flags1 = 0;

    flags1 |= ((f.wantAllItemsShown()) ? 0x0001 : 0);
    flags1 |= ((f.allowDragToRow()) ? 0x0002 : 0);
    flags1 |= ((f.allowDragToColumn()) ? 0x0004 : 0);
    flags1 |= ((f.allowDragToPage()) ? 0x0008 : 0);

    flags1 |= ((f.allowDragOff()) ? 0x0010 : 0);
    flags1 |= ((f.isAutoSort()) ? 0x0200 : 0);
    flags1 |= ((f.isSortAscending()) ? 0x0400 : 0);
    flags1 |= ((f.isAutoShowEnabled()) ? 0x0800 : 0);

    flags1 |= ((f.isTopAutoShow()) ? 0x1000 : 0);
    flags1 |= ((f.isCalculatedField()) ? 0x2000 : 0);
    flags1 |= ((f.isRepeatLabels()) ? 0x4000 : 0);

    stream().writeExcelShortOrSXInt(flags1);

    int b = 0;

    b |= ((f.wantOutline()) ? 0x20 : 0);
    b |= ((f.wantBlankRows()) ? 0x40 : 0);
    b |= ((f.wantTopSubtotals()) ? 0x80 : 0);

    stream().put((byte)(b));

// data field index
    stream().writeExcelByteOSXInt((byte)f.getItemPageLimit());

    stream().putShort((short)f.getCalcSourceIndex(true));

    stream().putShort((short)f.getCacheSourceIndex(true));

// -------------------------------------------------------------------------------------------

    int v1 = f.getSourceField().getLegacyNewIndex();

    // The source field's legacy index ties this table field back to its cache field.
    stream().putShort((short)(v1));

// Number format index
    String formatName = f.getNumberFormatName();
    // -1 marks no number format; otherwise the prepareString value is stored. The format text
    // follows the zero double and is written only when that value is non-negative.
    int xformatIndex = ((formatName != null) ? stream().prepareString(formatName) : -1);
    stream().putShort((short)xformatIndex);

    stream().putDouble(0);

    if (xformatIndex >= 0)
      stream().writeString();

    stream().write();
  }

// *****************************************************************************
  private void writeAxisFields(Separator field) throws Exception {
    // Nothing is written for an empty area, and placeholder entries are stored as -2 instead of an
    // index.
    int fieldCount = field.getFieldCount2();

    if (fieldCount > 0) {
      stream().start(180);
      for (int i = 0; i < fieldCount; i++) {
        FieldRef f = field.getField2(i);

        if (f.isPlaceholder()) {
          stream().putShort((short)-2);
        } else {
          int v1 = f.getLegacyNewIndex();

          stream().putShort((short)(v1));
        }
      }
      stream().write();
    }
  }

// *****************************************************************************
  private void writeLineItems(final AxisFieldList field) throws Exception {
    // An area with no line items writes nothing.
    int count = field.getLineItemCount();

    if (count <= 0)
      return;

    int[] itemCountArea = null;

    // itemCountArea[i] is the item count of the area's i-th field, captured before the record
    // starts so writeLineItem can store it for null values.
    int fCount = field.getFieldCount2();
    itemCountArea = new int[fCount];

    for (int i = 0; i < fCount; i++) {
      FieldRef f = field.getField2(i);

      itemCountArea[i] = f.getItemCount();
    }

    stream().start(181);
    for (int i = 0; i < count; i++) {
      LineItem item = field.getLineItem(i);

      writeLineItem(item, itemCountArea);
    }
    stream().write();
  }

// *****************************************************************************
  private void writePageItems(PageFieldList field) throws Exception {
    // Each page field contributes three shorts: item index, field index and dropdown ID.
    int fieldCount = field.getPageFieldCount();

    if (fieldCount > 0) {
      stream().start(182);
      for (int i = 0; i < fieldCount; i++) {
        PivotField f = (PivotField)field.getPageField(i);

        stream().putShort((short)f.getLegacyItemIndex());
        stream().putShort((short)f.getLegacyNewIndex());
        // 0 when the field has no dropdown object (a table read from a file is not rendered)
        stream().putShort((short)(f.getComboBox() != null ? f.getComboBox().m_cd.getID() : 0));
      }
      stream().write();
    }
  }

// *****************************************************************************
  private void writeDataItems(final DataFieldList field) throws Exception {
    // Writes one record per data field, in data area order.
    int count = field.getDataFieldCount();

    for (int i = 0; i < count; i++) {
      final PivotSummaryItem item = field.getDataField(i);

      writeDataItem(item);
    }
  }

// *****************************************************************************
  private void writeLineItem(LineItem i, int[] itemCountArea) throws Exception {
    // Writes index, type and style, then a flags word and one value per item, all inside the
    // record its caller started.
    stream().putShort((short)i.getLineIndex());

    short x = i.getLineType();
    stream().putShort(x);

    stream().putShort((short)i.getLineStyle());

    // Depth is shifted into bits 1 to 8 (mask 0x1FE) over the base flags, so depth 3 adds 0x006.
    int flags = (short)((short)i.getBaseFlags() | ((i.getDepth() << 1) & 0x1FE));

    // For an expandable line with neither 0x200 nor 0x400 set, 0x400 is added.
    if (i.isExpandable2()) {
      if ((flags & 0x600) == 0)
        flags |= 0x400;
      else if ((flags & 0x200) == 0)
        flags |= 0x400;
      else if ((flags & 0x400) == 0)
        flags |= 0x200;
    }

    // Line type 13 always gets 0x800.
    if (x == 13) {
      flags |= 0x800;
    }

    // When 0x400 or 0x800 is set, bit 12 (0x1000) is copied into bit 0. For example, flags 0x1400
    // become 0x1401.
    if ((flags & 0xC00) != 0) {
      flags |= (flags >> 12) & 0x1;
    }

    stream().writeExcelShortOrSXInt(flags);

    int z = i.getItemCount();
    for (int i1 = 0; i1 < z; i1++) {
      PivotValueItem iv = i.getLineValue(i1);
      // A null item writes the item count of the field at the same position, a repeated line
      // writes 524287, and any other item writes its legacy index. itemCountArea must therefore
      // have an entry for every value position.
      int y = (iv.isNullItem()) ? itemCountArea[i1] : (i.isRepeated()) ? 524287 : iv.getLegacyNewIndex();

      stream().writeExcelShortOrSXIntWithMinMaxValues(y);
    }
  }

// **********************************************************************************
  private void writeFormatRule(FormatData format) throws Exception {
    // pos1 is taken before record 251 starts and points six bytes past the current position. After
    // record 244 is written, the code seeks back there, stores the byte length of the custom
    // format, dumps the stream, and returns to the saved end position.
    int pos1 = stream().getPosition() + 6;

    stream().start(251);

    stream().putShort((short)((format.isEnabled()) ? 1 : 0));
    stream().putShort((short)0);
    stream().write();

    writeFormatInfo(format.getFormatBody());

    stream().start(244);

    int pos = stream().position();
    ((RecordStream)stream()).writeCustomFormat(format);

    // length covers only the bytes writeCustomFormat adds to record 244.
    int length = stream().position() - pos;

    stream().write();

    pos = stream().getPosition();

    stream().seek(pos1);

    stream().putShort((short)length);

    stream().dumpToStream();

    stream().seek(pos);
  }

// **********************************************************************************
  private void writeBookOptions(Copyable b) throws Exception {
    // Three zero shorts precede the flag word.
    stream().start(2064);

    stream().putShort((short)0);
    stream().putShort((short)0);
    stream().putShort((short)0);

    int flags = 0;

    // Sets print titles as 0x0002 and repeat item labels as 0x0020; no other bits are set.
    flags |= (b.isPrintTitles()) ? 0x0002 : 0;
    flags |= (b.isRepeatItemLabels()) ? 0x0020 : 0;

    stream().writeExcelShortOrSXInt(flags);

    stream().putShort((short)0);

    // Classic formatting stores 1. Otherwise the format index, made zero-based when needed, is
    // OR'ed with 0x1000, so a one-based index 5 becomes 4 | 0x1000 = 0x1004.
    stream().putShort((short)(((b.isClassic())) ? 1 : ((b.getAutoFormatIndex() - (b.isZeroBasedFormatIndex() ? 0 : 1)) | 0x1000)));

    String text = b.getStyleName();

    // A null style name is written as an empty string.
    stream().writeString(text != null ? text : "");

    stream().write();
  }

// **********************************************************************************
  private void writeDataItem(PivotSummaryItem item) throws Exception {
    // Fields are written in this order: source field index, function, calculation type, next field
    // index (0 when none), base item, format index and display name.
    stream().start(197);

    stream().putShort((short)item.getPivotField().getLegacyNewIndex());

    short function = item.getSubtotalFunction();

    stream().putShort(function);

    short calculation = (short)item.getCalculationType();

    stream().putShort(calculation);

    stream().putShort((short)((item.getNextItem() == null) ? 0 : item.getNextItem().getSourceField().getLegacyNewIndex()));

    // Calculation types 1 to 3 need a base item. A sum of -1 maps to 0x7FFB, -2 to 0x7FFC, and any
    // other sum to the previous item's legacy index; other types write 0.
    if ((calculation == 0x0001) || (calculation == 0x0002) || (calculation == 0x0003)) {
      if (item.getSum() == -1)
        stream().putShort((short)0x7FFB);
      else if (item.getSum() == -2)
        stream().putShort((short)0x7FFC);
      else
        stream().writeExcelShortOrSXInt(item.getPreviousItem().getLegacyNewIndex());
    } else
      stream().writeExcelShortOrSXInt(0);

    int formatIndex = item.getFormatString().getLegacyNewIndex();

    stream().putShort((short)formatIndex);

    BiffString name = item.getDisplayName(true);

    // A missing display name is written as -1.
    if (name == null)
      stream().putShort((short)-1);
    else
      stream().writeString(name);

    stream().write();
  }

// **********************************************************************************
  private void writePivotItem(PivotItem item) throws Exception {
    // Flags are hidden 0x0001, detail collapsed 0x0002, calculated 0x0008 and missing 0x0010;
    // 0x0004 is never set.
    stream().start(178);

    stream().putShort((short)item.getItemIndex());

    int flags = 0;

    flags |= (item.isHidden()) ? 0x0001 : 0;
    flags |= (!item.isShowingDetail()) ? 0x0002 : 0;

    flags |= (item.isCalculated()) ? 0x0008 : 0;
    flags |= (item.isMissing()) ? 0x0010 : 0;

    stream().writeExcelShortOrSXInt(flags);

    // Written as -1 when the item has no source.
    stream().writeExcelShortOrSXInt((item.getItemSource() != null) ? item.getItemSource().getLegacyNewIndex() : -1);

    BiffString text = item.getName();

    if (text == null)
      stream().putShort((short)-1);
    else
      stream().writeString(text);

    stream().write();
  }

// **********************************************************************************
  private void writeViewSource(PivotRangeImpl p) throws Exception {
    // Apart from the name, the record is constant: shorts 0 and 1, four zeros, 16, the name's
    // prepared value and text, and a trailing zero.
    stream().start(2050);

    stream().putShort((short)0);
    stream().putShort((short)1);

    stream().putShort((short)0);
    stream().putShort((short)0);
    stream().putShort((short)0);

    stream().putShort((short)0);

    stream().putShort((short)16);

    BiffString name = p.getName();

    stream().putShort((short)stream().prepareString(name));
    stream().writeString();

    stream().putShort((short)0);
    stream().write();
  }

// **********************************************************************************
  private void writeAddlViewName(PivotRangeImpl p) throws Exception {
    // The name's prepared value is written twice. The first is cleared so no text follows it, and
    // the second is followed by the text.
    stream().start(2148);

    stream().putShort((short)0);
    stream().putShort((short)0);

    BiffString name = p.getName();

    stream().putShort((short)stream().prepareString(name));
    stream().clearPrepareString();

    stream().putShort((short)0);
    stream().putShort((short)0);

    stream().putShort((short)stream().prepareString(name));
    stream().writeString();

    stream().write();
  }

// **********************************************************************************
  private void writeAddlViewFlags(PivotRangeImpl p) throws Exception {
    // This is the second record of type 2148. Its flag word starts at 0x4001 and gains 0x0100 when
    // the table's cache index flag is set, giving 0x4101.
    stream().start(2148);

    stream().putShort((short)0);
    stream().putShort((short)0x200);

    int flagVal = 0x4001;

    if (p.isCacheIndexFlag()) {
      flagVal |= 0x0100;
    }

    stream().putShort((short)flagVal);
    stream().putShort((short)0x0000);

    stream().putShort((short)0x0000);

    stream().write();
  }

// **********************************************************************************
  private void writeAddlViewEnd() throws Exception {
    // This is the third record of type 2148, marked by 0xFF00 in its second short and written
    // after the name and flags records.
    stream().start(2148);

    stream().putShort((short)0);
    stream().putShort((short)0xFF00);

    stream().putShort((short)0);
    stream().putShort((short)0);
    stream().putShort((short)0);

    stream().write();
  }
}
