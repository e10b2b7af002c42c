/*
 * Holds a pivot cache: an ordered list of cache fields, the calculated fields defined over them,
 * the calculated-item rules, and a producer that supplies the source records. A refresh goes
 * through the CacheWriter calls. start() matches the incoming column names to existing fields and
 * moves them into column order, startRow() counts records, and the put methods add each value to
 * the field for its column through currentFields. done() then flushes and finishes values, groups
 * and items, and notifies the listeners. Listeners receive shared Event objects through
 * ListenerList. A copy is made by the copy constructor followed by copyFrom under a CopyStrategy.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyableBase;
import app.collation.CopyStrategy;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.DateTimeHelper;
import app.collation.EngineContext;
import app.collation.EventSource;
import app.collation.LocaleDefaults;
import app.collation.LocaleFormatSpec;
import app.collation.NameFormulaException;
import app.collation.ObserverList;
import app.collation.ContextInstance;
import app.collation.StringComparator;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.sheet.CacheWriter;
import app.sheet.CalcEngine;
import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.DrawingContext;
import app.biff.Formula;
import app.sheet.FormulaReference;
import app.sheet.Refreshable;
import app.sheet.SheetLookupException;
import app.sheet.Workbook;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Pivot cache for pivot tables.
 */
public class PivotCache extends CopyableBase implements PivotCacheDefinition, CacheWriter, EventSource  {
  /**
   * Created on the first putDateTime(int, double) call. Each conversion writes its calendar parts
   * into this object, and they are read straight back, so a conversion and the reads that follow
   * it must not interleave.
   */
  private DateTimeHelper dateHelper; /* reused by numberToDateTime() calls */
  private StringComparator stringComparator;
  /**
   * Fields in input column order for the refresh in progress. start() fills it, the aField
   * argument of every put method indexes it, and done() clears it, so put calls are only
   * meaningful between start and done.
   */
  private final PivotField2.Array currentFields = new PivotField2.Array();
  /**
   * Set by markDirty and cleared by endRefresh.
   */
  private boolean  refreshing;
  private boolean  autoRefresh;
  private boolean  locked;
  private boolean  hidden;
  private boolean  cleared;
  private boolean  cloned;
  private boolean  compactable;
  private final ListenerList listeners = new PivotCache.ListenerList();
  /**
   * updateCopyPending sets this when the cache has no fields, no source columns, or a row count
   * that differs from the one it is given. start() clears it, and isValid and isNotCopy read it.
   */
  private boolean  copyPending;
  /**
   * After start(), positions 0 to findCount-1 hold the fields of the input columns in column
   * order; grouping and calculated fields follow them.
   */
  private final PivotField2.Array fieldList = new PivotField2.Array();
  private final RuleList ruleList= new RuleList();
  private final CalcFields.Array calcFields= new CalcFields.Array();
  /**
   * 0 when the producer is a FormulaReference and 3 when it is a QueryPivotCache. getRef,
   * getDefinedName, getSheet, compare and getSourceKind all branch on it.
   */
  private short sourceType;
  private int rowCount;
  private int itemCount;
  /**
   * Number of input columns given to the last start(). done() and removeRule treat fields 0 to
   * findCount-1 as the source fields.
   */
  private int findCount;
  private BiffString refreshedBy;
  /**
   * A date serial number that refreshSource stamps after the producer has filled the cache.
   */
  private double refreshedDate;
  private QueryPivotCache queryCache;
  private final Workbook workbook;
  private Refreshable producer;
  /**
   * One shared event instance. notifyAll hands it to ListenerList.notifyListener, which calls
   * notify once for each registered listener.
   */
  private Event cacheChangedEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onCacheChanged(getCache());
    }
  };
  /**
   * All three versions start at 3, and refreshSource sets refreshedVersion back to 3 after each
   * refresh.
   */
  private int createdVersion = 3;
  private int refreshedVersion = 3;
  private int minRefreshableVersion = 3;
  public Boolean m_bBuildIn;
  /**
   * autoRefresh and compactable start true and the other flags start false. The producer stays
   * null until setProducer or the other constructor supplies one.
   */
  public PivotCache(Workbook workbook) {
    this.workbook = workbook;
    autoRefresh = true;
    locked = false;
    hidden = false;
    cleared = false;
    cloned = false;
    compactable = true;
  }
  /**
   * Assigns the producer directly instead of through setProducer, so queryCache stays null and the
   * source type is fixed at 0.
   */
  public PivotCache(Workbook workbook, FormulaReference producer) {
    this(workbook);
    sourceType = 0;
    this.producer = producer;
  }



  private String connectionId;
  public void setEnableRefresh(boolean enableRefresh) {

  }
  public void setRefreshedBy(String refreshedBy) {
    setRefreshedBy(new BiffString(refreshedBy));
  }
  public void setRefreshedDate(double refreshedDate) {
    setRefreshedDateValue(refreshedDate);
  }
  public void setCreatedVersion(int creatorVersion) {
    this.createdVersion = creatorVersion;
  }
  public void setRefreshedVersion(int refreshedVersion) {
    this.refreshedVersion = refreshedVersion;
  }
  public void setMinRefreshableVersion(int minRefreshableVersion) {
    this.minRefreshableVersion = minRefreshableVersion;
  }
  public void setRecordCount(int recordCount) {
    setRowCount(recordCount);
  }
  /**
   * The calc engine builds the consolidation range for the sheet and range. setProducer then sets
   * the source type to 0 only if the result is a FormulaReference.
   */
  public void setSheetSource(String sheetName, CellRange2 aRef) throws SheetLookupException, NameFormulaException {
    CalcEngine calc = getWorkbook().getCalcEngine();
    Refreshable aFormula = calc.getConsolidationRange(getWorkbook(), sheetName, aRef);
    setProducer(aFormula);
  }
  public void setSheetSource(DefinedName name) throws SheetLookupException, NameFormulaException {
    CalcEngine calc = getWorkbook().getCalcEngine();
    Formula pFormula = calc.nameToFormula(name);
    DrawingContext sheet = name.m_sheet;
    // A name with no sheet of its own is resolved against the workbook's first sheet.
    if (sheet == null) {
      sheet = getWorkbook().getSheetImpl(0);
    }
    Refreshable aFormula = calc.getConsolidationRange(sheet,
            pFormula, true, false);
    setProducer(aFormula);
  }
  public PivotField2 makeField(String name, boolean calculated) {
    return createField(new BiffString(name), calculated);
  }
  /**
   * Appends the field and then calls setNewIndexToIdentity, as newField(boolean) does.
   * newField(BiffString) instead sets the legacy index itself.
   */
  PivotField2 createField(BiffString name, boolean calcItem) {
    PivotField2 field = calcItem ? new DerivedPivotField(this) : new PivotField2(this);
    field.setName(name);
    fieldList.add(field);
    fieldList.setNewIndexToIdentity();
    return field;
  }
  int getCreatedVersion() {
    return createdVersion;
  }
  public int getIndex() {
    return getLegacyNewIndex();
  }
  public int getRecordCount() {
    return getRowCount();
  }
  public int getCalculatedItemCount() {
    return getRuleCount();
  }
  /**
   * True when the first field has one shared item per counted row. For example, 10 rows with 10
   * distinct values give true, while 10 rows with 4 distinct values give false.
   */
  boolean hasAllRows() {
    return getField(0).getSharedItemCount() == getRowCount();
  }
  public int getSourceType() {
    return getDataSourceType();
  }
  /**
   * Not a plain read: updateRefreshedBy overwrites the stored value with the current user.name
   * system property on every call.
   */
  public String getRefreshedBy() {
    return updateRefreshedBy();
  }
  public double getRefreshedDate() {
    return getRefreshedDateValue();
  }
  public int getRefreshedVersion() {
    return refreshedVersion;
  }
  public int minRefreshableVersion() {
    return minRefreshableVersion;
  }
  /**
   * Returns an empty range for any source type other than 0. For type 0 the producer is cast to
   * FormulaReference and its formula fills the range.
   */
  public CellRange2 getRef() {
    CellRange2 utd = new CellRange2();
    if (getDataSourceType() == 0) {
      Formula ref = ((FormulaReference)getProducer()).getFormula(getWorkbook());
      ref.getRange(utd);
    }
    return utd;
  }
  public DefinedName getDefinedName() {
    DefinedName dName = null;
    if (getDataSourceType() == 0) {
      Formula ref = ((FormulaReference)getProducer()).getFormula(getWorkbook());
      dName = ref != null ? ref.getName() : null;
    }
    return dName;
  }
  /**
   * For sources other than type 0 this returns the name of the workbook's first sheet, not a sheet
   * tied to the source.
   */
  public String getSheet() {
    if (getDataSourceType() == 0) {
      return ((FormulaReference)getProducer()).getSheet();
    } else {
      return getWorkbook().getSheet(0).getName();
    }
  }
  int getMinRefreshableVersion() {
    return minRefreshableVersion;
  }

  /**
   * Only the workbook is mapped to its copy in the destination context here; the remaining state
   * is filled in by copyFrom.
   */
  protected PivotCache(PivotCache src, CopyContext ctx) {
    super(src, ctx);
    workbook = (Workbook)CopyUtil.getDstCopy(src.workbook, ctx);
  }
  @Override
  public ContextInstance newInstanceEx(CopyContext ctx) {
      return new PivotCache(this, ctx);
  }
  @Override
  protected void copyFrom(CopyTarget pFrom, CopyContext ctx, CopyStrategy copyFlag) {
    PivotCache pFr = (PivotCache)pFrom;
    copyFlag.borrowedFinal().copy(pFr.workbook, workbook, ctx);
    CopyStrategy.CopyMethod flag = copyFlag.full();

    flag.copy(pFr.listeners, listeners, ctx);
    autoRefresh = flag.assign(pFr.autoRefresh, autoRefresh, ctx);
    locked = flag.assign(pFr.locked, locked, ctx);
    hidden = flag.assign(pFr.hidden, hidden, ctx);
    cleared = flag.assign(pFr.cleared, cleared, ctx);
    cloned = flag.assign(pFr.cloned, cloned, ctx);
    compactable = flag.assign(pFr.compactable, compactable, ctx);
    copyPending = flag.assign(pFr.copyPending, copyPending, ctx);
    sourceType = flag.assign(pFr.sourceType, sourceType, ctx);
    rowCount = flag.assign(pFr.rowCount, rowCount, ctx);
    itemCount = flag.assign(pFr.itemCount, itemCount, ctx);
    findCount = flag.assign(pFr.findCount, findCount, ctx);
    refreshedBy = pFr.refreshedBy != null ? new BiffString(pFr.refreshedBy) : null;
    refreshedDate = flag.assign(pFr.refreshedDate, refreshedDate, ctx);
    createdVersion = flag.assign(pFr.createdVersion, createdVersion, ctx);
    refreshedVersion = flag.assign(pFr.refreshedVersion, refreshedVersion, ctx);
    minRefreshableVersion = flag.assign(pFr.minRefreshableVersion, minRefreshableVersion, ctx);

    flag.copy(pFr.calcFields, calcFields, ctx);
    flag.copy(pFr.fieldList, fieldList, ctx);
    flag.copy(pFr.ruleList, ruleList, ctx);

    queryCache = (QueryPivotCache)flag.clone(pFr.queryCache, queryCache, ctx);

    super.copyFrom(pFrom, ctx, copyFlag);
    producer = (Refreshable)copyFlag.borrowed().clone(pFr.producer, producer, ctx);
  }

  @Override
  public int compare(CopyTarget pOther, CopyContext ctx) {
    PivotCache pOth = (PivotCache)pOther;
    if (refreshedDate != pOth.refreshedDate
     || rowCount != pOth.rowCount
     || copyPending != pOth.copyPending
     || itemCount != pOth.itemCount
     || findCount != pOth.findCount
     || sourceType != pOth.sourceType
     || (refreshedBy != null ?
            (refreshedBy.compare(getEngineContext(), pOth.refreshedBy, true) != 0)
          : pOth.refreshedBy != null)
     || autoRefresh != pOth.autoRefresh
     || locked != pOth.locked
     || hidden != pOth.hidden
     || cleared != pOth.cleared
     || cloned != pOth.cloned
     || compactable != pOth.compactable
     || !fieldList.equals(pOth.fieldList)
  ) {
      return 1;
    }
    switch (sourceType) {
      default:
        break;
      case 0:
        if (((FormulaReference)producer).isCopyOfSame((FormulaReference)pOth.producer)) {
          return 0;
        }
        break;
      case 3:
        return ((QueryPivotCache)producer).compare((QueryPivotCache)pOth.producer, ctx);
    }
    return 1;
  }
  /**
   * Drops both the producer and queryCache together, and does nothing when there is no producer.
   */
  protected void clearProducer() {
    if (producer != null) {
      producer = null;
      queryCache = null;
    }
  }
  // Events
  public static abstract interface Listener extends EventListener {
    /**
     * Sent after done() and by notifyChanged, which rule and calculated-field changes call.
     */
    public void onCacheChanged(PivotCache src);
    /**
     * Sent by finishFields and findUsedFields after every field's used flags have been cleared. In
     * finishFields, any field still not marked used after this call has its items discarded.
     */
    public void onFindUsedFields(PivotCache src);
    public void onCalcItemDeleted();
    /**
     * The three group callbacks receive the field that the matching fire method attached to the
     * shared event.
     */
    public void onStartGroup(PivotField2 src);
    public void onFinishGroup(PivotField2 src);
    public void onFinishUngroup(PivotField2 src);
  }
  /**
   * Restricts the observer list to Listener and dispatches through the event's own notify, so each
   * Event subclass chooses which callback to invoke.
   */
  public static class ListenerList extends ObserverList {
    @Override
    protected void notifyListener(EventListener aListener, EventObject e) {
      ((Event)e).notify((Listener)aListener);
    }
    public ListenerList() {
      super(Listener.class);
    }
  }
  /**
   * Each kind of event is an anonymous subclass held in a field of the cache. item carries the
   * field only while a group event is being dispatched.
   */
  protected static abstract class Event extends EventObject {
    protected abstract void notify(Listener aListener);
    public PivotCache getCache() {
      return (PivotCache)getSource();
    }
    private PivotField2 item;
    protected PivotField2 getItem() {
      return item;
    }
    protected void setItem(PivotField2 aItem) {
      item = aItem;
    }
    Event(PivotCache src) {
      super(src);
    }
  }
  protected boolean hasListeners() {
    return listeners.size() > 0;
  }
  /**
   * Returns null for source types other than 0 and 3.
   */
  protected SourceKinds.EType getSourceKind() {
    switch(sourceType) {
      case 0:
        return SourceKinds.EType.eList;
      case 3:
        return SourceKinds.EType.eSXExternalData;
    }
    return null;
  }
  protected final boolean isNotCopy() {
    return !copyPending;
  }
  protected final boolean isAutoRefresh() {
    return autoRefresh;
  }
  protected final boolean isLocked() {
    return locked;
  }
  protected final boolean isHidden() {
    return hidden;
  }
  protected final boolean isCleared() {
    return cleared;
  }
  protected final boolean isCloned() {
    return cloned;
  }
  protected final boolean isCompactable() {
    return compactable;
  }
  protected final RuleList getRuleList() {
    return ruleList;
  }
  protected final void setAutoRefresh(boolean aAutoRefresh) {
    autoRefresh = aAutoRefresh;
  }
  protected final void setLocked(boolean aLocked) {
    locked = aLocked;
  }
  protected final void setHidden(boolean aHidden) {
    hidden = aHidden;
  }
  protected final void setCleared(boolean aCleared) {
    cleared = aCleared;
  }
  protected final void setCloned(boolean aCloned) {
    cloned = aCloned;
  }
  protected final void setCompactable(boolean aCompactable) {
    compactable = aCompactable;
  }
  /**
   * Called from start() when compacting the field list changed its size.
   */
  protected final void markDirty() {

    refreshing = true;
  }
  /**
   * Removes completed rules before clearing the flag. done() calls this before it notifies
   * listeners, so they see the trimmed rule list.
   */
  private void endRefresh() {
    ruleList.removeCompleted();
    refreshing = false;
  }
  protected final void setRowCount(int aRowCount) {
    rowCount = aRowCount;
  }
  protected final void setItemCount(int aItemCount) {
    itemCount = aItemCount;
  }
  protected final void setFindCount(int aFindCount) {
    findCount = aFindCount;
  }
  protected final void setRefreshedBy(BiffString aRefreshedBy) {
    refreshedBy = aRefreshedBy;
  }
  protected final void setRefreshedDateValue(double aRefreshedDate) {
    refreshedDate = aRefreshedDate;
  }
  public final void setDataSourceType(short aSourceType) {
    sourceType = aSourceType;
  }
  protected void reserveFields(int aSize) {
    fieldList.preAllocate(aSize);
  }
  protected Refreshable getProducer() {
    return producer;
  }
  /**
   * queryCache is reset first, so it stays non-null only for a QueryPivotCache producer. For any
   * other kind of producer, sourceType keeps its previous value. A query producer is also given
   * this cache as its builder.
   */
  public void setProducer(Refreshable aProducer) {
    producer = aProducer;
    queryCache = null;
    if (aProducer instanceof FormulaReference) {
      setDataSourceType((short) 0);
    } else if (aProducer instanceof QueryPivotCache) {
      queryCache = (QueryPivotCache)aProducer;
      setDataSourceType((short) 3);
      ((QueryPivotCache)aProducer).setCacheBuilder(this);
    }
  }
  protected final Workbook getWorkbook() {
    return workbook;
  }
  protected final app.collation.EngineContext getEngineContext() {
    return getWorkbook().getGroup();
  }
  protected int getRowCount() {
    return rowCount;
  }
  protected int getFieldCount() {
    return fieldList.getSize();
  }
  protected int getFindCount() {
    return findCount;
  }
  protected int getRuleCount() {
    return ruleList.size();
  }
  protected FormatRule getRule(int idx) {
    return ruleList.get(idx);
  }
  /**
   * Goes through addSuperseding rather than a plain append.
   */
  protected void addRule(FormatRule aRule) {
    ruleList.addSuperseding(aRule);
  }
  protected int getCalcFieldCount() {
    return calcFields.getSize();
  }
  protected CalcFields.Field getCalcField(int idx) {
    return (CalcFields.Field)calcFields.get(idx);
  }
  /**
   * idx must not exceed the count. When idx equals the count, aField is appended. Otherwise aField
   * is linked both ways to the derived field already behind slot idx.
   */
  protected void setCalcField(CalcFields.Field aField, int idx) {
    if (idx == getCalcFieldCount()) {
      calcFields.add(aField);
    } else {
      PivotField2 pOldCalcField = ((CalcFields.Field)calcFields.get(idx)).getField();

      aField.setField(pOldCalcField);
      ((DerivedPivotField)pOldCalcField).setCalcField(aField);
    }
  }
  protected short getDataSourceType() {
    return sourceType;
  }
  protected double getRefreshedDateValue() {
    return refreshedDate;
  }
  /**
   * Creates the string on first use and re-initialises it from the user.name system property on
   * each call.
   */
  protected String updateRefreshedBy() {
    if (refreshedBy==null) {
        refreshedBy = new BiffString();
    }
    refreshedBy.init(System.getProperty("user.name"));
    return refreshedBy.toString();
  }
  /**
   * Built once from the engine context's locale defaults and reused by uniqueName.
   */
  protected final StringComparator getStringComparator() {
    if (stringComparator == null) {
      stringComparator = LocaleDefaults.getStringComparator(getEngineContext());
    }
    return stringComparator;
  }
  protected PivotField2 getField(int aIndex) {
    return (PivotField2)fieldList.getObject(aIndex);
  }
  protected PivotField2 newField(boolean aCalculated) {
    PivotField2 pField = aCalculated ? new DerivedPivotField(this) : new PivotField2(this);
    fieldList.add(pField);
    fieldList.setNewIndexToIdentity();
    return pField;
  }
  /**
   * Sets the legacy index to the size before the add; for example, with 3 fields the new one gets
   * 3. It does not call setNewIndexToIdentity afterwards.
   */
  protected PivotField2 newField(BiffString aName) {
    PivotField2 pField = new PivotField2(this, aName);
    pField.setLegacyNewIndex(fieldList.getSize());
    fieldList.add(pField);
    return pField;
  }
  protected void removeField(PivotField2 aField) {
    fieldList.remove(aField);
    fieldList.setNewIndexToIdentity();
  }
  public ObserverList getListenerList() {
    return listeners;
  }
  /**
   * Sends only the cache-changed event, and only to the one listener given.
   */
  protected void notifyListener(Listener listener) {
    cacheChangedEvent.notify(listener);
  }
  protected void releaseFields() {
    for (int idx = 0; idx < fieldList.getSize(); idx++) {
      fieldList.getItem(idx).releaseData();
    }
  }
  /**
   * Every field cache and calculated-field link is released first. Then the rules are finished and
   * each rule's data, which must be a CalcFields.Item, is re-attached to this cache. The
   * calculated fields are re-attached last.
   */
  protected void unlinkFields() {
    for (int idx = 0; idx < fieldList.getSize(); idx++) {
      fieldList.getItem(idx).clearCaches();
    }
    for (int idx = 0; idx < getCalcFieldCount(); idx++) {
      getCalcField(idx).unlink();
    }
    ruleList.finishAll();
    for (int idx = getRuleCount(); --idx >= 0; ) {
      ((CalcFields.Item)ruleList.get(idx).getData()).attachCache(this);
    }
    // the binary readers give a calculated field's names as field indexes only
    for (int idx = 0; idx < getCalcFieldCount(); idx++) {
      getCalcField(idx).attachCache(this);
    }
  }
  /**
   * Renumbers the list and then lets each field update its index, walking from the last field to
   * the first.
   */
  protected void resetFieldIndexes() {
    fieldList.setNewIndexToIdentity();
    for (int idx = getFieldCount(); --idx >= 0; ) {
      fieldList.getItem(idx).updateIndex();
    }
  }

  /**
   * Marks the formulas this cache depends on as used: the source reference only for type 0, each
   * rule's item formula where one exists, and the calculated fields.
   */
  public void visitAllFormulas(boolean aRuleDataValue, boolean aRuleExtField, boolean aRuleExtFilter, boolean aEmptyCachedAsNaN, short aDataSource) throws InterruptedException {
      if (producer!=null && getDataSourceType()==0) {
        FormulaReference fr = (FormulaReference)producer;
        fr.setUsed();
    }
      for (int idx = 0; idx < ruleList.size(); idx++) {
      CalcFields.Item item = (CalcFields.Item)ruleList.get(idx).getData();
      if (item!=null) {
          Formula formula = item.getFormula();
          if (formula!=null) {
              formula.setUsed();
        }
      }
    }
    calcFields.setUsed();
  }
  /**
   * producer.refresh(this) drives the CacheWriter calls back into this cache. The date and version
   * are stamped only if it returns normally, and a null producer is not allowed.
   */
  protected void refreshSource() throws XmlParseException {
    producer.refresh(this);
    refreshedDate = DateTimeHelper.getCurrentExcelTime();
    refreshedVersion = 3;
  }
  /**
   * For each column name, a field with that name is reused if it has no data or reusable data and
   * is not calculated; otherwise a new field is created. The chosen field is moved to the column's
   * position. A name already taken by an earlier column in this run is retried with a numeric
   * suffix. Afterwards calculated and date group fields are kept, the list is compacted, findCount
   * becomes the column count and rowCount restarts at 0.
   */
  public void start(BiffString[] aNames, ValueFormat[] aFormats) {
    copyPending = false;
    EngineContext engine = getEngineContext();
    fieldList.setNewIndexToUnused();
    currentFields.clear();
    for (int idx = 0; idx < aNames.length; idx++) {
      BiffString pName = aNames[idx];
      PivotField2 pField = null;
      for (int cnt = 0;;) {
        // The first pass uses the name unchanged. Later passes append the counter after it is
        // incremented, so the retries try "Sales2", then "Sales3", and so on.
        if (cnt++ > 0) {
          pName = new BiffString(aNames[idx]);
          pName.append(cnt);
        }
        int fFound = fieldList.indexOfName(pName, idx-1);
        pField = (fFound >= 0) ? fieldList.getItem(fFound) : null;
        // ignore fields (even from prior runs) that violate the invariants...
        //             if a field exists, and it's of the wrong kind, we'll
        //             pretend it didn't exist, and append a new field instead
        if ((pField == null)
         || (pField.hasData() && !pField.getDataObject().isReusable())
         || (pField.isCalculatedField())
        ) {
          // if an earlier input already uses this name, retry with a numbered name
          boolean duplicate = false;
          // Positions 0 to idx-1 already hold the fields chosen for this run's earlier columns.
          // For example, with columns "Sales", "Sales" and no reusable match at idx 1, this finds
          // "Sales" at 0 and the loop retries with "Sales2".
          for (int ix = 0; ix < idx; ++ix) {
            if (0 == pName.compare(engine, getField(ix).getName(), true)) {
              duplicate = true;
              break;
            }
          }
          if (duplicate) {
            pField = null;
          } else {
            // there was no field entry that matched the name and the type,
            //   so we create a new one
            pField = newField(pName);
            pField.setUninitializedIndexFlag();
            // the new field was appended at the end; move it to the idx position
            if ((fieldList.getSize()-1) != idx) {
              fieldList.delete(fieldList.getSize() - 1, 1);
              fieldList.insert(pField, idx);
            }
          }
        } else {
          // a matching field exists: move it to the idx position and reuse it
          if (idx != fFound) {
            fieldList.delete(fFound, 1);
            fieldList.insert(pField, idx);
          }
          pField.setUsedIndexFlag();
          pField.setPreserved(true);
        }
        if (pField != null) {
          break;
        }
      }
      // The put methods look up the field by column index, so this entry must land at position
      // idx.
      currentFields.add(pField);
      pField.beginRefresh();
      pField.resetValues();
      // When aFormats is given, it must have at least one entry per name.
      if (aFormats != null) {
        pField.setValueFormat(aFormats[idx]);
      }
    }
    // Calculated fields, and fields grouping the dates of another field, are always kept
    for (int idx = 0; idx < fieldList.getSize(); idx++) {
      PivotField2 pField = getField(idx);
      if (pField.isCalculatedField() || pField.getDataObject() instanceof DateGroup && !pField.getDataObject().isBaseGroup()) {
        pField.setUsed();
      }
    }
    int origSize = fieldList.getSize();

    // If compacting shortens the list, the cache is marked dirty.
    fieldList.compact(0);
    if (fieldList.getSize() != origSize) {
      markDirty();
    }
    fieldList.setNewIndexToIdentity();
    // rowCount restarts so the startRow calls of this run give the record count.
    setFindCount(aNames.length);
    rowCount = 0;
  }
  public void start(int aColCount) {
    throw new UnsupportedOperationException();
  }
  public void startRow(BiffString aUnused) {
  }
  /**
   * Called once per source record. updateCopyPending and hasAllRows compare the resulting count.
   */
  public void startRow() {
    rowCount++;
  }
  /**
   * Each stage runs over all fields before the next stage starts: flush, finish values, drop items
   * of unused fields, finish groups, finish items, finish the source fields, and update indexes.
   * endRefresh and the cache-changed notification come next, then each field applies its used
   * index and finishes its refresh.
   */
  public void done(boolean aEmptyCachedAsNaN) {
    try {
      int fieldCount = fieldList.getSize();
      for (int idx = 0; idx < fieldCount; ++idx) {
        PivotField2 pField = fieldList.getItem(idx);
        // A field is flushed only if the caller asks for empty cells as NaN or the field reports
        // that it needs a flush.
        if (aEmptyCachedAsNaN || pField.needsFlush())
          pField.flush();
      }
      for (int idx = fieldCount; --idx >= 0; ) {
        fieldList.getItem(idx).finishValues();
      }
      finishFields();
      // Read again after finishFields so the later loops use the list's current size.
      fieldCount = fieldList.getSize();
      for (int idx = 0; idx < fieldCount; ++idx) {
        fieldList.getItem(idx).finishGroups();
      }
      for (int idx = 0; idx < fieldCount; ++idx) {
        fieldList.getItem(idx).finishItems();
      }
      // Only the first findCount fields, which are the input columns, are source fields.
      for (int idx = 0; idx < getFindCount(); ++idx) {
        fieldList.getItem(idx).finishSourceField();
      }

      for (int idx = 0; idx < fieldCount; ++idx) {
        fieldList.getItem(idx).updateIndex();
      }
      // Finish refresh
      endRefresh();
      listeners.notifyAll(cacheChangedEvent);
      for (int idx = fieldCount; --idx >= 0; ) {
        PivotField2 pField = fieldList.getItem(idx);
        if (pField.isUsedIndexFlag()) {
          pField.applyUsedIndex();
        }
        pField.finishRefresh();
      }
      currentFields.clear();
    } catch (XmlParseException pf) {
      // ignored
    }
  }
  private void clearFlags() {
    int fieldCount = fieldList.getSize();

    for (int idx = 0; idx < fieldCount; ++idx) {
      PivotField2 pField = fieldList.getItem(idx);
      pField.setFieldUsed(false);
      pField.setItemsUsed(false);
    }
  }
  /**
   * Clears all used flags, lets listeners mark the fields they use, and discards the items of
   * every field left unmarked.
   */
  private void finishFields() throws XmlParseException {
    clearFlags();
    listeners.notifyAll(findUsedFieldsEvent);
    int fieldCount = fieldList.getSize();
    for (int idx = 0; idx < fieldCount; ++idx) {
      PivotField2 pField = fieldList.getItem(idx);
      if (!pField.isFieldUsed()) {
        pField.discardItems();
      }
    }
  }
  /**
   * aField is a column index into currentFields, not a position in fieldList.
   */
  public void putBoolean(int aField, boolean aValue) {
    PivotField2 pField = currentFields.getItem(aField);
    pField.addBooleanItem(aValue, true);
  }
  /**
   * The serial number is split into calendar parts using the workbook's locale info, and those
   * parts are added as a date item.
   */
  public void putDateTime(int aField, double aValue) {
    PivotField2 pField = currentFields.getItem(aField);
    if (dateHelper == null) {
      dateHelper = new DateTimeHelper();
    }
    dateHelper.numberToDateTime(getEngineContext().getBasicLocaleInfo(), aValue, 3);
    pField.addDateItem(dateHelper.m_nYear,
           dateHelper.m_nMonth,
           dateHelper.m_nDay,
           dateHelper.m_nHour,
           dateHelper.m_nMinute,
           dateHelper.m_nSecond, true);
  }
    /**
     * The year is offset by 1900 and the month is shifted from 0-based to 1-based; for example,
     * getMonth() 0 becomes month 1.
     */
    public void putDateTime(int aField, Date aValue) {
        PivotField2 pField = currentFields.getItem(aField);
        /* Shift from java time to Excel time */
        pField.addDateItem(aValue.getYear() + 1900,
                 aValue.getMonth() + 1,
                 aValue.getDate(),
                 aValue.getHours(),
                 aValue.getMinutes(),
                 aValue.getSeconds(), true);
  }
  public void putDouble(int aField, double aValue) {
    PivotField2 pField = currentFields.getItem(aField);
    pField.addNumberItem(aValue, true);
  }
  public void putError(int aField, int aValue) {
    PivotField2 pField = currentFields.getItem(aField);
    pField.addErrorItem(aValue, false, true);
  }
  /**
   * Text is capped at 255 characters. For example, a 300-character value is stored as its first
   * 255 characters.
   */
  public void putText(int aField, BiffString aValue) {
    PivotField2 pField = currentFields.getItem(aField);
    if (aValue.m_nLength <= 255)
      pField.putString(aValue, true);
    else
      pField.putString(new BiffString(aValue.m_chars, 0, 255), true);
  }
  public void putEmpty(int aField) {
    currentFields.getItem(aField).addBlankItem(true);
  }
  /**
   * These four methods give fixed answers to the writer's capability queries: column labels,
   * labels in general and value formats are wanted, and row labels are not.
   */
  public boolean wantsRowLabels() {
    return false;
  }
  public boolean wantsColLabels() {
    return true;
  }
  public boolean requiresLabels() {
    return true;
  }
  public boolean wantsValueFormats() {
    return true;
  }
  protected void resetIndexes() {
    fieldList.setNewIndexToIdentity();
  }
  protected void notifyChanged() throws XmlParseException {
    listeners.notifyAll(cacheChangedEvent);
  }
  /**
   * The field is attached to the shared event only while notifyAll runs and is reset to null
   * afterwards.
   */
  protected void fireStartGroup(PivotField2 aField) throws XmlParseException {
    startGroupEvent.setItem(aField);
    listeners.notifyAll(startGroupEvent);
    startGroupEvent.setItem(null);
  }
  protected void fireFinishGroup(PivotField2 aField) throws XmlParseException {
    finishGroupEvent.setItem(aField);
    listeners.notifyAll(finishGroupEvent);
    finishGroupEvent.setItem(null);
  }
  protected void fireFinishUngroup(PivotField2 aField) throws XmlParseException {
    finishUngroupEvent.setItem(aField);
    listeners.notifyAll(finishUngroupEvent);
    finishUngroupEvent.setItem(null);
  }
  /**
   * Tries aName followed by 2, 3 and so on until no field name matches under the string
   * comparator, skipping fields without a name. For example, with "Date" and "Date2" present, this
   * returns "Date3". The result always carries a number suffix.
   */
  protected BiffString uniqueName(BiffString aName) {
    int numFields = getFieldCount();
    BiffString pName = new BiffString();

    for (int cnt = 2;;) {
      pName.init(aName);
      pName.append(cnt);
      boolean unique = true;

      for (int idx = 0; idx < numFields; idx++) {
        BiffString nm = getField(idx).getName();
        if (nm != null
         && 0 == getStringComparator().compare(pName.m_chars, pName.m_nLength,
                                               nm.m_chars, nm.m_nLength, true)) {
          unique = false;
          cnt++;
          break;
        }
      }
      if (unique) {
        break;
      }
    }
    return pName;
  }
  protected void moveRule(int aOffset, int aCount)
    throws XmlParseException {
    ruleList.moveItem(aCount, aOffset);
    notifyChanged();
  }
  /**
   * Removes the rule, then begins a refresh on each source field. Every remaining rule is
   * invalidated and each source field's calculated items are rebuilt with aParser. Finally the
   * fields are renumbered and listeners are notified.
   */
  protected void removeRule(int aOffset, FormulaIndexParser aParser)
    throws XmlParseException {
    ruleList.removeItem(ruleList.get(aOffset));
    fieldList.setNewIndexToUnused();
    for (int idx = 0; idx < findCount; ++idx) {
      getField(idx).beginRefresh();
    }
    int ruleCount = getRuleCount();
    for (int idx = 0; idx < ruleCount; ++idx) {
      getRule(idx).invalidate();
    }
    for (int idx = 0; idx < findCount; ++idx) {
      getField(idx).updateCalcItems(aParser);
    }
    resetFieldIndexes();
    notifyChanged();
  }
  /**
   * An existing name must belong to a calculated field, otherwise eCalcName is thrown. The formula
   * is parsed into a new definition. When an existing field is being redefined, the definition is
   * first checked for cycles, and it then replaces the old one or becomes a new derived field.
   */
  void setCalculatedField(BiffString  name, BiffString formulaStr, FormulaIndexParser parser, LocaleFormatSpec locale)
          throws PivotException, PivotFieldException, XmlParseException {
    PivotField2 pivotField = findField(name);
    DerivedPivotField pCurField = null;
    if (pivotField != null) {
      if (!pivotField.isCalculatedField())
        throw new PivotFieldException(PivotFieldException.eCalcName);

      pCurField = (DerivedPivotField)pivotField;
    }
    // A leading '=' is dropped, so "=A+B" and "A+B" parse the same way.
    if (formulaStr.charAt(0) == '=') {
      formulaStr = formulaStr.substring(1);
    }
    parser.clear();
    parser.setAppend(true);
    parser.setReadOnly(false);
    parser.setAdvance(false);
    Formula pFormula = getWorkbook().getCalcEngine().parse(formulaStr, getWorkbook(), parser, null, locale);
    CalcFields.Field pField = new CalcFields.Field(null, pFormula, parser.cloneItems());
    // Check for circular references
    if (pCurField != null) {
      // The cycle check is a depth-first walk. order holds the legacy indexes of the calculated
      // fields on the current path, and idx holds the name position to resume at on each level.
      // For example, take C at 5 redefined as "=D*2", where D at 6 is "=C+1". The scan finds D,
      // pushes it so order is {5,6}, scans D's formula, finds C, matches order[0] and throws
      // eCircularFields.
      int stackSize = getCalcFieldCount()+1;
      int[] order = new int[stackSize];
      int[] idx = new int[stackSize];
      int level = 0;
      order[0] = pCurField.getLegacyNewIndex();
      idx[0] = 0;
      for (CalcFields.Field pIfielda = pField; ; ) {
        if (pIfielda.getNameCount() > 0) {
          for (int i = idx[level]; i < pIfielda.getNameCount(); i++) {
            GroupItem pName = pIfielda.getName(i);
            if (pName.isNameError()) continue;
            PivotField2 pField2 = pName.getField();
            if (pField2.isCalculatedField()) {
              int order2 = pField2.getLegacyNewIndex();

              for (int i2 = 0; i2 <= level; i2++) {
                if (order2 == order[i2]) {
                  throw new PivotException(PivotException.eCircularFields);
                }
              }
              idx[level++] = i+1;
              idx[level] = 0;
              order[level++] = order2;
              break;
            }
          }
        }
        if (level > 0) {
          // Looks up a field by its legacy index as a position in fieldList. At level 1 the new,
          // not yet stored definition is scanned instead of the field's old one. When the walk
          // ends without throwing, pCurField again refers to the field at order[0].
          pCurField = (DerivedPivotField)getField(order[level-1]);
          pIfielda = (level != 1) ? pCurField.getCalcField() : pField;
        }
        if (--level < 0) break;
      }
    }
    // A new name gets a fresh derived field and a new calcFields entry. A redefined field has its
    // old definition's slot overwritten.
    if (pCurField == null) {
      pCurField = (DerivedPivotField)newField(true);
      pCurField.setName(name);
      calcFields.add(pField);
    } else {
      int idx = calcFields.find(pCurField.getCalcField());
      calcFields.setObject(idx, pField);
    }
    pCurField.setCalcField(pField);
    pField.setField(pCurField);

    notifyChanged();
  }
  protected void removeCalculatedField(DerivedPivotField aField)
    throws XmlParseException {
    calcFields.remove(aField.getCalcField());
    fieldList.remove(aField);
    fieldList.setNewIndexToIdentity();
    notifyChanged();
  }
  /**
   * For example, with fields present, findCount above 0 and rowCount equal to aRowCount, this
   * clears the flag; any one mismatch sets it.
   */
  protected void updateCopyPending(int aRowCount) {
    copyPending = false;
    if (getFieldCount() <= 0) {
      copyPending = true;
    } else if (findCount <= 0) {
      copyPending = true;
    } else if (rowCount != aRowCount) {
      copyPending = true;
    }
  }
  public int findFieldIndex(AbstractPivotField aField) {
    return fieldList.find(aField);
  }
  protected RuleList.LastRelevantEvaluator createLastRelevantEvaluator(PivotRangeImpl aLoc) {
    return ruleList.new LastRelevantEvaluator(aLoc);
  }
  /**
   * Returns null when no field has the name.
   */
  protected PivotField2 findField(BiffString fieldName) {
    int idx = fieldList.indexOfName(fieldName, -1);
    return (idx == -1) ? null : getField(idx);
  }

  private Event findUsedFieldsEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onFindUsedFields(getCache());
    }
  };
  private Event calcItemDeletedEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onCalcItemDeleted();
    }
  };
  private Event startGroupEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onStartGroup(getItem());
    }
  };
  private Event finishGroupEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onFinishGroup(getItem());
    }
  };
  private Event finishUngroupEvent = new Event(this) {
    @Override
    protected void notify(Listener listener) {
      listener.onFinishUngroup(getItem());
    }
  };

  /**
   * Does the same first two steps as finishFields without discarding any items.
   */
  public void findUsedFields() throws XmlParseException {
    clearFlags();
    listeners.notifyAll(findUsedFieldsEvent);
  }
  public CalculatedItemRD getCalculatedItem() {
    return new CalculatedItemRD();
  }
  public CalculatedItemWT getCalculatedItem(int aIndex) {
    return new CalculatedItemWT(aIndex);
  }

  /**
   * A read view of the existing rule at index, with bounds asserted in the constructor. Its area
   * reports every filter of the rule as a reference that must hold exactly one item.
   */
  public class CalculatedItemWT {
    private final int index;

    private FormatRule getRuleValue() {
      return getRule(index);
    }
    public PivotArea getPivotArea() {
      if (!getRuleValue().isCacheBased())
        throw new AssertionError();

      return new RWPivotAreaImpl();
    }
    private class RWPivotAreaImpl extends PivotArea.Impl {
      @Override
      public boolean isCacheIndex() {
        return true;
      }
      @Override
      public boolean isOutline() {
        return false;
      }
      @Override
      public int getAxis() {
        return 0;
      }
      public int getReferenceCount() {
        return getRuleValue().getFilterCount();
      }
      public PivotReference addReference(int field, boolean selected) {
        throw new UnsupportedOperationException();
      }
      /**
       * The rule is captured when the reference is made, so each call re-reads that rule's filter
       * at index.
       */
      public PivotReference getReference(final int index) {
        final FormatRule rule = getRuleValue();
        return new AbstractRWReference() {
          @Override
          ItemFilter getFilter() {
            ItemFilter filter = (ItemFilter)rule.getFilter(index);
            if (filter.getItemCount() != 1)
              throw new AssertionError();

            return filter;
          }
          @Override
          public int getCacheIndex(int itemIndex) {
            if (itemIndex != 0)
              throw new AssertionError();

            ItemFilter filter = (ItemFilter)rule.getFilter(index);
            PivotField2 field = (PivotField2)filter.getAbstractField();
            return filter.getItem(itemIndex).getLegacyNewIndex();
          }
          public void setCacheIndex(int itemCacheIndex) {
            throw new UnsupportedOperationException();
          }
        };
      }
    }
    private CalculatedItemWT(int aIndex) {
      if (aIndex < 0 || aIndex >= getRuleCount())
        throw new AssertionError();

      index = aIndex;
    }
  }
  /**
   * Builds a new calculated-items rule. The area's addReference adds filters to it, but the rule
   * reaches the cache only through setFormula, which attaches the formula data and calls addRule.
   */
  public class CalculatedItemRD {
    private final FormatRule rule;
    private final RWPivotAreaImpl createCalculatedItemsRule = new RWPivotAreaImpl();

    /**
     * The given items are loaded into a parser so that the rule's data holds a copy of them made
     * by cloneItems.
     */
    public void setFormula(Formula formula, ArrayList arrayList) {
          FormulaIndexParser parser = new FormulaIndexParser(PivotCache.this, false);
          for (int i = 0; i < arrayList.size(); i++)
            parser.addItem((GroupItem)arrayList.get(i));

          CalcFields.Item value1 = new CalcFields.Item(formula, parser.cloneItems());
        rule.setData(value1);
        addRule(rule);
    }
      /**
       * A null formula string produces item data with a null formula.
       */
      public void setFormula(String formula) throws XmlParseException {
        BiffString formula1 = new BiffString(formula);
        LocaleFormatSpec lc = getEngineContext().getBasicLocaleInfo();
        FormulaIndexParser parser = new FormulaIndexParser(PivotCache.this, false);
        Formula formula2 = (formula != null) ? getWorkbook().getCalcEngine().parse(formula1, getWorkbook(), parser, null, lc) : null;
        CalcFields.Item value1 = new CalcFields.Item(formula2, parser.cloneItems());
        rule.setData(value1);
        addRule(rule);
      }
    public PivotArea getPivotArea() {
      return createCalculatedItemsRule;
    }
    public CalculatedItemRD() {
      rule = FormatRule.createCalculatedItemsRule(PivotCache.this);
    }
    private class RWPivotAreaImpl extends PivotArea.Impl {
      private final List refs = new ArrayList();
      @Override
      public boolean isCacheIndex() {
        return true;
      }
      @Override
      public boolean isOutline() {
        return false;
      }

      @Override
      public void setAxis(int axis) {
        rule.setAxis(axis);
      }

      /**
       * field is a position in the cache's field list.
       */
      @Override
      public void setField(int field) {
        rule.setExtraField(PivotCache.this.getField(field));
      }

      /**
       * Only position 0 is accepted.
       */
      @Override
      public void setFieldPosition(int fieldPosition) {
        if (fieldPosition != 0)
          throw new AssertionError();
      }

      @Override
      public void setIsCacheIndex(boolean isCacheIndex) {
      }

      @Override
      public void setIsOutline(boolean isOutline) {
      }

      public int getReferenceCount() {
        return rule.getFilterCount();
      }

      /**
       * The field index is a position in the cache. The new filter gets apply flags 1, the rule
       * must be cache-based, and each setCacheIndex call adds the item at that cache index to the
       * filter.
       */
      public PivotReference addReference(int field, boolean selected) {
        final PivotField2 cacheField = PivotCache.this.getField(field);
        final ItemFilter filter = new ItemFilter(rule, cacheField, selected);
        filter.setFieldIndex(field);
        if (!rule.isCacheBased()) {
          throw new AssertionError();
        }
        filter.setApplyFlags(1);
        rule.addFilter(filter);
        PivotReference ref = new AbstractRWReference() {
          @Override
          ItemFilter getFilter() {
            return filter;
          }
          public void setCacheIndex(int cacheIndex) {
            Item pivotItem = cacheField.itemAt(cacheIndex);
            filter.addItem(pivotItem);
          }
        };
        refs.add(ref);
        return ref;
      }

      public PivotReference getReference(int index) {
        return (PivotReference)refs.get(index);
      }
    }
  }
  /**
   * Shared read side of the references. The field is reported by its legacy index, only item 0 can
   * be read, and the apply flags always read as 0.
   */
  private abstract class AbstractRWReference implements PivotReference {
    abstract ItemFilter getFilter();

    public void setApplyFlags(int applyFlags) {
    }

    public int getApplyFlags() {
      return 0;
    }

    public int getField() {
      PivotField2 field = (PivotField2)getFilter().getAbstractField();
      return field.getLegacyNewIndex();
    }

    public void setItemIndexCount(int cacheIndexCount) {
    }

    public int getItemIndexCount() {
      return getFilter().getItemCount();
    }

    public boolean isSelected() {
      if (!getFilter().isSelected())
        throw new AssertionError();

      return true;
    }

    public int getCacheIndex(int itemIndex) {
      if (itemIndex != 0)
        throw new AssertionError();

      ItemFilter filter = getFilter();
      return filter.getItem(itemIndex).getLegacyNewIndex();
    }
  }
    public void setConnectionID(String connectionID) {
        this.connectionId = connectionID;
    }
    public String getConnectionID() {
        return connectionId;
    }

    private String unparsedName;
    public void setUnparsedName(String name) {
        this.unparsedName = name;
    }
    public String getUnparsedName() {
        return unparsedName;
    }

    /**
     * Defaults to true.
     */
    private boolean saveData = true;
    /**
     * Whether the records are written with the cache; without them the cache is refreshed on
     * load.
     */
    public void setSaveData(boolean aSaveData) {
        saveData = aSaveData;
    }
    public boolean isSaveData() {
        return saveData;
    }
    /**
     * A cache can be laid out once it has fields and is not waiting for a copy of its records.
     */
    public boolean isValid() {
        return getFieldCount() > 0 && !copyPending;
    }
    /**
     * Number of pivot tables built on the cache: each one listens to it.
     */
    int getTableCount() {
        return listeners.size();
    }
    /**
     * Records the date groups of a field cover.
     */
    int getEntryCount() {
        return getRowCount();
    }
    /**
     * Date system of the serial numbers the date groups convert: 0, serials count from 1900.
     */
    int getFormatIndex() {
        return 0;
    }
    /**
     * Ends the grouping of aField once its group data is ungrouped. The ranges put the base field
     * back first; then a field made only for the grouping leaves the cache, and a field of the
     * source keeps its items without group data.
     */
    protected void removeGrouping(PivotField2 aField) throws XmlParseException {
      // Listeners are told of the ungroup before any field is removed or stripped of its group
      // data.
      fireFinishUngroup(aField);
      // Fields made to group aField further go with the grouping.
      for (int idx = fieldList.getSize(); --idx >= 0; ) {
        PivotField2 pField = getField(idx);
        if (pField != aField && pField.hasData() && pField.getDataObject().getBaseField() == aField
            && !pField.isLegacyIndexInRange() && !pField.isCalculatedField()) {
          fieldList.remove(pField);
        }
      }
      // A field outside the legacy index range that is not calculated is removed. Any other field
      // stays but loses its group data and its nested and discrete group flags.
      if (!aField.isLegacyIndexInRange() && !aField.isCalculatedField()) {
        fieldList.remove(aField);
        fieldList.setNewIndexToIdentity();
      } else {
        fieldList.setNewIndexToIdentity();
        aField.setDataObject(null);
        aField.setNestedGroup(false);
        aField.setDiscreteGroup(false);
      }
    }
    /**
     * After calculated items came or went: every field's calculated items are in use again and
     * no longer appended, and the field's type flags follow its items.
     */
    protected void updateCalculatedItems() {
      // Every field resets its item flags, including fields whose items did not change.
      for (int idx = 0; idx < fieldList.getSize(); idx++) {
        fieldList.getItem(idx).resetItemFlags();
      }
    }
}
