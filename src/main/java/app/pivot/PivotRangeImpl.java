/*
 * Maintains one pivot range on a sheet: it owns the row, column, page and data areas built over a
 * pivot cache, lays them out into cell bounds, fills the data cells from cache records and keeps
 * two sheet anchors that react to edits, moves and deletes. Changes call requestRefresh, which ORs
 * bits into pendingFlags and registers the range as a release-lock listener; onRelease then runs
 * validate, which chooses a full cache rebuild, a relayout or an area rebuild. rebuildCache scans
 * each cache record through matchesRecord into row and column lines and data values, then runs
 * layoutAreas, refreshLayout and the format-rule copies before notifying the book's pivot group.
 * The nested API class brackets its public operations with the book lock, RWPivotAreaImpl
 * describes format areas either on its own or backed by a FormatRule, and Anchor and BodyAnchor
 * answer the sheet's edit and move callbacks.
 */
package app.pivot;

import app.drawing.ColorValue;

import app.sheet.AnchorInterface;
import app.sheet.BookHandle;
import app.sheet.BorderProperty;
import app.sheet.Cell;
import app.sheet.CellData;
import app.sheet.CellFormat;
import app.sheet.CellFormatRecord;
import app.sheet.CellIterator;
import app.sheet.CellRange2;
import app.sheet.CellRef2;
import app.sheet.CellRegion;
import app.sheet.ComboListener;
import app.sheet.ControlHost;
import app.sheet.DrawingContext;
import app.sheet.EditableAnchor;
import app.sheet.FormatAttributes;
import app.sheet.FormulaRef;
import app.sheet.Refreshable;
import app.sheet.RegionRef;
import app.sheet.SheetException;
import app.sheet.SheetGroup;
import app.sheet.SheetGroupHandle;
import app.sheet.NamedSheet;
import app.sheet.SheetRangeHandle;
import app.sheet.SheetScope;
import app.sheet.SheetCopyContext;
import app.sheet.SupplementaryMarker;
import app.sheet.Workbook;

import app.collation.AbstractFilterRecord;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectList;
import app.collation.ReleaseListener;
import app.collation.SourceListener;
import app.collation.StringComparator;
import app.collation.StringFormat;
import app.collation.XmlParseException;
import app.collation.CellValue;
import app.collation.ValueFormat;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

import java.util.ArrayList;

/**
* A pivot range on a sheet.
* It is laid out from a pivot cache into page, row, column and data areas.
*/

public class PivotRangeImpl extends AbstractFilterRecord
    implements PivotCache.Listener, SupplementaryMarker, PivotListener, ReleaseListener,
    PivotLocaleSpec, PivotValidation.Validator {

    /**
     * Bits ORed into pendingFlags. REFRESH_CACHE has all sixteen low bits set and so contains both
     * other bits; validate rebuilds the cache only when pendingFlags equals it exactly, otherwise
     * the layout bit is tested before the areas bit.
     */
    private static final int REFRESH_AREAS = 0x0001;
    private static final int REFRESH_LAYOUT = 0x0002;
    private static final int REFRESH_CACHE = 0xffff;

    /**
     * Shared by every range: errorValue carries error code 4 (set in the static block below) and
     * is returned by failed lookups, blankValue is returned for a found data cell that holds
     * nothing, so a caller that changes a returned value changes it for all later lookups.
     */
    private static CellValue errorValue = new CellValue();
    private static CellValue blankValue = new CellValue(); // A value with no data in it.

    /**
     * Scratch lists for the name-based findCellValue, made on first use and cleared at the start
     * of each call before being refilled.
     */
    private FieldRef.Array selectedFields;
    private PivotItem.Array selectedItems;
    /**
     * tempName is a reusable string for findFieldByName and deleteCalculatedField, scratchRange is
     * reused by computeRange and Anchor.onBoundsChanged, and sheetGroup is reset to hold just this
     * range's sheet before each rule in copyFormatRules.
     */
    private final BiffString tempName;
    private final CellRange2 scratchRange;
    private final SheetGroup sheetGroup;

    /**
     * Head of a pool of NameSource objects chained through getNext and setNext; takeNameSource
     * pops from it or pushes onto it.
     */
    private NameSource cachedNameSource;

    static {
        errorValue.setError((short) 4);
    }

    /**
     * Lazily filled default captions: addRuleCaption holds the default error caption,
     * appendCaption the missing caption, arraycopyCaption the grand total, borderCaption the
     * total, checkAnchorsCaption the subtotal, clearCaption the data caption and collapsedCaption
     * the collapsed caption; each stays null until its getter first loads it from PivotResources.
     */
    private String addRuleCaption;
    private String appendCaption;
    private String arraycopyCaption;
    private String borderCaption;
    private String checkAnchorsCaption;
    private String clearCaption;
    /**
     * itemCaptions is loaded as one resource array on first use; summaryCaptions is built in code
     * by getSummaryCaption.
     */
    private String[] itemCaptions;
    private String[] summaryCaptions;
    private String cloneCaption;
    private String collapsedCaption;
    /**
     * blankName is fixed to "(blank)" at construction; otherItemName is loaded on first call of
     * getAllFieldsCaptionValue.
     */
    private final BiffString blankName;
    private BiffString otherItemName;


    /**
     * Union of the area selection rectangles worked out in computeRange, clamped to the sheet
     * limits, and then copied into rangeAnchor.
     */
    private final CellRange2 selectionRange;

    /**
     * Cell formatter for this range: refreshLayout opens and closes a rendering pass on it, and
     * fillDataItems asks it for each data cell's format.
     */
    private final PivotCellFormatter listeners;
    /**
     * Refresh bits waiting for validate; it starts at REFRESH_LAYOUT so the first validate lays
     * the range out instead of rebuilding from the cache.
     */
    private int pendingFlags;
    /**
     * True while clearLinkedRange wipes the range's own cells, so the anchors neither die with
     * those cells nor refuse the partial change.
     */
    private boolean rebuilding;
    /**
     * Both flags are cleared near the start of a rebuild; if deleteFlag is set by its end
     * rebuildCache reports too many items, and if hasDataFlag is set it reports the
     * circular-reference error.
     */
    private boolean hasDataFlag;
    private boolean deleteFlag;
    /**
     * Set while computeRange re-initialises rangeAnchor so that Anchor.onBoundsChanged ignores
     * that move and does not schedule another relayout.
     */
    private boolean disposing;
    /**
     * Set by markDirty; the next rebuildCache resets formatRules through refreshIfDirty and clears
     * it again.
     */
    private boolean dirty = false;
    /**
     * Holds the pivot cache as its source; getCache casts that source back, and setCache replaces
     * it only with a non-null cache.
     */
    private final SourceListener sourceListener;
    /**
     * rangeAnchor spans the whole range including page fields, bodyAnchor only the row, column and
     * data areas; both constructors read bounds, so bounds has to be created first.
     */
    private final Anchor rangeAnchor;
    private final BodyAnchor bodyAnchor;
    /**
     * The four field areas, each built with a back reference to this range; getArea numbers them 1
     * row, 2 column, 3 page and 4 data.
     */
    private final AxisFieldList rowArea;
    private final AxisFieldList columnArea;
    private final PageFieldList pageArea;
    private final DataFieldList dataArea;
    /**
     * Entry 0 is the data field and pivot fields start at entry 1, so getItemZoneCount,
     * getPivotField, indexOfName and findFieldIndex shift by one to give callers zero-based pivot
     * indices.
     */
    private final FieldRef.Array fields;
    private final AutoFormatSettings autoFormat;
    /**
     * Rectangles of the body plus one per page field, rebuilt in computeRange; getRules tests
     * formatting regions against them.
     */
    private final RegionRef regions;
    /**
     * User format rules of this range; sharedCopy replaces the list with a clone of the source's
     * list, and resetFormatRules empties it when dirty.
     */
    private RuleList formatRules = new RuleList();
    /**
     * Sheet rectangle of the body as worked out by layoutAreas; row1 is kept below the page-field
     * rows, and the page fields sit above and to the right of row1 and col1.
     */
    private final CellRange2 bounds;
    /**
     * Absolute sheet positions set by layoutAreas; findCellValue adds a row line index to dataRow
     * and a column line index to dataCol to reach a data cell.
     */
    private int headerRow;
    private int dataRow;
    private int dataCol;
    /**
     * Area number read by getActiveArea through getArea: 1 makes the row area active and 2 the
     * column area, as setIsDataOnRows sets it; the constructor starts it at 1.
     */
    private short applyFlags;
    /**
     * Stored and returned unchanged through setDataPosition and getDataPosition; -1 until set.
     */
    private int dataPosition;
    private BiffString name;
    private boolean rowGrandTotal;
    private boolean columnGrandTotal;
    private boolean autoFormatOn;
    /**
     * Each of these is read back by a public accessor: axisFlag by applyWidthHeightFormats,
     * basicLocaleFlag by applyFontFormats, bookFlag by applyAlignmentFormats, boundsFlag by
     * applyBorderFormats, cacheFlag by applyPatternFormats, cacheIndexFlag by applyNumberFormats
     * and cellFlag by showItems.
     */
    private boolean axisFlag;
    private boolean basicLocaleFlag;
    private boolean bookFlag;
    private boolean boundsFlag;
    private boolean cacheFlag;
    private boolean cacheIndexFlag;
    /**
     * When false and the data area has no values, layoutAreas gives the axes zero extent and
     * rebuildCache builds no lines.
     */
    private boolean cellFlag;
    /**
     * Grid of page fields in rows and columns, written by layoutAreas and the public setters, and
     * read by checkPageAnchors and Anchor.onBoundsChanged.
     */
    private int rowPageCount;
    private int colPageCount;
    /**
     * Optional strings: null means none is set, and sharedCopy gives the copy its own BiffString
     * for each one that is present.
     */
    private BiffString errorCaption;
    private BiffString missingCaption;
    private BiffString tagName;
    private BiffString pageStyle;
    private BiffString pivotRangeStyle;
    private BiffString vacatedStyle;
    /**
     * When true, page fields fill a row of pagesPerRow positions before moving down; when false
     * they fill a column before moving right.
     */
    private boolean pageOverThenDown;
    private boolean fieldFlag;
    private boolean fieldPositionFlag;
    /**
     * Page fields per line; 0 places every page field on a single line, which is one row or one
     * column depending on pageOverThenDown.
     */
    private int pagesPerRow;
    /**
     * More flags read back through public accessors: formulaFlag is the field-list-disabled
     * setting, indexFlag the merged-items setting passed to the formatter, itemIndexCountFlag the
     * use-error-caption setting, layoutInfoFlag the use-missing-caption setting and
     * legacyNewIndexFlag the subtotal-hidden-items setting.
     */
    private boolean formatRuleFlag;
    private boolean drillingEnabled;
    private boolean formulaFlag;
    private boolean groupFlag;
    private boolean indexFlag;
    private boolean itemIndexCountFlag;
    private boolean layoutInfoFlag;
    private boolean legacyNewIndexFlag;
    /**
     * Fixed at construction; sharedNewInstance chooses them for a copy before this constructor
     * runs.
     */
    private final Workbook book;
    private final DrawingContext sheet;
    /**
     * Created on first getAPI call and then reused; transient, so it is not part of any Java
     * serialisation of the range.
     */
    private transient API apiInstance;
    /**
     * Element class for CacheRecord, looked up once by name and then shared by every record.
     */
    static Class classRef;
    private int updatedVersion = 3;
    private boolean showDrillFlag;
    private boolean showDataTipsFlag;
    private boolean showHeadersFlag;
    private boolean inGridDropZones;
    private boolean allowMultipleFilters;
    private boolean fieldListSortAscending;
    private boolean publishedFlag;
    private boolean showMemberTips;

    /**
     * Creates a range with no cache; the cache is supplied later through setCache or
     * onCacheChanged.
     */
    public PivotRangeImpl(Workbook book, DrawingContext sheet) {
        this(book, sheet, null);
    }

    /**
     * Order matters here: the data field is added to fields before any pivot field so it stays at
     * entry 0, and bounds exists before the two anchors whose constructors read it.
     */
    protected PivotRangeImpl(Workbook book, DrawingContext sheet, PivotCache cache) {

        sourceListener = new SourceListener(this);
        this.book = book;
        this.sheet = sheet;
        sourceListener.setSource(cache);

        fields = new FieldRef.Array();
        rowArea = new AxisFieldList(this, true);
        columnArea = new AxisFieldList(this, false);
        pageArea = new PageFieldList(this);
        dataArea = new DataFieldList(this);
        // The data field becomes entry 0, the entry getDataField casts back.
        fields.add(dataArea.new DataField(this));
        listeners = new PivotCellFormatter(this);


        bounds = new CellRange2();

        headerRow = 0;
        dataRow = 0;
        dataCol = 0;
        applyFlags = 1;
        dataPosition = -1;
        rowGrandTotal = true;
        columnGrandTotal = true;
        autoFormatOn = true;
        axisFlag = false;
        basicLocaleFlag = false;
        bookFlag = false;
        boundsFlag = false;
        cacheFlag = false;
        cacheIndexFlag = true;
        cellFlag = true;
        pageOverThenDown = false;
        fieldFlag = true;
        fieldPositionFlag = false;
        pagesPerRow = 0;
        formatRuleFlag = true;
        drillingEnabled = true;
        formulaFlag = true;
        groupFlag = true;
        indexFlag = false;
        itemIndexCountFlag = false;
        layoutInfoFlag = true;
        legacyNewIndexFlag = false;

        selectionRange = new CellRange2();
        // A fresh range waits for a layout, not a cache rebuild.
        pendingFlags = REFRESH_LAYOUT;

        name = new BiffString();

        autoFormat = new AutoFormatSettings(this);
        rangeAnchor = new Anchor(sheet);
        bodyAnchor = new BodyAnchor(sheet);

        tempName = new BiffString();
        scratchRange = new CellRange2();
        sheetGroup = new SheetGroup(getSheet());

        regions = new RegionRef();
        formatRules = new RuleList();

        otherItemName = null;
        addRuleCaption = null;
        appendCaption = null;
        arraycopyCaption = null;
        borderCaption = null;
        checkAnchorsCaption = null;
        clearCaption = null;
        itemCaptions = null;
        summaryCaptions = null;
        cloneCaption = null;
        collapsedCaption = null;
        blankName = new BiffString("(blank)");

        book.getDrawingGroupImpl();

        showDrillFlag = true;
        showDataTipsFlag = true;
        showHeadersFlag = true;
        inGridDropZones = true;

    }

    /**
     * A copy stays in this book unless the copy goes between books or is an undo, and on this
     * sheet unless it goes between sheets or is an undo; for a plain copy within one sheet both
     * are kept.
     */
    public ContextInstance sharedNewInstance(CopyContext context) {

        SheetCopyContext copyContext = (SheetCopyContext)context;

        Workbook book =
            !copyContext.isCopyBetweenBooks() && !copyContext.isUndo()
            ? this.book : copyContext.getDstBook();

        DrawingContext sheet =
            !copyContext.isCopyBetweenSheets() && !copyContext.isUndo()
            ? this.sheet : copyContext.getDstSheet();

        return new PivotRangeImpl(book, sheet);
    }

    /**
     * Copies all state from source into this new instance; the source listener is copied first so
     * the cache is in place, and the areas follow the field list they refer to.
     */
    public void sharedCopy(CopyTarget target, CopyContext context) {

        final PivotRangeImpl source = (PivotRangeImpl)target;
        final SheetCopyContext copyContext = (SheetCopyContext)context;

        sourceListener.copy(source.sourceListener, context);

        autoFormat.copy(source.autoFormat, context);
        bounds.copy(source.bounds, context);

        rangeAnchor.copy(source.rangeAnchor, context);
        bodyAnchor.copy(source.bodyAnchor, context);
        fields.copy(source.fields, context);
        dataArea.copy(source.dataArea, context);
        rowArea.copy(source.rowArea, context);
        columnArea.copy(source.columnArea, context);
        pageArea.copy(source.pageArea, context);
        regions.clear();
        regions.add(source.regions);
        formatRules = (RuleList)source.formatRules.clone(context);
        headerRow = source.headerRow;
        dataRow = source.dataRow;
        dataCol = source.dataCol;
        applyFlags = source.applyFlags;
        dataPosition = source.dataPosition;
        name.init(source.name);

        // Outside undo the sheet supplies a default name in place of the copied one.
        if (!context.isUndo()) {
            name = getSheet().getPivotRangeDefaultName(name);
        }

        rowGrandTotal = source.rowGrandTotal;
        columnGrandTotal = source.columnGrandTotal;
        autoFormatOn = source.autoFormatOn;
        axisFlag = source.axisFlag;
        basicLocaleFlag = source.basicLocaleFlag;
        bookFlag = source.bookFlag;
        boundsFlag = source.boundsFlag;
        cacheFlag = source.cacheFlag;
        cacheIndexFlag = source.cacheIndexFlag;
        cellFlag = source.cellFlag;
        rowPageCount = source.rowPageCount;
        colPageCount = source.colPageCount;
        // Each present string gets a fresh BiffString, so later edits to one range's captions do
        // not reach the other.
        errorCaption = null == source.errorCaption ? null : new BiffString(source.errorCaption);
        missingCaption = null == source.missingCaption ? null : new BiffString(source.missingCaption);
        tagName = null == source.tagName ? null : new BiffString(source.tagName);
        pageStyle = null == source.pageStyle ? null : new BiffString(source.pageStyle);
        pivotRangeStyle = null == source.pivotRangeStyle ? null : new BiffString(source.pivotRangeStyle);
        vacatedStyle = null == source.vacatedStyle ? null : new BiffString(source.vacatedStyle);
        pageOverThenDown = source.pageOverThenDown;
        fieldFlag = source.fieldFlag;
        fieldPositionFlag = source.fieldPositionFlag;
        pagesPerRow = source.pagesPerRow;
        formatRuleFlag = source.formatRuleFlag;
        drillingEnabled = source.drillingEnabled;
        formulaFlag = source.formulaFlag;
        groupFlag = source.groupFlag;
        indexFlag = source.indexFlag;
        itemIndexCountFlag = source.itemIndexCountFlag;
        layoutInfoFlag = source.layoutInfoFlag;
        legacyNewIndexFlag = source.legacyNewIndexFlag;
        updatedVersion = source.updatedVersion;
        showDataTipsFlag = source.showDataTipsFlag;
        showDrillFlag = source.showDrillFlag;
        showHeadersFlag = source.showHeadersFlag;
        inGridDropZones = source.inGridDropZones;


        super.sharedCopy(target, context);


        // When saving for undo the source's pending refresh is dropped; any other copy lays itself
        // out when the lock is released.
        if (context.isUndoSave()) {
            getEngineContext().removeReleaseLockListener(source);
        } else {
            requestRefresh(REFRESH_LAYOUT);
        }
    }

    /**
     * Tears the range down: area and page anchors first, then disposal, then the range anchor
     * (which also removes the body anchor), unregistering from the sheet and purging unused
     * entries in the pivot group; an XmlParseException stops the sequence at that point and is
     * swallowed.
     */
    public void die(boolean bFlag) {

        try {
            getRowArea().clearAreaAnchors(); // Remove references to area.
            getColumnArea().clearAreaAnchors();
            getPageArea().deletePageAnchors();
            dispose();
            rangeAnchor.deleteAnchor(sheet, true);
            sheet.removePivotRange(this);
            getPivotGroup().purgeUnused();

            // When asked, the cells the range anchor covered are cleared with clear mode 7.
            if (bFlag) {
                sheet.clearRange(rangeAnchor.getRow1(), rangeAnchor.getCol1(),
                    rangeAnchor.getRow2(), rangeAnchor.getCol2(), (short) 7);
            }

            sheet.invalidateAll(false, true);
            // Dropping the release listener stops a pending validate from running on the removed
            // range.
            getEngineContext().removeReleaseLockListener(this);
        } catch (XmlParseException e) {
        }
    }

    /**
     * Runs after loading: fixes indices on the data field and each pivot field, lets the cache
     * producer finish its own read, validates whatever refresh is pending and only then puts the
     * anchors on the sheet.
     */
    public void finishRead() throws XmlParseException {

        getDataField().establishIndices(); // Establish indices.
        final int x = getItemZoneCount();
        for (int i = 0; i < x; i++) {
            getPivotField(i).establishIndices();
        }

        final PivotCache cache = getCache();
        cache.getProducer().finishRead();


        validate();
        insertAnchor2();
    }

    @Override
    protected void disposeCaches() {
        // Releases the cache link and the field list; called through the base class's disposal.
        sourceListener.dispose();
        fields.dispose();
    }

    /**
     * Inserts rangeAnchor without the loop option; Anchor.insertAnchor inserts the body anchor
     * after itself.
     */
    protected void insertAnchor2() {

        rangeAnchor.insertAnchor(sheet, false);
    }

    /**
     * Repeated requests merge: REFRESH_AREAS then REFRESH_LAYOUT leaves 3, and validate then runs
     * layoutAreas, which itself ends in rebuildAreas.
     */
    protected void requestRefresh(int flagBits) {

        pendingFlags |= flagBits;
        getEngineContext().addReleaseLockListener(this);
    }

    protected void requestFullRefresh() {
        requestRefresh(REFRESH_CACHE);
    }

    /**
     * Runs at most one rebuild per call, in priority cache, layout, areas; pendingFlags is cleared
     * only after that step returns, so a thrown exception leaves the request pending.
     */
    public void validate() throws XmlParseException { // Reconstruct the cache and the layout.

        if (pendingFlags == 0) {
            return;
        }

        // Equality, not a bit test: only a full request rebuilds from the cache, while any mixture
        // without all bits takes the lower branches.
        if (pendingFlags == REFRESH_CACHE) {
            rebuildCache();
        } else if ((pendingFlags & REFRESH_LAYOUT) != 0) {
            layoutAreas(false);
        } else if ((pendingFlags & REFRESH_AREAS) != 0) {
            rebuildAreas(false);
        }

        pendingFlags = 0;
    }

    void markDirty() {
        dirty = true;
        return;
    }

    /**
     * Called at the start of rebuildCache, so rules flagged by markDirty are reset just before the
     * rebuild re-applies formats.
     */
    void refreshIfDirty() {
        if (dirty) {
            resetFormatRules();
        }
        return;
    }

    private void resetFormatRules() {
        formatRules.reset();
        dirty = false;
        return;
    }

    public final DrawingContext getSheet() {
        return sheet;
    }

    public Workbook getBook() {
        return book;
    }

    /**
     * The engine context is the book's group; resources, locales and release-lock listeners all
     * come through it.
     */
    protected EngineContext getEngineContext() {
        return book.getGroup();
    }

    protected PivotCacheManager getPivotGroup() {
        return book.getPivotGroupImpl();
    }

    /**
     * lockBook and unlockBook are the pair the API methods wrap around every operation.
     */
    protected void lockBook() {
        book.getLock();
    }

    protected void unlockBook() {
        book.releaseLock();
    }

    public final boolean hasRowGrandTotal() {
        return rowGrandTotal;
    }

    public final boolean hasColumnGrandTotal() {
        return columnGrandTotal;
    }

    protected final boolean isAutoFormatOn() {
        return autoFormatOn;
    }

    protected final boolean isAxisFlag() {
        return axisFlag;
    }

    protected final boolean isBasicLocaleFlag() {
        return basicLocaleFlag;
    }

    protected final boolean isBookFlag() {
        return bookFlag;
    }

    protected final boolean isBoundsFlag() {
        return boundsFlag;
    }

    protected final boolean isCacheFlag() {
        return cacheFlag;
    }

    protected final boolean isCacheIndexFlag() {
        return cacheIndexFlag;
    }

    protected final boolean isCellFlag() {
        return cellFlag;
    }

    public final void setHasRowGrandTotal(boolean bFlag) {
        rowGrandTotal = bFlag;
    }

    public final void setHasColumnGrandTotal(boolean bFlag) {
        columnGrandTotal = bFlag;
    }

    /**
     * Switching auto-format off also resets the stored settings; switching it on leaves them as
     * they are.
     */
    protected final void setAutoFormatOn(boolean bFlag) {

        autoFormatOn = bFlag;

        if (!autoFormatOn) {
            autoFormat.reset();
        }
    }

    protected final void setAxisFlag(boolean bFlag) {
        axisFlag = bFlag;
    }

    protected final void setBasicLocaleFlag(boolean bFlag) {
        basicLocaleFlag = bFlag;
    }

    protected final void setBookFlag(boolean bFlag) {
        bookFlag = bFlag;
    }

    protected final void setBoundsFlag(boolean bFlag) {
        boundsFlag = bFlag;
    }

    protected final void setCacheFlag(boolean bFlag) {
        cacheFlag = bFlag;
    }

    protected final void setCacheIndexFlag(boolean bFlag) {
        cacheIndexFlag = bFlag;
    }

    protected final void setCellFlag(boolean bFlag) {
        cellFlag = bFlag;
    }

    protected final boolean isPageOverThenDownFlag() {
        return pageOverThenDown;
    }

    protected final boolean isFieldFlag() {
        return fieldFlag;
    }

    protected final boolean isFieldPositionFlag() {
        return fieldPositionFlag;
    }

    protected final int getPagesPerRow() {
        return pagesPerRow;
    }

    protected final void setPageOverThenDownFlag(boolean bFlag) {
        pageOverThenDown = bFlag;
    }

    protected final void setFieldFlag(boolean bFlag) {
        fieldFlag = bFlag;
    }

    protected final void setFieldPositionFlag(boolean bFlag) {
        fieldPositionFlag = bFlag;
    }

    protected final void setPagesPerRow(int value) {
        pagesPerRow = value;
    }

    protected final boolean isFormatRuleFlag() {
        return formatRuleFlag;
    }

    protected final boolean isDrillingEnabledFlag() {
        return drillingEnabled;
    }

    protected final boolean isFormulaFlag() {
        return formulaFlag;
    }

    protected final boolean isGroupFlag() {
        return groupFlag;
    }

    protected final boolean isIndexFlag() {
        return indexFlag;
    }

    protected final boolean isItemIndexCountFlag() {
        return itemIndexCountFlag;
    }

    protected final boolean isLayoutInfoFlag() {
        return layoutInfoFlag;
    }

    protected final boolean isLegacyNewIndexFlag() {
        return legacyNewIndexFlag;
    }

    protected final void setFormatRuleFlag(boolean bFlag) {
        formatRuleFlag = bFlag;
    }

    protected final void setDrillingEnabledFlag(boolean bFlag) {
        drillingEnabled = bFlag;
    }

    protected final void setFormulaFlag(boolean bFlag) {
        formulaFlag = bFlag;
    }

    protected final void setGroupFlag(boolean bFlag) {
        groupFlag = bFlag;
    }

    protected final void setIndexFlag(boolean bFlag) {
        indexFlag = bFlag;
    }

    protected final void setItemIndexCountFlag(boolean bFlag) {
        itemIndexCountFlag = bFlag;
    }

    protected final void setLayoutInfoFlag(boolean bFlag) {
        layoutInfoFlag = bFlag;
    }

    protected final void setLegacyNewIndexFlag(boolean bFlag) {
        legacyNewIndexFlag = bFlag;
    }

    protected final boolean isHasData() {
        return hasDataFlag;
    }

    protected final boolean isDeleteFlag() {
        return deleteFlag;
    }

    protected final void setHasData(boolean bFlag) {
        hasDataFlag = bFlag;
    }

    protected final void setDeleteFlag(boolean bFlag) {
        deleteFlag = bFlag;
    }

    public CellRange2 getBounds() {
        return bounds;
    }

    protected void setBounds(int row1, int col1, int row2, int col2) {
        bounds.set(row1, col1, row2, col2);
    }

    protected void setBounds(CellRange2 range) {
        bounds.copy(range);
    }

    protected RegionRef getRegions() {
        return regions;
    }

    public CellRange2 getSelectionRange() {
        return selectionRange;
    }

    protected int getHeaderRow() {
        return headerRow;
    }

    protected void setHeaderRow(int value) {
        headerRow = value;
    }

    protected int getDataRow() {
        return dataRow;
    }

    public int getFirstHeaderRow() {
        return getHeaderRow() - getBounds().getRow1();
    }

    protected void setDataRow(int value) {
        dataRow = value;
    }

    protected int getDataCol() {
        return dataCol;
    }

    public int getFirstDataColumnX() {
        return getDataCol() - getBounds().getCol1();
    }

    protected void setDataCol(int value) {
        dataCol = value;
    }

    protected void setApplyFlags(short value) {
        applyFlags = value;
    }

    protected void setDataPositionValue(int value) {
        dataPosition = value;
    }

    public PivotCache getCache() {
        return (PivotCache)sourceListener.getSource();
    }

    protected void setCache(PivotCache cache) {

        if (cache != null) {
            sourceListener.setSource(cache);
        }
    }

    protected final StringComparator getStringComparator() {
        return getCache().getStringComparator();
    }

    public boolean isUsing(Refreshable source) {
        final PivotCache cache = getCache();

        return cache.getProducer() == source;
    }

    public BiffString getName() {
        return name;
    }

    protected void setName(String sName) {
        name = sName != null ? new BiffString(sName) : null;
    }

    protected void setName(BiffString value) {
        name = value;
    }

    protected AutoFormatSettings getAutoFormatSettings() {
        return autoFormat;
    }

    /**
     * Applies an auto-format: the cache refresh is queued first, then the format is stored and the
     * five apply flags are set to the opposite of isClassic; for formats that are neither report
     * nor table, repeat and compact labels are cleared on each pivot field and the method returns.
     */
    public void setAutoFormat(short value) throws XmlParseException {
        requestFullRefresh();

        autoFormat.setAutoFormat(value);
        setAutoFormatOn(true);
        setCacheIndexFlag(true);

        // Despite its name, this local holds true when the chosen format is not the classic one.
        final boolean classic = !autoFormat.isClassic();
        setAxisFlag(classic);
        setBasicLocaleFlag(classic);
        setBookFlag(classic);
        setBoundsFlag(classic);
        setCacheFlag(classic);

        // Report and table formats carry on below; the empty branch lets every other format take
        // the early-return path.
        if (autoFormat.isReport() ||
            autoFormat.isTable()) {
        } else {
            int x = getItemZoneCount();

            while (x-- > 0) {
                final PivotField field = getPivotField(x);

                field.setRepeatRowLabels(false);
                field.setRepeatColumnLabels(false);
                field.setCompactLabels(false);
            }

            return;
        }


        AxisFieldList columns = getColumnArea();
        AxisFieldList rows = getRowArea();

        DataFieldList.DataField dataField = getDataField();
        // Report and table formats keep the data field among the columns, at the front.
        if (dataField.getLayout() == rows) {
            columns.moveField(rows, dataField, 0);
        }

        // Column area becomes the active area.
        setApplyFlags((short)2);

        int i;
        if (autoFormat.isReport()) {

            // Walks columns from last to first and inserts each non-data field at row position 0,
            // which keeps their order: columns [A, B, Data] give rows [A, B, ...].
            for (i = columns.getFieldCount2(); i-- > 0;) {
                final FieldRef field = columns.getField2(i);
                if (!field.isDataField()) {
                    rows.moveField(columns, field, 0);
                }
            }
        } else {
            final Separator zoneArea = dataField.getLayout();
            // The data field is counted as one column entry when it has a layout; if columns hold
            // nothing else and rows hold two or more fields, the first row field moves to the
            // columns.
            if (columns.getFieldCount2() - (zoneArea != null ? 1 : 0) == 0 && rows.getFieldCount2() > 1) {
                columns.moveField(rows, rows.getField2(0), 0);
            }
        }

        final boolean repeatRowLabels = autoFormat.repeatRowLabels();
        final boolean repeatColLabels = autoFormat.repeatColumnLabels();

        for (i = getItemZoneCount(); i-- > 0;) {
            final PivotField field = getPivotField(i);

            field.setRepeatRowLabels(repeatRowLabels);
            field.setRepeatColumnLabels(repeatColLabels);
        }

        // Row-label repetition taken from the auto-format is applied to every field before the row
        // area applies its labels.
        getRowArea().applyLabels();
    }

    private PivotRangeImpl applyDefinition(PivotDefinitionImpl definition) throws XmlParseException {
        return definition.apply(this);
    }

    /**
     * Snapshots this range as a definition whose source cell is the top-left of bounds, on this
     * sheet for both source and target.
     */
    private PivotDefinitionImpl createDefinition() {

        CellRange2 bounds = getBounds();
        CellRef2 source = new CellRef2(bounds.getRow1(), bounds.getCol1());

        PivotDefinitionImpl definition = new PivotDefinitionImpl(getSheet(), source, getSheet(), bounds);

        definition.readFrom(this);
        return definition;
    }

    /**
     * Report and table auto-formats always hide gridlines; otherwise the row area decides.
     */
    public boolean isHidingGridlines() {
        return getAutoFormatSettings().isReport() ||
            getAutoFormatSettings().isTable() ||
            getRowArea().hidesGridlines();
    }

    protected final AxisFieldList getRowArea() {
        return rowArea;
    }

    protected final AxisFieldList getColumnArea() {
        return columnArea;
    }

    protected final AxisFieldList selectArea(boolean bFlag) {
        return bFlag ? rowArea : columnArea;
    }

    protected final PageFieldList getPageArea() {
        return pageArea;
    }

    protected final DataFieldList getDataArea() {
        return dataArea;
    }

    /**
     * Area numbers 1 to 4 give row, column, page and data; any other number gives null, and
     * getArea(int) shifts by one, so index 0 is the row area.
     */
    public final Separator getArea(short area) {
        Separator layout = null;

        switch (area) {
            case 1:
                layout = rowArea;
                break;

            case 2:
                layout = columnArea;
                break;

            case 3:
                layout = pageArea;
                break;

            case 4:
                layout = dataArea;
                break;
        }

        return layout;
    }

    public final Separator getArea(int index) {
        return getArea((short)(index + 1));
    }

    public final int getAreaCount() {
        return 4;
    }

    /**
     * Areas are tried in the order page, row, column, data, so where selections overlap the
     * earlier area wins.
     */
    protected final Separator findArea(int row, int col) { // Hit test given location.
        if (pageArea.isCellInSelection(row, col)) {
            return pageArea;
        }
        if (rowArea.isCellInSelection(row, col)) {
            return rowArea;
        }
        if (columnArea.isCellInSelection(row, col)) {
            return columnArea;
        }
        if (dataArea.isCellInSelection(row, col)) {
            return dataArea;
        }

        return null;
    }

    /**
     * Only the two corner cells of the region are tested against the page area's selection.
     */
    public boolean pageAreaContains(CellRegion region) {
        return pageArea.isCellInSelection(region.getRow1(), region.getCol1()) &&
            pageArea.isCellInSelection(region.getRow2(), region.getCol2());
    }

    protected final FieldRef findField(int row, int col) {
        final Separator layout = findArea(row, col);
        if (layout == null) {
            return null;
        }

        return layout.fieldAtCell(row, col);
    }

    protected final boolean containsCell(int row, int col) {
        final Separator layout = findArea(row, col);
        if (layout == null) {
            return false;
        }

        return layout.isFieldCell(row, col);
    }

    protected final Separator getActiveArea() {
        return getArea(applyFlags);
    }

    protected final int getDataPositionValue() {
        return dataPosition;
    }

    /**
     * Loaded once from the resources and then reused for every later call.
     */
    protected final BiffString getAllFieldsCaptionValue() {

        if (otherItemName == null) {
            otherItemName = new BiffString(PivotResources.getResources(getEngineContext()).getString(1073741848));
        }

        return otherItemName;
    }

    protected final DataFieldList.DataField getDataField() {
        return (DataFieldList.DataField)fields.get(0);
    }

    /**
     * A caption set on the auto-format wins; without one, the default resource string is loaded
     * once and kept.
     */
    protected final String errorCaptionValue() {

        String value = autoFormat.getCaption();

        if (value == null) {
            if (addRuleCaption == null) {
                addRuleCaption = PivotResources.getResources(getEngineContext()).getString(1073741827);
            }

            return addRuleCaption;
        }

        return value;

    }

    protected final String missingCaptionValue() {
        if (appendCaption == null) {
            appendCaption = PivotResources.getResources(getEngineContext()).getString(1073741828);
        }

        return appendCaption;
    }

    protected final String grandTotalCaptionValue() {
        if (arraycopyCaption == null) {
            arraycopyCaption = PivotResources.getResources(getEngineContext()).getString(1073741829);
        }

        return arraycopyCaption;
    }

    protected final String totalCaptionValue() {
        if (borderCaption == null) {
            borderCaption = PivotResources.getResources(getEngineContext()).getString(1073741830);
        }

        return borderCaption;
    }

    protected final String subtotalCaptionValue() {
        if (checkAnchorsCaption == null) {
            checkAnchorsCaption = PivotResources.getResources(getEngineContext()).getString(1073741831);
        }

        return checkAnchorsCaption;
    }

    protected final String dataCaptionValue() {
        if (clearCaption == null) {
            clearCaption = PivotResources.getResources(getEngineContext()).getString(1073741832);
        }

        return clearCaption;
    }

    /**
     * value indexes the resource array directly, so it must lie inside that array's range.
     */
    protected final String itemCaption(int value) {
        if (itemCaptions == null) {
            itemCaptions = PivotResources.getResources(getEngineContext()).getStringArray(1073741849);
        }

        return itemCaptions[value];
    }

    /**
     * Eleven templates indexed by summary type, each with the %1 placeholder; indices 1 and 6 give
     * the same text, and an index outside 0 to 10 throws.
     */
    protected final String getSummaryCaption(short value) {

        if (summaryCaptions == null) {

            summaryCaptions = new String[11];

            summaryCaptions[0] = "Sum of %1";
            summaryCaptions[1] = "Count of %1";
            summaryCaptions[2] = "Average of %1";
            summaryCaptions[3] = "Max of %1";
            summaryCaptions[4] = "Min of %1";
            summaryCaptions[5] = "Product of %1";
            summaryCaptions[6] = "Count of %1";
            summaryCaptions[7] = "StdDev of %1";
            summaryCaptions[8] = "StdDevp of %1";
            summaryCaptions[9] = "Var of %1";
            summaryCaptions[10] = "Varp of %1";

        }

        return summaryCaptions[value];
    }

    protected final String collapsedCaptionValue() {
        if (collapsedCaption == null) {
            collapsedCaption = PivotResources.getResources(getEngineContext()).getString(1073741885);
        }

        return collapsedCaption;
    }

    // Entry 0 of the field list is the data field, the pivot fields follow it.
    protected int getItemZoneCount() {
        // With only the data field present this returns 0.
        return fields.getSize() - 1;
    }

    /**
     * i is zero-based among pivot fields: i = 0 reads entry 1.
     */
    protected final PivotField getPivotField(int i) {
        return (PivotField)fields.get(i + 1);
    }

    /**
     * -2 is the index that denotes the data field, matching the references handled in
     * createFormatRule.
     */
    public FieldRef getFieldAt(int i) {
        return i != -2 ? getPivotField(i) : getDataField();
    }

    /**
     * Converts a list position to a pivot index: a match at entry 3 gives 2, and a match on the
     * data field at entry 0 gives -1, the same as no match.
     */
    protected int indexOfName(BiffString name) {
        int x = fields.indexOfName(name);

        if (x > -1) {
            x--;
        }

        return x;

    }

    /**
     * Same shift as indexOfName, so the data field and an absent field both give -1.
     */
    public int findFieldIndex(AbstractPivotField field) {
        int x = fields.find(field);
        if (x > -1) {
            x--;
        }

        return x;
    }

    private int countCalculatedFields() {

        int count = 0;
        for (int i = 0, x = getItemZoneCount(); i < x; i++) {
            if (getPivotField(i).isCalculated()) {
                count++;
            }
        }

        return count;
    }

    /**
     * index counts calculated fields only: with fields [A, calc X, B, calc Y], index 1 returns Y,
     * and an index past the last calculated field returns null.
     */
    private FieldRef getCalculatedField(int index) { // Get non-contiguous index.

        int count = 0;

        for (int i = 0, x = getItemZoneCount(); i < x; i++) {
            final PivotField field = getPivotField(i);

            if (field.isCalculated()) {
                if (index == count) {
                    return field;
                }
                count++;
            }
        }

        return null;
    }

    /**
     * Sets each pivot field's index to its current position, then lets the data area update its
     * own indexes to match.
     */
    protected void updateLegacyIndexes() {

        for (int x = getItemZoneCount(); --x >= 0;) {
            getPivotField(x).setLegacyNewIndex(x);
        }

        getDataArea().updateIndexes();
    }

    /**
     * Fields without an area are skipped; if no placed field is selectable, the data area's items
     * decide.
     */
    protected boolean hasSelectableFields() {
        int x = getItemZoneCount();

        while (x-- > 0) {
            final PivotField field = getPivotField(x);
            if (field.getLayout() == null) {
                continue;
            }
            if (field.isSelectable()) {
                return true;
            }
        }

        return dataArea.hasSelectableItems();
    }

    /**
     * Looks for the field behind a filter control in the page area first, then rows, then columns;
     * null when none owns the view.
     */
    public ComboListener getFilterControlListener(ControlHost.View view) {

        PivotDropdownListener listener = getPageArea().findFieldForView(view);
        if (listener == null) {
            listener = getRowArea().findFieldForView(view);

            if (listener == null) {
                listener = getColumnArea().findFieldForView(view);
            }
        }

        return listener;
    }

    protected void setPageCounts(int rowCount, int columnCount) {
        rowPageCount = rowCount;
        colPageCount = columnCount;
    }

    protected int getRowPageCountValue() {
        return rowPageCount;
    }

    protected int getColumnPageCountValue() {
        return colPageCount;
    }

    protected BiffString getErrorCaptionRef() {
        return errorCaption;
    }

    protected BiffString getMissingCaptionRef() {
        return missingCaption;
    }

    protected BiffString getTagRef() {
        return tagName;
    }

    protected BiffString getPageStyleRef() {
        return pageStyle;
    }

    protected BiffString getPivotRangeStyleRef() {
        return pivotRangeStyle;
    }

    protected BiffString getVacatedStyleRef() {
        return vacatedStyle;
    }

    protected BiffString getBlankName() {
        return blankName;
    }

    protected void setErrorCaptionValue(String caption) {
        errorCaption = caption != null ? new BiffString(caption) : null;
    }

    protected void setErrorCaptionRef(BiffString value) {
        errorCaption = value;
    }

    protected void setMissingCaptionValue(String caption) {
        missingCaption = caption != null ? new BiffString(caption) : null;
    }

    /**
     * An empty string counts as no missing caption; setErrorCaptionRef keeps whatever it is given.
     */
    protected void setMissingCaptionRef(BiffString value) {
        missingCaption = value != null && value.length() != 0 ? value : null;
    }

    protected void setTagRef(BiffString value) {
        tagName = value;
    }

    protected void setPageStyleRef(BiffString value) {
        pageStyle = value;
    }

    /**
     * Stores the style read back by getPivotRangeStyle.
     */
    public void setTableStyle(BiffString value) {
        pivotRangeStyle = value;
    }

    protected void setVacatedStyleRef(BiffString value) {
        vacatedStyle = value;
    }

    PivotCellFormatter getListeners() {
        return listeners;
    }

    public int getFormatRulesCount() {

        int x = 0;

        x = formatRules.getRuleCount();

        return x;
    }

    protected void addFormatRule(FormatRule rule) {
        formatRules.addRule(rule);
    }

    public FormatRule getFormatRule(int index) {
        return formatRules.getRule(index);
    }

    /**
     * Marks the cache, every pivot field and the data area as used by this range, then refreshes
     * the data of each format rule, which must be FormatData.
     */
    public void setUsed() {

        getCache().setUsed();

        for (int i = 0; i < getItemZoneCount(); i++) {
            getPivotField(i).markUsed(this);
        }

        getDataArea().markUsed(this);

        // Every rule's data is cast to FormatData.
        for (int i = 0, x = getFormatRulesCount(); i < x; i++) {
            ((FormatData)getFormatRule(i).getData()).refresh();
        }
    }

    /**
     * Appends at the end of the list, so the new field's pivot index is the old getItemZoneCount.
     */
    protected PivotField createPivotField(int legacyNew, int position, BiffString name) {

        PivotField field = new PivotField(this, getCache().getField(legacyNew), position, name);
        fields.add(field);

        return field;
    }

    protected PivotField addPivotField(PivotField2 cacheField) {

        PivotField field = new PivotField(this, cacheField);
        fields.add(field);

        return field;
    }

    /**
     * Matches by identity with the cache field, scanning from the last pivot field; null when none
     * wraps it.
     */
    protected PivotField findPivotField(PivotField2 cacheField) {

        for (int x = getItemZoneCount(); --x >= 0;) {
            PivotField field = getPivotField(x);

            if (field.getSourceField() == cacheField) {
                return field;
            }
        }

        return null;
    }

    /**
     * Because indexOfName maps the data field to -1, the data field's name gives null here;
     * getFieldByName also finds it.
     */
    protected PivotField findFieldByName(String name) {

        tempName.init(name);

        final int position = indexOfName(tempName);
        if (position == -1) {
            return null;
        }

        return getPivotField(position);
    }

    /**
     * The field leaves whichever axis or page area holds it; the data area is checked separately,
     * so a field there as well is removed from both before it leaves the list, is flagged deleted
     * and disposed, and later pivot indices shift down by one.
     */
    protected void removeField(PivotField field) throws XmlParseException {

        if (getRowArea().indexOfField(field) >= 0) {
            getRowArea().removeField(field, false);
        } else if (getColumnArea().indexOfField(field) >= 0) {
            getColumnArea().removeField(field, false);
        } else if (getPageArea().indexOfField(field) >= 0) {
            getPageArea().removeField(field, false);
        }

        if (getDataArea().indexOfField(field) >= 0) {
            getDataArea().removeField(field, false);
        }

        fields.remove(field);
        field.setDeleted();
        field.dispose();
    }

    /**
     * Tries the data field's name ignoring case, then pivot field names, then the data area's own
     * entries by text.
     */
    protected FieldRef getFieldByName(BiffString name) {

        DataFieldList.DataField data = getDataField();
        if (name.equalsIgnoreCase(data.getName())) {
            return data;
        }

        final int position = indexOfName(name);
        if (position != -1) {
            return getPivotField(position);
        }

        return getDataArea().findField(name.toString());
    }

    /**
     * Visits each anchor touching the rectangle: a body or page anchor of another range throws
     * ePivotRangesOverlap; an own page anchor inside the rectangle sets the flag false when
     * doingPages, and any other anchor sets it to the base visitor's answer, so the returned flag
     * is the one left by the last such anchor.
     */
    private boolean hasAnchorConflict(boolean doingPages, int row1, int col1, int row2, int col2)
        throws SheetException { // Checks the area blocking if overlaps.

        class AnchorVisitor extends DrawingContext.CheckAnchorVisitor {

            boolean result = true;

            public boolean getResult() {
                return result;
            }

            @Override
            protected boolean visit(AnchorInterface anchor, AnchorInterface.Params action) throws SheetException {
                final AnchorInterface.EAnchorType type = anchor.getType();
                if (type == AnchorInterface.ePivotRange) {
                    // Do not need to check this.
                } else if (type == AnchorInterface.ePivotRangeBody) {

                    final BodyAnchor bodyAnchor = (BodyAnchor)anchor;
                    if (bodyAnchor.getPivotRange() != PivotRangeImpl.this) {
                        throw new PivotException(PivotException.ePivotRangesOverlap);
                    }
                } else if (type == AnchorInterface.ePivotRangePage) {

                    final PageFieldList.Anchor pageAnchor = (PageFieldList.Anchor)anchor;

                    if (pageAnchor.getPivotRange() != PivotRangeImpl.this) {
                        throw new PivotException(PivotException.ePivotRangesOverlap);
                    }
                    if (doingPages &&
                        anchor.isContainedBy(action.getRow1(), action.getCol1(), action.getRow2(), action.getCol2())) {
                        result = false;
                    }
                } else {
                    result = super.visit(anchor, action);
                }

                return result;
            }
        }

        AnchorVisitor checkAnchors = new AnchorVisitor();

        sheet.checkAnchors(checkAnchors, row1, col1, row2, col2);
        return checkAnchors.getResult();
    }


    /**
     * The first call only throws on overlap with other ranges; afterwards only cells beyond the
     * current bounds are scanned: with bounds rows 3 to 10 and columns 0 to 4, a new area to row
     * 12 and column 6 scans rows 11 to 12 across columns 0 to 6, then rows 3 to 10 across columns
     * 5 to 6.
     */
    private boolean checkOverlapArea(int row1, int col1, int row2, int col2) throws SheetException { // Part that extends beyond existing bounds.

        boolean result = false;

        hasAnchorConflict(false, row1, col1, row2, col2);

        if (row2 > bounds.getRow2()) {
            result = checkPartialArrays(bounds.getRow2() + 1, col1, row2, col2) || result;
        }

        if (col2 > bounds.getCol2()) {
            // The right-hand strip is scanned only once bounds has a bottom row past 0.
            if (bounds.getRow2() > 0) {
                result = checkPartialArrays(row1, bounds.getCol2() + 1, row2 > bounds.getRow2() ? bounds.getRow2() : row2, col2) || result;
            }
        }

        return result;
    }

    /**
     * Returns true once any non-empty cell is seen, and throws when an array formula in the
     * rectangle reaches outside it, since part of it would be overwritten.
     */
    private boolean checkPartialArrays(int row1, int col1, int row2, int col2)
        throws PivotException {

        boolean result = false;

        final CellIterator cells = new CellIterator(sheet, row1, col1, row2, col2);

        if (cells.getFirst()) do {
            final Cell cell = cells.m_cell;
            if (cell.isEmpty()) {
                continue;
            }

            result = true;

            if (cell.isFormula() && cell.isArrayFormula()) {
                final FormulaRef formulaRef = cell.getFormula();

                if (formulaRef.getArrayRow1() < row1 ||
                    formulaRef.getArrayRow2() > row2 ||
                    formulaRef.getArrayCol1() < col1 ||
                    formulaRef.getArrayCol2() > col2) {
                    throw new PivotException(SheetException.ePartialArrayFormula);
                }
            }
        } while (cells.getNext());

        return result;
    }

    /**
     * Recomputes each page field's two-cell position the way the layout places them: page i sits
     * at rowPage + i / colPageCount and column col + 3 * (i % colPageCount) when going over then
     * down; with row 5, two page rows and two page columns, page 3 lands at row 3, column col + 3.
     */
    private boolean checkPageAnchors(int row, int col, int row2, int col2,
        int pageCount, int rowPageCount, int colPageCount) throws SheetException {

        boolean result = false; // Find if any of the page anchors conflict with another area.
        final int colLimit = 32767;

        if (pageCount > 0) {

            int page = row - 2;
            int rowPage = row - (rowPageCount + 1);
            int colPage = col;
            final int colPageLimit = col + (colPageCount - 1);

            int boolTooLarge = 0;

            for (int i = 0; i < pageCount; i++) {

                int row1;
                int col1;

                if (isPageOverThenDownFlag()) {
                    row1 = rowPage + (i / colPageCount);
                    col1 = colPage + 3 * (i % colPageCount);
                } else {
                    row1 = rowPage + (i % rowPageCount);
                    col1 = colPage + 3 * (i / rowPageCount);
                }

                // The too-large question is asked at most once per call, for the first page that
                // would pass column 32767.
                if (boolTooLarge == 0 && col <= colLimit) {
                    if (col1 + 1 > colLimit) {

                        if (!checkTooLarge()) {
                            throw new PivotException(PivotException.eTooManyRowsColumns);
                        }

                        boolTooLarge = 1;
                    }
                }

                // Only positions above bounds or right of it are new to the range; positions
                // inside already belong to it.
                if (hasAnchorConflict(true, row1, col1, row1, col1 + 1) &&
                    (row1 < bounds.getRow1() || col1 > bounds.getCol2())) {
                    result = checkPartialArrays(row1, col1, row1, col1 + 1) || result;
                }
            }
        }

        return result;
    }

    /**
     * Any data in the cells the range will newly cover needs consent from checkOverwrite; a
     * refusal throws eNotOverwritingValues.
     */
    private void checkOverwriteArea(int row1, int col1, int row2, int col2, int pageCount, int rowPageCount, int colPageCount) throws SheetException {

        boolean result = checkOverlapArea(row1, col1, row2, col2);

        if (checkPageAnchors(row1, col1, row2, col2, pageCount, rowPageCount, colPageCount) || result) {
            if (!checkOverwrite()) {
                throw new PivotException(PivotException.eNotOverwritingValues);
            }
        }
    }

    /**
     * Works out extents, the page grid, the header and data positions and the new bounds, checks
     * overwrites when clear is set, and only then commits the values and rebuilds the areas.
     */
    private void layoutAreas(boolean clear) throws XmlParseException {

        final DataFieldList dataArea = getDataArea();
        final AxisFieldList rowArea = getRowArea();
        final AxisFieldList columnArea = getColumnArea();
        final PageFieldList pageArea = getPageArea();
        // With row fields the extent is the row area's line extent, or 0 when items are hidden and
        // no values exist; without row fields it is 1 if the data area has fields, else 0;
        // columnExtent below follows the same rule.
        final int rowExtent = rowArea.getFieldCount2() != 0
            ? !cellFlag && dataArea.getValueCount() == 0 ? 0 : rowArea.getLineExtent()
            : dataArea.getFieldCount2() <= 0 ? 0 : 1;

        final int columnExtent = columnArea.getFieldCount2() != 0
            ? !cellFlag && dataArea.getValueCount() == 0 ? 0 : columnArea.getLineExtent()
            : dataArea.getFieldCount2() <= 0 ? 0 : 1;

        final int cntValues = dataArea.getValueCount();
        final int cntRowFields = rowArea.getFieldCount2();
        final int cntColFields = columnArea.getFieldCount2();
        final int cntPageFields = pageArea.getFieldCount2();

        int row1 = bounds.getRow1();
        int col1 = bounds.getCol1();
        int row2 = bounds.getRow2();
        int col2 = bounds.getCol2();

        int rowPages = rowPageCount;
        int colPages = colPageCount;

        // Example: five page fields with pagesPerRow 2 give three columns of two rows when not
        // going over then down, and three rows of two columns when going over then down.
        if (cntPageFields > 0) {

            final int pagesPerRow = getPagesPerRow();

            if (isPageOverThenDownFlag()) {
                if (pagesPerRow == 0) {

                    rowPages = 1; // Only 1 row of pages.
                    colPages = cntPageFields;
                } else if (cntPageFields > pagesPerRow) {
                    rowPages = (cntPageFields + (pagesPerRow - 1)) / pagesPerRow;

                    colPages = pagesPerRow;
                } else {

                    rowPages = 1;
                    colPages = cntPageFields;
                }
            } else {

                if (pagesPerRow == 0) {

                    colPages = 1; // Only 1 col of pages.
                    rowPages = cntPageFields;
                } else if (cntPageFields > pagesPerRow) {
                    colPages = (cntPageFields + (pagesPerRow - 1)) / pagesPerRow;

                    rowPages = pagesPerRow;
                } else {

                    colPages = 1;
                    rowPages = cntPageFields;
                }
            }
        }

        // With two page rows and row1 at 1, row1 moves to 3.
        if (rowPages > 0 && row1 <= rowPages) { // Bound must be at least one row below page headers.
            row1 = rowPages + 1;
        }

        // Two rows below row1 when row fields exist without column fields, otherwise one.
        final int headerRow = row1 + (rowArea.getFieldCount2() > 0 && columnArea.getFieldCount2() == 0 ? 2 : 1);
        // In compact layout the data starts below one row per column field; with no column fields
        // it drops one extra row when there is at most one value and some row field. Compact with
        // two column fields gives row1 + 3.
        final int dataRow = row1 + 1 + (isCompactLayout() ? cntColFields <= 0 ? cntValues <= 1 && cntRowFields != 0 ? 1 : 0 : cntColFields : 0);
        // One column per row field, and at least one.
        final int dataCol = col1 + (cntRowFields <= 0 ? 1 : cntRowFields);

        // A range with no fields and no values reserves 12 rows and 5 columns: at row1 2 and col1
        // 0 in non-compact layout, dataRow is 3 and row2 15, dataCol 1 and col2 6.
        int rowCount = cntRowFields == 0 && cntValues == 0
            ? 12 : rowExtent != 0
            ? rowExtent - 1 : 0;

        int colCount = cntColFields == 0 && cntValues == 0
            ? 5 : columnExtent == 0 && cntColFields == 0
            ? 0 : Math.max(columnExtent, cntColFields) - 1;

        row2 = dataRow + rowCount;
        col2 = dataCol + colCount;

        // A start past the limits fails at once; an end past them needs consent from checkTooLarge
        // and is then clamped, so the range is processed but placed within the sheet.
        if (col1 > 32767 ||
            row1 > 1073741823) {
            throw new PivotException(PivotException.eTooManyRowsColumns);
        } else if (col2 > 32767 ||
            row2 > 1073741823) {

            if (!checkTooLarge()) {
                throw new PivotException(PivotException.eTooManyRowsColumns);
            }

            if (col2 > 32767) {
                col2 = 32767; // Allow the whole range to process but clamp it to valid area.
            }

            if (row2 > 1073741823) {
                row2 = 1073741823;
            }
        }

        if (clear) { // If clear then need to verify and get permission to overwrite.
            checkOverwriteArea(row1, col1, row2, col2, cntPageFields, rowPages, colPages);
        }

        // Nothing is committed until the checks above have passed, so a failed check leaves bounds
        // and the page grid unchanged.
        bounds.setRow1(row1);
        bounds.setCol1(col1);
        bounds.setRow2(row2);
        bounds.setCol2(col2);
        rowPageCount = rowPages;
        colPageCount = colPages;
        this.headerRow = headerRow;
        this.dataRow = dataRow;
        this.dataCol = dataCol;

        rebuildAreas(clear);
    }

    /**
     * The body rectangle is the union of the row, column and data selections and is given to
     * bodyAnchor before the page areas are added; the full union, clamped, then goes to
     * rangeAnchor, with disposing set so the anchor's bounds callback stays quiet.
     */
    protected void computeRange() {

        disposing = true;
        regions.clear();
        selectionRange.copy(rowArea.getSelectionArea());
        selectionRange.union(selectionRange, columnArea.getSelectionArea());
        selectionRange.union(selectionRange, dataArea.getSelectionArea());
        bodyAnchor.init(selectionRange);
        regions.add(selectionRange);

        final PageFieldList pageArea = getPageArea();
        final int count = pageArea.getFieldCount2();

        if (count > 0) {

            selectionRange.union(selectionRange, pageArea.getSelectionArea());

            RegionRef pages = pageArea.getPageRegions();
            for (int i = 0; i < count; i++) {
                final CellRange2 area = pages.getArea(i);

                // Each page region is widened by one column, matching the two-cell page positions
                // checked in checkPageAnchors.
                scratchRange.set(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2() + 1);
                regions.add(scratchRange);
            }
        }

        if (selectionRange.getCol2() > 32767) {
            selectionRange.setCol2(32767);
        }

        if (selectionRange.getRow2() > 1073741823) {
            selectionRange.setRow2(1073741823);
        }

        rangeAnchor.init(selectionRange);
        disposing = false;
    }

    /**
     * Removes area and page anchors and, once the range has been laid out, clears the cells under
     * rangeAnchor; rebuilding is true meanwhile so the anchors accept the change and survive it.
     */
    private void clearLinkedRange() {

        rebuilding = true;

        try {
            getRowArea().clearAreaAnchors();
            getColumnArea().clearAreaAnchors();
            getPageArea().clearPageAnchors();

            // Both are 0 only before the first layout, since layoutAreas puts dataRow and dataCol
            // at least one past row1 and col1.
            if (getDataRow() > 0 && getDataCol() > 0) {
                getSheet().clearRange(rangeAnchor.getRow1(), rangeAnchor.getCol1(),
                    rangeAnchor.getRow2(), rangeAnchor.getCol2(), (short) 7);
            }
        } catch (XmlParseException e) {
            rebuilding = false;
        }

        rebuilding = false;
    }

    /**
     * Areas begin layout, the covered range is recomputed, old cells are cleared when asked, and
     * then the page, row and column areas finish in that order.
     */
    protected void rebuildAreas(boolean showPages) throws XmlParseException {

        getPageArea().beginLayout();
        getRowArea().beginLayout();
        getColumnArea().beginLayout();
        getDataArea().beginLayout();
        computeRange();

        if (showPages) {
            clearLinkedRange();
        }

        getPageArea().finishPageLayout();
        getRowArea().finishLayout();
        getColumnArea().finishLayout();
    }

    /**
     * A record passes only if, for each pivot field placed in an area, its value maps to an
     * existing item that is not excluded and that the field's area accepts; fields without an area
     * are ignored, so with none placed every record passes.
     */
    protected boolean matchesRecord(CacheRecord record) {

        boolean result = true;

        for (int i = getItemZoneCount(); --i >= 0;) {
            final PivotField field = getPivotField(i);
            final Separator zone = field.getLayout();
            if (zone == null) {
                continue;
            }
            final PivotField current = field;
            // The record slot is the source field's index, and the item found there is mapped back
            // through its own index to this field's pivot item.
            final PivotItem item = current.getItemForIndex(((Item)record.getObject(current.getSourceField().getLegacyNewIndex())).getLegacyNewIndex());

            result = item != null && !item.isExcluded() && current.getLayout().accepts(current, item);
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Writes no text but the formatter's format into each cell of the region, row by row.
     */
    protected void fillDataItems(CellRegion region) { // Data region is all one style simply make calls repeatedly.

        final DrawingContext sheet = getSheet();
        final int endRow = region.getRow2();
        final int endCol = region.getCol2();

        for (int row = region.getRow1(); row <= endRow; row++) {
            for (int col = region.getCol1(); col <= endCol; col++) {
                sheet.setTextAndFormat(row, col, null, getListeners().getFormat(row, col), false);
            }
        }
    }

    /**
     * Areas render between begin and end on the formatter, with the merged-items flag passed to
     * begin, followed by one repaint of the sheet.
     */
    private void refreshLayout() {

        getListeners().begin(isIndexFlag());
        getRowArea().render();
        getColumnArea().render();
        getPageArea().render();
        getDataArea().render();
        getSheet().invalidateAll(false, true);
        getListeners().end();
    }

    /**
     * For each rule the sheet group is reset to this sheet and the builder rebuilt before the
     * rule's data is applied; a null list does nothing.
     */
    private void copyFormatRules(RuleList rules) throws XmlParseException {

        if (rules == null) {
            return;
        }

        final DrawingContext sheet = getSheet();

        FormatRuleBuilder builder = new FormatRuleBuilder();

        for (int i = 0, x = rules.getRuleCount(); i < x; i++) {
            final FormatRule rule = rules.getRule(i);

            sheetGroup.clear();
            sheetGroup.add(sheet);

            builder.reset();

            builder.build(rule, sheetGroup);
            ((FormatData)rule.getData()).apply(sheetGroup);
        }
    }

    private void copyFieldRules() throws XmlParseException {
        // Auto-format header, body and total rules are applied in that order, and copyBodyRules
        // applies the range's own rules after them.
        copyFormatRules(autoFormat.getHeaderRules());
        copyFormatRules(autoFormat.getBodyRules());
        copyFormatRules(autoFormat.getTotalRules());
    }

    private void copyBodyRules() throws XmlParseException {
        copyFormatRules(formatRules);
    }

    /**
     * Full rebuild from the cache: records are matched, grouped into row and column lines and
     * summed into data values, calculated parts are computed, then the range is laid out, rendered
     * and formatted and observers are told.
     */
    private void rebuildCache() throws XmlParseException {


        refreshIfDirty();

        setDeleteFlag(false);

        final PivotCache cache = getCache();

        final AxisFieldList rowArea = getRowArea();
        final AxisFieldList columnArea = getColumnArea();
        final PageFieldList pageArea = getPageArea();
        final DataFieldList dataArea = getDataArea();
        final int cntValues = dataArea.getValueCount();
        final int cntRecords = cache.getRecordCount();


        // An invalid cache returns before anything is cleared, so the old cells stay on the sheet.
        if (!cache.isValid()) {
            return;
        }

        // Old cells and anchors go first, then lines, page items and values are reset so the scan
        // below starts empty.
        clearLinkedRange();
        cache.resetFieldIndexes();
        rowArea.resetLines();
        columnArea.resetLines();
        pageArea.resetItems();
        dataArea.resetValues();

        // Lines are built only when items are shown or values exist.
        if (isCellFlag() || getDataArea().getValueCount() > 0) {
            rowArea.beginLines();
            columnArea.beginLines();
            CacheRecord record = new CacheRecord();
            int fieldCount = cache.getFieldCount();

            // Sized to the pivot field count; slots are addressed by each cache field's index.
            record.setSize(getItemZoneCount(), true);

            for (int i = 0; i < cntRecords; i++) {
                for (int field = fieldCount; --field >= 0;) {
                    final PivotField2 cacheField = cache.getField(field);
                    // Calculated cache fields get a null slot, as they have no stored record
                    // values.
                    final Item item = cacheField.isCalculatedField() ? null : cacheField.derivedRecordAt(i);

                    record.setObject(cacheField.getLegacyNewIndex(), item);
                }

                if (matchesRecord(record)) {

                    // An area that does not accept the record yields null lines, and then no value
                    // is added for this record.
                    final LineItem.Array rows = rowArea.accepts(record) ?
                        rowArea.addLines(record, cntValues, true) : null;
                    final LineItem.Array columns = columnArea.accepts(record) ?
                        columnArea.addLines(record, cntValues, true) : null;

                    // Each row line crossed with each column line receives cache record i.
                    if (rows != null && columns != null) {

                        int cntColumns = columns.getSize();
                        for (int rowNo = rows.getSize(); --rowNo >= 0;) {
                            final LineItem row = rows.get(rowNo);
                            for (int columnNo = cntColumns; --columnNo >= 0;) {
                                final LineItem column = columns.get(columnNo);

                                dataArea.addValue(row, column, i);
                            }
                        }
                    }
                }
            }

            rowArea.finishLines();
            columnArea.finishLines();
            rowArea.sortLines();
            columnArea.sortLines();

            rowArea.setTotals(true);
            columnArea.setTotals(true);

            setHasData(false);

            // Calculated items are merged only when the cache has rules; lines are sorted again
            // first so the merge sees the final order.
            if (cache.getRuleCount() > 0) {
                rowArea.setCalculated(true);
                columnArea.setCalculated(true);
                rowArea.sortLines();
                columnArea.sortLines();
                dataArea.updateCalculated((AxisFieldList)null);
                rowArea.mergeCalculated();
                columnArea.mergeCalculated();
            }

            final int maxRow = rowArea.getLineCount();
            final int maxColumn = columnArea.getLineCount();

            // Calculated summaries are computed only for visible pairs that both areas summarize,
            // and only when rows or columns hold a field.
            if (dataArea.getValueCount() > 0 && cache.getCalcFieldCount() > 0) { // Compute the calculated summaries where possible.
                for (int row = 0; row < maxRow; row++) {
                    final LineItem rowItem = rowArea.lineAt(row);
                    if (!rowItem.isVisible()) {
                        continue;
                    }

                    for (int column = 0; column < maxColumn; column++) {

                        final LineItem columnItem = columnArea.lineAt(column);

                        if (!columnItem.isVisible()) {
                            continue;
                        }

                        if (!rowArea.isSummarized(rowItem) || !columnArea.isSummarized(columnItem)) {
                            continue;
                        }

                        if (rowArea.getFieldCount2() > 0 || columnArea.getFieldCount2() > 0) {
                            dataArea.computeCalculated(rowItem, columnItem);
                        }
                    }
                }
            }

            // Each visible row-line and column-line pair gets its cell value.
            for (int row = 0; row < maxRow; row++) {
                final LineItem rowItem = rowArea.lineAt(row);
                if (!rowItem.isVisible()) {
                    continue;
                }

                for (int column = 0; column < maxColumn; column++) {

                    final LineItem columnItem = columnArea.lineAt(column);

                    if (!columnItem.isVisible()) {
                        continue;
                    }

                    dataArea.computeCell(rowItem, columnItem);
                }
            }

            // Lines stay unlocked through running totals and layout and are locked again after
            // formatting.
            rowArea.setLocked(false);
            columnArea.setLocked(false);

            // Running totals visit each row-line and column-line index pair, visible or not.
            if (dataArea.hasRunningTotals()) {

                final int colMax = rowArea.getLineCount();
                final int rowMax = columnArea.getLineCount();

                for (int row = 0; row < colMax; row++) {

                    for (int column = 0; column < rowMax; column++) {

                        dataArea.computeRunning(row, column);
                    }
                }
            }
        }


        final int rowLimit = rowArea.getLineExtent();
        final int colLimit = columnArea.getLineExtent();

        // The empty branch lets both extents below 1073741823 pass; a larger one throws before any
        // layout.
        if (rowLimit < 1073741823 &&
            colLimit < 1073741823) {
        } else {
            throw new PivotException(PivotException.eTooManyRowsColumns);
        }

        // Layout runs with clear set, so overwrite consent is asked; formatting follows rendering,
        // with the auto-format rules before the range's own rules.
        layoutAreas(true);
        refreshLayout();
        copyFieldRules();
        copyBodyRules();

        rowArea.setLocked(true);
        columnArea.setLocked(true);
        cache.resetFieldIndexes();
        updateLegacyIndexes();
        getBook().modified(true);

        // Observers hear about too many items and the error state before the final change notice.
        if (isDeleteFlag()) {
            notifyTooMany();
        }

        if (isHasData()) {
            notifyInvalid();
        }

        notifyChanged();
    }

    protected void refreshCache() throws XmlParseException {

        getCache().refreshSource();

        return;
    }

    /**
     * True when any of the four areas treats the cell as defined.
     */
    protected boolean isCellDefined(int row, int col) {

        return getRowArea().isDefinedCell(row, col) ||
            getColumnArea().isDefinedCell(row, col) ||
            getPageArea().isDefinedCell(row, col) ||
            getDataArea().isDefinedCell(row, col);
    }

    /**
     * Fills record slots from a line header: a total line fills its fields in order and stops
     * after the first item not showing detail, so an outer subtotal leaves the inner slots open;
     * an ordinary line fills one slot per item; an empty line changes nothing.
     */
    private void fillRecord(Separator zoneInfo, LineItem header, CacheRecord record) {

        if (header.isTotal()) {
            final int fieldCount = zoneInfo.getFieldCount2();

            for (int fieldNo = 0; fieldNo < fieldCount; fieldNo++) {
                final FieldRef field = zoneInfo.getField2(fieldNo);
                if (!isPresentField(field)) {
                    continue;
                }

                final int cacheIndex = findFieldIndex(field);
                final PivotItem value = (PivotItem)header.itemAt(fieldNo);

                record.setObject(cacheIndex, value.getItemSource());
                if (!value.isShowingDetail()) {
                    break;
                }
            }
        } else if (!header.isEmptyLine()) {

            final int fieldCount = header.getItemCount();

            for (int fieldNo = 0; fieldNo < fieldCount; fieldNo++) {
                final FieldRef field = zoneInfo.getField2(fieldNo);
                if (!isPresentField(field)) {
                    continue;
                }

                record.setObject(findFieldIndex(field), ((PivotItem)header.itemAt(fieldNo)).getItemSource());
            }
        }
    }

    /**
     * A page field with no current item leaves its slot open, so all its items match.
     */
    private void fillPageRecord(CacheRecord record) {

        for (int i = 0, x = pageArea.getFieldCount2(); i < x; i++) {
            final PivotField field = (PivotField)pageArea.getField2(i);
            final PivotItem item = field.findCurrentItem();

            if (item != null) {
                record.setObject(findFieldIndex(field), item.getItemSource());
            }
        }
    }

    /**
     * Builds a detail sheet for the data cell at row and col: a key record is filled from the
     * cell's row and column lines and the page selections, a new sheet takes this sheet's number,
     * row 0 gets the cache field names, and each matching record is copied below.
     */
    protected DrawingContext buildSheet(int row, int col) throws XmlParseException {

        final PivotCache cache = getCache();

        final int rowIndex = rowArea.lineIndexAt(row, col);
        final int columnIndex = columnArea.lineIndexAt(row, col);
        final LineItem rowHeader = rowArea.lineAt(rowIndex);
        final LineItem columnHeader = columnArea.lineAt(columnIndex);

        final CacheRecord keyRecord = new CacheRecord();
        final CacheRecord fieldRecord = new CacheRecord();
        final int rowNo;

        final int columnFieldCount = cache.getFieldCount();

        keyRecord.setSize(columnFieldCount, true);
        fieldRecord.setSize(columnFieldCount, true);

        fillRecord(rowArea, rowHeader, keyRecord);
        fillRecord(columnArea, columnHeader, keyRecord);
        fillPageRecord(keyRecord);

        final EngineContext context = getEngineContext();
        final int sheetNo = sheet.getSheetNumber();

        book.insertSheets(sheetNo, 1);

        // This local sheet is the new detail sheet and hides the range's own sheet for the rest of
        // the method.
        final DrawingContext sheet = (DrawingContext)book.getSheet(sheetNo);

        rowNo = 0;

        for (int field = 0; field < columnFieldCount; field++) {
            sheet.setText(rowNo, field, cache.getField(field).getName().toString());
        }

        int targetRow = rowNo + 1;

        for (int cacheRecord = 0, x = cache.getRecordCount(); cacheRecord < x; cacheRecord++) {
            boolean found = true;

            // Fields without an area and calculated fields are not matched; a set key slot must
            // hold the identical item, and an open slot requires the item not to be hidden.
            for (int field = 0; field < columnFieldCount; field++) {

                final PivotField pivotField = getPivotField(field);
                if (pivotField.getLayout() == null || pivotField.isCalculated()) {
                    continue;
                }

                final Item fieldValue = cache.getField(field).derivedRecordAt(cacheRecord);
                fieldRecord.setObject(field, fieldValue);

                final Item keyValue = keyRecord.getValue(field);
                if (keyValue != null) {
                    found = keyValue == fieldRecord.getValue(field);
                    if (!found) {
                        break;
                    }
                } else {
                    final PivotItem item = pivotField.findItemByField(fieldValue);
                    found = !item.isHidden();
                    if (!found) {
                        break;
                    }
                }
            }

            if (!found) {
                continue;
            }

            // Every cache field is written, including those the match skipped; date items are
            // written as numbers with a date format, everything else as text.
            for (int field = 0; field < columnFieldCount; field++) {

                final Item fieldValue = cache.getField(field).recordAt(cacheRecord);

                if (fieldValue instanceof DateItem) {
                    setNumericCell(targetRow, field, fieldValue.computeNumber(), sheet);
                } else {
                    sheet.setEntry(targetRow, field, fieldValue.getValueAsCharBuffer(context).toString());
                }
            }

            targetRow++;
        }

        // Positions are one-based; fields are taken last to first, rows before columns, so row
        // fields at indices 0 and 2 give [3, 1], and the array is trimmed when fields are skipped.
        int[] columnsToSort; // Columns of the row and column area fields are sorted ascending.

        columnsToSort = new int[rowArea.getFieldCount2() + columnArea.getFieldCount2()];

        int count = 0;

        for (int i = rowArea.getFieldCount2(); i-- > 0;) {
            final FieldRef field = rowArea.getField2(i);

            if (!isPresentField(field)) {
                continue;
            }
            columnsToSort[count++] = findFieldIndex(field) + 1;
        }

        for (int i = columnArea.getFieldCount2(); i-- > 0;) {
            final FieldRef field = columnArea.getField2(i);

            if (!isPresentField(field)) {
                continue;
            }
            columnsToSort[count++] = findFieldIndex(field) + 1;
        }

        if (count != columnsToSort.length) {
            int[] adjusted = new int[count];
            System.arraycopy(columnsToSort, 0, adjusted, 0, count);
            columnsToSort = adjusted;
        }

        sheet.sort(1, rowNo, targetRow - 1, columnFieldCount - 1,
            true, columnsToSort); // Sort the target sheet.

        return sheet;
    }

    /**
     * Data, calculated and summary fields never take a record slot; any other field does only when
     * its source index is in range.
     */
    private boolean isPresentField(FieldRef field) {
        return field.isDataField() ||
            field.isCalculated() ||
            field.isSummary() ? false : ((PivotField)field).getSourceField().isLegacyIndexInRange();
    }

    /**
     * Finds the data field by name, then by caption, and looks up the first valueTypeID field and
     * item pairs; any miss returns errorValue, so both arrays must hold at least valueTypeID
     * entries.
     */
    public CellValue findCellValue(int valueTypeID, BiffString field,
        BiffString[] rowColumnFields, CellValue[] rowColumnItems) {

        if (selectedFields == null) {
            selectedFields = new FieldRef.Array();
        }

        if (selectedItems == null) {
            selectedItems = new PivotItem.Array();
        }

        selectedFields.clearContents();
        selectedItems.clearContents();

        int i = getDataArea().indexOfName(field);

        if (i == -1) {
            i = getDataArea().indexOfCaption(field);

            if (i < 0) {
                return errorValue;
            }
        }

        final PivotSummaryItem summary = getDataArea().getSummary(i);

        for (i = 0; i < valueTypeID; i++) {
            int index;

            index = indexOfName(rowColumnFields[i]);
            if (index == -1) {
                return errorValue;
            }

            final PivotField pivotField = getPivotField(index);
            selectedFields.add(pivotField);

            final int position = pivotField.findItemByValue(rowColumnItems[i]);

            if (position == -1) {
                return errorValue;
            }

            selectedItems.add(pivotField.getItem(position));
        }

        return findCellValue(summary, selectedFields, selectedItems);

    }

    /**
     * Resolves a value cell: a null summary is allowed only with exactly one value, every field
     * must be in the page, row or column area, and page selections must match; row 3 and column 1
     * with dataRow 6 and dataCol 2 read cell (9, 3).
     */
    public CellValue findCellValue(PivotSummaryItem summary, FieldRef.Array fields, PivotItem.Array items) {

        final PageFieldList pageArea = getPageArea();
        final AxisFieldList rowArea = getRowArea();
        final AxisFieldList columnArea = getColumnArea();

        if (summary == null) {
            final DataFieldList dataArea = getDataArea();

            if (dataArea.getValueCount() == 1) {
                summary = dataArea.getSummary(0);
            } else {
                return errorValue;
            }
        }

        // Check that all fields are in correct item zones.
        for (int i = 0; i < fields.getSize(); i++) {
            // A field in the data area or in no area makes the lookup fail.
            final FieldRef field = fields.get(i);
            final Separator zone = field.getLayout();

            if (zone != pageArea &&
                zone != rowArea &&
                zone != columnArea) {
                return errorValue;
            }
        }

        if (!pageArea.matches(fields, items)) {
            return errorValue;
        }

        final int row = rowArea.findLine(summary, fields, items);
        final int column = columnArea.findLine(summary, fields, items);

        if (row > -1 &&
            column > -1) {

            CellValue value = getSheet().getCell(dataRow + row, dataCol + column);

            // An empty cell gives the shared blank value rather than null.
            if (value == null) {
                value = blankValue;
            }

            return value;

        } // Can be a reference to an empty cell.

        return errorValue;
    }


    // Returns error if value is invalid.
    public CellValue getNamedValue(BiffString name, CellValue r) { // Get the value of a named cell in the pivot range.

        // On success r gets error code 4 for an invalid cell, 0.0 for an empty cell or a copy of
        // the value; when the name does not resolve the shared errorValue is returned and r is
        // left unchanged; the name source goes back to the pool on both paths.
        final NameSource source = getPTNameSource(false);

        if (source.resolve(name)) {

            final CellValue value = source.getValue();
            if (value == null) { // Invalid cell.
                r.setError((short) 4);
            } else if (value.isEmpty()) {
                r.setValue(0.0);
            } else {
                r.copy(value);
            }

            releaseNameSource(source);

            return r;
        }

        r = errorValue;

        releaseNameSource(source);

        return r;
    }

    /**
     * A pooled source cleared for reuse; formula mode switches label and item modes off and the
     * reverse, and the caller must hand it back through releaseNameSource.
     */
    public NameSource getPTNameSource(boolean calcFormula) {

        NameSource source = takeNameSource((NameSource)null);

        source.clear();
        source.setFormulaMode(calcFormula);
        source.setLabelMode(!calcFormula);
        source.setItemMode(!calcFormula);

        return source;
    }

    /**
     * Pushes the source back onto the pool, then clears it; the pool holds the same object, so it
     * is cleared there too.
     */
    public void releaseNameSource(NameSource source) {
        takeNameSource(source);
        source.clear();
    }

    public NameSourceBuilder getBuilderNameSource() {
        return new NameSourceBuilderImpl(this);
    }

    /**
     * Synchronized pool: null pops the head or makes a new source when empty; a non-null source is
     * pushed and null returned. Take on an empty pool makes s, release stores s, and the next take
     * returns s again.
     */
    protected synchronized NameSource takeNameSource(NameSource source) {

        if (source == null) {
            NameSource nameSource = this.cachedNameSource;

            if (this.cachedNameSource == null) {
                nameSource = new NameSource(this);
            } else {
                this.cachedNameSource = this.cachedNameSource.getNext();
            }

            return nameSource;
        }

        source.setNext(this.cachedNameSource);
        this.cachedNameSource = source;

        return null;
    }

    protected BiffString getFormulaName(int index) {
        return getCache().getRule(index).getDisplayName(this);
    }

    /**
     * The borrowed name source is used to format the rule's formula in the given locale and then
     * returned to the pool.
     */
    protected BiffString getFormulaText(int index, LocaleFormatSpec format) {

        NameSource nameSource = takeNameSource((NameSource)null);

        final BiffString result = ((CalcFields.Item)getCache().getRule(index).getData()).format(nameSource, format);
        releaseNameSource(nameSource);

        return result;
    }

    /**
     * Writes a new sheet at this sheet's number listing calculated fields and calculated items;
     * with two calculated fields they take rows 2 and 3, the second title goes to row 5, its
     * headers to row 6 and the items start at row 7.
     */
    public NamedSheet listFormulas() throws XmlParseException {

        final NameSource nameSource = takeNameSource((NameSource)null);
        final int sheetNo = sheet.getSheetNumber();

        book.insertSheets(sheetNo, 1);

        final NamedSheet sheet = book.getSheet(sheetNo);

        int row = 0;

        sheet.setText(row, 0, PivotResources.getResources(getEngineContext()).getString(1073741833));

        // The header row sits directly under the title row.
        final int calculatedFieldRow = row + 1;

        sheet.setText(calculatedFieldRow, 0, PivotResources.getResources(getEngineContext()).getString(1073741835));
        sheet.setText(calculatedFieldRow, 1, PivotResources.getResources(getEngineContext()).getString(1073741836));
        sheet.setText(calculatedFieldRow, 2, PivotResources.getResources(getEngineContext()).getString(1073741838));

        row = calculatedFieldRow + 1;
        PivotCache cache = getCache();

        for (int i = 0; i < cache.getCalcFieldCount(); i++, row++) {

            sheet.setText(row, 0, Integer.toString(i + 1));
            sheet.setText(row, 1, cache.getCalcField(i).getDisplayName(nameSource).toString());
            sheet.setText(row, 2, cache.getCalcField(i).getFormulaText(nameSource).toString());
        }

        // One blank row separates the two lists.
        row++;

        final int calculatedItemRow = row;

        sheet.setText(row, 0, PivotResources.getResources(getEngineContext()).getString(1073741834));
        row++;
        sheet.setText(row, 0, PivotResources.getResources(getEngineContext()).getString(1073741835));
        sheet.setText(row, 1, PivotResources.getResources(getEngineContext()).getString(1073741837));
        sheet.setText(row++, 2, PivotResources.getResources(getEngineContext()).getString(1073741838));

        for (int i = 0; i < cache.getRuleCount(); i++, row++) {

            sheet.setText(row, 0, Integer.toString(i + 1));
            sheet.setText(row, 1, getFormulaName(i).toString());
            sheet.setText(row, 2, getFormulaText(i, getEngineContext().getBasicLocaleInfo()).toString());
        }

        // Two rows after the last item the closing notes begin, in rows kdRow, kdRow + 1, kdRow +
        // 3 and kdRow + 4.
        row += 2;

        final int kdRow = row;
        final int kdDetailRow = kdRow + 1;
        final int kdChartRow1 = kdRow + 3;
        final int kdChartRow2 = kdRow + 4;

        sheet.setText(kdRow, 0, PivotResources.getResources(getEngineContext()).getString(1073741839));
        sheet.setText(kdRow, 1, PivotResources.getResources(getEngineContext()).getString(1073741840));
        sheet.setText(kdDetailRow, 1, PivotResources.getResources(getEngineContext()).getString(1073741841));
        sheet.setText(kdChartRow1, 1, PivotResources.getResources(getEngineContext()).getString(1073741842));
        sheet.setText(kdChartRow2, 1, PivotResources.getResources(getEngineContext()).getString(1073741843));

        // Titles in column 0 are bold italic; the two header rows keep bold, lose italic and gain
        // a medium bottom border over columns 0 to 2; column 0 is then sized to its text.
        CellFormat cellFormat = new CellFormat(book);

        cellFormat.setFontBold(true);
        cellFormat.setFontItalic(true);
        cellFormat.setCellFormats(sheet, 0, 0, 0, 0);
        cellFormat.setCellFormats(sheet, calculatedItemRow, 0, calculatedItemRow, 0);
        cellFormat.setCellFormats(sheet, kdRow, 0, kdRow, 0);
        cellFormat.setFontItalic(false);
        cellFormat.border().setStyleAndColor(BorderProperty.eBorderBottom,
            BorderProperty.eBorderMedium, new ColorValue(0));
        cellFormat.setCellFormats(sheet, calculatedItemRow + 1, 0, calculatedItemRow + 1, 2);
        cellFormat.setCellFormats(sheet, 1, 0, 1, 2);
        sheet.setColWidthAuto(0, 0, 1, 0, false);
        releaseNameSource(nameSource);

        return sheet;
    }

    /**
     * Looks the name up in the raw field list, without the pivot shift, and asks the cache to drop
     * the calculated field behind it.
     */
    protected void removeCalculatedField(BiffString name) throws XmlParseException {
        int index = fields.indexOfName(name);
        final DerivedPivotField cf = (DerivedPivotField)((PivotField)fields.get(index)).getSourceField();

        final PivotCache cache = getCache();
        cache.removeCalculatedField(cf);
    }

    /**
     * A null or empty name is replaced by uniqueName over a resource prefix; the cache then
     * defines the field, and if the new pivot field is not selectable it goes into the data area
     * and a full refresh is queued.
     */
    protected PivotField addCalculatedField(BiffString name, BiffString formulaText, LocaleFormatSpec format)
        throws XmlParseException {

        final NameSource nameSource = takeNameSource((NameSource)null);

        if (name == null || name.m_nLength == 0) {
            name = uniqueName(PivotResources.getResources(getBook().getGroup()).getString(1073741824));
        }

        getCache().setCalculatedField(name, formulaText, nameSource, format);
        final PivotField field = getPivotField(indexOfName(name));

        if (!field.isSelectable()) {
            getDataArea().moveField(null, field, -1, true);
            requestFullRefresh();
        }

        releaseNameSource(nameSource);

        return field;
    }

    /**
     * Fills the prefix with counts 1, 2, 3 and so on until the result differs, under the cache's
     * string comparator, from every name in the field list, data field included; if count 1 is
     * taken, count 2 is tried next.
     */
    protected BiffString uniqueName(String prefix) {

        BiffString result = new BiffString();

        for (int count = 1; ; ) {

            result.init(StringFormat.formatString(prefix, Integer.toString(count)));
            boolean exists = false;

            for (int i = 0; i < fields.getSize(); i++) {
                BiffString name = fields.get(i).getName();

                if (getStringComparator().compare(result.m_chars, result.m_nLength, name.m_chars, name.m_nLength, true) == 0) {
                    count++;
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                return result;
            }
        }
    }

    /**
     * Fills values with one aggregate per item of the field: records that match the current layout
     * go into the bucket of their item, calculated items and any calculated-field formula are
     * added, then each bucket is computed; values needs at least one slot per item.
     */
    void computeAggregates(PivotField field, PivotField2 cacheField,
        int mode, double[] values) throws PivotException {

        AggregateCalculator calculator = new AggregateCalculator(this);

        calculator.init(cacheField, mode);
        updateLegacyIndexes();

        CacheRecord fieldRecord = new CacheRecord();

        fieldRecord.setSize(getItemZoneCount(), true);

        PivotCache cache = getCache();

        for (int cacheRecord = 0; cacheRecord < cache.getRecordCount(); cacheRecord++) {

            for (int index = cache.getFieldCount(); --index >= 0;) {
                final PivotField2 recordField = getCache().getField(index);
                final Item item = recordField.isCalculatedField() ? null : recordField.derivedRecordAt(cacheRecord);

                fieldRecord.setObject(recordField.getLegacyNewIndex(), item);
            }

            if (matchesRecord(fieldRecord)) {
                // The record's item index for this field picks the bucket, and the record number
                // is kept for the computation.
                calculator.add(field.getSourceField().derivedRecordAt(cacheRecord).getLegacyNewIndex(), 0, cacheRecord);
            }
        }

        if (cache.getRuleCount() > 0 && // Apply any calculated items summary field must be valid.

            !(field.getCalcSource().getPivotField().getSourceField() instanceof DerivedPivotField)) {

            final PivotField2 summaryField = field.getSourceField();
            final FormatRule rule = FormatRule.createDataItemsRule(cache, false, true);
            final ItemFilter filter = new ItemFilter(rule, summaryField, true);

            filter.setApplyFlags(1);
            rule.addFilter(filter);

            RuleList.LastRelevantEvaluator evaluator = cache.createLastRelevantEvaluator(this);

            for (int i = 0; i < summaryField.getItemCount(); i++) {
                final Item item = summaryField.itemAt(i);

                if (item.isCalculated()) {
                    // The filter holds one calculated item at a time: added, evaluated through the
                    // rule, then removed again at position 0.
                    filter.addItem(item);

                    final FormatRule evaluated = evaluator.evaluate(rule);

                    getDataArea().setCalculated(false);
                    calculator.addCalculated(i, 0, evaluated, -1, field, 3);
                    filter.removeItem(0);
                }
            }

            setHasData(false);
        }

        int itemCount = field.getSourceField().getItemCount();
        final PivotField2 baseField = field.getCalcSource() != null ? field.getCalcSource().getPivotField().getSourceField() : field.getSourceField();

        if (baseField instanceof DerivedPivotField) {
            final CalcFields.Field cf = ((DerivedPivotField)baseField).getCalcField();

            for (int itemNo = 0; itemNo < itemCount; itemNo++) {
                calculator.addFormula(itemNo, 0, cf, null, 3);
            }
        }

        // Each value is computed with the summarized field's index, the requested mode and the
        // field's display mode.
        for (int i = 0; i < itemCount; i++) {

            values[i] = calculator.compute(i, 0, field.getCalcSource().getPivotField().getSourceField().getLegacyNewIndex(),
                mode, field.getDisplayMode());
        }
    }

    // For formatting.
    public void getRules(FormatRuleSink sink, CellRegion region) {

        // A region covering every range rectangle gets one whole-range rule; a partial overlap
        // collects rules from the row, column, data and page areas; no overlap adds nothing.
        final PageFieldList pageArea = getPageArea();
        final RegionRef regions = getRegions();

        if (region.contains(regions)) {
            sink.addRule(FormatRule.createPivotRangeRule(this));
        } else {
            if (regions.intersects(region.getRow1(), region.getCol1(), region.getRow2(), region.getCol2())) {
                rowArea.collectRules(sink, region);
                columnArea.collectRules(sink, region);
                dataArea.collectRules(sink, region);
                pageArea.collectRules(sink, region);
            }
        }
    }

    protected void checkValid() throws PivotRangeError {

        // Each caller holds the book lock; it is given back before the throw.
        if (isCacheEmpty()) {
            // Throws eInvalidPivotRange when the cache is not valid.
            unlockBook();
            throw new PivotRangeError(PivotRangeError.eInvalidPivotRange);
        }
    }

    /**
     * Classic format or more than one column field makes the layout compact; otherwise, with
     * columns active it is compact only for one column field and at most one value, and with rows
     * active for more than one value or any column field.
     */
    protected boolean isCompactLayout() {

        final int cntValues = getDataArea().getValueCount();
        final int cntColFields = getColumnArea().getFieldCount2();

        boolean compact = autoFormat.isClassic() ||
            cntColFields > 1;

        if (!compact) {
            if (getActiveArea() == getColumnArea()) {
                compact = cntValues <= 1 && cntColFields == 1;
            } else {
                compact = cntValues > 1 || cntColFields > 0;
            }
        }

        return compact;
    }

    /**
     * These hooks forward to the book's pivot group, whose observers answer the question or
     * receive the report.
     */
    protected boolean renamePageItem(String oldName, String newName) { // Invoke observer method.
        return getBook().getPivotGroupImpl().onPageItemRename(oldName, newName);
    }

    protected boolean checkTooLarge() {
        return getBook().getPivotGroupImpl().onPivotRangeTooLarge();
    }

    protected boolean checkOverwrite() {
        return getBook().getPivotGroupImpl().onValueOverwrite();
    }

    protected void notifyInvalid() throws XmlParseException {
        getBook().getPivotGroupImpl().onError(ErrorListener.EType.eCircularReference);
    }

    protected void notifyTooMany() throws XmlParseException {
        getBook().getPivotGroupImpl().onError(ErrorListener.EType.eTooManyItems);
    }

    protected void notifyChanged() throws XmlParseException {
        getBook().getPivotGroupImpl().onChanged(this);
    }

    /**
     * As the validator of its own layout the range passes the questions, errors and changes on
     * to the book's pivot group, whose observers answer them.
     */
    public boolean onPageItemRename(String oldName, String newName) {
        // Each handler below forwards to the same pivot-group call as the matching protected
        // method above.
        return renamePageItem(oldName, newName);
    }

    public boolean onPivotRangeTooLarge() {
        return checkTooLarge();
    }

    public boolean onValueOverwrite() {
        return checkOverwrite();
    }

    public void onError(ErrorListener.EType error) {
        getBook().getPivotGroupImpl().onError(error);
    }

    public void onChanged(PivotRangeImpl pivotRange) {
        getBook().getPivotGroupImpl().onChanged(pivotRange);
    }

    /**
     * Adopts a changed cache: every field is first marked unused, each cache field then finds or
     * gets its pivot field and marks it used, fields still unused are removed and the rest
     * reordered, names are made unique and a full refresh is queued; an XmlParseException is
     * swallowed.
     */
    public void onCacheChanged(PivotCache cache) {

        try {
            fields.setNewIndexToUnused();

            setCache(cache);

            int x = getCache().getFieldCount();
            for (int i = 0; i < x; i++) {
                final PivotField2 cacheField = getCache().getField(i);
                PivotField field = findPivotField(cacheField);

                if (field == null) {
                    field = addPivotField(cacheField);
                } else {
                    field.reset(false, true);
                }
                field.setUsed();
            }

            removeUnusedFields();
            makeNamesUnique();
            getDataArea().refreshFields();
            requestFullRefresh();
        } catch (XmlParseException e) {
        }
    }

    /**
     * For each non-calculated cache field with a pivot field: a field in an axis or page area sets
     * its items used unless the source is collapsed, and a field with items is marked used.
     */
    public void onFindUsedFields(PivotCache cache) {
        setCache(cache);

        int x = getCache().getFieldCount();
        for (int i = 0; i < x; i++) {
            final PivotField2 cacheField = getCache().getField(i);

            if (cacheField.isCalculatedField()) {
                continue;
            }

            final PivotField field = findPivotField(cacheField);

            if (field != null) {
                final Separator layout = field.getLayout();

                if (layout != null &&
                    layout != getDataArea()) {
                    cacheField.setItemsUsed(!field.getSourceField().isCollapsed());
                }
                if (!cacheField.isFieldUsed() && field.getItemTotal() > 0) { // Need to track selection.
                    cacheField.setFieldUsed(true);
                }
            }
        }
    }

    /**
     * Reorders pivot fields so that position x holds the field whose index is x, removing flagged
     * fields; after a chain of swaps the scan restarts, since positions have changed. Fields with
     * indices [1, 0] become [0, 1] after one swap.
     */
    private void removeUnusedFields() throws XmlParseException {

        kUnused_loop:
            while (true) {

            int x = getItemZoneCount();
            while (--x >= 0) {
                PivotField field = getPivotField(x);

                if (field.isUnusedIndexFlag()) {
                    removeField(field);
                    continue;
                }

                if (field.getSourceField().getLegacyNewIndex() != x) {

                    do {
                        int newIndex = field.getSourceField().getLegacyNewIndex();
                        PivotField other = getPivotField(newIndex);

                        fields.setObject(newIndex + 1, field);
                        fields.setObject(x + 1, other);

                        if (other.isUnusedIndexFlag()) {
                            removeField(other);
                            break;
                        }

                        field = other;

                    } while (field.getSourceField().getLegacyNewIndex() != x);

                    continue kUnused_loop;
                }
            }

            break;
        }

        fields.setNewIndexToIdentity();
    }

    /**
     * Checks each field's name against all other fields' current names; on a clash it tries the
     * name with 2, then 3, appended, and renames only when a suffix was needed, so two fields
     * called Sales end as Sales and Sales2.
     */
    private void makeNamesUnique() {

        for (int x = getItemZoneCount(), i = 0; i < x; ) {

            int suffix = 0;
            PivotField field = getPivotField(i);

            for (; ; ) {

                final BiffString name = new BiffString(field.getName());
                if (suffix++ > 0) {
                    name.append(suffix); // Row Labels1
                }

                int j = 0;

                for (; j < x; j++) {
                    if (j == i) {
                        continue;
                    }

                    final PivotField that = getPivotField(j);

                    if (name.compare(getEngineContext(), that.getName(), true) == 0) {
                        break;
                    }
                }

                if (j >= x) {
                    if (suffix >= 2) {
                        field.setName(name);
                    }
                    i++;
                    break;
                }
            }
        }
    }

    /**
     * Calculated items whose source item is flagged unused are removed, walking backwards so
     * removals do not skip items; a full refresh follows.
     */
    public void onCalcItemDeleted() {

        for (int index = 0; index < getCache().getFieldCount(); index++) {
            PivotField field = getPivotField(index);
            for (int i = field.getItemTotal(); i-- > 0;) {
                final PivotItem item = field.getItem(i);
                final Item data = item.getItemSource();

                if (item.isCalculated() && data.isUnusedIndexFlag()) {
                    field.removeItem(item);
                }
            }
        }

        requestFullRefresh();
    }

    /**
     * For a date group: a base field without an area is placed at the front of the area of its
     * first sibling that has a non-page area, then every child group field in the chain is
     * removed; other groups are left alone, and an XmlParseException is swallowed.
     */
    public void onStartGroup(PivotField2 cacheField) {
        try {

            final FieldGroup group = cacheField.getDataObject();
            if (group instanceof DateGroup) {

                final PivotField field = findPivotField(cacheField);
                if (field.getLayout() == null) {

                    Separator zone = null;
                    PivotField2 sibling = group.getFirstSibling();

                    while (sibling != null) {

                        zone = findPivotField(sibling).getLayout();
                        if (zone != null &&
                            zone.getAxisType() != 3) {
                            break;
                        } // Don't move a base field into a pages zone.

                        sibling = sibling.getDataObject().getNextSibling();
                        zone = null;
                    }

                    if (zone != null) {
                        zone.moveField(null, field, 0);
                    }
                }

                PivotField2 dateGroup = group.getChildField();

                while (dateGroup != null) {
                    removeField(findPivotField(dateGroup));
                    dateGroup = dateGroup.getDataObject().getChildField();
                }
            }
        } catch (XmlParseException e) {
        }
    }

    /**
     * For a date group whose field sits in a non-page area, each child group field is inserted at
     * the front, so children Quarters then Months give [Months, Quarters, ...], and a full refresh
     * is queued; for another group the first child takes the grouped field's place unless it is
     * already on an axis.
     */
    public void onFinishGroup(PivotField2 cacheField) {

        try {
            FieldGroup group = cacheField.getDataObject();

            if (group instanceof DateGroup) {
                Separator layout = findPivotField(cacheField).getLayout();
                if (layout != null &&
                    layout.getAxisType() != 3) {
                    PivotField2 item = group.getChildField();

                    while (item != null) {
                        layout.moveField(null, findPivotField(item), 0);
                        item = item.getDataObject().getChildField();
                    }
                }
                requestFullRefresh();

            } else if (group != null) {
                PivotField2 first = group.getChildField();

                if (first != null) {
                    PivotField field = findPivotField(cacheField);

                    PivotField item = findPivotField(first);
                    Separator itemLayout = item.getLayout();
                    if (itemLayout instanceof AxisFieldList) {
                        return;
                    }

                    Separator layout = field.getLayout();
                    if (layout != null) {
                        layout.moveField(itemLayout, item, layout.indexOfField(field)); // Group takes the place of the grouped field in its area.
                        item.rebuildItemsDefault();
                    }
                }
            }
        } catch (XmlParseException e) {
        }
    }

    /**
     * Acts only when the grouping field has an area, the base field has none and its replacement,
     * the base or its first child group, has none either. The replacement then takes the grouping
     * field's position in its area.
     */
    public void onFinishUngroup(PivotField2 finished) {

        // The replacement is the base itself when it holds no data, otherwise its first child
        // group, falling back to the base.
        PivotField2 base;

        final FieldGroup fg = finished.getDataObject();

        PivotField field = findPivotField(finished);
        Separator layout = field.getLayout();

        base = finished.getBaseField();
        if (base == null) {
            return;
        }
        if (findPivotField(base).getLayout() != null) {
            return;
        } // Only move over to an empty zone.

        field.getPosition();

        PivotField grouping = findPivotField(finished);
        layout = grouping.getLayout();

        base = finished.getBaseField();
        PivotField2 target;

        if (!base.hasData()) {
            target = base;
        } else {
            target = base.getDataObject().getChildField();
            if (target == null) {
                target = base;
            }
        }

        PivotField item = findPivotField(target);
        if (item.getLayout() != null || layout == null) {
            return;
        }

        // The grouping field leaves its area and the replacement is inserted at the position it
        // held; an XmlParseException is swallowed.
        try {
            final int positionOfGrouping = grouping.getPosition();
            layout.removeField(grouping, false);
            layout.moveField(null, item, positionOfGrouping);
        } catch (XmlParseException e) {
        }
    }

    /**
     * A calculated field takes the one format shared by the fields its formula names, ignoring the
     * default; formats F and F give F, F and G give the default, and no formats give the default.
     */
    protected ValueFormat getFormatFor(PivotField field) {

        if (field.isCalculated()) {
            ValueFormat format = null;
            ValueFormat defaultFormat = this.getBook().getDefaultValueFormat();
            GroupItem.Array items = ((DerivedPivotField)field.getSourceField()).getCalcField().getNames();

            for (int i = 0; i < items.getSize(); i++) {
                GroupItem item = items.get(i);

                if (item.isNameError()) {
                    continue;
                }
                ValueFormat other = getPivotField(item.getField().getLegacyNewIndex()).getValueFormat();

                if (other != null && other != defaultFormat) {
                    if (format == null) {
                        format = other;
                    } else if (format != other) {
                        format = defaultFormat;
                        break;
                    }
                }
            }

            return format != null ? format : defaultFormat;
        } else {
            return field.getValueFormat();
        }
    }

    protected void applyIndexes(int[] nameIndexes) {
        columnArea.applyIndexes(nameIndexes);
    }

    /**
     * Values below 1.0 get value format 19, whole values format 14 and others format 22, so 0.5,
     * 3.0 and 3.5 take the three formats in turn; the new cell's format is cloned, given that
     * value format and registered with the book.
     */
    private void setNumericCell(int row, int col, double dValue, DrawingContext sheet) {


        ValueFormat valueFormat;

        if (dValue < 1.0) {
            valueFormat = getBook().getValueFormat(19);
        } else if (Math.IEEEremainder(dValue, 1.0) == 0.0) {
            valueFormat = getBook().getValueFormat(14);
        } else {
            valueFormat = getBook().getValueFormat(22);
        }

        final FormatAttributes format;
        final Cell cell = sheet.newCell(row, col, false, true, true);

        format = (FormatAttributes)cell.m_format.clone(getBook().getNullCopyInfo());
        format.m_valueFormat = valueFormat;
        cell.m_format = getBook().newFormat(format);

        cell.setValue(dValue);
        return;
    }

    /**
     * The anchor must be this class's Anchor; a null anchor gives null.
     */
    public static PivotRangeImpl fromAnchor(AnchorInterface anchor) {
        return anchor != null ? ((Anchor)anchor).getPivotRange() : null;
    }

    protected boolean isCacheEmpty() {

        return !getCache().isValid();
    }

    /**
     * Release-lock callback that runs the pending refresh; an exception is swallowed and leaves
     * pendingFlags set.
     */
    public void onRelease() {
        try {
            validate();
        } catch (XmlParseException e) {
        }
    }

    public PivotTable getAPI() {
        if (apiInstance == null) {
            apiInstance = new API();
        }

        return apiInstance;
    }

    /**
     * The handle must be an API of this class; it leads back to its outer range.
     */
    public static PivotRangeImpl fromAPI(PivotTable api) {
        return ((API)api).getPivotRangeImpl();
    }

    /**
     * A missing class prints its stack trace and gives null, so CacheRecord tries the lookup again
     * next time.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * true makes the row area active through applyFlags 1, false the column area through 2.
     */
    public void setIsDataOnRows(boolean bFlag) {
        setApplyFlags(bFlag ? (short)1 : (short)2);
    }

    public void setUseErrorCaption(boolean bFlag) {
        setItemIndexCountFlag(bFlag);
    }

    public void setUseMissingCaption(boolean b) {
        setLayoutInfoFlag(b);
    }

    public void setShowItems(boolean b) {
        setCellFlag(b);
    }

    public void setIsFieldListDisabled(boolean b) {
        setFormulaFlag(b);
    }

    /**
     * Takes the value without storing it; wantShowMultipleLabel always returns true.
     */
    public void setWantShowMultipleLabel(boolean b) {
    }

    public void setShowDataDropDown(boolean b) {
    }

    /**
     * Sets both the drilling flag and the show-drill flag; setIsDrillingEnabled changes only the
     * first.
     */
    public void setShowDrill(boolean b) {
        drillingEnabled = b;
        showDrillFlag = b;
    }

    public void setPrintDrill(boolean b) {
    }

    public void setShowMemberPropertyTips(boolean b) {
        showMemberTips = b;
    }

    public void setShowDataTips(boolean b) {
        showDataTipsFlag = b;
    }

    public void setIsDrillingEnabled(boolean b) {
        setDrillingEnabledFlag(b);
    }

    public void setFieldPropertiesEnabled(boolean b) {
    }

    public void setUseAutoFormatting(boolean b) {
        setAutoFormatOn(b);
    }

    public void setPageOverThenDown(boolean b) {
        setPageOverThenDownFlag(b);
    }

    public void setSubtotalHiddenItems(boolean b) {
        setLegacyNewIndexFlag(b);
    }

    public void setWantRowGrandTotals(boolean b) {
        setHasRowGrandTotal(b);
    }

    public void setWantColumnGrandTotals(boolean b) {
        setHasColumnGrandTotal(b);
    }

    public void setWantFieldPrintTitles(boolean b) {
        getAutoFormatSettings().setFieldPrintTitles(b);
    }

    public void setWantItemPrintTitles(boolean b) {
        getAutoFormatSettings().setItemPrintTitles(b);
    }

    public void setWantMergedItems(boolean b) {
        setIndexFlag(b);
    }

    public void setShowDropZones(boolean b) {
    }

    public void setIndentLevel(int level) {
    }

    public void setShowEmptyRow(boolean b) {
    }

    public void setShowEmptyColumn(boolean b) {
    }

    public void setShowHeaders(boolean b) {
        showHeadersFlag = b;
    }

    public void setWantCompact(boolean b) {
        compactFlag = b;
    }

    public void setWantOutline(boolean b) {
        outlineFlag = b;
    }

    public void setWantOutlineData(boolean b) {
        outlineDataFlag = b;
    }

    public void setWantCompactData(boolean b) {
        compactDataFlag = b;
    }

    public void setIsPublished(boolean b) {
        publishedFlag = b;
    }

    public void setWantInGridDropZones(boolean b) {
        inGridDropZones = b;
    }

    public void setWantImmersiveUI(boolean b) {
    }

    public void setAllowMultipleFieldFilters(boolean b) {
        allowMultipleFilters = b;
    }

    public void setIsFieldListSortAscending(boolean b) {
        fieldListSortAscending = b;
    }

    public void setAllowCustomSorting(boolean b) {
    }

    public void setDataPosition(int position) {
        setDataPositionValue(position);
    }

    public void setApplyNumberFormats(boolean b) {
        setCacheIndexFlag(b);
    }

    public void setApplyBorderFormats(boolean b) {
        setBoundsFlag(b);
    }

    public void setApplyFontFormats(boolean b) {
        setBasicLocaleFlag(b);
    }

    public void setApplyPatternFormats(boolean b) {
        setCacheFlag(b);
    }

    public void setApplyAlignmentFormats(boolean b) {
        setBookFlag(b);
    }

    public void setApplyWidthHeightFormats(boolean b) {
        setAxisFlag(b);
    }


    public void setDataCaption(String caption) {
        getDataField().setName(new BiffString(caption));
    }

    /**
     * Rejects only null; no caption is stored, and getGrandTotalCaption returns null.
     */
    public void setGrandTotalCaption(String caption) {
        if (caption == null) {
            throw new AssertionError();
        }
    }

    public void setErrorCaption(String caption) {
        setErrorCaptionValue(caption);
    }

    public void setMissingCaption(String caption) {
        setMissingCaptionValue(caption);
    }


    /**
     * Each style or tag string is wrapped in a new BiffString.
     */
    public void setPageStyle(String s) {
        setPageStyleRef(new BiffString(s));
    }

    public void setPivotRangeStyle(String s) {
        setTableStyle(new BiffString(s));
    }

    public void setVacatedStyle(String s) {
        setVacatedStyleRef(new BiffString(s));
    }

    public void setTag(String s) {
        setTagRef(new BiffString(s));
    }

    public void setUpdatedVersion(int updatedVersion) {
        this.updatedVersion = updatedVersion;
    }

    public int getUpdatedVersion() {
        return this.updatedVersion;
    }

    public void setMinRefreshableVersion(int v) {
    }

    public void setCreatedVersion(int v) {
    }

    /**
     * Settings stored by the setters below and read back by their getters.
     */
    private boolean wizardEnabled = true;
    private boolean preserveFormatting = true;
    private boolean showExpandButtons = true;
    private boolean showFieldButtons = true;
    private int[] columnWidths;

    public void setEnableWizard(boolean b) {
        wizardEnabled = b;
    }

    public boolean isWizardEnabled() {
        return wizardEnabled;
    }

    public void setPreserveFormatting(boolean b) {
        preserveFormatting = b;
    }

    public boolean wantPreserveFormatting() {
        return preserveFormatting;
    }

    public void setShowExpandButtons(boolean b) {
        showExpandButtons = b;
    }

    public void setShowFieldButtons(boolean b) {
        showFieldButtons = b;
    }

    /**
     * The refreshable version is the cache's, which every range on it shares.
     */
    public int getMinRefreshableVersion() {
        return getCache().getMinRefreshableVersion();
    }

    /**
     * Relative to bounds, as getFirstHeaderRow: dataRow 6 with row1 3 gives 3.
     */
    public int getFirstDataRow() {
        return getDataRow() - getBounds().getRow1();
    }

    /**
     * Neither compact nor outline: every row field keeps a column of its own.
     */
    public boolean isTabular() {
        return !compactFlag && !outlineFlag;
    }

    /**
     * 1 when the range lays out compactly (isCompactLayout), otherwise 0.
     */
    public int getLayoutMode() {
        return isCompactLayout() ? 1 : 0;
    }

    /**
     * The field list is enabled unless setIsFieldListDisabled turned it off.
     */
    public boolean isEnableFieldList() {
        return !isFormulaFlag();
    }

    /**
     * True when an auto-format other than the classic one is kept for the range.
     */
    public boolean isAutoFormatSaved() {
        return isAutoFormatOn() && !getAutoFormatSettings().isClassic();
    }

    /**
     * True when a pivot field has more than one summary in the data area.
     */
    public boolean isMultiplyUsed() {
        final DataFieldList dataArea = getDataArea();

        for (int i = 0, x = dataArea.getValueCount(); i < x; i++) {
            final PivotField field = dataArea.getSummary(i).getPivotField();

            for (int j = i + 1; j < x; j++) {
                if (dataArea.getSummary(j).getPivotField() == field) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requests a full rebuild after a change of fields or items; the format rules are reset with
     * it.
     */
    public void markAllDirty() {
        markDirty();
        requestFullRefresh();
    }

    /**
     * Keeps the widths the columns from the first data column on got after an update.
     */
    public void setColumnWidths(int[] widths) {
        // Keeps its own copy of the array, or null.
        columnWidths = widths != null ? (int[])widths.clone() : null;
    }

    /**
     * Layout choices written by the setters above; isTabular reports true only when neither
     * compact nor outline is set.
     */
    private boolean compactFlag = false;
    private boolean compactDataFlag = false;
    private boolean outlineFlag = false;
    private boolean outlineDataFlag = false;

    private int chartFormat = 0;
    private String rowHeaderCaption;
    private String columnHeaderCaption;

    public void setChartFormat(int value) {
        chartFormat = value;
    }

    public void setRowHeaderCaption(String caption) {
        rowHeaderCaption = caption;
    }

    public void setColumnHeaderCaption(String caption) {
        columnHeaderCaption = caption;
    }


    /**
     * Copies the location into bounds without a relayout.
     */
    public void setLocation(CellRange2 location) {
        setBounds(location);
    }

    /**
     * Takes a row relative to row1: with row1 3, row 2 gives headerRow 5; it reads the current
     * bounds, so the location must already be set.
     */
    public void setFirstHeaderRow(int row) {
        setHeaderRow(getBounds().getRow1() + row);
    }

    public void setRowPageCount(int count) {
        assignRowPageCount(count);
    }

    private void assignRowPageCount(int count) {
        rowPageCount = count;
    }

    public void setColumnPageCount(int count) {
        assignColumnPageCount(count);
    }

    private void assignColumnPageCount(int count) {
        colPageCount = count;
    }

    /**
     * Wraps the cache field whose index equals the current pivot field count, so with two fields
     * present cache field 2 is added.
     */
    public PivotField makeField() {

        final PivotField field = addPivotField(getCache().getField(getItemZoneCount()));

        return field;
    }

    /**
     * Registers the range on its sheet, queues an area rebuild, renumbers indexes, attaches each
     * pivot field and sets up the row and column layouts.
     */
    void attach() {

        getSheet().addPivotRange(this);
        requestRefresh(REFRESH_AREAS);

        final PivotCache cache = getCache();

        cache.resetFieldIndexes();
        updateLegacyIndexes();

        for (int i = 0; i < getItemZoneCount(); i++) {
            getPivotField(i).attach();
        }

        getRowArea().initLayout();
        getColumnArea().initLayout();
    }

    public boolean isDataOnRows() {
        return getActiveArea() == getRowArea();
    }

    public int getDataPosition() {
        return getDataPositionValue();
    }

    public boolean applyNumberFormats() {
        return isCacheIndexFlag();
    }

    public boolean applyBorderFormats() {
        return isBoundsFlag();
    }

    public boolean applyFontFormats() {
        return isBasicLocaleFlag();
    }

    public boolean applyPatternFormats() {
        return isCacheFlag();
    }

    public boolean applyAlignmentFormats() {
        return isBookFlag();
    }

    public boolean applyWidthHeightFormats() {
        return isAxisFlag();
    }

    public String getDataCaption() {
        return getDataField().getName().toString();
    }

    /**
     * No grand-total caption is kept, so this is always null.
     */
    public String getGrandTotalCaption() {
        return null;
    }

    public String getErrorCaption() {
        final BiffString errorCaption = getErrorCaptionRef();

        return errorCaption != null ? errorCaption.toString() : null;
    }

    public String getMissingCaption() {
        final BiffString missingCaption = getMissingCaptionRef();

        return missingCaption != null ? missingCaption.toString() : null;
    }

    public boolean useErrorCaption() {
        return isItemIndexCountFlag();
    }

    public boolean useMissingCaption() {
        return isLayoutInfoFlag();
    }

    public String getPageStyle() {
        final BiffString pageStyle = getPageStyleRef();

        return pageStyle != null ? pageStyle.toString() : null;
    }

    public String getPivotRangeStyle() {
        final BiffString pivotRangeStyle = getPivotRangeStyleRef();

        return pivotRangeStyle != null ? pivotRangeStyle.toString() : null;
    }


    public String getVacatedStyle() {
        final BiffString vacatedStyle = getVacatedStyleRef();

        return vacatedStyle != null ? vacatedStyle.toString() : null;
    }

    public String getTag() {
        final BiffString tagName = getTagRef();

        return tagName != null ? tagName.toString() : null;
    }

    /**
     * Returns the cache's own index.
     */
    int getCacheCount() {
        return getCache().getIndex();
    }

    public boolean showItems() {
        return isCellFlag();
    }

    public boolean wantShowMultipleLabel() {
        return true;
    }

    public boolean showDataDropDown() {
        return true;
    }

    public boolean showDrill() {
        return showDrillFlag;
    }

    public boolean printDrill() {
        return false;
    }

    public boolean showMemberPropertyTips() {
        return showMemberTips;
    }

    public boolean showDataTips() {
        return showDataTipsFlag;
    }

    public boolean isDrillingEnabled() {
        return isDrillingEnabledFlag();
    }

    public boolean areFieldPropertiesEnabled() {
        return true;
    }

    public boolean useAutoFormatting() {
        return isAutoFormatOn();
    }

    public boolean pageOverThenDown() {
        return isPageOverThenDownFlag();
    }

    public boolean subtotalHiddenItems() {
        return isLegacyNewIndexFlag();
    }

    public boolean wantRowGrandTotals() {
        return hasRowGrandTotal();
    }

    public boolean wantColumnGrandTotals() {
        return hasColumnGrandTotal();
    }

    public boolean wantFieldPrintTitles() {
        return getAutoFormatSettings().hasFieldPrintTitles();
    }

    public boolean wantItemPrintTitles() {
        return getAutoFormatSettings().hasItemPrintTitles();
    }

    public boolean wantMergedItems() {
        return isIndexFlag();
    }

    public boolean showDropZones() {
        return true;
    }

    public int getCreatedVersion() {
        return getCache().getCreatedVersion();
    }

    public int getIndentLevel() {
        return 0;
    }

    public boolean showEmptyRow() {
        return false;
    }

    public boolean showEmptyColumn() {
        return false;
    }

    public boolean showHeaders() {
        return showHeadersFlag;
    }

    public boolean wantCompact() {
        return compactFlag;
    }

    public boolean wantOutline() {
        return outlineFlag;
    }

    public boolean wantOutlineData() {
        return outlineDataFlag;
    }

    public boolean wantCompactData() {
        return compactDataFlag;
    }

    public boolean isPublished() {
        return publishedFlag;
    }

    public boolean wantInGridDropZones() {
        return inGridDropZones;
    }

    public boolean wantImmersiveUI() {
        return true;
    }

    public boolean allowMultipleFieldFilters() {
        return allowMultipleFilters;
    }

    public int getChartFormat() {
        return chartFormat;
    }

    public String getRowHeaderCaption() {
        return rowHeaderCaption;
    }

    public String getColumnHeaderCaption() {
        return columnHeaderCaption;
    }

    public boolean isFieldListSortAscending() {
        return fieldListSortAscending;
    }

    public boolean allowCustomSorting() {
        return true;
    }


    public CellRange2 getLocation() {
        return getBounds();
    }

    public int getRowPageCount() {
        return getRowPageCountValue();
    }

    public int getColumnPageCount() {
        return getColumnPageCountValue();
    }

    public PivotArea makePivotArea() {
        return new RWPivotAreaImpl(null);
    }

    /**
     * Describes a format area: with no rule (standalone) the values live in its own fields, with a
     * rule they are read from and mostly written to that rule; setField, setFieldPosition and
     * setCollapsedLevelsAreSubtotals are ignored on a rule-backed area and setType throws.
     */
    private class RWPivotAreaImpl implements PivotArea {

        private final FormatRule formatRule;
        private int fieldIndex;
        private int typeValue;
        private boolean dataOnlyValue;
        private boolean labelOnly;
        private boolean rowGrandTotalValue;
        private boolean columnGrandTotalValue;
        private int axisValue;
        /**
         * References added through addReference; a rule-backed area reads them back from the
         * rule's filters instead.
         */
        private ArrayList references = new ArrayList();
        private int fieldPositionValue;
        private CellRange2 offsetValue;
        private boolean outlineValue;
        private boolean collapsedValue;

        public void setField(int value) {

            if (isStandalone()) {
                fieldIndex = value;
            }
        }

        public int getField() {
            if (isStandalone()) {
                return fieldIndex;
            } else {
                return formatRule.getExtraFieldIndex();
            }
        }

        public void setFieldPosition(int value) {
            if (isStandalone()) {
                fieldPositionValue = value;
            }
        }

        public int getFieldPosition() {
            if (isStandalone()) {
                return (fieldPositionValue);
            } else {
                return formatRule.getExtraFieldPos();
            }
        }

        public void setType(int value) {
            if (isStandalone()) {
                typeValue = value;
            } else {
                // The type of a rule-backed area cannot be changed.
                throw new UnsupportedOperationException();
            }
        }

        public int getType() {
            if (isStandalone()) {
                return (typeValue);
            } else {
                return formatRule.getType();
            }

        }

        public void setIsDataOnly(boolean bFlag) {
            if (isStandalone()) {
                dataOnlyValue = bFlag;
            } else {

                formatRule.setNoHeader(bFlag);
            }
        }

        public boolean isDataOnly() {
            if (isStandalone()) {
                return dataOnlyValue;
            } else {
                return formatRule.isNoHeader();

            }
        }

        public void setIsLabelOnly(boolean bFlag) {
            if (isStandalone()) {
                labelOnly = bFlag;
            } else {

                formatRule.setNoData(bFlag);
            }

        }

        public boolean isLabelOnly() {
            if (isStandalone()) {
                return labelOnly;
            } else {
                return formatRule.isNoData();
            }
        }

        public void setIsRowGrandTotal(boolean bFlag) {
            if (isStandalone()) {
                rowGrandTotalValue = bFlag;
            } else {

                formatRule.setRowGrandTotal(bFlag);
            }
        }

        public boolean isRowGrandTotal() {
            if (isStandalone()) {

                return rowGrandTotalValue;
            } else {
                return formatRule.isRowGrandTotal();
            }
        }

        public void setIsColumnGrandTotal(boolean bFlag) {
            if (isStandalone()) {

                columnGrandTotalValue = bFlag;
            } else {

                formatRule.setColumnGrandTotal(bFlag);
            }
        }

        public boolean isColumnGrandTotal() {
            if (isStandalone()) {
                return columnGrandTotalValue;
            } else {
                return formatRule.isColumnGrandTotal();
            }
        }

        /**
         * Only false is accepted, and isCacheIndex always reports false.
         */
        public void setIsCacheIndex(boolean b) {
            assert !b;
        }

        public boolean isCacheIndex() {
            return false;
        }

        public void setIsOutline(boolean bFlag) {
            if (isStandalone()) {
                outlineValue = bFlag;
            } else {
                formatRule.setIndentedHeading(bFlag);
            }
        }

        public boolean isOutline() {
            if (isStandalone()) {
                return outlineValue;
            } else {
                return formatRule.isIndentedHeading();

            }
        }

        public void setOffset(CellRange2 offset) {
            if (isStandalone()) {
                offsetValue = offset;
            } else {

                // Offsets are kept only for standalone areas; getOffset gives null for a
                // rule-backed one.
                assert false : "not supported for writing at this time";
            }
        }

        public CellRange2 getOffset() {
            if (isStandalone()) {
                return offsetValue;
            }

            return null;
        }

        public void setCollapsedLevelsAreSubtotals(boolean bFlag) {
            if (isStandalone()) {
                collapsedValue = bFlag;
            }

        }

        public boolean collapsedLevelsAreSubtotals() {
            if (isStandalone()) {
                return collapsedValue;
            } else {
                return formatRule.m_bCollapsedLevelsAreSubtotals;
            }
        }

        public void setAxis(int value) {
            if (isStandalone()) {
                axisValue = value;
            } else {

                formatRule.setAxis(value);
            }
        }

        public int getAxis() {
            if (isStandalone()) {
                return (axisValue);
            } else {
                return (formatRule.getAxis());
            }
        }

        public int getReferenceCount() {
            // Standalone counts its list; rule-backed counts the rule's filters.
            int ret = 0;
            if (isStandalone()) {
                ret = references.size();
            } else {
                return formatRule.getFilterCount();
            }

            return ret;
        }

        public PivotReference addReference(int field, boolean selected) {

            // A rule-backed area gets an item filter that the reference's items go into.
            if (!isStandalone()) {
                // A rule-backed area also gets a new item filter on the rule's field, which later
                // reads through getReference use.
                ItemFilter itemFilter = new ItemFilter(formatRule, formatRule.getField(), selected);
                itemFilter.setApplyFlags(1);
                formatRule.addFilter(itemFilter);
            }
            RWReferenceImpl reference = new RWReferenceImpl(field, selected);
            references.add(reference);

            return reference;
        }

        public PivotReference getReference(int index) {

            Object obj;
            if (isStandalone()) {
                obj = references.get(index);
            } else {
                // Builds a fresh wrapper over the rule's filter at that index rather than reading
                // the list.
                obj = new RWReferenceImpl(index, true);
            }

            return (PivotReference)obj;

        }

        // True when the area is not backed by a format rule.
        private boolean isStandalone() {
            return formatRule == null;
        }

        public RWPivotAreaImpl(FormatRule rule) {

            formatRule = rule;

        }

        /**
         * In a rule-backed area fieldIndex is the filter's position in the rule and getField
         * reports the pivot index of that filter's field; standalone, it is the index the
         * reference was made with.
         */
        private class RWReferenceImpl implements PivotReference {

            private int fieldIndex;
            private boolean selected;
            private int fieldIndexInPivot;
            private int applyFlags;
            private ItemFilter    filter;
            private int itemIndexCount;
            final private ArrayList cacheIndexes = new ArrayList();

            public int getField() {
                if (isStandalone()) {
                    return fieldIndex;
                } else {
                    return fieldIndexInPivot;
                }
            }

            /**
             * Ignored for rule-backed areas, whose count comes from the filter's items.
             */
            public void setItemIndexCount(int value) {

                if (isStandalone()) {
                    itemIndexCount = value;
                }
            }

            public int getItemIndexCount() {
                if (isStandalone()) {
                    return itemIndexCount;
                } else {
                    return getFilterRef().getItemCount();

                }
            }

            public boolean isSelected() {
                return selected;
            }

            /**
             * Standalone indexes are kept in call order; after setCacheIndex(4) and
             * setCacheIndex(7), getCacheIndex(1) gives 7 and getCacheIndex(2) gives 0.
             */
            public void setCacheIndex(int index) {
                if (isStandalone()) {

                    cacheIndexes.add(new Integer(index));
                }
            }

            public int getCacheIndex(int nObjectIndex) {
                int result = 0;

                if (isStandalone()) {

                    final int size = cacheIndexes.size();
                    if (size > 0 &&
                        nObjectIndex < size) {
                        final Integer i = (Integer)cacheIndexes.get(nObjectIndex);
                        result = i;
                    }
                } else {

                    final ItemFilter itemFilter = getFilterRef();
                    result = itemFilter.getItem(nObjectIndex).getLegacyNewIndex();
                }

                return result;
            }

            public void setApplyFlags(int value) {
                applyFlags = value;
            }

            public int getApplyFlags() {
                return applyFlags;
            }

            private ItemFilter getFilterRef() {

                if (isStandalone()) {

                    return filter;
                } else {
                    // The rule's filter at this reference's position.
                    return (ItemFilter)formatRule.getFilter(fieldIndex);
                }

            }

            public RWReferenceImpl(int field, boolean selected) {
                this.fieldIndex = field;
                this.selected = selected;

                if (!isStandalone()) {

                    // For a rule-backed area the selection, apply flags and pivot field index come
                    // from the filter, overriding the values passed in.
                    final ItemFilter itemFilter = getFilterRef();

                    this.selected = itemFilter.isSelected();
                    applyFlags = itemFilter.getApplyFlags();
                    fieldIndexInPivot = findFieldIndex(itemFilter.getAbstractField());
                }
            }
        }

    }

    /**
     * A new wrapper on each call; it holds no state beyond the outer range.
     */
    public RWPivotRangeImpl getRWPivotRangeImpl() {
        return new RWPivotRangeImpl();
    }

    public class RWPivotRangeImpl {

        public void setAutoFormat(int id) {

            // True when the id has every bit of 21 set, which stores 21; otherwise the low byte
            // plus one is stored, so id 3 stores 4.
            if ((id & 0x15) == 21) {
                getAutoFormatSettings().setAutoFormat((short) 21);
            } else {
                getAutoFormatSettings().setAutoFormat((short)((id & 0xff) + 1));
            }
        }

        /**
         * -1 when auto-format is off or classic; otherwise the stored format, less one unless
         * built in, so a stored 5 that is not built in gives 4.
         */
        public int getAutoFormat() {
            if (isAutoFormatOn() && !getAutoFormatSettings().isClassic()) {
                return getAutoFormatSettings().getFormat() - (getAutoFormatSettings().isBuiltIn() ? 0 : 1);
            }
            return -1;
        }

    }

    /**
     * Builds a rule from the area's flags and positions, turns each reference into an item filter
     * on the data field (index -2) or the named pivot field with the referenced items, attaches
     * the differential format as pivot FormatData and adds the rule to formatRules.
     */
    public void createFormatRule(CellFormatRecord differentialFormat, PivotArea areadef) throws PivotException {

        int fieldPosition = areadef.getFieldPosition();
        int fieldValue = areadef.getField();

        FormatRule rule = FormatRule.createRule(areadef, this, fieldPosition, false, null);
        rule.setNoData(areadef.isLabelOnly());
        rule.setNoHeader(areadef.isDataOnly());
        rule.setIndentedHeading(areadef.isOutline());
        rule.setRowGrandTotal(areadef.isRowGrandTotal());
        rule.setColumnGrandTotal(areadef.isColumnGrandTotal());
        rule.setAxis(areadef.getAxis());
        rule.setExtraFieldPos(fieldPosition);
        rule.setExtraFieldIndex(fieldValue);
        rule.m_bCollapsedLevelsAreSubtotals = areadef.collapsedLevelsAreSubtotals();


        for (int i = 0; i < areadef.getReferenceCount(); i++) {
            PivotReference reference = areadef.getReference(i);
            int field = reference.getField();

            if (field == -2) {
                DataFieldList.DataField datafield = getDataField();

                ItemFilter filter = createItemFilter(rule, reference, datafield);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(datafield.itemAt(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            } else {
                final PivotField pf = this.getPivotField(field);
                ItemFilter filter = createItemFilter(rule, reference, pf);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(pf.getItem(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            }
        }

        FormatData data = new FormatData(this);
        data.setDifferentialFormat(differentialFormat);
        data.setPivot(true);
        data.setRule(rule);
        rule.setData(data);
        addFormatRule(rule);

    }

    private ItemFilter createItemFilter(FormatRule rule, PivotReference ref, FieldRef datafield) {

        ItemFilter filter = new ItemFilter(rule, datafield, ref.isSelected());
        filter.setApplyFlags(ref.getApplyFlags());

        return filter;
    }

    public PivotArea getPivotArea(int index) {

        // Cache-based rules cannot be wrapped as areas and end in an AssertionError.
        FormatRule rule = getFormatRule(index);
        if (rule.isCacheBased()) {
            throw new AssertionError();
        }

        return new RWPivotAreaImpl(rule);
    }

    /**
     * Builds a rule from a standalone area that has only its type set; without a format a
     * bold-font one is used, and only the flags below are copied onto the rule.
     */
    public void createFormatRule(CellFormatRecord differentialFormat, int type) throws XmlParseException {

        PivotArea areadef = new RWPivotAreaImpl(null);

        areadef.setType(type);
        if (differentialFormat == null) {
            differentialFormat = new CellFormatRecord(null);
            differentialFormat.setIsFontDefined(true);
            differentialFormat.setIsFontBold(true);
        }

        FormatRule rule = FormatRule.createRule(areadef, this, areadef.getFieldPosition(),
            false, null);

        rule.setNoData(areadef.isLabelOnly());
        rule.setNoHeader(areadef.isDataOnly());
        rule.setRowGrandTotal(areadef.isRowGrandTotal());
        rule.setColumnGrandTotal(areadef.isColumnGrandTotal());
        rule.setAxis(areadef.getAxis());

        for (int i = 0; i < areadef.getReferenceCount(); i++) {
            PivotReference reference = areadef.getReference(i);
            int field = reference.getField();

            if (field == -2) {
                DataFieldList.DataField datafield = getDataField();

                ItemFilter filter = createItemFilter(rule, reference, datafield);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(datafield.itemAt(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            } else {
                final PivotField pf = this.getPivotField(field);
                ItemFilter filter = createItemFilter(rule, reference, pf);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(pf.getItem(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            }
        }

        FormatData data = new FormatData(this);

        data.setDifferentialFormat(differentialFormat);
        data.setPivot(true);
        data.setRule(rule);
        rule.setData(data);
        addFormatRule(rule);
    }


    /**
     * Adds a conditional format over the data area to the sheet and a matching format rule.
     */
    public void createConditionalFormatRule(CellFormatRecord dxf, int topn, int axis) throws XmlParseException {
        // A data-only area of type 1, counting collapsed levels as subtotals when axis is 2, with
        // one data-field reference whose single item index is topn.
        PivotArea areadef = new RWPivotAreaImpl(null);

        areadef.setType(1);
        areadef.setIsDataOnly(true);
        if( axis==2 )
            areadef.setCollapsedLevelsAreSubtotals(true);

        PivotReference preference = areadef.addReference(-2,false);
        preference.setItemIndexCount(1);
        preference.setCacheIndex(topn);

        AxisFieldList rows = getRowArea();
        AxisFieldList columns = getColumnArea();

        // row header highlight.

        int row_doffset = 0;
        // Row fields shown in outline form in an outline row layout are marked outline and each
        // adds one row to the step; columns only count theirs.
        int col_doffset = 0;
        {
            int size = rows.getFieldCount2();
            for (int i = 0; i < size; i++) {
                final FieldRef pivotField = rows.getField2(i);
                if (pivotField==null || !(pivotField instanceof PivotField)) continue;
                if (((PivotField)pivotField).wantOutline() && rows.isOutlineLayout()) {
                    ((PivotField) pivotField).setIsOutline(true);
                    row_doffset++;
                }
            }
        }

        // column header highlight.
        {
            int size = columns.getFieldCount2();
            for (int i = 0; i < size; i++) {
                final FieldRef pivotField = columns.getField2(i);
                if (pivotField==null || !(pivotField instanceof PivotField)) continue;
                if (((PivotField)pivotField).wantOutline() && columns.isOutlineLayout()) {
                    col_doffset++;
                }
            }
        }

        // Axis 2 also references the first row and the first column field, with no items.
        if( axis == 2 ){
            final FieldRef f0 = rows.getField2(0);
            if( f0!=null )
                areadef.addReference(f0.getIndex(),false).setItemIndexCount(0);
            final FieldRef f1 = columns.getField2(0);
            if( f1!=null )
                areadef.addReference(f1.getIndex(),false).setItemIndexCount(0);
        }

        final DataFieldList dataArea = getDataArea();
        final int dfcount = dataArea.getValueCount();

        // Values run down the rows when the row area is the active one.
        boolean isDataDirectionVertical =  applyFlags==1;

        if (dxf == null) {
            dxf = new SheetScope(getSheet());
            dxf.setIsFontDefined(true);
            dxf.setIsFontBold(true);
        }

        SheetScope scope = (SheetScope)dxf;

        CellRange2[] condFmtrange;
        int data_left,data_right;
        CellRange2 pivotLoc = bounds;

        // As named here, data_left is the first data row and data_right the first data column.
        data_left= dataRow;
        data_right = dataCol;


        int right1 = pivotLoc.getRow2();
        int right2 = pivotLoc.getCol2();
        // Axis 2 leaves out the grand-total row and column when present.
        if( axis==2 ){
            if( rowGrandTotal )
                right1--;
            if( columnGrandTotal )
                right2--;
        }


        final java.util.List listRanges = new ArrayList();

        // With several values each block gets one strip offset by topn; vertically the step is
        // dfcount + row_doffset + 1, so dataRow 5, two values, topn 1 and last row 12 give rows 6,
        // 9 and 12; horizontally the step has no extra 1.
        if( dfcount>1 ){
            int itemOffset = topn;
            if( isDataDirectionVertical ) {
                int shift = itemOffset + row_doffset;
                for( int diffC = data_left; diffC<right1; diffC = diffC + dfcount + row_doffset, diffC++ ){
                    listRanges.add(new CellRange2(diffC + shift, data_right,
                                                  diffC + shift, right2));
                }
            }else{
                int shift = itemOffset + col_doffset;
                for( int diffC1 = data_right; diffC1<right2; diffC1 = diffC1 + dfcount + col_doffset ){
                    listRanges.add(new CellRange2(data_left, diffC1 + shift,
                                                  right1, diffC1 + shift));
                }
            }
        }else{
            // A single value covers the whole data block as one range.
            listRanges.add(new CellRange2(data_left, data_right,
                                          right1, right2));
        }

        condFmtrange = (CellRange2[]) listRanges.toArray(new CellRange2[0]);

        final DrawingContext context = getSheet();

        // The conditional format goes onto the sheet over those ranges, and the first range's
        // format info is marked as belonging to a pivot.
        context.setConditionalFormats(new SheetScope[]{scope},
                                      condFmtrange);

        context.getConditionalFormatInfo(condFmtrange[0]).m_bPivot = true;

        int fieldPosition = areadef.getFieldPosition();
        int fieldValue = areadef.getField();

        FormatRule rule = FormatRule.createRule(areadef, this, fieldPosition, false, null);
        rule.setNoData(areadef.isLabelOnly());
        rule.setNoHeader(areadef.isDataOnly());
        rule.setRowGrandTotal(areadef.isRowGrandTotal());
        rule.setColumnGrandTotal(areadef.isColumnGrandTotal());
        rule.setAxis(areadef.getAxis());
        rule.setExtraFieldPos(fieldPosition);
        rule.setExtraFieldIndex(fieldValue);
        rule.m_bCollapsedLevelsAreSubtotals = areadef.collapsedLevelsAreSubtotals();

        for (int i = 0; i < areadef.getReferenceCount(); i++) {
            PivotReference reference = areadef.getReference(i);
            int field = reference.getField();

            if (field == -2) {
                DataFieldList.DataField datafield = getDataField();

                ItemFilter filter = createItemFilter(rule, reference, datafield);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(datafield.itemAt(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            } else {
                final PivotField pf = this.getPivotField(field);
                ItemFilter filter = createItemFilter(rule, reference, pf);

                for (int cacheIndex = 0; cacheIndex < reference.getItemIndexCount(); cacheIndex++) {
                    filter.addItem(pf.getItem(reference.getCacheIndex(cacheIndex)));
                }

                rule.addFilter(filter);
            }
        }

        FormatData data = new FormatData(this);

        data.setDifferentialFormat(dxf);
        data.setPivot(true);
        data.setRule(rule);
        rule.setData(data);

        if(data!=null){
                // Priority 1 and no top-N type; scope becomes data for axis 1 and field for axis
                // 2, any other axis leaving it unchanged.
                data.m_priority = 1;

                if(axis == 1)
                    data.m_scope = PivotScope.data;
                else if(axis == 2)
                    data.m_scope = PivotScope.field;

                data.m_type = PivotTopNType.none;

        }
        addFormatRule(rule);
    }

    /**
     * Public handle on the range: each method takes the book lock and gives it back before
     * returning, and on the failure paths shown it is given back before the exception leaves.
     */
    public class API implements PivotTable {

        public final void getLock() {
            getPivotRangeImpl().lockBook();
        }

        public final void releaseLock() {
            getPivotRangeImpl().unlockBook();
        }

        /**
         * Runs under the caller's lock: checkValid releases it before throwing, a failed add
         * releases and rethrows, and on success the caller releases.
         */
        private PivotFieldApi createCalculatedField(String name, String formulaText,
            LocaleFormatSpec format) throws XmlParseException {
            getPivotRangeImpl().checkValid();

            final PivotValidation checker = PivotValidation.begin(getPivotGroup(), PivotRangeImpl.this.getBook());
            PivotField field;
            try {
                field = PivotRangeImpl.this.addCalculatedField(new BiffString(name), new BiffString(formulaText), format);
            } catch (XmlParseException e) {
                releaseLock();
                throw e;
            }

            checker.check();

            PivotFieldApi api = field.getFieldAPI();

            checker.finish();

            return api;
        }

        public PivotFieldApi addCalculatedField(String name, String formulaText) throws XmlParseException {
            getLock();

            // Uses the basic locale info for 536870912, while the Local variant uses the default
            // basic locale info.
            PivotFieldApi api = createCalculatedField(name, formulaText, getEngineContext().getBasicLocaleInfo(536870912));

            releaseLock();

            return api;
        }

        public PivotFieldApi addCalculatedFieldLocal(String name, String formulaText) throws XmlParseException {
            getLock();

            PivotFieldApi api = createCalculatedField(name, formulaText, getEngineContext().getBasicLocaleInfo());

            releaseLock();

            return api;
        }

        /**
         * Does the same check as checkIsValidPivotRange.
         */
        public void checkCanAddCalculatedField() throws PivotRangeError {
            getLock();

            getPivotRangeImpl().checkValid();

            releaseLock();

        }

        public void checkIsValidPivotRange() throws PivotRangeError {
            getLock();

            getPivotRangeImpl().checkValid();

            releaseLock();
        }

        public void deleteCalculatedField(String name) throws XmlParseException {
            getLock();
            getPivotRangeImpl().checkValid();

            PivotField field = PivotRangeImpl.this.findFieldByName(name);

            // Only calculated fields can be deleted; anything else releases the lock and throws
            // eGeneric.
            if (field != null && field.isCalculated()) {
                PivotValidation checker = PivotValidation.begin(getPivotGroup(), PivotRangeImpl.this.getBook());

                tempName.init(name);
                PivotRangeImpl.this.removeCalculatedField(tempName);

                checker.check();
                checker.finish();
            } else {
                releaseLock();
                throw new PivotApiException(PivotApiException.eGeneric);
            }

            releaseLock();
        }

        public AreaAPI getArea(EArea area) {
            getLock();

            // Area values 1 to 4 pick row, column, page and data.
            AreaAPI result = getPivotRangeImpl().getArea(area.getValue()).getAPI();

            releaseLock();

            return result;
        }

        protected API() {
        }

        public BookHandle getBook() {
            getLock();

            BookHandle book = getPivotRangeImpl().getBook();

            releaseLock();

            return book;
        }

        public SheetRangeHandle getBounds() {
            getLock();

            // A new sheet-group wrapper around the current bounds on each call.
            SheetRangeHandle result = new SheetGroup(getSheet(), PivotRangeImpl.this.getBounds()).getRangeAPI();

            releaseLock();

            return result;

        }

        public int getCalculatedFieldCount() {
            getLock();

            int c = getPivotRangeImpl().countCalculatedFields();

            releaseLock();

            return c;
        }

        public PivotFieldApi getCalculatedField(int index) {
            getLock();

            // index counts calculated fields only.
            if (index < 0 || index >= getCalculatedFieldCount()) {
                releaseLock();
                throw new IndexOutOfBoundsException();
            } else {
                PivotFieldApi api = getPivotRangeImpl().getCalculatedField(index).getFieldAPI();

                releaseLock();
                return api;
            }
        }

        public int getFieldCount() {
            getLock();

            int c = getPivotRangeImpl().getItemZoneCount();

            releaseLock();

            return c;
        }

        public PivotFieldApi getDataField() {
            getLock();

            PivotFieldApi api = getPivotRangeImpl().getDataField().getFieldAPI();

            releaseLock();

            return api;
        }

        public PivotFieldApi getField(int index) {
            getLock();

            if (index < 0 || index >= getFieldCount()) {
                releaseLock();
                throw new IndexOutOfBoundsException();
            } else {
                PivotFieldApi pivotField = getPivotRangeImpl().getPivotField(index).getFieldAPI();

                releaseLock();

                return pivotField;
            }
        }

        public PivotFieldApi getField(String name) {
            getLock();
            PivotField field = PivotRangeImpl.this.findFieldByName(name);
            PivotFieldApi api = field != null ? field.getFieldAPI() : null;
            releaseLock();
            return api;
        }

        public String getName() {
            getLock();
            String name = getPivotRangeImpl().getName().toString();
            releaseLock();
            return name;
        }

        public final PivotRangeImpl getPivotRangeImpl() {
            return PivotRangeImpl.this;
        }

        public boolean isDrillDownEnabled() {
            getLock();
            boolean isDrillingEnabled = getPivotRangeImpl().isDrillingEnabledFlag();
            releaseLock();

            return isDrillingEnabled;
        }

        /**
         * Refreshes the cache source under pivot-group validation, releasing the lock before
         * rethrowing a failure.
         */
        public void refresh() throws XmlParseException {
            getLock();

            PivotValidation checker = PivotValidation.begin(getPivotGroup(), PivotRangeImpl.this.getBook());

            try {
                refreshCache();
                checker.check();
            } catch (XmlParseException e) {
                releaseLock();
                throw e;
            }
            checker.finish();

            releaseLock();
        }

        public String getFormula(int nObjectIndex) throws PivotApiException {
            getLock();

            // The index is checked here; the Local variant passes it to the cache unchecked.
            if (nObjectIndex < 0 || nObjectIndex >= getFormulaCount()) {
                releaseLock();
                throw new PivotApiException(PivotApiException.eGeneric);
            }

            String temp = getFormulaText(nObjectIndex, getEngineContext().getBasicLocaleInfo(536870912)).toString();

            releaseLock();
            return temp;
        }

        public String getFormulaLocal(int nObjectIndex) {
            getLock();
            String temp = getFormulaText(nObjectIndex, getEngineContext().getBasicLocaleInfo()).toString();
            releaseLock();

            return temp;
        }

        public int getFormulaCount() {
            getLock();
            int count = getCache().getRuleCount();
            releaseLock();

            return count;
        }

        public String getFormulaName(int nObjectIndex) {
            getLock();
            String temp = PivotRangeImpl.this.getFormulaName(nObjectIndex).toString();

            releaseLock();
            return temp;
        }

        public void deleteFormula(int index, boolean testResolution) throws XmlParseException {
            getLock();
            getPivotRangeImpl().checkValid();

            NameSource nameSource = PivotRangeImpl.this.takeNameSource((NameSource)null);
            // With testResolution false the validation runs without the pivot group.
            PivotValidation checker =
                PivotValidation.begin(testResolution ? getPivotGroup() : null, PivotRangeImpl.this.getBook());

            getCache().removeRule(index, nameSource);

            checker.check();
            checker.finish();
            PivotRangeImpl.this.releaseNameSource(nameSource);
            releaseLock();
        }

        public void deleteFormula(int index) throws XmlParseException {
            deleteFormula(index, true);
        }

        public void moveFormula(int source, int target, boolean testResolution) throws XmlParseException {
            getLock();
            getPivotRangeImpl().checkValid();

            if (source < 0 || source >= getFormulaCount()) {
                releaseLock();
                throw new PivotApiException(PivotApiException.eGeneric);
            }

            if (target < 0 || target >= getFormulaCount()) {
                releaseLock();
                throw new PivotApiException(PivotApiException.eGeneric);
            }

            // Moving a formula onto itself returns at once.
            if (source == target) {
                releaseLock();
                return;
            }

            PivotValidation checker =
                PivotValidation.begin(testResolution ? getPivotGroup() : null, PivotRangeImpl.this.getBook());

            getCache().moveRule(target, source);

            checker.check();
            checker.finish();
            releaseLock();
        }

        public void moveFormula(int source, int target) throws XmlParseException {
            moveFormula(source, target, true);
        }

        public NamedSheet listFormulas() throws XmlParseException {
            getLock();

            NamedSheet api = getPivotRangeImpl().listFormulas();
            releaseLock();

            return api;
        }

        public EAutoFormat getAutoFormat() {
            getLock();
            EAutoFormat format;

            // Stored formats 1 to 10 map to reports, 11 to 20 to tables, 21 to none, and any other
            // value to classic.
            switch (getAutoFormatSettings().getFormat()) {
                case 1:
                    format = EAutoFormat.eReport1;
                    break;

                case 2:
                    format = EAutoFormat.eReport2;
                    break;

                case 3:
                    format = EAutoFormat.eReport3;
                    break;

                case 4:
                    format = EAutoFormat.eReport4;
                    break;

                case 5:
                    format = EAutoFormat.eReport5;
                    break;

                case 6:
                    format = EAutoFormat.eReport6;
                    break;

                case 7:
                    format = EAutoFormat.eReport7;
                    break;

                case 8:
                    format = EAutoFormat.eReport8;
                    break;

                case 9:
                    format = EAutoFormat.eReport9;
                    break;

                case 10:
                    format = EAutoFormat.eReport10;
                    break;

                case 11:
                    format = EAutoFormat.eTable1;
                    break;

                case 12:
                    format = EAutoFormat.eTable2;
                    break;

                case 13:
                    format = EAutoFormat.eTable3;
                    break;

                case 14:
                    format = EAutoFormat.eTable4;
                    break;

                case 15:
                    format = EAutoFormat.eTable5;
                    break;

                case 16:
                    format = EAutoFormat.eTable6;
                    break;

                case 17:
                    format = EAutoFormat.eTable7;
                    break;

                case 18:
                    format = EAutoFormat.eTable8;
                    break;

                case 19:
                    format = EAutoFormat.eTable9;
                    break;

                case 20:
                    format = EAutoFormat.eTable10;
                    break;

                case 21:
                    format = EAutoFormat.eNone;
                    break;

                default:
                    format = EAutoFormat.eClassic;
                    break;
            }

            releaseLock();
            return format;
        }

        public void setAutoFormat(EAutoFormat format) throws XmlParseException {
            getLock();

            // The range itself is the validator here, so questions raised while applying reach the
            // pivot group through its on- handlers.
            PivotValidation checker = PivotValidation.begin(getPivotRangeImpl(), PivotRangeImpl.this.getBook());

            getPivotRangeImpl().setAutoFormat(format.getValue());

            checker.check();
            checker.finish();

            releaseLock();
        }

        public PivotTable applyDefinition(PivotDefinition definition) throws XmlParseException {
            getLock();

            PivotValidation checker = PivotValidation.begin(null, PivotRangeImpl.this.getBook());
            // The definition may return another range; the check and the returned handle use that
            // result.
            PivotRangeImpl result = getPivotRangeImpl().applyDefinition((PivotDefinitionImpl)definition);

            checker.check(result);
            PivotTable api = result.getAPI();
            checker.finish();
            releaseLock();
            return api;
        }

        public PivotDefinition getDefinition() {
            getLock();

            PivotDefinitionImpl definition =  getPivotRangeImpl().createDefinition();

            releaseLock();

            return definition;
        }
    }



    /**
     * Anchor over the body of the range; it guards edits there and passes entries on to the area
     * under the cell.
     */
    protected class BodyAnchor extends EditableAnchor {

        public PivotRangeImpl getPivotRange() {
            return PivotRangeImpl.this;
        }

        public AnchorInterface getClonedAnchor(CopyContext context) {
            return ((PivotRangeImpl)PivotRangeImpl.this.getDstCopy(context)).bodyAnchor;
        }

        public void checkLocked(int row1, int col1, int row2, int col2, boolean entry)
            throws PivotException {

            // Changes spanning several rows and several columns return at once; only single-row or
            // single-column changes starting inside the body are checked further, and refused
            // unless they are entries or an area allows them.
            if (row1 != row2 && col1 != col2) {
                return;
            }

            if (bodyAnchor.contains(row1, col1)) {

                // Entries are let through here; onEntry then handles them.
                if (entry) {
                    return;
                }

                if (getRowArea().allowsChange(row1, col1, row2, col2)) {
                    return;
                }
                if (getColumnArea().allowsChange(row1, col1, row2, col2)) {
                    return;
                }
                if (getDataArea().allowsChange(row1, col1, row2, col2)) {
                    return;
                }
                throw new PivotException(PivotException.ePartialChange);
            }
        }

        /**
         * Survives the cell clear that a rebuild performs.
         */
        public boolean diesWithCells(short what) {
            return !rebuilding && super.diesWithCells(what);
        }


        /**
         * An entry inside the body that lands in an area queues a full refresh and is handed to
         * that area; elsewhere it returns false.
         */
        public boolean onEntry(int row, int col, CellData item, boolean bFlag) throws XmlParseException {

            boolean result = false;

            if (bodyAnchor.contains(row, col)) {
                final Separator area = findArea(row, col);
                if (area != null) {
                    requestFullRefresh();
                    result = area.handleEvent(row, col, item);
                }
            }

            return result;
        }

        /**
         * Shearing the body is always refused.
         */
        public void checkShear(AnchorInterface.Params params) throws SheetException {
            throw new PivotException(PivotException.ePartialChange);
        }


        /**
         * Reads the outer range's bounds, which must already exist when it is built.
         */
        protected BodyAnchor(DrawingContext drawing) {
            super(drawing,
                bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2(),
                AnchorInterface.ePivotRangeBody, 255);
        }

    }

    /**
     * Holds one Item slot per field, addressed by field index; values is a typed view of the array
     * the base class sets, and getValue reads it without a bounds check.
     */
    protected static class CacheRecord extends ObjectList {

        @Override
        public ContextInstance newInstance(CopyContext context) {
            return new CacheRecord();
        }

        @Override
        protected void setArray(Object[] values) {
            super.setArray(values);
            this.values = (Item[])values;
        }

        protected Item getValue(int field) {
            return values[field];
        }

        private Item[] values;

        protected CacheRecord() {
            super(classRef != null ? classRef : (classRef = loadClass("app.pivot.Item")));
        }

    }

    /**
     * Anchor over the whole range including page fields; it copies, moves and deletes the range
     * with its cells and carries the body anchor along.
     */
    public class Anchor extends EditableAnchor {
        private boolean inUpdate = false;

        /**
         * Clones the outer range, registers the clone on its sheet and returns the clone's anchor.
         */
        @Override
        protected CopyTarget newInstanceBase(CopyContext context) {
            SheetCopyContext copyContext = (SheetCopyContext)context;

            final PivotRangeImpl range = (PivotRangeImpl)PivotRangeImpl.this.clone(copyContext);

            range.getSheet().addPivotRange(range);
            return range.rangeAnchor;
        }

        public boolean copiesWithCells(short what) {
            return what == 7;
        }

        /**
         * Dies when the cleared kind includes bit 4, except during a rebuild.
         */
        public boolean diesWithCells(short what) {
            return !rebuilding && (what & 4) != 0;
        }

        /**
         * Type 0 passes only when what is 4, type 2 passes when what is 1, and otherwise types 2
         * and 1 pass only during a rebuild; other types pass.
         */
        public void checkPartialChange(AnchorInterface.Params params) throws PivotException {
            switch (params.getType()) {
                case 0:
                    if (params.getWhat() != 4) {
                        throw new PivotException(PivotException.ePartialChange);
                    }
                    break;

                case 2:
                    if (params.getWhat() == 1) {
                        break;
                    }
                    // Falls through.

                case 1:
                    if (!rebuilding) {

                        throw new PivotException(PivotException.ePartialChange);
                    }
                    break;
            }
        }

        public void checkShear(AnchorInterface.Params params) throws SheetException {
            throw new PivotException(PivotException.ePartialChange);
        }

        public PivotRangeImpl getPivotRange() {
            return PivotRangeImpl.this;
        }

        /**
         * Follows a sheet move of the anchor: bounds shifts by the anchor's top-left change,
         * keeping the page rows above it, and a relayout is queued. With two page rows, row1 5 and
         * col1 1, moving the anchor to row 10 and column 4 shifts rows by 8 and columns by 3.
         */
        @Override
        protected void onBoundsChanged() {

            if (disposing) {
                return;
            }

            inUpdate = true;

            final int rowPages = getRowPageCountValue();
            final CellRange2 range = scratchRange;

            range.copy(PivotRangeImpl.this.getBounds());
            range.add(getRow1() + (rowPages != 0 ? rowPages + 1 : 0) - range.getRow1(),
                getCol1() - range.getCol1());
            PivotRangeImpl.this.setBounds(range);
            PivotRangeImpl.this.requestRefresh(REFRESH_LAYOUT);
            inUpdate = false;
        }

        /**
         * Deleting the anchor removes the range without clearing its cells.
         */
        @Override
        protected void onDeleted() {
            die(false);
        }

        /**
         * Moves the anchor, bounds, the body anchor and every page anchor together, so they stay
         * aligned.
         */
        public void offset(int row, int col) {

            super.offset(row, col); // Offset the anchor.

            bounds.add(row, col); // Offset the various parts of the range.

            bodyAnchor.offset(row, col);

            getPageArea().offset(row, col);// Adjust all the page anchors.
        }

        public AnchorInterface getClonedAnchor(CopyContext context) {
            SheetCopyContext copyContext = (SheetCopyContext)context;

            return ((PivotRangeImpl)PivotRangeImpl.this.getDstCopy(context)).rangeAnchor;
        }

        /**
         * The body anchor is removed before this one; insertAnchor below adds it after this one.
         */
        public void deleteAnchor(DrawingContext drawing, boolean delete) {

            bodyAnchor.deleteAnchor(drawing, delete);
            super.deleteAnchor(drawing, delete);
        }

        public void insertAnchor(DrawingContext drawing, boolean loop) {
            super.insertAnchor(drawing, loop);
            bodyAnchor.insertAnchor(drawing, loop);
        }


        /**
         * Built from the outer range's bounds as a whole-range anchor.
         */
        protected Anchor(DrawingContext sheet) {
            super(sheet,
                bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2(),
                AnchorInterface.ePivotRange,
                62);
        }
    }

}
