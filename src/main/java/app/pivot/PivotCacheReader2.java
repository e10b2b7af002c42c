/*
 * Reads a binary pivot-cache definition part from a package archive and fills a PivotCache from
 * its stream of records. read loops over records from one shared RecordReader and dispatches on
 * each record id. Records that open a nested block hand control to a private helper, which keeps
 * pulling records from the same reader until its own end record and then returns to the outer
 * loop. Source records decide whether the cache is kept or null is returned. A kept cache whose
 * definition names a records part through its relationships is passed to a
 * PivotCacheRecordsReader, and then its fields are unlinked.
 */
package app.pivot;

import app.packaging.PackageArchive;
import app.packaging.PartRelations;

import app.sheet.BinaryBookReader;
import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.DrawingContext;
import app.sheet.FormulaException;
import app.sheet.FormulaRef;
import app.sheet.PathUtils;
import app.sheet.RecordReader;
import app.sheet.Workbook;

import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Every helper reads from the one reader field, and the reader's position is the only state
 * carried between them. Each branch must therefore consume exactly the fields a record holds, in
 * order, or every later read is shifted.
 */
public class PivotCacheReader2 {

    /**
     * The RecordReader is built once here and re-initialised with a new stream on each call to
     * read.
     */
    public PivotCacheReader2(Workbook book, BinaryBookReader bookReader) {
        this.workbook = book;
        this.bookReader = bookReader;
        reader = new RecordReader(workbook, bookReader);
    }
    public Workbook getWorkbookRW() { return workbook; }
    /**
     * Ids are stored as decimal strings, so id 7 becomes key "7". Registering the same id twice
     * throws AssertionError instead of replacing the entry.
     */
    public void add(int cacheId, PivotCache cache) {
        if (cachesById.containsKey(String.valueOf(cacheId)))
            throw new AssertionError();
        cachesById.put(String.valueOf(cacheId), cache);
    }
    /**
     * Removing an id that was never added throws AssertionError.
     */
    public void removeCache(int cacheId) {
        if (!cachesById.containsKey(String.valueOf(cacheId)))
            throw new AssertionError();
        cachesById.remove(String.valueOf(cacheId));
    }
    /**
     * An unregistered id yields null from the map; the cast is needed because the map is raw.
     */
    PivotCache getCache(int cacheId) {
        return (PivotCache)cachesById.get(String.valueOf(cacheId));
    }

    /**
     * Returns pc filled from the part, or null when a source record made it invalid. Parsing ends
     * when getRecordID reports -1, and the stream comes from array.GetPart with the given part
     * name.
     */
    public PivotCache read(PivotCache pc, PartRelations rels, PackageArchive array, String partname) throws XmlParseException, IOException {
        InputStream is = array.GetPart(partname);
        reader.init(is);
        // Starts true. Only the source branch of record 187 can set it false, and record 185 sets
        // it true again.
        boolean valid = true;
        // Stays null unless record 179 carries a records reference; while it is null no records
        // part is read.
        String recordsName=null;
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId==-1)
                break;
            switch (recordId) {
                case 35:
                    // Records 35 and 36 set and clear the reader's m_BFRT flag around the records
                    // between them; the flag's effect lies inside RecordReader.
                    reader.m_BFRT = true;
                    break;
                case 36:
                    reader.m_BFRT = false;
                    break;
                case 179:
                {
                    int bitfield = reader.getInt();
                    // This int is read only to move past it, so the date that follows is read at
                    // the right offset.
                    reader.getInt();
                    double refreshedDate = reader.getDouble();
                    byte bitfield2 = reader.getByte();
                    int recordCount = reader.getInt();
                    int nchars = reader.getInt();
                    // Each string is stored as an int character count followed by the characters,
                    // which readString consumes.
                    BiffString refreshedBy = reader.readString(null, 0, nchars);

                    nchars = reader.getInt();
                    BiffString recordsRef = reader.readString(null, 0, nchars);


                    // The low three bytes hold three versions, e.g. bitfield 0x00030205 gives 0x05
                    // & 255 = 5 refreshed, (0x0200 >> 8) = 2 minimum refreshable and (0x030000 >>
                    // 16) = 3 created; 65280 and 16711680 are the masks 0xFF00 and 0xFF0000.
                    byte refreshedVersion = (byte)(bitfield & 255);
                    byte minRefreshableVersion = (byte)((bitfield & 65280) >> 8);
                    byte createdVersion = (byte)((bitfield & 16711680) >> 16);
                    // Bits 24 to 31 each hold one flag; bit 31 is tested with the mask -2147483648
                    // because that is the int whose only set bit is the sign bit.
                    boolean saveData = (bitfield & 16777216) != 0;
                    boolean optimizeMemory = (bitfield & 33554432) != 0;
                    boolean enableRefresh = (bitfield & 67108864) != 0;
                    boolean refreshOnLoad = (bitfield & 134217728) != 0;
                    boolean supportsSubquery = (bitfield & 268435456) != 0;
                    boolean supportsAdvancedDrill = (bitfield & 536870912) != 0;
                    boolean supportsValueGroup = (bitfield & 1073741824) != 0;
                    boolean tupleCache = (bitfield & -2147483648) != 0;
                    // The separate byte holds four more flags in its low bits.
                    boolean backgroundQuery = (bitfield2 & 1) != 0;
                    boolean mrDrill = (bitfield2 & 2) != 0;
                    boolean upgradeOnRefresh = (bitfield2 & 4) != 0;
                    boolean supportsRowColumnFormat = (bitfield2 & 8) != 0;
                    pc.setSaveData(saveData);
                    pc.setEnableRefresh(enableRefresh);
                    // A null string leaves refreshedBy null rather than failing on toString.
                    pc.setRefreshedBy(refreshedBy!=null?refreshedBy.toString():null);
                    pc.setRefreshedDate(refreshedDate);
                    pc.setCreatedVersion(createdVersion);
                    pc.setRefreshedVersion(refreshedVersion);
                    pc.setMinRefreshableVersion(minRefreshableVersion);
                    pc.setRecordCount(recordCount);
                    // The stored string is a relationship id; rels.getTarget resolves it and the
                    // target is combined under "xl/pivotCache/" to form the records part path.
                    if (recordsRef!=null)
                        recordsName = PathUtils.CombinePath("xl/pivotCache/", rels.getTarget(recordsRef.toString()));
                }
                break;
                case 185:
                {
                    int flag1 = reader.getInt();
                    int connectionId = reader.getInt();
                    // Only a first int of 1 links the cache to the connection id; in that case the
                    // source becomes the first sheet with a fixed placeholder range.
                    if (flag1==1) {
                        pc.setConnectionID(String.valueOf(connectionId));
                        pc.setSheetSource(pc.getWorkbook().getSheet(0).getName(), new CellRange2(0, 1, 0, 1));
                        valid = true;
                    }
                }
                break;
                case 187:
                {
                    // Bit 0 of the first byte picks a named source over an explicit range. The
                    // second byte is kept only to be compared with 1 for m_bBuildIn, and the third
                    // byte holds two optional-string flags.
                    boolean bBuiltIn = (reader.getByte()&1)!=0;
                    byte b=reader.getByte();
                    byte bitfield = reader.getByte();
                    boolean additional = (bitfield&1)!=0;
                    boolean newStyle = (bitfield&2)!=0;
                    CellRange2 rng = null;
                    String tableOrSheet = null;
                    // The optional sheet-or-table string comes before the additional string, and
                    // both come before the range or name, so this order must be kept.
                    if (newStyle) {
                        int nChars = reader.getInt();
                        BiffString s = reader.readString(null, 0, nChars);
                        tableOrSheet=s.toString();
                    }
                    if (additional) {
                        int nChars = reader.getInt();
                        reader.readString(null, 0, nChars);
                    }
                    // Stored order is firstRow, firstCol, lastRow, lastCol, while CellRange2 takes
                    // rows first, e.g. stored 2, 0, 10, 3 becomes CellRange2(2, 10, 0, 3).
                    if (!bBuiltIn) {
                        int firstRow = reader.getInt();
                        int firstCol = reader.getInt();
                        int lastRow = reader.getInt();
                        int lastCol = reader.getInt();
                        rng = new CellRange2(firstRow, lastRow, firstCol, lastCol);
                    }
                    if (bBuiltIn) {
                        int nChars = reader.getInt();
                        BiffString s = reader.readString(null, 0, nChars);

                        // The name is looked up among the workbook's defined names.
                        DefinedName dn = workbook.findDefinedName(s.toString());
                        if (dn==null) {
                            // When the name is not defined, the source falls back to the
                            // sheet-or-table string or else the first sheet's name, and the raw
                            // name text is kept through setUnparsedName. The cache stays valid.
                            String sheetName=tableOrSheet;
                            if (sheetName==null)
                                sheetName=workbook.getSheet(0).getName();
                            pc.setSheetSource(sheetName, new CellRange2(0, 0, 1, 1));
                            pc.setUnparsedName(s.toString());
                            pc.m_bBuildIn=b==1;
                            valid = true;
                        }
                        else {
                            // The name's formula is rendered at row 0, column 0 with the workbook
                            // group's basic locale info.
                            String formula = dn.getFormula(workbook, 0, 0, workbook.getGroup().getBasicLocaleInfo());
                            if (formula!=null) {
                                // For "Data!A1:C20", idx is 4 and there is no "(", so the sheet is
                                // "Data" and "A1:C20" is parsed to an area. Text containing "(" is
                                // not split, and setSheetSource(dn) runs in both cases.
                                int idx=formula.indexOf("!");
                                int idx2=formula.indexOf("(");
                                if (idx!=-1 && idx2==-1) {
                                    String sheetName = formula.substring(0, idx);
                                    String rest = formula.substring(idx + 1);
                                    pc.setSheetSource(sheetName, new CellRefParser().getArea(rest));
                                }
                                pc.setSheetSource(dn);
                            }
                            else
                                valid = false;
                        }
                    }
                    else if (rng!=null && tableOrSheet!=null)
                        try {
                            pc.setSheetSource(tableOrSheet, rng);
                        }
                        catch(XmlParseException pf) {
                            // A parse failure while setting the source is reported as corrupt
                            // data.
                            throw new CorruptDataException();
                        }
                    else
                        valid = false;
                }
                break;
                case 181:
                {
                    // readCacheFields consumes records up to the end of the field list, so those
                    // records never reach this switch.
                    readCacheFields(pc);
                }
                break;

                case 243:
                    readCalculatedItem(pc);
                    break;

                case 1066:
                {
                    // readFRTRecord runs first, and then a byte and an int are read and discarded
                    // to reach the record's end.
                    reader.readFRTRecord();
                    reader.getByte();
                    reader.getInt();
                }
                break;

                // These ids are consumed with no action; any id not listed here is passed to
                // reader.dumpRecord.
                case 34:
                case 180:
                case 186:
                case 188:
                case 1067:
                    break;
                default:
                    reader.dumpRecord(recordId);
            }
        }
        // An invalid cache is returned as null, and its records part is never opened.
        if (!valid)
        	pc=null;
        else {
            if (recordsName!=null) {
                // The combined path gains a leading "/" before the records reader opens it from
                // the same archive.
                new PivotCacheRecordsReader(this,bookReader).read(pc, array, "/"+recordsName);
            }
            // unlinkFields runs after any records part has been read, and also when there is none.
            pc.unlinkFields();
        }
        return pc;
    }

    //--------------------------------------------------------------------------

    private void readCalculatedItem(PivotCache pc) throws CorruptDataException,
            IOException, FormulaException {

        // The leading int is read and discarded. The loop returns at record 244, and also ends if
        // the stream runs out.
        reader.getInt();

        // Reused across item lists. Record 253 clears it before each readItems, so a formula is
        // attached with the most recent list only.
        ArrayList<GroupItem> items=new ArrayList<GroupItem>();
        // These hold state between records, so order matters: 245 must come before 246 and 247,
        // 247 before 251, and 251 before 382, because each later record uses the object the
        // earlier one set.
        PivotCache.CalculatedItemRD ci = null;
        PivotArea area=null;
        PivotReference reference=null;
        FormulaRef formula=null;
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                case 244:
                    // end of the calculated item
                    return;
                case 249:
                {
                    // The index is read only to move past it.
                    int nIndex = reader.getInt();
                }
                break;
                case 245: {
                    // The flags are read and discarded. The formula is read at row 0, column 0,
                    // and the calculated item is then taken from the cache.
                    int formulaFlags = reader.getInt();
                    formula = readFormulaAt(0,0);
                    ci=pc.getCalculatedItem();
                }
                break;
                case 246: {
                    // Attaches the formula read by record 245, together with the items collected
                    // so far.
                    ci.setFormula((app.biff.Formula)formula, items);
                }
                break;

                case 382: {
                    // Sets the cache index on the reference made by the latest record 251.
                    int cacheIndex = reader.getInt();
                    reference.setCacheIndex(cacheIndex);
                }
                break;

                case 247:
                {
                    // Layout is an int field index, a cell-type byte, a flag byte and a 16-bit
                    // extra field.
                    int nFieldIndex = reader.getInt();
                    byte cellType = reader.getByte();
                    byte bitfield = reader.getByte();
                    short bitfieldEx = reader.getShort();
                    boolean bDataOnly=(bitfield&1)!=0;
                    boolean bLabelOnly=(bitfield&2)!=0;
                    boolean bRowGrandTotal=(bitfield&4)!=0;
                    boolean bColumnGrandTotal=(bitfield&8)!=0;
                    boolean bCacheIndex=(bitfield&16)!=0;
                    boolean bOutline=(bitfield&32)!=0;
                    boolean bShowAll=(bitfield&64)!=0;
                    boolean bClick=(bitfield&128)!=0;
                    // The low 4 bits are the axis and the next 8 the field position, e.g. 0x0123
                    // gives axis 3 and position 0x12 = 18.
                    int axis=bitfieldEx&15;
                    int fieldPosition=(bitfieldEx>>4)&255;

                    area=ci.getPivotArea();

                    // The field is set only for an index above 0, so 0 and negative values leave
                    // the area's field unchanged.
                    if (nFieldIndex>0) area.setField(nFieldIndex);
                    area.setType(cellType);
                    area.setIsDataOnly(bDataOnly);
                    area.setIsLabelOnly(bLabelOnly);
                    area.setIsRowGrandTotal(bRowGrandTotal);
                    area.setIsColumnGrandTotal(bColumnGrandTotal);
                    area.setIsCacheIndex(bCacheIndex);
                    area.setIsOutline(bOutline);
                    area.setFieldPosition(fieldPosition);
                    area.setAxis(axis);
                }
                break;
                case 251:
                {
                    // Of these fields only the saved field, the saved index and bit 0 of the last
                    // byte are used; the rest are read to keep the position.
                    int iFieldSaved = reader.getInt();
                    int savedIndex = reader.getInt();
                    short bitfieldEx = reader.getShort();
                    byte bitfield = reader.getByte();
                    boolean bNonCacheItem=(bitfieldEx&1)!=0;
                    boolean bInteger=(bitfieldEx&2)!=0;
                    boolean bString=(bitfieldEx&4)!=0;
                    boolean bNull=(bitfieldEx&8)!=0;
                    boolean bBoolean=(bitfieldEx&16)!=0;
                    boolean bNumber=(bitfieldEx&32)!=0;
                    boolean bError=(bitfieldEx&64)!=0;
                    boolean bSubTotal=(bitfieldEx&128)!=0;
                    boolean bReferenceType=(bitfield&1)!=0;

                    // Creates the reference on the area from the latest record 247, using the
                    // saved index as its item index count.
                    reference = area.addReference(iFieldSaved, bReferenceType);
                    reference.setItemIndexCount(savedIndex);
                }
                break;
                case 248:
                case 250:
                case 252:
                case 383:
                    break;
                case 253:
                    // Clearing here and again inside readItems means each new list replaces the
                    // previous one.
                    items.clear();
                    readItems(pc, items);
                    break;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
    }
    /**
     * Reads a length, hands the reader's buffer and current offset to the book's calc reader with
     * the sheet context and the given cell, then moves the reader's offset to where formula
     * parsing ended. Without that move, the next read would start inside the formula bytes.
     */
    private FormulaRef readFormulaAt(int row, int col) throws CorruptDataException, IOException {
        DrawingContext ctx=bookReader.getSheet();
        int chars = reader.getInt();
        FormulaRef formulaRef = bookReader.getCalcReader().readFormula(reader.m_buf_seeJavaDoc, reader.m_nBuf_seeJavaDoc, chars, reader.bytesLeft(), ctx, row, col, 0);
        reader.m_nBuf_seeJavaDoc=bookReader.getCalcReader().getEndPos();
        return formulaRef;
    }

    //--------------------------------------------------------------------------


    private void readItems(PivotCache pc, ArrayList<GroupItem> items) throws CorruptDataException, IOException {
        // cItems is the expected count. The list is cleared, and after the loop its size must
        // equal cItems or AssertionError is thrown.
        int cItems = reader.getInt();
        items.clear();
        records:
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                // Leaves the labelled loop so that the count check runs; running out of records
                // reaches the same check.
                case 254:
                    // end of the item list
                    break records;
                case 257:
                {
                    // Read only to move past it.
                    int nIndex = reader.getInt();
                }
                break;
                case 255: {
                    // Layout is an item index, a skipped byte and a flag byte. An index of -1 adds
                    // nothing, so with cItems 2, the indexes 3, -1 and 5 give items [3, 5] and
                    // pass the check.
                    int nItem = reader.getInt();
                    reader.getByte();
                    byte bitfieldEx = reader.getByte();
                    boolean bHidden = (bitfieldEx & 1) != 0;
                    if (nItem!=-1) {
                        GroupItem item=new GroupItem();
                        item.setIndex(nItem);
                        items.add(item);
                    }
                }
                break;
                // Layout is a skipped byte, then the index and sub-index; the item is marked as
                // having a sub-index.
                case 259: {
                    reader.getByte();
                    int nItem = reader.getInt();
                    int nIndex65 = reader.getInt();
                    GroupItem item=new GroupItem();
                    item.setIndex(nItem);
                    item.setSubIndex(nIndex65);
                    item.setHasSubIndex(true);
                    items.add(item);
                }
                break;
                case 256:
                case 258:
                case 260:
                    break;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
        if (items.size()!=cItems)
            throw new AssertionError();
    }

    //--------------------------------------------------------------------------

    private void readCacheFields(PivotCache pc) throws CorruptDataException, IOException {
        // The stored field count is read, but the loop is driven by records until the end record
        // 182.
        int cFields = reader.getInt();
        PivotField2 field = null;
        FormulaRef formula=null;
        // Stays -1 until the first field that has shared items. nFieldIndex counts fields only
        // until then.
        int nSharedItemIndex=-1;
        ArrayList<GroupItem> items=new ArrayList<GroupItem>();
        int nFieldIndex=0;
        // Starts true and turns false at the first field with shared items; readFieldGroup checks
        // grouping records against it.
        boolean additiveCachedItems = true;
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                case 182:
                    // end of the field list
                    return;
                case 183: {
                    // Record 183 starts one field: two flag bytes, a format index, skipped
                    // numbers, an item count, the name and optional parts in the order read below.
                    byte bitfield = reader.getByte();
                    boolean bHasTupleCache = (bitfield&1)!=0;
                    boolean bNoAddedToTupleCache = (bitfield&2)!=0;
                    boolean bNoSharedItems = (bitfield&4)!=0;
                    boolean bDomainCount = (bitfield&8)!=0;
                    boolean bHidden = (bitfield&16)!=0;
                    byte bitfieldEx = reader.getByte();
                    boolean bHasFormula = (bitfieldEx&1)!=0;
                    boolean bHasCaption = (bitfieldEx&2)!=0;
                    int nFormatIndex = reader.getInt();
                    // A short and two ints are skipped to reach the item count.
                    reader.getShort();
                    reader.getInt();
                    reader.getInt();
                    int cItems = reader.getInt();
                    int nChars=reader.getInt();
                    BiffString name = reader.readString(null, 0, nChars);
                    // The domain-count string, item indexes and caption are read only to keep the
                    // position, and must be read in this order.
                    if (bDomainCount) {
                        nChars=reader.getInt();
                        BiffString str = reader.readString(null, 0, nChars);
                    }
                    // Reset for each field so that an earlier field's formula does not carry over.
                    formula = null;
                    if (bHasFormula) {
                        formula = readFormulaAt(0,0);
                    }
                    if (cItems>0) {
                        for (int i = 0; i < cItems; i++ ) {
                            int index = reader.getInt();
                        }
                    }
                    if (bHasCaption) {
                        int nChars2=reader.getInt();
                        BiffString s = reader.readString(null, 0, nChars2);
                    }
                    String scname = name.toString();
                    // setFindCount ends at the number of leading fields without shared items. Two
                    // such fields followed by a shared one give calls 1, 2, then 2, and the first
                    // field having shared items gives 0.
                    if (!bNoSharedItems) {
                        additiveCachedItems = false;
                        if (nSharedItemIndex<0)
                            pc.setFindCount(nSharedItemIndex=nFieldIndex);
                    }
                    // A negative format index is corrupt. Otherwise the field is created,
                    // calculated when a formula was read, with the workbook's value format for
                    // that index.
                    if (scname!=null && nFormatIndex>=0) {
                        if (nSharedItemIndex<0)
                            pc.setFindCount(++nFieldIndex);
                        field = pc.makeField(scname, formula!=null);
                        field.setValueFormat(workbook.getValueFormat(nFormatIndex));
                    }
                    else
                        throw new CorruptDataException();
                }
                break;
                case 184: {
                    // Record 184 ends a field; a calculated field gets its formula with the items
                    // read by record 253 for it. A formula error becomes corrupt data.
                    if (field.isCalculatedField()) {
                        try {
                            field.setFormula((app.biff.Formula)formula, items);
                        }
                        catch(FormulaException za) {
                            throw new CorruptDataException(za);
                        }
                    }
                }
                break;
                case 253: {
                    readItems(pc, items);
                }
                break;
                case 219: {
                    // Needs a field from an earlier record 183; readFieldGroup asserts this.
                    readFieldGroup(pc, field, additiveCachedItems);
                }
                break;
                case 189: {
                    readSharedItems(field);
                }
                break;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
    }

    private void readSharedItems(PivotField2 field) throws CorruptDataException, IOException {
        // The type flags are first reset to defaults and then all overwritten from the stored bits
        // below.
        field.setContainsMixedTypes(true);
        field.setContainsNonDate(true);
        field.setContainsDate(false);
        field.setContainsString(true);
        field.setContainsNumber(false);
        field.setContainsMixedTypes(false);
        field.setContainsInteger(false);
        field.setContainsLongText(false);
        // For example, bitfield 0x0114 sets bit 2 (date), bit 4 (number) and bit 8 (extreme
        // values), so two doubles follow and are stored as the minimum and maximum dates.
        short bitfield = reader.getShort();
        int cItems = reader.getInt();
        boolean containsSemiMixedTypes = (bitfield&1)!=0;
        boolean containsPureDate = (bitfield&2)!=0;
        boolean containsDate = (bitfield&4)!=0;
        boolean containsString = (bitfield&8)!=0;
        boolean containsNumber = (bitfield&16)!=0;
        boolean containsBlank = (bitfield&32)!=0;
        boolean containsInteger = (bitfield&64)!=0;
        boolean containsLongTextOrBlank = (bitfield&128)!=0;
        boolean containsExtremeValues = (bitfield&256)!=0;
        boolean containsUntaggedString = (bitfield&512)!=0;
        // The two doubles are always consumed when the flag is set, to keep the position. Whether
        // they are stored as dates or as numbers depends on the date flag read above.
        if (containsExtremeValues) {
            double min = reader.getDouble();
            double max = reader.getDouble();
            if (containsDate) {
                field.setMinDate(min);
                field.setMaxDate(max);
            }
            else {
                field.setMinValue(min);
                field.setMaxValue(max);
            }
        }
        // The stored bits map as follows: bit 0 goes to setTextEtcField, bit 1 to
        // setContainsNonDate and bit 5 to setContainsMixedTypes, while the rest go to the setter
        // with the matching name.
        field.setSharedItemsCount(cItems);
        field.setTextEtcField(containsSemiMixedTypes);
        field.setContainsNonDate(containsPureDate);
        field.setContainsInteger(containsInteger);
        field.setContainsLongText(containsLongTextOrBlank);
        field.setContainsNumber(containsNumber);
        field.setContainsString(containsString);
        field.setContainsDate(containsDate);
        field.setContainsMixedTypes(containsBlank);
        // Reads items until record 190, which calls finishItems first. After the loop the item
        // count must equal cItems or AssertionError is thrown.
        records:
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                case 190:
                    // end of the shared items
                    field.finishItems();
                    break records;
                case 191:
                {
                    // Record 191 holds cItemRepetition items of one type. The first matching bit
                    // is taken in the order 1, 2, 4, 16, 32, 256, so infos 3 reads numbers only;
                    // if no bit matches, nothing is read.
                    short infos = reader.getShort();
                    int cItemRepetition = reader.getInt();
                    if ((infos&1)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            field.makeNumber(reader.getDouble());
                        }
                    }
                    else if ((infos&2)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            int nChars = reader.getInt();
                            field.makeString(reader.readString(null, 0, nChars).toString());
                        }
                    }
                    else if ((infos&4)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            byte b = reader.getByte();
                            field.makeBoolean(b==1);
                        }
                    }
                    else if ((infos&16)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            byte errorCode = reader.getByte();
                            field.makeError(errorCode);
                        }
                    }
                    else if ((infos&32)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            // Months are stored from 1, while Calendar months start at 0, so a
                            // stored month of 3 is set as index 2.
                            short year = reader.getShort();
                            short month = reader.getShort();
                            byte day = reader.getByte();
                            byte hour = reader.getByte();
                            byte minute = reader.getByte();
                            byte second = reader.getByte();
                            Calendar date = Calendar.getInstance();
                            date.set(year, month - 1, day, hour, minute, second);
                            field.makeDate(date);
                        }
                    }
                    else if ((infos&256)!=0) {
                        for (int i=0; i<cItemRepetition; i++) {
                            field.makeBlank();
                        }
                    }
                }
                break;
                case 192: {
                    //nothing to do
                }
                break;
                // The single-item records below use the same encodings as the repeated ones; a
                // boolean is true only for the byte value 1.
                case 24: {
                    int nChars = reader.getInt();
                    field.makeString(reader.readString(null, 0, nChars).toString());
                }
                break;
                case 22: {
                    byte b = reader.getByte();
                    field.makeBoolean(b==1);
                }
                break;
                case 21: {
                    double number = reader.getDouble();
                    field.makeNumber(number);
                }
                break;
                case 28: {
                    double number = reader.getDouble();
                    field.makeNumber(number);
                    // This number record carries a trailing short that is read to keep the
                    // position.
                    reader.getShort();
                }
                break;
                case 31: {
                    int nChars = reader.getInt();
                    // The made item is cast to WeightTableRef. Bit 1 marks it calculated, and bit
                    // 2 means an extra string follows, which is read and discarded.
                    WeightTableRef ss = (WeightTableRef)field.makeString(reader.readString(null, 0, nChars).toString());
                    short infos = reader.getShort();
                    boolean bFirstItem = (infos&2)!=0;
                    if (bFirstItem)
                        ss.setCalculated(true);
                    if ((infos&4)!=0) {
                        int cChars2 = reader.getInt();
                        BiffString text = reader.readString(null, 0, cChars2);
                    }
                }
                break;
                case 32: {
                    short d_nYear = reader.getShort();
                    short d_nMonth = reader.getShort();
                    byte d_nDay = reader.getByte();
                    byte d_nHour = reader.getByte();
                    byte d_nMinute = reader.getByte();
                    byte d_nSecond = reader.getByte();

                    // A short follows the date; its bit 2 announces an extra string, which must be
                    // read to keep the position.
                    if ((reader.getShort()&4)!=0) {
                        int nChars = reader.getInt();
                        BiffString text = reader.readString(null, 0, nChars);
                    }

                    Calendar date = Calendar.getInstance();
                    date.set(d_nYear, d_nMonth - 1, d_nDay, d_nHour, d_nMinute, d_nSecond);
                    field.makeDate(date);
                }
                break;
                case 25: {
                    short year = reader.getShort();
                    short month = reader.getShort();
                    byte day = reader.getByte();
                    byte hour = reader.getByte();
                    byte minute = reader.getByte();
                    byte second = reader.getByte();
                    Calendar date = Calendar.getInstance();
                    date.set(year, month - 1, day, hour, minute, second);
                    field.makeDate(date);
                }
                break;
                case 23: {
                    byte errorCode = reader.getByte();
                    field.makeError(errorCode);
                }
                break;
                case 20: {
                    field.makeBlank();
                }
                break;
                case 27: {
                    // A missing item is a string when bit 2 is set and a blank otherwise, and
                    // either way it is flagged as missing.
                    short infos = reader.getShort();
                    if ((infos&4)!=0) {
                        int nChars = reader.getInt();
                        field.makeString(reader.readString(null, 0, nChars).toString()).setIsMissing(true);
                    }
                    else
                        field.makeBlank().setIsMissing(true);
                }
                break;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
        if (field.getItemCount()!=cItems) {
            throw new AssertionError();
        }
    }

    private void readFieldGroup(PivotCache pc, PivotField2 field, boolean additiveCachedItems) throws CorruptDataException, IOException {
        // Requires the field made by the preceding record 183.
        if (field==null) throw new AssertionError();
        int nFieldIndex = reader.getInt();
        int nParent = reader.getInt();
        // The group is nested when the parent is non-negative and differs from the field's own
        // index, e.g. field 4 with parent 4 or -1 is not nested, while parent 2 is nested with
        // base field 2.
        boolean bNested = (nParent>=0 && nParent!=field.getIndex());
        // While additiveCachedItems is true, meaning no shared-items field has been seen, the
        // group must be nested; once it is false, the group must not be. A mismatch throws
        // AssertionError.
        if (bNested==additiveCachedItems)
            throw new AssertionError();

        PivotField2 base = (bNested?pc.getField(nParent):field);
        // The field is a text group when its base field holds neither dates nor numbers; this
        // decides which of records 223 and 225 may appear below.
        field.setIsTextGroup(!base.containsDate() && !base.isNumeric());
        field.setNestedGroup(nFieldIndex>=0);

        // The group is created before any of its item records are read.
        field.makeGroup(nFieldIndex, nParent);
        int nItems = 0;
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                case 220:
                    // end of the field group
                    return;
                case 221:
                {
                    // Record 221 stores the expected count that record 222 checks later.
                    nItems = reader.getInt();
                }
                break;
                case 223:
                {
                    // Range grouping is allowed only for a non-text group, and discrete items only
                    // for a text group.
                    if (field.isTextGroup())
                        throw new AssertionError();
                    readRangeGrouping(field);
                }
                break;
                case 225:
                {
                    if (!field.isTextGroup())
                        throw new AssertionError();
                    readDiscreteItems(field);
                }
                break;
                case 222:
                {
                    // Record 222 checks the count: a non-text group against its group label count,
                    // and a text group against its item count.
                    if (!field.isTextGroup()) {
                        if (field.getGroupLabelCount()!=nItems)
                            throw new AssertionError();
                    }
                    if (field.isTextGroup()) {
                        if (field.getItemCount()!=nItems)
                            throw new AssertionError();
                    }
                }
                break;
                case 224:
                    break;
                // Group item records use the same layouts as the shared-item records.
                case 20: {
                    field.makeBlank();
                }
                break;
                case 24: {
                    int nChars = reader.getInt();
                    BiffString item = reader.readString(null, 0, nChars);
                    field.makeString(item.toString());
                }                    
                break;
                case 22: {
                    byte b = reader.getByte();
                    field.makeBoolean(b==1);
                }
                break;
                case 21: {
                    double number = reader.getDouble();
                    field.makeNumber(number);                
                }
                break;
                case 23: {
                    byte errorCode = reader.getByte();
                    field.makeError(errorCode);
                }
                break;
                case 25: {
                    short year = reader.getShort();
                    short month = reader.getShort();
                    byte day = reader.getByte();
                    byte hour = reader.getByte();
                    byte minute = reader.getByte();
                    byte second = reader.getByte();
                    Calendar date = Calendar.getInstance();
                    date.set(year, month - 1, day, hour, minute, second);
                    field.makeDate(date);
                }
                break;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
    }

    private void readDiscreteItems(PivotField2 field) throws CorruptDataException, IOException {
        // A negative count is corrupt, and an index record beyond the count is also corrupt. Fewer
        // records are accepted, e.g. count 2 with three 26 records throws on the third.
        int count = reader.getInt();
        if (count<0)
            throw new CorruptDataException();
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        int nCount=0;
        records:
        for (;;) {
            reader.readRecord();
            int recordId = reader.getRecordID();
            if (recordId == -1)
                break;
            switch (recordId) {
                case 26:
                {
                    int index = reader.getInt();
                    if (nCount>=count)
                        throw new CorruptDataException();
                    indexes.add(index);
                    nCount++;
                }
                break;
                case 226:
                    // end of the discrete items
                    break records;
                default:
                    reader.dumpRecord(recordId);
                    break;
            }
        }
        // The array is sized by the records actually read, not by the stored count.
        int[] nIndex = new int[nCount];
        for (int i=0; i<nCount; i++)
            nIndex[i]=indexes.get(i);
        field.setDiscreteItems(nIndex);
    }

    private void readRangeGrouping(PivotField2 field) throws CorruptDataException, IOException {
        // Layout is a flag short followed by the start, end and interval doubles.
        short bitfield = reader.getShort();
        double groupStart = reader.getDouble();
        double groupEnd = reader.getDouble();
        double groupInterval = reader.getDouble();
        // The low 4 bits are the unit and bits 4 to 6 are flags, e.g. 0x53 gives groupBy 3, auto
        // start on, auto end off and number group on.
        byte groupBy = (byte)(bitfield&15);
        boolean bAutoStart = (bitfield&16)!=0;
        boolean bAutoEnd = (bitfield&32)!=0;
        boolean bNumberGroup = (bitfield&64)!=0;

        // Defaults are set first and then overwritten from the stored flags.
        field.setWantAutoStart(true);
        field.setWantAutoEnd(true);
        field.setGroupInterval(1);
        field.setWantAutoStart(bAutoStart);
        field.setWantAutoEnd(bAutoEnd);
        // The start and end are stored whether automatic or not; a date group's are serial numbers,
        // and only a date group has a unit.
        if (field.isDateGroup()) {
            field.setGroupBy(groupBy);
            // A date group's start and end are converted through DateItem into calendars.
            field.setStartDate(DateItem.toCalendar(DateItem.toBits(0, groupStart)));
            field.setEndDate(DateItem.toCalendar(DateItem.toBits(0, groupEnd)));
        } else {
            field.setStartNum(groupStart);
            field.setEndNum(groupEnd);
        }
        // The stored interval replaces the default of 1 set above.
        field.setGroupInterval(groupInterval);
    }


    //--------------------------------------------------------------------------

    private final Workbook workbook;
    /**
     * Supplies the sheet context and calc reader for formulas, and is handed on to the records
     * reader.
     */
    private final BinaryBookReader bookReader;
    /**
     * The single record cursor shared by every method of this class.
     */
    private RecordReader reader;
    /**
     * Raw map from decimal id strings to caches, used by add, removeCache and getCache.
     */
    private final Map cachesById = new HashMap();

}
