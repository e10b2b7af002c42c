/*
 * Keeps one field of a pivot cache: the distinct items its source values produce, the item of
 * every record, and optional group data that derives labels from this or another field. Values
 * come in through the add and put methods. Numbers of a fresh field first go into a compact store,
 * which expandItems later turns into the full item list. Lookup maps keyed by value type keep list
 * items unique; they are built lazily, dropped by clearCaches and restored by rebuildMaps.
 * checkItems derives the type flags from the items, and the grouping methods create, extend or
 * dissolve group data, adding new cache fields where a grouping needs one; calculated items sit in
 * the item list but are defined by rules in the cache's rule list.
 */
package app.pivot;

import app.sheet.Cell;
import app.biff.Formula;
import app.sheet.FormulaException;
import app.sheet.Workbook;

import app.collation.BiffString;
import app.collation.BitIterator;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.CopyableNode;
import app.collation.DateTimeHelper;
import app.collation.DoubleArray;
import app.collation.EngineContext;
import app.collation.EventSource;
import app.collation.ListenerList;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectArray;
import app.collation.StringComparator;
import app.collation.StringFormat;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

/**
 * A copyable node. sharedNewInstance makes the empty copy, sharedCopy takes values from the given
 * target into this field, and getListenerList exposes the listeners that receive the field's two
 * events.
 */
public class PivotField2 extends CopyableNode implements AbstractPivotField, EventSource {

    /**
     * Receives the two events a field fires: the first before a calculated item is added, the
     * second when the field's values would suit another storage. resetFieldsForDerived passes on
     * an IllegalStateException thrown by a listener, while tryNotifyFinal reads it as a refusal.
     */
    public interface Listener
    extends EventListener {
        public abstract void onAddCalcItemEvent() throws IllegalStateException;

        public abstract void onAlternateBifValueStorageEvent() throws IllegalStateException;
    }

    public static class Event
    extends EventObject {
        Event(PivotField2 pivotField2) {
            super(pivotField2);
        }

        /**
         * Calls no callback here. Each field builds two anonymous subclasses, one per callback, so
         * the list can deliver either event the same way.
         */
        protected void dispatch(Listener listener) throws IllegalStateException {
        }
    }

    public static class MediatedListenerList
    extends ListenerList {
        public MediatedListenerList() {
            super(Listener.class);
        }

        /**
         * Routes every notification through the event's own dispatch, so this list needs no
         * knowledge of which callback an event stands for.
         */
        @Override
        protected void notifyListener(EventListener eventListener, EventObject eventObject) throws IllegalStateException {
            ((Event)eventObject).dispatch((Listener)eventListener);
        }
    }

    public static class Array
    extends ObjectArray {
        /**
         * Set in setArray to the backing array the base class hands over, so getItem can read a
         * typed element without a cast.
         */
        private PivotField2[] items;

        public Array() {
            super(PivotField2.class);
        }

        @Override
        protected ContextInstance createInstance(CopyContext copyContext) {
            return new Array();
        }

        @Override
        protected void setArray(Object[] objectArray) {
            super.setArray(objectArray);
            this.items = (PivotField2[])objectArray;
        }

        protected PivotField2 getItem(int n) {
            return this.items[n];
        }

        /**
         * Makes room for n fields without changing the size.
         */
        protected void preAllocate(int n) {
            this.ensureCapacity(n);
        }

        /**
         * Puts field at index; the fields from index on move up by one.
         */
        protected void insert(PivotField2 field, int index) {
            // Appends first to grow the size by one, then shifts each slot down from the end to
            // index and writes the field there. For [a, b, c] and index 1 the steps give [a, b, c,
            // x], [a, b, c, c], [a, b, b, c] and finally [a, x, b, c].
            this.add(field);
            for (int i = this.getSize() - 1; i > index; --i) {
                this.setObject(i, this.getObject(i - 1));
            }
            this.setObject(index, field);
        }

        protected int indexOfName(BiffString biffString, int start) {
            // Looks only at positions after start, so passing -1 searches the whole list and
            // passing a found index continues past it. Each comparison uses the field's own cache
            // engine context, and -1 comes back when no name matches.
            for (int i = start + 1; i < this.getSize(); ++i) {
                PivotField2 pivotField2 = this.getItem(i);
                if (pivotField2.getName().compare(pivotField2.getCache().getEngineContext(), biffString, true) != 0) continue;
                return i;
            }
            return -1;
        }
    }

    public static class CacheDoubleArray
    extends DoubleArray {
        @Override
        public int getGrowSize() {
            // The growth step follows the size but stays between 100 and 25000. A size of 40 grows
            // by 100, 5000 by 5000 and 60000 by 25000.
            return Math.min(25000, Math.max(100, this.getSize()));
        }

        @Override
        public final ContextInstance newInstance(CopyContext copyContext) {
            return new CacheDoubleArray();
        }

        @Override
        public final void copy(CopyTarget copyTarget, CopyContext copyContext) {
            super.copy(copyTarget, copyContext);
        }
    }

    /**
     * The field's blank item once one is made or found by rebuildMaps. addBlankItem reuses it, so
     * repeated blanks share one item.
     */
    private Item rootItem;
    /**
     * The true item sits at index 0 and the false item at index 1, the mapping every boolean
     * method here uses.
     */
    private Item[] boolItems = new Item[2];
    /**
     * Lookup maps by item type, all null until first needed. Dates are keyed by DateItem.makeKey,
     * numbers by Double, error items by Integer code, and strings and combined items by BiffString
     * under the cache's string comparator.
     */
    private Map longItems;
    private Map doubleItems;
    private Map integerItems;
    private Map stringItems;
    /**
     * Initial capacities for the next map of each type: 1024 at first, then the size the map had
     * when clearCaches dropped it.
     */
    private int longCapacity;
    private int doubleCapacity;
    private int stringCapacity;
    /**
     * True while expandItems moves the compact store into the item list. The add methods called
     * back during that move then write to the list instead of the compact store.
     */
    private boolean copying;
    /**
     * Capacity to give the compact number store when addNumberItem creates it. setPreAllocCount
     * keeps a value here only while the item list is empty.
     */
    private int preAllocCount;
    private boolean writeSharedItems;
    private boolean forceSharedItems;
    private boolean deleted;
    /**
     * The distinct items in index order; the lookup maps point into this list.
     */
    private Item.Array itemList = new Item.Array();
    private MediatedListenerList listeners = new MediatedListenerList();
    private BiffString name;
    private boolean discreteGroup;
    private boolean customized;
    private boolean marked;
    private boolean nestedGroup;
    private boolean rangeGroup;
    private boolean numeric;
    private boolean integerValues;
    private boolean nonNumeric;
    private boolean noNumbersOrDates;
    private boolean flagged;
    private boolean onlyDates;
    private boolean dates;
    private boolean preserved;
    private boolean calculatedField;
    private int changeCount;
    /**
     * Group data deriving this field's labels, or null for a field that is not grouped. Its
     * subtype decides which of the range and date setters below have any effect.
     */
    private FieldGroup data;
    /**
     * Compact store for a field whose values so far are numbers and blanks. While it is set, the
     * item list is not filled yet, and most readers call expandItems first.
     */
    private AnchorListener compactItems;
    private PivotCache cache;
    /**
     * The item of each record in record order, so position n belongs to record n. Duplicates are
     * allowed because many records share one item.
     */
    private Item.Array discreteItems = new Item.Array(){

        @Override
        public boolean allowDups() {
            return true;
        }
    };
    private ValueFormat valueFormat;
    private Event addCalcItemEvent;
    private Event alternateStorageEvent;
    private boolean nonDates;
    private boolean mixedTypes;
    private boolean semiMixedTypes;
    private boolean strings;
    private boolean numbers;
    private boolean integers;
    private boolean blanks;
    /**
     * One pair of bounds serves both numbers and dates: setMinDate and setMinValue write the same
     * field. usedMinMax records that any of the four setters ran.
     */
    private double minValue = 0.0;
    private double maxValue = 0.0;
    private boolean usedMinMax = false;
    private int sharedItemsCount;
    private boolean textEtcField = false;
    private boolean longText;
    private boolean fieldUsed;
    private boolean itemsUsed;
    /**
     * Set by setUninitializedIndexFlag for a field a refresh has just made. While it is set,
     * applyUsedIndex leaves the items alone.
     */
    private boolean uninitializedIndex;

    protected PivotField2(PivotField2 pivotField2, CopyContext copyContext) {
        super(pivotField2, copyContext);
        PivotField2 source = pivotField2;
        // The events of a copy keep the copied field as their source.
        this.addCalcItemEvent = new Event(source){

            @Override
            protected void dispatch(Listener listener) throws IllegalStateException {
                listener.onAddCalcItemEvent();
            }
        };
        this.alternateStorageEvent = new Event(source){

            @Override
            protected void dispatch(Listener listener) throws IllegalStateException {
                listener.onAlternateBifValueStorageEvent();
            }
        };
        // The cache is replaced by whatever the copy context pairs with the source field's cache.
        this.cache = (PivotCache)CopyUtil.getDstCopy(pivotField2.cache, copyContext);
    }

    protected PivotField2(PivotCache pivotCache) {
        this.addCalcItemEvent = new Event(this){

            @Override
            protected void dispatch(Listener listener) throws IllegalStateException {
                listener.onAddCalcItemEvent();
            }
        };
        this.alternateStorageEvent = new Event(this){

            @Override
            protected void dispatch(Listener listener) throws IllegalStateException {
                listener.onAlternateBifValueStorageEvent();
            }
        };
        this.cache = pivotCache;
        this.name = null;
        // The flags start as checkItems would leave them for an empty field, apart from the blank
        // flag. The maps stay null until items arrive and then start with room for 1024 entries.
        this.semiMixedTypes = true;
        this.onlyDates = true;
        this.noNumbersOrDates = true;
        this.rootItem = null;
        this.longItems = null;
        this.doubleItems = null;
        this.integerItems = null;
        this.stringItems = null;
        this.longCapacity = 1024;
        this.doubleCapacity = 1024;
        this.stringCapacity = 1024;
        this.compactItems = null;
    }

    protected PivotField2(PivotCache pivotCache, BiffString biffString) {
        this(pivotCache);
        this.name = biffString;
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext copyContext) {
        return new PivotField2(this, copyContext);
    }

    @Override
    public void sharedCopy(CopyTarget copyTarget, CopyContext copyContext) {
        // Takes every value from the field passed as copyTarget into this one. The name becomes a
        // fresh BiffString, the group data and compact store are cloned for the copy context, the
        // per-record items are shallow-copied, and the value format goes through the context's
        // copy mapping.
        PivotField2 pivotField2 = (PivotField2)copyTarget;
        this.itemList.copy(pivotField2.itemList, copyContext);
        this.listeners.copy(pivotField2.listeners, copyContext);
        this.name = pivotField2.name != null ? new BiffString(pivotField2.name) : null;
        this.discreteGroup = pivotField2.discreteGroup;
        this.customized = pivotField2.customized;
        this.marked = pivotField2.marked;
        this.nestedGroup = pivotField2.nestedGroup;
        this.rangeGroup = pivotField2.rangeGroup;
        this.numeric = pivotField2.numeric;
        this.integerValues = pivotField2.integerValues;
        this.nonNumeric = pivotField2.nonNumeric;
        this.noNumbersOrDates = pivotField2.noNumbersOrDates;
        this.flagged = pivotField2.flagged;
        this.onlyDates = pivotField2.onlyDates;
        this.dates = pivotField2.dates;
        this.nonDates = pivotField2.nonDates;
        this.mixedTypes = pivotField2.mixedTypes;
        this.semiMixedTypes = pivotField2.semiMixedTypes;
        this.strings = pivotField2.strings;
        this.numbers = pivotField2.numbers;
        this.integers = pivotField2.integers;
        this.blanks = pivotField2.blanks;
        this.minValue = pivotField2.minValue;
        this.maxValue = pivotField2.maxValue;
        this.usedMinMax = pivotField2.usedMinMax;
        this.preserved = pivotField2.preserved;
        this.calculatedField = pivotField2.calculatedField;
        this.changeCount = pivotField2.changeCount;
        this.data = pivotField2.data != null ? (FieldGroup)pivotField2.data.clone(copyContext) : null;
        this.compactItems = pivotField2.compactItems != null ? (AnchorListener)pivotField2.compactItems.clone(copyContext) : null;
        super.sharedCopy(copyTarget, copyContext);
        this.discreteItems.shallowCopy(pivotField2.discreteItems, copyContext);
        this.valueFormat = pivotField2.valueFormat != null ? (ValueFormat)pivotField2.valueFormat.getDstCopy(copyContext) : null;
        // The lookup maps are not copied, so on an undo rollback they could still point at items
        // of the state being left. Dropping them makes later lookups scan the list or rebuild the
        // maps.
        if (copyContext.isUndoRollback()) {
            this.clearCaches();
        }
    }

    @Override
    public int compare(CopyTarget copyTarget, CopyContext copyContext) {
        // Answers 0 when the name, fourteen of the boolean flags, the change count, the item lists
        // and the compact stores all match, and 1 otherwise. It gives equality, not an order, and
        // a null name matches only another null name.
        PivotField2 pivotField2 = (PivotField2)copyTarget;
        return (this.name == null && pivotField2.name == null || this.name != null && pivotField2.name != null && this.name.equals(pivotField2.name)) && this.discreteGroup == pivotField2.discreteGroup && this.customized == pivotField2.customized && this.marked == pivotField2.marked && this.nestedGroup == pivotField2.nestedGroup && this.rangeGroup == pivotField2.rangeGroup && this.numeric == pivotField2.numeric && this.integerValues == pivotField2.integerValues && this.nonNumeric == pivotField2.nonNumeric && this.noNumbersOrDates == pivotField2.noNumbersOrDates && this.flagged == pivotField2.flagged && this.onlyDates == pivotField2.onlyDates && this.dates == pivotField2.dates && this.preserved == pivotField2.preserved && this.calculatedField == pivotField2.calculatedField && this.changeCount == pivotField2.changeCount && this.itemList.equals(pivotField2.itemList, copyContext) && (this.compactItems != null ? pivotField2.compactItems != null && this.compactItems.equals(pivotField2.compactItems) : pivotField2.compactItems == null) ? 0 : 1;
    }

    protected boolean isDiscreteGroup() {
        return this.discreteGroup;
    }

    protected boolean isMarked() {
        return this.marked;
    }

    protected boolean isNestedGroup() {
        return this.nestedGroup;
    }

    protected boolean isRangeGroup() {
        return this.rangeGroup;
    }

    protected boolean isNumeric() {
        return this.numeric;
    }

    protected boolean isIntegerValues() {
        return this.integerValues;
    }

    protected boolean hasNonNumeric() {
        return this.nonNumeric;
    }

    protected boolean isNoNumbersOrDates() {
        return this.noNumbersOrDates;
    }

    protected boolean isFlagged() {
        return this.flagged;
    }

    protected boolean isOnlyDates() {
        return this.onlyDates;
    }

    protected boolean hasDates() {
        return this.dates;
    }

    protected boolean isPreserved() {
        return this.preserved;
    }

    protected boolean isCalculatedField() {
        return this.calculatedField;
    }

    protected int getChangeCount() {
        return this.changeCount;
    }

    /**
     * True once checkItems has seen a number, a date or any non-numeric item. initGroupData then
     * gives a grouped field a BaseFieldGroup instead of a DiscreteGroup.
     */
    protected boolean isPendingItems() {
        return this.numeric || this.nonNumeric || this.dates;
    }

    protected boolean isNumericOnly() {
        return this.isNumeric() && !this.hasNonNumeric() && !this.hasDates();
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    boolean isForceSharedItems() {
        return this.forceSharedItems;
    }

    protected void setDiscreteGroup(boolean bl) {
        this.discreteGroup = bl;
    }

    protected void setCustomized(boolean bl) {
        this.customized = bl;
    }

    protected void setMarked(boolean bl) {
        this.marked = bl;
    }

    protected void setNestedGroup(boolean bl) {
        this.nestedGroup = bl;
    }

    protected void setRangeGroup(boolean bl) {
        this.rangeGroup = bl;
    }

    protected void setNumeric(boolean bl) {
        this.numeric = bl;
    }

    protected void setIntegerValues(boolean bl) {
        this.integerValues = bl;
    }

    protected void setNonNumeric(boolean bl) {
        this.nonNumeric = bl;
    }

    protected void setNoNumbersOrDates(boolean bl) {
        this.noNumbersOrDates = bl;
    }

    protected void setFlagged(boolean bl) {
        this.flagged = bl;
    }

    protected void setOnlyDates(boolean bl) {
        this.onlyDates = bl;
    }

    protected void setDates(boolean bl) {
        this.dates = bl;
    }

    protected void setPreserved(boolean bl) {
        this.preserved = bl;
    }

    protected void setCalculatedField(boolean bl) {
        this.calculatedField = bl;
    }

    protected void incrementChangeCount() {
        ++this.changeCount;
    }

    protected boolean isWriteSharedItems() {
        return this.writeSharedItems;
    }

    protected void setWriteSharedItems(boolean bl) {
        this.writeSharedItems = bl;
    }

    void setForceSharedItems(boolean bl) {
        this.forceSharedItems = bl;
    }

    protected final PivotCache getCache() {
        return this.cache;
    }

    protected ValueFormat getValueFormat() {
        return this.valueFormat;
    }

    protected void setValueFormat(ValueFormat valueFormat) {
        this.valueFormat = valueFormat;
    }

    /**
     * A field whose index lies below the cache's find count counts as in range. With a find count
     * of 5, indexes 0 to 4 qualify, and initGroupData treats a non-calculated field at index 5 or
     * later as one that groups another.
     */
    protected boolean isLegacyIndexInRange() {
        return this.getLegacyNewIndex() < this.cache.getFindCount();
    }

    protected final StringComparator stringComparator() {
        return this.getCache().getStringComparator();
    }

    /**
     * Reserves room in the item list only; its size stays unchanged.
     */
    protected void preAllocateItems(int n) {
        this.itemList.preAllocate(n);
    }

    protected void setName(BiffString biffString) {
        this.name = biffString;
    }

    /**
     * Reaches the group only when the group data is a RangeGroup. For other group data, or none,
     * the value is dropped without notice; the setters below behave the same way.
     */
    protected void setInitialValue(double d) {
        if (this.data instanceof RangeGroup) {
            ((RangeGroup)this.data).setInitialValue(d);
        }
    }

    /**
     * Takes effect only for DateGroup data; the month is passed on as given.
     */
    protected void setInitialValue(int year, int month, int day, int hour, int minute, int second) {
        if (this.data instanceof DateGroup) {
            ((DateGroup)this.data).setInitialValue(year, month, day, hour, minute, second);
        }
    }

    protected void setFinalValue(double d) {
        if (this.data instanceof RangeGroup) {
            ((RangeGroup)this.data).setFinalValue(d);
        }
    }

    protected void setFinalValue(int year, int month, int day, int hour, int minute, int second) {
        if (this.data instanceof DateGroup) {
            ((DateGroup)this.data).setFinalValue(year, month, day, hour, minute, second);
        }
    }

    /**
     * Null for a field without group data; otherwise, whatever field the group data names as its
     * base.
     */
    protected PivotField2 getBaseField() {
        return this.hasData() ? this.data.getBaseField() : null;
    }

    protected void setIncrement(double d) {
        if (this.data instanceof RangeGroup) {
            ((RangeGroup)this.data).setIncrement(d);
        }
    }

    protected final void resetUnusedIndexes() {
        this.itemList.setNewIndexToUnused();
    }

    protected final FieldGroup getDataObject() {
        return this.data;
    }

    protected final void setDataObject(FieldGroup errorCode) {
        this.data = errorCode;
    }

    protected final boolean hasData() {
        return this.data != null;
    }

    /** Whether the records hold values of this field: not for a calculated field nor one grouping another. */
    protected final boolean isDatabaseField() {
        return !isCalculatedField() && !(hasData() && !isLegacyIndexInRange());
    }

    /**
     * Deletes the item at list index n. The key is read before the delete. With updateMaps, the
     * type's lookup map also loses that key, and a calculated item is detached from its rules
     * through parser.
     */
    private void removeItemAt(int n, boolean updateMaps, FormulaIndexParser parser) {
        Item item = this.itemList.getItem(n);
        Object key = item.getKey();
        this.itemList.delete(n, 1);
        if (!updateMaps) {
            return;
        }
        // The item's class picks the map, checked in the same order cloneItem and rebuildMaps use
        // to register items.
        if (item instanceof NumberItem) {
            if (this.doubleItems != null) {
                this.doubleItems.remove(key);
            }
        } else if (item instanceof WeightTableRef) {
            if (this.stringItems != null) {
                this.stringItems.remove(key);
            }
        } else if (item instanceof DateItem) {
            if (this.longItems != null) {
                this.longItems.remove(key);
            }
        } else if (item instanceof BlankItem) {
            this.rootItem = null;
        } else if (item instanceof BooleanItem) {
            int index = ((BooleanItem)item).getValue() ? 0 : 1;
            this.boolItems[index] = null;
        } else if (item instanceof ErrorItem && this.integerItems != null) {
            this.integerItems.remove(key);
        }
        this.removeItemFromRules(item, parser);
    }

    /**
     * Only calculated items are tied to rules. For them, every rule the cache's rule list yields
     * for this field has its data, cast to CalcFields.Item, drop the item.
     */
    private void removeItemFromRules(Item item, FormulaIndexParser parser) {
        if (item.isCalculated()) {
            java.util.Iterator iterator = this.getCache().getRuleList().iterator(this);
            while (iterator.hasNext()) {
                ((CalcFields.Item)((FormatRule)iterator.next()).getData()).removeItem(item, parser);
            }
        }
    }

    /**
     * Finds the item's position in the list and removes it with its map entry. The form below
     * passes no parser to the rule step.
     */
    private void removeItem(Item item, FormulaIndexParser parser) {
        this.removeItemAt(this.itemList.find(item), true, parser);
    }

    private void removeItem(Item item) {
        this.removeItemAt(this.itemList.find(item), true, null);
    }

    /**
     * Creates group data that fits the field's flags. n is handed to the group constructors
     * together with the cache's record count, level is stored on whatever data results, and a
     * field matching no branch gets no new group data.
     */
    protected void initGroupData(int level, PivotField2 pivotField2, int n) {
        if (this.isRangeGroup()) {
            // For a range group over dates: a field that saw date items gets a ValueRangeItem,
            // while one without date items of its own becomes a DateGroup derived from
            // pivotField2.
            if (this.isOnlyDates()) {
                if (this.hasDates()) {
                    this.data = new ValueRangeItem(this, n, this.cache.getRecordCount());
                } else {
                    this.data = new DateGroup(this, pivotField2, n, this.cache.getRecordCount());
                }
            } else if (this.isNumeric()) {
                // A numeric range field gets a NumberGroup; a range field with neither dates nor
                // numbers gets nothing here.
                this.data = new NumberGroup(this, n, this.cache.getRecordCount());
            }
        } else if (this.isNestedGroup() || !this.isCalculatedField() && this.getLegacyNewIndex() >= this.getCache().getFindCount()) {
            // Non-range grouping applies to nested groups and to non-calculated fields at or past
            // the find count. A field with typed-item flags keeps its values under a
            // BaseFieldGroup. Otherwise it becomes a DiscreteGroup over pivotField2, counted as
            // nested when level is above 0.
            if (this.isPendingItems()) {
                this.data = new BaseFieldGroup(this);
            } else {
                this.data = new DiscreteGroup(this, pivotField2);
                this.setNestedGroup(level > 0);
                this.setDiscreteGroup(true);
            }
        }
        if (this.hasData()) {
            this.data.setLevel(level);
        }
    }

    /**
     * Records a blank value. bl says the value belongs to a record, so the item also joins the
     * per-record sequence. A field still in compact form takes a record blank straight into the
     * compact store.
     */
    protected void addBlankItem(boolean bl) {
        if (this.compactItems != null && bl && !this.copying) {
            this.compactItems.add();
        } else {
            // Every other path needs the full item list, so the compact store is expanded unless
            // an expansion is already under way.
            if (this.compactItems != null && !this.copying) {
                this.expandItems(true, false);
            }
            // One shared blank item serves the field; it is created only while rootItem is empty.
            Item item = this.rootItem;
            if (item == null) {
                item = new BlankItem();
                this.itemList.add(item);
                this.rootItem = item;
            }
            item.setUsedIndexFlag();
            if (bl) {
                this.addDiscreteItem(item);
            }
        }
    }

    /**
     * Records a number. The first record value of an empty field starts a compact NumberItemList
     * with the pending preallocation, and record values keep going there while the store is a
     * NumberItemList.
     */
    protected void addNumberItem(double d, boolean bl) {
        if (this.compactItems == null && this.itemList.getSize() == 0 && bl && !this.copying) {
            this.compactItems = new NumberItemList();
            this.compactItems.preAllocate(this.preAllocCount);
            this.preAllocCount = 0;
        }
        if (this.compactItems != null && bl && !this.copying && this.compactItems instanceof NumberItemList) {
            ((NumberItemList)this.compactItems).addNumber(d);
        } else {
            // Otherwise the item list is needed: the store is expanded, then the item is found or
            // created through doubleItems.
            if (this.compactItems != null && !this.copying) {
                this.expandItems(true, false);
            }
            if (this.doubleItems == null) {
                this.doubleItems = new Hashtable(this.doubleCapacity);
            }
            // Keys compare with Double.equals, so 0.0 and -0.0 give two items, while every NaN
            // shares one.
            Double key = new Double(d);
            Object item = this.doubleItems.get(key);
            if (item == null) {
                item = new NumberItem(d);
                this.itemList.add(item);
                this.doubleItems.put(key, item);
            }
            // bl adds the item to the per-record sequence; either way the item is flagged as used.
            if (bl) {
                this.addDiscreteItem((Item)item);
            }
            ((Item)item).setUsedIndexFlag();
        }
    }

    /**
     * Records a date by its parts. Unlike numbers, dates never go to the compact store, which is
     * expanded first.
     */
    protected void addDateItem(int year, int month, int day, int hour, int minute, int second, boolean bl) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        if (this.longItems == null) {
            this.longItems = new Hashtable(this.longCapacity);
        }
        // DateItem.makeKey turns the parts into the map key, so dates with equal parts find the
        // same item.
        Object key = DateItem.makeKey(year, month, day, hour, minute, second);
        Object item = this.longItems.get(key);
        if (item == null) {
            item = new DateItem(year, month, day, hour, minute, second);
            this.itemList.add(item);
            this.longItems.put(key, item);
        }
        if (bl) {
            this.addDiscreteItem((Item)item);
        }
        ((Item)item).setUsedIndexFlag();
    }

    /**
     * Places a string label in the group data. A negative n appends a new label. bl replaces the
     * label at n unless it already is a string item with the same text. Otherwise a new label is
     * inserted at n. The label returned is flagged as used.
     */
    protected Item stringItemAt(BiffString biffString, int n, boolean bl) {
        WeightTableRef stringItem;
        if (n < 0) {
            stringItem = new WeightTableRef(biffString);
            this.data.addLabel(stringItem);
            stringItem.setUsedIndexFlag();
            return stringItem;
        }
        if (bl) {
            Item item = this.data.getDerivedItem(n);
            if (!(item instanceof WeightTableRef) || item.getValueAsCharBuffer(this.getCache().getEngineContext()).compare(this.getCache().getEngineContext(), biffString, false) != 0) {
                item = new WeightTableRef(biffString);
                this.data.setDerivedItem(item, n);
            }
            this.data.getDerivedItem(n).setUsedIndexFlag();
            return item;
        }
        stringItem = new WeightTableRef(biffString);
        this.data.insertDerivedItem(stringItem, n);
        stringItem.setUsedIndexFlag();
        return stringItem;
    }

    /**
     * Adds a label to range group data. With bl false, an equal label found by findLabel is
     * reused, which needs data to be a RangeGroup for the cast. With bl true, a new label is added
     * regardless.
     */
    protected Item stringItem(BiffString biffString, boolean bl) {
        WeightTableRef stringItem = new WeightTableRef(biffString);
        if (!bl) {
            Item item = ((RangeGroup)this.data).findLabel(stringItem);
            if (item != null) {
                item.setUsedIndexFlag();
                return item;
            }
        }
        this.data.addLabel(stringItem);
        stringItem.setUsedIndexFlag();
        return stringItem;
    }

    /**
     * Records a string value through stringItems, which is built with the cache's string
     * comparator. The same item serves every text that the map finds under an existing key.
     */
    protected void putString(BiffString biffString, boolean bl) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        if (this.stringItems == null) {
            this.stringItems = new WeightTableRef.Hashtable(this.stringComparator(), this.stringCapacity);
        }
        Object item = this.stringItems.get(biffString);
        if (item == null) {
            if (biffString.toString().equalsIgnoreCase("Mailing Admin Law")) {
                biffString.charAt(0);
            }
            item = new WeightTableRef(biffString);
            this.itemList.add(item);
            this.stringItems.put(biffString, item);
        }
        if (bl) {
            this.addDiscreteItem((Item)item);
        }
        ((Item)item).setUsedIndexFlag();
    }

    /**
     * Records an error value. When bl is set, n is converted with Cell.cvtFromExcelError to form
     * the map key, while the item itself gets the raw n and bl. bl2 adds the item to the
     * per-record sequence.
     */
    protected void addErrorItem(int n, boolean bl, boolean bl2) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        if (this.integerItems == null) {
            this.integerItems = new Hashtable();
        }
        Integer key = new Integer(bl ? (int)Cell.cvtFromExcelError((short)n) : n);
        Object item = this.integerItems.get(key);
        if (item == null) {
            item = new ErrorItem(n, bl);
            this.itemList.add(item);
            this.integerItems.put(key, item);
        }
        if (bl2) {
            this.addDiscreteItem((Item)item);
        }
        ((Item)item).setUsedIndexFlag();
    }

    /**
     * Records a boolean. Each value has one item in boolItems, and bl2 adds it to the per-record
     * sequence.
     */
    protected void addBooleanItem(boolean bl, boolean bl2) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        int index = bl ? 0 : 1;
        Item item = this.boolItems[index];
        if (item == null) {
            item = new BooleanItem(bl);
            this.itemList.add(item);
            this.boolItems[index] = item;
        }
        if (bl2) {
            this.addDiscreteItem(item);
        }
        item.setUsedIndexFlag();
    }

    /**
     * Merges the first n items of array into one new combined item named biffString. A combined
     * item in the array contributes its members instead of itself, so the result stays one level
     * deep. A null name is replaced by a numbered name that is unique among the field's strings
     * and combined items.
     */
    protected Item addCombinedItem(BiffString biffString, Item.Array array, int n) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        if (biffString == null) {
            biffString = this.makeUniqueName(PivotResources.getResources(this.getCache().getEngineContext()).getString(1073741867));
        }
        if (this.stringItems == null) {
            this.stringItems = new WeightTableRef.Hashtable(this.stringComparator(), this.stringCapacity);
        }
        CombinedItem combinedItem = new CombinedItem(biffString);
        for (int i = 0; i < n; ++i) {
            Item item = array.getItem(i);
            if (item instanceof CombinedItem) {
                CombinedItem other = (CombinedItem)item;
                int count = other.getItemCount();
                for (int j = 0; j < count; ++j) {
                    combinedItem.addItem(other.getItem(j));
                }
                continue;
            }
            combinedItem.addItem(array.getItem(i));
        }
        this.itemList.add(combinedItem);
        // The name goes into stringItems, replacing any mapping the same key already had.
        this.stringItems.put(biffString, combinedItem);
        combinedItem.setUsedIndexFlag();
        return combinedItem;
    }

    /**
     * Appends a calculated item named biffString to the list. The string map is made ready, but
     * the item is not put into it, so a map lookup finds the item only after rebuildMaps.
     */
    private Item addCalculatedItem(BiffString biffString) {
        if (this.stringItems == null) {
            this.stringItems = new WeightTableRef.Hashtable(this.stringComparator(), this.stringCapacity);
        }
        WeightTableRef stringItem = new CalculatedItem(biffString);
        stringItem.setCalculated(true);
        this.itemList.add(stringItem);
        stringItem.setUsedIndexFlag();
        return stringItem;
    }

    /**
     * Appends a clone of item and registers the clone under the original's key in the map for its
     * type, so later lookups by that value find the clone. A blank or boolean clone takes over the
     * single slot for its value.
     */
    protected Item cloneItem(Item item) {
        if (this.compactItems != null && !this.copying) {
            this.expandItems(true, false);
        }
        Object key = item.getKey();
        Item copy = (Item)item.clone(this.getCache().getWorkbook().getNullCopyInfo());
        this.itemList.add(copy);
        if (item instanceof NumberItem) {
            if (this.doubleItems == null) {
                this.doubleItems = new Hashtable(this.doubleCapacity);
            }
            this.doubleItems.put(key, copy);
        } else if (item instanceof WeightTableRef) {
            if (this.stringItems == null) {
                this.stringItems = new WeightTableRef.Hashtable(this.stringComparator(), this.stringCapacity);
            }
            this.stringItems.put(key, copy);
        } else if (item instanceof DateItem) {
            if (this.longItems == null) {
                this.longItems = new Hashtable(this.longCapacity);
            }
            this.longItems.put(key, copy);
        } else if (item instanceof BlankItem) {
            this.rootItem = copy;
        } else if (item instanceof BooleanItem) {
            BooleanItem booleanItem = (BooleanItem)copy;
            int index = booleanItem.getValue() ? 0 : 1;
            this.boolItems[index] = booleanItem;
        } else if (item instanceof ErrorItem) {
            if (this.integerItems == null) {
                this.integerItems = new Hashtable();
            }
            this.integerItems.put(key, copy);
        }
        return copy;
    }

    /**
     * Recomputes every type flag from scratch: all are first reset to the state of a field with no
     * values, then each item switches flags on or off. With a compact store, the values are read
     * record by record from that store.
     */
    public void checkItems() {
        this.setNumeric(false);
        this.setNonNumeric(false);
        this.setDates(false);
        this.setNoNumbersOrDates(true);
        this.setOnlyDates(true);
        this.setIntegerValues(true);
        this.setContainsNonDate(false);
        this.setContainsMixedTypes(false);
        this.setContainsSemiMixedTypes(false);
        this.setContainsString(false);
        this.setContainsNumber(false);
        this.setContainsInteger(false);
        this.setContainsBlank(false);
        if (this.compactItems == null) {
            boolean other = false;
            int count = this.getItemCountInternal();
            // An empty field counts as holding a blank and as semi-mixed.
            if (count == 0) {
                this.setContainsBlank(true);
                this.setContainsSemiMixedTypes(true);
            }
            for (int i = 0; i < count; ++i) {
                Item item = this.itemList.getItem(i);
                // A string item rules out only-dates and marks the field as holding non-numeric
                // text.
                if (item instanceof WeightTableRef) {
                    this.setOnlyDates(false);
                    this.setNonNumeric(true);
                    this.setContainsString(true);
                    this.setContainsSemiMixedTypes(true);
                    this.setContainsNonDate(true);
                    continue;
                }
                // A number clears the only-dates and no-numbers-or-dates flags. A number with a
                // fractional part clears integerValues: 2.5 differs from rint(2.5) = 2.0, while
                // 3.0 equals rint(3.0).
                if (item instanceof NumberItem) {
                    this.setContainsNumber(true);
                    this.setOnlyDates(false);
                    this.setNoNumbersOrDates(false);
                    this.setNumeric(true);
                    this.setContainsNonDate(true);
                    double d = item.computeNumber();
                    if (d == Math.rint(d)) continue;
                    this.setIntegerValues(false);
                    continue;
                }
                // A date item sets dates but leaves onlyDates alone, so a field of dates alone
                // keeps onlyDates true.
                if (item instanceof DateItem) {
                    this.setDates(true);
                    this.setNoNumbersOrDates(false);
                    continue;
                }
                if (item instanceof BlankItem) {
                    this.setContainsBlank(true);
                    this.setContainsNonDate(true);
                    this.setOnlyDates(false);
                    this.setNonNumeric(true);
                    this.setContainsSemiMixedTypes(true);
                    continue;
                }
                // Items of any other class count like strings, and they set other, which feeds the
                // mixed-types test below.
                other = true;
                this.setOnlyDates(false);
                this.setNonNumeric(true);
                this.setContainsString(true);
                this.setContainsSemiMixedTypes(true);
                this.setContainsNonDate(true);
            }
            // Mixed types means two families together: strings or other items with numbers or
            // dates, or numbers with dates. For example, a string and the number 2.5 set strings
            // and numbers, so mixedTypes is true, and integers is false because 2.5 cleared
            // integerValues.
            this.setContainsMixedTypes(this.hasStrings() && (this.hasNumbers() || this.hasDates()) || other && (this.hasNumbers() || this.hasDates()) || this.hasNumbers() && this.hasDates());
            this.setContainsInteger(this.hasNumbers() && this.isIntegerValues() && !this.hasDates());
            // An empty date group with no base field takes dates from onlyDates, which is still
            // true here, so the empty field reads as a date field.
            if (count == 0 && this.data instanceof DateGroup && this.data.getBaseField() == null) {
                this.setDates(this.isOnlyDates());
            }
            // integerValues starts true, so a field without numbers must clear it here.
            if (!this.isNumeric()) {
                this.setIntegerValues(false);
            }
            // Dates win over numbers: once a date is present, the numeric flags are cleared.
            if (this.hasDates()) {
                this.setNumeric(false);
                this.setContainsNumber(false);
                this.setContainsInteger(false);
            }
        } else {
            // The compact store sets its own flags first. The lines after assume a numeric field
            // and only lower the integer flags or add the blank flags.
            this.compactItems.setFlags(this);
            this.setContainsNumber(true);
            this.setContainsInteger(true);
            this.setOnlyDates(false);
            this.setNoNumbersOrDates(false);
            this.setNumeric(true);
            this.setContainsNonDate(true);
            int size = this.compactItems.getSize();
            for (int i = 0; i < size; ++i) {
                Item item = this.compactItems.getItemFromRecord(i);
                if (item instanceof NumberItem) {
                    double d = item.computeNumber();
                    this.releaseCompactItem();
                    if (d == Math.rint(d)) continue;
                    this.setIntegerValues(false);
                    this.setContainsInteger(false);
                    continue;
                }
                if (!(item instanceof BlankItem)) continue;
                this.setContainsBlank(true);
                this.setContainsNonDate(true);
                this.setNonNumeric(true);
                this.setContainsSemiMixedTypes(true);
            }
        }
    }

    // Widens the range of a numeric group whose bounds are automatic.
    private void updateRangeBounds() {
        // Each item's number is compared with the bounds, and only the automatic ends move. For
        // example, with initial 10 and final 20, both automatic, items 3 and 50 leave the bounds
        // at 3 and 50; a fixed initial would stay at 10.
        if (this.isRangeGroup()) {
            RangeGroup rangeGroup = (RangeGroup)this.getDataObject();
            int count = this.getItemCountInternal();
            for (int i = 0; i < count; ++i) {
                double d = this.itemList.getItem(i).computeNumber();
                if (rangeGroup.useDefaultInitialValue() && d < rangeGroup.getInitialValue()) {
                    rangeGroup.setInitialValue(d);
                }
                if (!rangeGroup.useDefaultFinalValue() || !(d > rangeGroup.getFinalValue())) continue;
                rangeGroup.setFinalValue(d);
            }
        }
    }

    /**
     * Drops the per-record items and the compact store; the distinct items and the maps stay.
     */
    protected final void clearDerived() {
        this.discreteItems.clear();
        this.compactItems = null;
    }

    /**
     * Empties the per-record sequence and the item list and drops the lookup maps; the group data
     * is untouched.
     */
    protected void clearAll() {
        this.discreteItems.clear();
        this.itemList.clear();
        this.clearCaches();
    }

    /**
     * Appends the list item at index n to the per-record sequence, for a record whose value is
     * already an item.
     */
    protected void addItemAt(int n) {
        this.discreteItems.add(this.itemList.getObject(n));
    }

    protected void addDiscreteItem(Item item) {
        this.discreteItems.add(item);
    }

    /**
     * Expands a compact store first, so n indexes the full item list; a negative n gives null.
     */
    protected Item itemAt(int n) {
        this.expandItems(true, false);
        return n < 0 ? null : (Item)this.itemList.getObject(n);
    }

    public AbstractItem getAbstractItem(int n) {
        return n < 0 ? null : this.itemAt(n);
    }

    /**
     * Returns the item of record n, or null when n is outside 0 to the record count minus one. The
     * value is read from the compact store while one exists, otherwise from the per-record
     * sequence.
     */
    protected Item baseItemFromRecord(int n) {
        if (n >= 0 && n < this.cache.getRecordCount()) {
            if (this.compactItems == null) {
                return (Item)this.discreteItems.getObject(n);
            }
            return this.compactItems.getItemFromRecord(n);
        }
        return null;
    }

    public ListenerList getListenerList() {
        return this.listeners;
    }

    /**
     * Tries an expansion, passing false to makeItemList, and drops the maps if it happens. The
     * count comes from the item list once no compact store remains, otherwise from the compact
     * store.
     */
    protected int getItemCountInternal() {
        if (this.expandItems(false, true)) {
            return this.itemList.getSize();
        }
        return this.compactItems.getSize();
    }

    /**
     * With group data, the group maps n to its base item; otherwise n indexes the item list.
     */
    protected Item baseItemAt(int n) {
        this.expandItems(true, false);
        if (this.hasData()) {
            return this.data.getBaseItem(n);
        }
        return n < 0 ? null : (Item)this.itemList.getObject(n);
    }

    /**
     * The compact store answers first, then the group data, then the per-record sequence;
     * derivedRecordAt asks the group data before the compact store.
     */
    protected Item recordAt(int n) {
        if (this.compactItems != null) {
            return this.compactItems.getItemFromRecord(n);
        }
        if (this.hasData()) {
            return this.data.getBaseRecord(n);
        }
        return n < 0 ? null : (Item)this.discreteItems.getObject(n);
    }

    /**
     * With group data, the group counts its base items. Without it, the item list size is the
     * count, and no compact store is expanded.
     */
    protected int getNumBaseItemsCount() {
        if (this.hasData()) {
            return this.data.getNumBaseItems();
        }
        return this.itemList.getSize();
    }

    /**
     * Works like baseItemAt, but the group data returns its derived labels.
     */
    protected Item derivedItemAt(int n) {
        this.expandItems(true, false);
        if (this.hasData()) {
            return this.data.getDerivedItem(n);
        }
        return n < 0 ? null : this.itemList.getItem(n);
    }

    protected Item derivedRecordAt(int n) {
        if (this.hasData()) {
            return this.data.getDerivedRecord(n);
        }
        if (this.compactItems != null) {
            return this.compactItems.getItemFromRecord(n);
        }
        return n < 0 ? null : this.discreteItems.getItem(n);
    }

    /**
     * With group data, this is the number of derived labels, the same range derivedItemAt accepts.
     * Any compact store is expanded and the maps dropped first.
     */
    protected int getBaseItemCount() {
        this.expandItems(true, true);
        if (this.hasData()) {
            return this.data.getNumDerivedItems();
        }
        return this.itemList.getSize();
    }

    public BiffString getName() {
        return this.name;
    }

    /**
     * Gives list items their identity index, and lets the group data reset its own indexes to
     * match.
     */
    protected void resetIdentityIndex() {
        this.itemList.setNewIndexToIdentity();
        if (this.hasData()) {
            this.data.resetIndexes();
        }
    }

    // Drops the lookup maps, remembering their sizes for the next rebuild.
    protected void clearCaches() {
        // For example, a string map of 5000 entries leaves stringCapacity at 5000, so the next
        // string map starts with room for 5000. The blank, boolean and error slots keep no size.
        this.rootItem = null;
        this.boolItems[0] = null;
        this.boolItems[1] = null;
        this.integerItems = null;
        if (this.longItems != null) {
            this.longCapacity = this.longItems.size();
            this.longItems = null;
        }
        if (this.doubleItems != null) {
            this.doubleCapacity = this.doubleItems.size();
            this.doubleItems = null;
        }
        if (this.stringItems != null) {
            this.stringCapacity = this.stringItems.size();
            this.stringItems = null;
        }
    }

    /**
     * Registers each list item in the map for its type, creating maps as needed. The walk runs
     * from the end to the start, so among items sharing a key, the one nearest the front is put
     * last and wins. Existing entries are not cleared first.
     */
    private void rebuildMaps() {
        int n = this.itemList.getSize();
        while (--n >= 0) {
            Item item = this.itemList.getItem(n);
            Object key = item.getKey();
            if (item instanceof NumberItem) {
                if (this.doubleItems == null) {
                    this.doubleItems = new Hashtable(this.doubleCapacity);
                }
                this.doubleItems.put(key, item);
                continue;
            }
            if (item instanceof WeightTableRef) {
                if (this.stringItems == null) {
                    this.stringItems = new WeightTableRef.Hashtable(this.stringComparator(), this.stringCapacity);
                }
                this.stringItems.put(key, item);
                continue;
            }
            if (item instanceof DateItem) {
                if (this.longItems == null) {
                    this.longItems = new Hashtable(this.longCapacity);
                }
                this.longItems.put(key, item);
                continue;
            }
            if (item instanceof BlankItem) {
                this.rootItem = item;
                continue;
            }
            if (item instanceof BooleanItem) {
                BooleanItem booleanItem = (BooleanItem)item;
                int index = booleanItem.getValue() ? 0 : 1;
                this.boolItems[index] = booleanItem;
                continue;
            }
            if (!(item instanceof ErrorItem)) continue;
            if (this.integerItems == null) {
                this.integerItems = new Hashtable();
            }
            this.integerItems.put(key, item);
        }
    }

    /**
     * Ends a value load. Items no record flagged as used are moved behind the used ones and marked
     * as appended, as long as the list has at most 32500 items; in a larger list such items are
     * dropped. compactAndCheck then closes the gaps and recomputes the flags.
     */
    protected void releaseItems() {
        if (this.compactItems == null) {
            int n = this.itemList.getSize();
            boolean bl = n <= 32500;
            for (int i = 0; i < n; ++i) {
                Item item = this.itemList.getItem(i);
                // For example, [a, b, c, d] with b and d unused becomes [a, null, c, null, b, d]
                // and then [a, c, b, d], with b and d appended. n is read before the loop, so
                // re-added items are not visited again.
                if (item.isUnusedIndexFlag()) {
                    this.itemList.setObject(i, null);
                    if (!bl) continue;
                    this.itemList.add(item);
                    item.setAppend(true);
                    item.setUsedIndexFlag();
                    continue;
                }
                // Used items lose any append mark from an earlier run.
                item.setAppend(false);
            }
        }
        this.compactAndCheck();
    }

    /**
     * The list is compacted before checkItems runs, so the flags are computed from the final list.
     */
    protected void compactAndCheck() {
        this.itemList.compact(0);
        this.checkItems();
    }

    /**
     * Flags appended items as unused and all others as used, compacts, then restores identity
     * indexes. A field with calculated items is left entirely as it is.
     */
    protected void markUnusedItems() {
        if (this.hasCalculatedItems()) {
            return;
        }
        int n = this.itemList.getSize();
        while (--n >= 0) {
            Item item = this.itemList.getItem(n);
            if (item.isAppend()) {
                item.setUnusedIndexFlag();
                continue;
            }
            item.setUsedIndexFlag();
        }
        this.compactAndCheck();
        this.resetIdentityIndex();
    }

    /**
     * Both reset methods pass false to the group data and do nothing for an ungrouped field.
     */
    protected void resetEntries() throws PivotException {
        if (this.hasData()) {
            this.data.resetEntries(false);
        }
    }

    protected void resetEntries2() throws PivotException {
        if (this.hasData()) {
            this.data.resetEntries2(false);
        }
    }

    protected void releaseData() {
        if (this.hasData()) {
            this.data.release();
        }
    }

    protected void finishDataRead() {
        if (this.hasData()) {
            this.data.finishData();
        }
    }

    /**
     * Order matters: the flags come first, then the automatic bounds widen from the items while
     * the list is still intact, then the maps are dropped, and last the group data finishes
     * reading.
     */
    protected void finishItems() {
        this.checkItems();
        this.updateRangeBounds();
        this.clearCaches();
        if (this.hasData()) {
            this.data.finishRead();
        }
    }

    /**
     * Turns the field into a numeric range group. bl and bl2 choose an automatic start and end,
     * and start, end and increment are stored before the labels are rebuilt.
     */
    protected void makeNumericGroup(boolean bl, boolean bl2, double start, double end, double increment) throws PivotException {
        this.expandItems(true, true);
        // A zero or negative increment is rejected before anything changes, apart from the
        // expansion above.
        if (increment <= 0.0) {
            throw new PivotException(PivotException.eIncrementNotPositive);
        }
        // Existing group data is reused and must be a NumberGroup for the cast below.
        if (!this.hasData()) {
            this.data = new NumberGroup(this, 0, this.getCache().getRecordCount());
        }
        this.setRangeGroup(true);
        NumberGroup numberGroup = (NumberGroup)this.data;
        numberGroup.setUseDefaultInitialValue(bl);
        numberGroup.setUseDefaultFinalValue(bl2);
        numberGroup.setInitialValue(start);
        numberGroup.setFinalValue(end);
        numberGroup.setIncrement(increment);
        // resetEntries2(true) rebuilds the labels from the new settings; the change count then
        // goes up by one.
        numberGroup.resetEntries2(true);
        this.incrementChangeCount();
    }

    /**
     * Groups the field by the date units the iterator draws from n. A field whose group data is
     * not a base group passes the request to its base field, so the grouping is set up there.
     */
    protected void makeDateGroup(int n, boolean bl, boolean bl2, double start, double end, double increment) throws XmlParseException {
        if (this.hasData() && !this.data.isBaseGroup()) {
            this.data.getBaseField().makeDateGroup(n, bl, bl2, start, end, increment);
        } else {
            this.expandItems(true, true);
            // The increment is checked only when n equals 8.
            if (n == 8 && increment <= 0.0) {
                throw new PivotException(PivotException.eIncrementNotPositive);
            }
            PivotCache pivotCache = this.getCache();
            // fireStartGroup and fireFinishGroup bracket the change. Any old group data is
            // ungrouped before the new ValueRangeItem takes its place.
            pivotCache.fireStartGroup(this);
            if (this.hasData()) {
                this.data.ungroup();
            }
            // The first unit goes to this field. Each further unit makes one new cache field, with
            // a unique name derived from this field's name, whose DateGroup takes this field as
            // base and inherits its range. Three values from the iterator give this field plus two
            // new fields.
            BitIterator units = new BitIterator(n);
            this.data = new ValueRangeItem(this, 0, pivotCache.getRecordCount());
            this.setRangeGroup(true);
            DateGroup dateGroup = (DateGroup)this.data;
            dateGroup.setDateUnit(units.next());
            dateGroup.setUseDefaultInitialValue(bl);
            dateGroup.setUseDefaultFinalValue(bl2);
            dateGroup.setInitialValue(start);
            dateGroup.setFinalValue(end);
            dateGroup.setIncrement(increment);
            dateGroup.resetEntries2(true);
            while (units.hasNext()) {
                PivotField2 pivotField2 = this.cache.newField(pivotCache.uniqueName(this.getName()));
                // The new field's group data is set directly, without initGroupData.
                pivotField2.data = new DateGroup(pivotField2, this, 0, pivotCache.getRecordCount());
                pivotField2.setRangeGroup(true);
                DateGroup childGroup = (DateGroup)pivotField2.data;
                childGroup.setDateUnit(units.next());
                childGroup.inheritRange();
                childGroup.resetEntries2(true);
                pivotField2.incrementChangeCount();
            }
            this.incrementChangeCount();
            pivotCache.notifyChanged();
            pivotCache.fireFinishGroup(this);
        }
    }

    // Shell sort by legacy index; the order flips when reverse is set.
    private static void sortByIndex(Item.Array array, int n, boolean reverse) {
        if (n > 1) {
            int gap = n;
            // Gaps halve from n/2 down to 1. For n = 5 the passes use gaps 2 and 1, and the last
            // pass is a plain insertion sort. The j < gap check stops before j - gap would turn
            // negative.
            do {
                gap /= 2;
                for (int i = gap; i < n; ++i) {
                    Item item = array.getItem(i);
                    int j = i;
                    while (array.getItem(j - gap).getLegacyNewIndex() > item.getLegacyNewIndex() ^ reverse) {
                        array.setObject(j, array.getItem(j - gap));
                        j -= gap;
                        if (j < gap) break;
                    }
                    array.setObject(j, item);
                }
            } while (gap > 1);
        }
    }

    /**
     * Groups the items in array into one combined item, then takes one of four paths. It regroups
     * inside a discrete group or a base field's group field, or creates a group field for an
     * ungrouped field, or regroups in a field that has a group field, or creates a new group field
     * from the base field. Each path adds a combined item named after the group. Afterwards
     * indexes are reset, labels rebuilt, listeners told and the maps of every field involved
     * dropped.
     */
    protected void applyItems(Item.Array array) throws XmlParseException {
        this.expandItems(true, true);
        this.resetIdentityIndex();
        int itemCount = this.getItemCountInternal();
        this.rebuildMaps();
        PivotField2 groupField = null;
        int size = array.getSize();
        // Sorting by index puts the combined item's members in field order.
        PivotField2.sortByIndex(array, array.getSize(), false);
        Item[] combinedItems = new Item[size];
        int combinedCount = 0;
        Item[] affectedItems = new Item[size];
        int affectedCount = 0;
        // In a discrete group, the selection's own combined items are counted; a nonzero count
        // steers away from the first path.
        if (this.hasData() && this.data instanceof DiscreteGroup) {
            for (int i = 0; i < size; ++i) {
                if (!(array.getItem(i) instanceof CombinedItem)) continue;
                combinedItems[combinedCount++] = array.getItem(i);
            }
        } else if (this.isNestedGroup()) {
            // In a nested group, selected items the group field lacks are collected. Any combined
            // item of the group field that holds one of their keys is marked as affected, so it
            // can be split up below.
            groupField = this.data.getGroupField();
            groupField.rebuildMaps();
            Item[] missingItems = new Item[this.itemList.getSize()];
            Object[] missingKeys = new Object[this.itemList.getSize()];
            int missingCount = 0;
            for (int i = 0; i < size; ++i) {
                if (groupField.findMatchingItem(array.getItem(i)) != null) continue;
                missingKeys[missingCount] = array.getItem(i).getKey();
                missingItems[missingCount++] = array.getItem(i);
            }
            if (missingCount > 0) {
                int groupCount = groupField.getItemCountInternal();
                for (int i = 0; i < groupCount; ++i) {
                    if (!(groupField.itemAt(i) instanceof CombinedItem)) continue;
                    boolean found = false;
                    CombinedItem combinedItem = (CombinedItem)groupField.itemAt(i);
                    int count = combinedItem.getItemCount();
                    for (int j = 0; j < count; ++j) {
                        Object key = combinedItem.getItem(j).getKey();
                        for (int k = 0; k < missingCount; ++k) {
                            Object missingKey = missingKeys[k];
                            // Keys match when they are the same object or equal objects of the
                            // same class, so two nulls match, and a Double 1.0 never matches a
                            // Long 1.
                            if (key != missingKey && (key == null || missingKey == null || key.getClass() != missingKey.getClass() || !key.equals(missingKey))) continue;
                            affectedItems[affectedCount++] = combinedItem;
                            found = true;
                            break;
                        }
                        if (found) break;
                    }
                }
            }
        }
        PivotCache pivotCache = this.getCache();
        PivotField2 targetField;
        // First path: a plain discrete group with no combined items in the selection, or a base
        // field whose group field takes the grouping.
        if (this.data instanceof DiscreteGroup && combinedCount == 0 && !this.isNestedGroup() || this.data instanceof BaseFieldGroup) {
            if (this.data instanceof DiscreteGroup) {
                this.data.getBaseField().rebuildMaps();
                targetField = this;
            } else {
                targetField = this.data.getGroupField();
                if (groupField == null) {
                    targetField.rebuildMaps();
                }
                groupField = targetField;
            }
            // Affected combined items are removed back to front, and their members are cloned back
            // as plain items, before the selection is matched.
            if (affectedCount > 0) {
                for (int i = affectedCount; i > 0; --i) {
                    targetField.removeItem(affectedItems[i - 1]);
                }
                for (int i = 0; i < affectedCount; ++i) {
                    CombinedItem combinedItem = (CombinedItem)affectedItems[i];
                    for (int j = 0; j < combinedItem.getItemCount(); ++j) {
                        targetField.cloneItem(combinedItem.getItem(j));
                    }
                }
            }
            // Each selected item is swapped for the target's own matching item and removed from
            // the target, so the combined item built next holds the target's items.
            for (int i = 0; i < size; ++i) {
                Item item = targetField.findMatchingItem(array.getItem(i));
                array.setObject(i, item);
                targetField.removeItem(item);
            }
            targetField.addCombinedItem(((DiscreteGroup)targetField.getDataObject()).getGroupName(), array, size);
        } else if (!this.hasData()) {
            // Second path: an ungrouped field gets a new group field with a unique name, whose
            // group data takes this field as base and source; this field gets a BaseFieldGroup
            // that links to it.
            pivotCache.resetFieldIndexes();
            BiffString biffString = pivotCache.uniqueName(this.getName());
            targetField = pivotCache.newField(false);
            targetField.setName(biffString);
            targetField.initGroupData(0, this, pivotCache.getRecordCount());
            this.data = new BaseFieldGroup(this);
            this.data.setGroupField(targetField);
            this.data.addChildField(targetField);
            targetField.getDataObject().setSourceField(this);
            // Items not selected are cloned into the new field so it covers every value, and the
            // selection becomes one combined item there.
            for (int i = 0; i < itemCount; ++i) {
                if (array.find(this.itemAt(i)) != -1) continue;
                targetField.cloneItem(this.itemAt(i));
            }
            targetField.addCombinedItem(((DiscreteGroup)targetField.getDataObject()).getGroupName(), array, array.getSize());
        } else if (this.data.getGroupField() != null) {
            // Third path: the selection leaves this field. Any combined item in it is replaced by
            // its members, walking back to front so deletions do not shift entries still to be
            // visited.
            this.data.getBaseField().rebuildMaps();
            targetField = this;
            for (int i = 0; i < size; ++i) {
                this.removeItem(array.getItem(i));
            }
            for (int i = size; i > 0; --i) {
                if (!(array.getItem(i - 1) instanceof CombinedItem)) continue;
                CombinedItem combinedItem = (CombinedItem)array.getItem(i - 1);
                int count = combinedItem.getItemCount();
                for (int j = 0; j < count; ++j) {
                    array.add(combinedItem.getItem(j));
                }
                array.delete(i - 1, 1);
            }
            // Here the data is taken to be a DiscreteGroup for its group name.
            targetField.addCombinedItem(((DiscreteGroup)this.data).getGroupName(), array, array.getSize());
        } else {
            // Fourth path: a new group field is made from the base field, linked from this field's
            // group data, and filled as in the second path.
            pivotCache.resetFieldIndexes();
            PivotField2 baseField = this.data.getBaseField();
            baseField.rebuildMaps();
            targetField = pivotCache.newField(false);
            targetField.setName(pivotCache.uniqueName(baseField.getName()));
            targetField.initGroupData(0, baseField, pivotCache.getRecordCount());
            this.data.setGroupField(targetField);
            this.data.addChildField(targetField);
            targetField.getDataObject().setSourceField(this);
            for (int i = 0; i < itemCount; ++i) {
                if (array.find(this.itemAt(i)) != -1) continue;
                targetField.cloneItem(this.itemAt(i));
            }
            targetField.addCombinedItem(((DiscreteGroup)targetField.getDataObject()).getGroupName(), array, array.getSize());
        }
        // The base field restarts its indexes, and the target rebuilds its labels, before anyone
        // is told of the change.
        PivotField2 baseField = targetField.getBaseField();
        baseField.resetIdentityIndex();
        targetField.resetEntries2();
        pivotCache.notifyChanged();
        pivotCache.fireFinishGroup(this);
        // The maps of the target, of a distinct group field, of a distinct base field and of this
        // field are dropped, as each may have been rebuilt above.
        targetField.clearCaches();
        if (groupField != null && targetField != groupField) {
            groupField.clearCaches();
        }
        if (baseField != this) {
            baseField.clearCaches();
        }
        this.clearCaches();
    }

    /**
     * Dissolves this field's grouping. A BaseFieldGroup is left alone; otherwise the group data
     * ungroups, and bl rebuilds this field's maps.
     */
    protected void ungroupItems(boolean bl) throws XmlParseException {
        if (this.data instanceof BaseFieldGroup) {
            return;
        }
        this.expandItems(true, true);
        this.data.ungroup();
        this.incrementChangeCount();
        if (bl) {
            this.rebuildMaps();
        }
        PivotCache pivotCache = this.getCache();
        PivotField2 parentField = null;
        PivotField2 baseField = null;
        // For a discrete group, the base field gets fresh maps, and so does its parent field when
        // the base field is grouped itself. The base field's indexes are reset before the cache
        // removes the grouping.
        if (this.data instanceof DiscreteGroup) {
            baseField = this.data.getBaseField();
            if (baseField != null) {
                baseField.rebuildMaps();
                if (baseField.hasData()) {
                    parentField = baseField.getDataObject().getParentField();
                    parentField.rebuildMaps();
                }
                baseField.resetIdentityIndex();
            }
        }
        pivotCache.removeGrouping(this);
        pivotCache.notifyChanged();
        // Every map rebuilt above is dropped again.
        if (parentField != null) {
            parentField.clearCaches();
        }
        if (baseField != null) {
            baseField.clearCaches();
        }
        this.clearCaches();
    }

    /**
     * Splits each combined item in array back into its members, working from the end. When no
     * combined item remains in the field, the whole grouping is removed with ungroupItems(false),
     * because this field's maps were rebuilt just above.
     */
    protected void addItemsFromArray(Item.Array array) throws XmlParseException {
        if (this.data instanceof BaseFieldGroup) {
            return;
        }
        this.expandItems(true, true);
        this.rebuildMaps();
        int n = array.getSize();
        while (n-- > 0) {
            Item item = array.getItem(n);
            if (!(item instanceof CombinedItem)) continue;
            CombinedItem combinedItem = (CombinedItem)item;
            this.removeItem(item);
            int count = combinedItem.getItemCount();
            for (int i = 0; i < count; ++i) {
                this.cloneItem(combinedItem.getItem(i));
            }
        }
        // The field's own combined items are counted after the split.
        n = this.getItemCountInternal();
        int combinedCount = 0;
        for (int i = 0; i < n; ++i) {
            if (!(this.itemAt(i) instanceof CombinedItem)) continue;
            ++combinedCount;
        }
        PivotCache pivotCache = this.getCache();
        if (combinedCount == 0) {
            this.ungroupItems(false);
        } else {
            pivotCache.notifyChanged();
        }
        this.resetIdentityIndex();
        this.clearCaches();
    }

    /**
     * Builds a name from string and a counter that starts at 1. Whenever a string or combined item
     * already has that text under the cache's comparator, the counter moves on and the scan
     * restarts. If the names built with 1 and 2 are taken, the one built with 3 comes back.
     */
    protected BiffString makeUniqueName(String string) {
        BiffString biffString = new BiffString();
        int n = 1;
        block0: while (true) {
            biffString.init(StringFormat.formatString(string, Integer.toString(n)));
            for (int i = 0; i < this.itemList.getSize(); ++i) {
                BiffString value;
                Item item = this.itemList.getItem(i);
                if (!(item instanceof WeightTableRef) && !(item instanceof CombinedItem) || this.stringComparator().compare(biffString.m_chars, biffString.m_nLength, (value = item.getValueAsCharBuffer(this.getCache().getEngineContext())).m_chars, value.m_nLength, true) != 0) continue;
                ++n;
                continue block0;
            }
            break;
        }
        return biffString;
    }

    /**
     * Checks that a calculated item may be added: eMustUngroup is raised when any cache field has
     * range group data, or when this field has discrete group data. Listeners are then told; an
     * IllegalStateException from one passes through, and any other throwable is wrapped in
     * UndeclaredThrowableException.
     */
    protected void resetFieldsForDerived() throws PivotException {
        int n = this.cache.getFieldCount();
        while (n-- > 0) {
            PivotField2 pivotField2 = this.cache.getField(n);
            FieldGroup groupData = pivotField2.getDataObject();
            if (groupData == null || !(groupData instanceof RangeGroup) && (pivotField2 != this || !(groupData instanceof DiscreteGroup))) continue;
            throw new PivotException(PivotException.eMustUngroup);
        }
        try {
            this.listeners.notifyAll(this.addCalcItemEvent);
        }
        catch (IllegalStateException illegalStateException) {
            throw illegalStateException;
        }
        catch (Throwable throwable) {
            throw new UndeclaredThrowableException(throwable);
        }
    }

    /**
     * Adds or redefines a calculated item named biffString. A name the parser resolves must belong
     * to a calculated item, which is then redefined. A name unknown to the parser must not match
     * any item of the field. An empty or null name gets a numbered unique name from the resources.
     */
    public void putCalculatedItem(BiffString biffString, Formula formula, FormulaIndexParser parser, LocaleFormatSpec localeInfo) throws XmlParseException {
        this.resetFieldsForDerived();
        this.cache.resetFieldIndexes();
        this.expandItems(true, true);
        Item item = null;
        if (biffString != null && biffString.length() != 0) {
            item = parser.lookupItem(this.getName(), biffString);
            if (item != null) {
                if (!item.isCalculated()) {
                    throw new CalcItemException(CalcItemException.eCalcName);
                }
            } else {
                item = this.findItem(biffString);
                if (item != null) {
                    throw new CalcItemException(CalcItemException.eCalcName);
                }
            }
        } else {
            biffString = this.makeUniqueName(PivotResources.getResources(this.getEngineContext()).getString(1073741825));
        }
        // item stays null for a new name, which makes createCalculatedItem add a new item.
        this.createCalculatedItem(biffString, formula, parser, item, false);
    }

    /**
     * Builds a rule from formula and the parser's items, with a filter on this field. For a new
     * item, the item is added and the rule appended. For an existing item, bl chooses between
     * appending the rule and replace on the rule list. Flags, calculated values and listeners are
     * then refreshed, and the maps dropped.
     */
    void createCalculatedItem(BiffString biffString, Formula formula, FormulaIndexParser parser, Item item, boolean bl) throws XmlParseException {
        CalcFields.Item formulaItem = new CalcFields.Item(formula, parser.cloneItems());
        FormatRule rule = FormatRule.createCalculatedItemsRule(this.getCache());
        rule.setData(formulaItem);
        ItemFilter filter = new ItemFilter(rule, this, true);
        filter.setApplyFlags(1);
        rule.addFilter(filter);
        if (item == null) {
            Item calculatedItem = this.addCalculatedItem(biffString);
            this.getCache().addRule(rule);
            filter.addItem(calculatedItem);
        } else {
            filter.addItem(item);
            if (bl) {
                this.getCache().addRule(rule);
            } else {
                this.getCache().getRuleList().replace(rule);
            }
        }
        this.checkItems();
        this.cache.updateCalculatedItems();
        this.cache.notifyChanged();
        this.clearCaches();
    }

    /**
     * Removes a calculated item. The rules matching the field and item go first; then the item
     * leaves the list, its map and the remaining rules, and is flagged unused.
     */
    protected void addCalculatedItemOf(Item item, FormulaIndexParser parser) throws XmlParseException {
        this.expandItems(true, true);
        this.cache.getRuleList().removeMatching(this, item);
        this.removeItem(item, parser);
        item.setUnusedIndexFlag();
        this.checkItems();
        this.cache.updateCalculatedItems();
        this.cache.notifyChanged();
    }

    /**
     * Finds the item for a key whose class names the type: Double for numbers, BiffString for
     * strings, Long for dates, null for blanks, Boolean for booleans and Integer for errors. Keys
     * of other classes give null.
     */
    protected Item findItem(Object object) {
        // Without lookup maps the item list is searched linearly.
        boolean linear = this.itemList.getSize() > 0 && this.doubleItems == null && this.stringItems == null && this.longItems == null && this.boolItems[0] == null && this.boolItems[1] == null && this.integerItems == null && this.rootItem == null;
        int size = this.itemList.getSize();
        Item item = null;
        if (object instanceof Double) {
            if (linear) {
                double value = (Double)object;
                for (int i = 0; i < size; ++i) {
                    Item candidate = this.itemList.getItem(i);
                    if (!(candidate instanceof NumberItem) || candidate.computeNumber() != value) continue;
                    return candidate;
                }
            } else if (this.doubleItems != null) {
                // When maps exist but none for this type, the answer is null without a scan. The
                // add methods and rebuildMaps create a type's map when they register an item of
                // that type.
                item = (Item)this.doubleItems.get(object);
            }
        } else if (object instanceof BiffString) {
            if (linear) {
                for (int i = 0; i < size; ++i) {
                    Item candidate = this.itemList.getItem(i);
                    if (!(candidate instanceof WeightTableRef) || candidate.getValueAsCharBuffer(this.cache.getEngineContext()).compare((BiffString)object) != 0) continue;
                    return candidate;
                }
            } else if (this.stringItems != null) {
                item = (Item)this.stringItems.get(object);
            }
        } else if (object instanceof Long) {
            if (linear) {
                long value = (Long)object;
                for (int i = 0; i < size; ++i) {
                    Item candidate = this.itemList.getItem(i);
                    if (!(candidate instanceof DateItem) || ((DateItem)candidate).getValue() != value) continue;
                    return candidate;
                }
            } else if (this.longItems != null) {
                item = (Item)this.longItems.get(object);
            }
        } else if (object == null) {
            // With maps in use, the blank item is whatever rootItem holds.
            if (!linear) {
                return this.rootItem != null ? this.rootItem : null;
            }
            for (int i = 0; i < size; ++i) {
                if (!(this.itemList.getItem(i) instanceof BlankItem)) continue;
                return this.itemList.getItem(i);
            }
        } else if (object instanceof Boolean) {
            if (linear) {
                for (int i = 0; i < size; ++i) {
                    Item candidate = this.itemList.getItem(i);
                    if (!(candidate instanceof BooleanItem) || ((BooleanItem)candidate).getValue() != ((Boolean)object).booleanValue()) continue;
                    return this.itemList.getItem(i);
                }
            } else {
                item = this.boolItems[((Boolean)object).booleanValue() ? 0 : 1];
            }
        } else if (object instanceof Integer) {
            if (linear) {
                for (int i = 0; i < size; ++i) {
                    Item candidate = this.itemList.getItem(i);
                    if (!(candidate instanceof ErrorItem) || ((ErrorItem)candidate).getErrorCode() != ((Integer)object).intValue()) continue;
                    return this.itemList.getItem(i);
                }
            } else if (this.integerItems != null) {
                item = (Item)this.integerItems.get(object);
            }
        }
        return item;
    }

    /**
     * Returns the position of the item whose value equals biffString, as the item list judges it
     * with this workbook's engine context.
     */
    int indexOfName(BiffString biffString) {
        return this.itemList.indexOfValue(biffString, this.getEngineContext());
    }

    /**
     * Finds this field's counterpart of an item, possibly from another field. An empty list gives
     * null, a field without maps compares every item through compare, and otherwise the item's key
     * goes to findItem.
     */
    protected Item findMatchingItem(Item item) {
        if (this.itemList.getSize() == 0) {
            return null;
        }
        if (this.doubleItems == null && this.stringItems == null && this.longItems == null && this.boolItems[0] == null && this.boolItems[1] == null && this.integerItems == null && this.rootItem == null) {
            int size = this.itemList.getSize();
            for (int i = 0; i < size; ++i) {
                if (this.itemList.getItem(i).compare(this.getCache().getEngineContext(), item, false, true) != 0) continue;
                return this.itemList.getItem(i);
            }
            return null;
        }
        return this.findItem(item.getKey());
    }

    /**
     * Before any item exists, n is saved for the compact store addNumberItem may create. Once
     * items exist, or during an expansion, n reserves room in the per-record sequence instead.
     */
    protected void setPreAllocCount(int n) {
        if (this.itemList.getSize() <= 0 && !this.copying) {
            this.preAllocCount = n;
        } else {
            this.discreteItems.preAllocate(n);
        }
    }

    /**
     * Walks base items from the end, so removing one does not shift those still to be visited, and
     * removes calculated items flagged unused. Nothing is done while a compact store exists.
     */
    protected void removeCalculatedUnused(FormulaIndexParser parser) {
        if (this.compactItems == null) {
            int n = this.getNumBaseItemsCount();
            while (n-- > 0) {
                Item item = this.baseItemAt(n);
                if (!item.isCalculated() || !item.isUnusedIndexFlag()) continue;
                item.setUnusedIndexFlag();
                this.removeItemAt(n, true, parser);
            }
        }
    }

    // Turns the compact item store into the full item list where possible.
    private boolean expandItems(boolean bl, boolean clear) {
        // makeItemList receives this field and adds items through it, and copying keeps those
        // calls on the list path. A successful move drops the store and widens automatic range
        // bounds. The result is true once no compact store remains, and clear drops the maps after
        // any attempt.
        if (this.compactItems != null) {
            this.copying = true;
            if (this.compactItems.makeItemList(this, bl)) {
                this.compactItems = null;
                this.updateRangeBounds();
            }
            this.copying = false;
            if (clear) {
                this.clearCaches();
            }
        }
        return this.compactItems == null;
    }

    protected void releaseCompactItem() {
        if (this.compactItems != null) {
            this.compactItems.releaseItem();
        }
    }

    /**
     * Clears the append mark of every calculated item and flags it as used, then compacts and
     * recomputes the flags; other items are untouched.
     */
    protected void resetItemFlags() {
        if (this.compactItems == null) {
            for (int i = 0; i < this.itemList.getSize(); ++i) {
                Item item = this.itemList.getItem(i);
                if (item == null || !item.isCalculated()) continue;
                item.setAppend(false);
                item.setUsedIndexFlag();
            }
            this.compactAndCheck();
        }
    }

    /**
     * Rebuilds this field's maps, then walks up the parent chain of its group data, flagging each
     * parent as used and rebuilding its maps. Every parent reached must have group data for the
     * walk to go on.
     */
    protected void markDependents() {
        this.rebuildMaps();
        FieldGroup groupData = this.getDataObject();
        if (groupData != null) {
            PivotField2 pivotField2 = groupData.getParentField();
            while (pivotField2 != null) {
                pivotField2.setUsedIndexFlag();
                pivotField2.rebuildMaps();
                pivotField2 = pivotField2.getDataObject().getParentField();
            }
        }
    }

    /**
     * Decides whether the field should move to another storage; a compact store of fewer than 250
     * values is expanded first.
     */
    protected boolean tryNotifyFinal() {
        if (this.compactItems != null && this.compactItems.getSize() < 250) {
            this.expandItems(true, true);
            this.itemList.setNewIndexToIdentity();
        }
        // The event fires for a field without group data that still holds a compact store, or that
        // has no calculated items and over 250 items amounting to at least 95 percent of the
        // record count. With 10000 records, 9600 items pass, since 9600 ≥ 9500, while 9000 items
        // do not.
        if (!this.hasData() && (this.compactItems != null || this.itemList.getSize() > 250 && (double)this.itemList.getSize() >= 0.95 * (double)this.cache.getRecordCount() && !this.hasCalculatedItems())) {
            try {
                this.listeners.notifyAll(this.alternateStorageEvent);
                return true;
            }
            catch (IllegalStateException illegalStateException) {
                // A listener that throws IllegalStateException refuses the change, and the answer
                // is false.
                return false;
            }
        }
        return false;
    }

    /**
     * The compact store is not searched and counts as holding no calculated items.
     */
    protected boolean hasCalculatedItems() {
        if (this.compactItems != null) {
            return false;
        }
        for (int i = 0; i < this.itemList.getSize(); ++i) {
            if (!this.itemList.getItem(i).isCalculated()) continue;
            return true;
        }
        return false;
    }

    /**
     * The cache the field's records come from: its record count and date system serve the date
     * groups of the field.
     */
    protected final PivotCache getDerivedRecord() {
        return this.getCache();
    }

    /**
     * True when every value of the field is a date, so its items can be grouped by date units.
     */
    protected boolean isGetBaseItem() {
        return this.isOnlyDates() && this.hasDates();
    }

    /**
     * Marks a field a refresh has just made: it has no items of an earlier run to reconcile.
     */
    protected void setUninitializedIndexFlag() {
        this.uninitializedIndex = true;
    }

    protected void setFieldUsed(boolean bl) {
        this.fieldUsed = bl;
    }

    protected boolean isFieldUsed() {
        return this.fieldUsed;
    }

    protected void setItemsUsed(boolean bl) {
        this.itemsUsed = bl;
    }

    /**
     * A field without items has nothing to expand.
     */
    protected boolean isCollapsed() {
        // getItemCountInternal may expand the compact store on the way.
        return !this.hasData() && this.getItemCountInternal() == 0;
    }

    void setContainsLongText(boolean bl) {
        this.longText = bl;
    }

    /**
     * Starts a refresh of the field's values. The lookup maps are rebuilt so values already known
     * find their items again, and every item counts as unused until a record holds it.
     * Calculated items keep their state.
     */
    protected void beginRefresh() {
        // Expansion comes first so the maps cover the full list.
        this.expandItems(true, true);
        this.rebuildMaps();
        for (int i = 0; i < this.itemList.getSize(); ++i) {
            Item item = this.itemList.getItem(i);
            if (item != null && !item.isCalculated()) {
                item.setUnusedIndexFlag();
            }
        }
    }

    /**
     * Drops the values of the records; the items stay.
     */
    protected void resetValues() {
        this.clearDerived();
    }

    /**
     * True while values wait in the compact number store.
     */
    protected boolean needsFlush() {
        return this.compactItems != null;
    }

    /**
     * Moves the values of the compact store into the item list where it can.
     */
    protected void flush() {
        this.expandItems(true, true);
    }

    /**
     * After the last record: items no record held are kept at the end as appended items, and the
     * type flags are computed from the items.
     */
    protected void finishValues() {
        this.releaseItems();
    }

    /**
     * Rebuilds the group labels from the new values.
     */
    protected void finishGroups() throws PivotException {
        this.resetEntries2();
        this.finishDataRead();
    }

    /**
     * Notes the smallest and largest number or date of a source field, as the file formats keep
     * them.
     */
    protected void finishSourceField() {
        // For example, numbers 3 and 7 plus a string give min 3 and max 7. A date item among them
        // sends the pair through the date setters, which write the same fields. With no numbers or
        // dates, min stays above max and nothing is stored.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        boolean dates = false;
        for (int i = 0; i < this.itemList.getSize(); ++i) {
            Item item = this.itemList.getItem(i);
            if (!(item instanceof NumberItem) && !(item instanceof DateItem)) continue;
            double d = item.computeNumber();
            dates |= item instanceof DateItem;
            if (d < min) min = d;
            if (d > max) max = d;
        }
        if (min <= max) {
            if (dates) {
                this.setMinDate(min);
                this.setMaxDate(max);
            } else {
                this.setMinValue(min);
                this.setMaxValue(max);
            }
        }
        this.uninitializedIndex = false;
    }

    /**
     * Item indexes become positions again.
     */
    protected void updateIndex() {
        this.resetIdentityIndex();
    }

    /**
     * Once the ranges have seen the refresh, the items no record holds any more are dropped.
     */
    protected void applyUsedIndex() {
        if (!this.uninitializedIndex) {
            this.markUnusedItems();
        }
    }

    /**
     * Ends a refresh: the lookup maps are dropped.
     */
    protected void finishRefresh() {
        this.uninitializedIndex = false;
        this.clearCaches();
    }

    /**
     * A field no range uses keeps only the items its records hold.
     */
    protected void discardItems() {
        this.markUnusedItems();
    }

    /**
     * After a calculation rule went: calculated items no remaining rule defines are removed with
     * parser, the other items are in use again.
     */
    protected void updateCalcItems(FormulaIndexParser parser) {
        // Each calculated item is tested against the rules in list order until one applies; items
        // that are not calculated are used at once.
        this.expandItems(true, true);
        RuleList rules = this.getCache().getRuleList();
        for (int i = 0; i < this.itemList.getSize(); ++i) {
            Item item = this.itemList.getItem(i);
            if (item == null) continue;
            boolean used = !item.isCalculated();
            for (int n = 0; !used && n < rules.size(); ++n) {
                used = rules.get(n).appliesTo(this, item);
            }
            if (used) {
                item.setUsedIndexFlag();
            } else {
                item.setUnusedIndexFlag();
            }
        }
        this.removeCalculatedUnused(parser);
        this.checkItems();
    }

    private Workbook getWorkbook() {
        return this.getCache().getWorkbook();
    }

    private EngineContext getEngineContext() {
        return this.getWorkbook().getGroup();
    }

    /**
     * Only for calculated fields, which must be DerivedPivotField instances. Each GroupItem in
     * arrayList is registered with the parser before the formula is bound.
     */
    public void setFormula(Formula formula, ArrayList arrayList) throws FormulaException {
        // The field formula is stored at index getCalcFieldCount(), after the cache's existing
        // calculated fields, and the field keeps the same object.
        if (!this.isCalculatedField()) {
            throw new AssertionError();
        }
        DerivedPivotField field = (DerivedPivotField)this;
        FormulaIndexParser parser = new FormulaIndexParser(this.getCache(), true);
        for (int i = 0; i < arrayList.size(); ++i) {
            parser.addItem((GroupItem)arrayList.get(i));
        }
        this.getWorkbook().getCalcEngine();
        CalcFields.Field fieldFormula = new CalcFields.Field(field, formula, parser.cloneItems());
        this.getCache().setCalcField(fieldFormula, this.getCache().getCalcFieldCount());
        field.setCalcField(fieldFormula);
    }

    public void setFormula(String string) throws FormulaException {
        if (!this.isCalculatedField()) {
            throw new AssertionError();
        }
        DerivedPivotField field = (DerivedPivotField)this;
        BiffString biffString = new BiffString(string);
        LocaleFormatSpec localeInfo = this.getEngineContext().getBasicLocaleInfo();
        FormulaIndexParser parser = new FormulaIndexParser(this.getCache(), true);
        // The text is parsed with the engine context's basic locale and a fresh parser, whose
        // items are stored with the formula.
        Formula formula = this.getWorkbook().getCalcEngine().parse(biffString, this.getWorkbook(), parser, null, localeInfo);
        CalcFields.Field fieldFormula = new CalcFields.Field(field, formula, parser.cloneItems());
        this.getCache().setCalcField(fieldFormula, this.getCache().getCalcFieldCount());
        field.setCalcField(fieldFormula);
    }

    /**
     * Formats the stored field formula back into text with a fresh parser.
     */
    public String getFormula00() {
        if (!this.isCalculatedField()) {
            throw new AssertionError();
        }
        DerivedPivotField field = (DerivedPivotField)this;
        FormulaIndexParser parser = new FormulaIndexParser(this.getCache(), true);
        LocaleFormatSpec localeInfo = this.getEngineContext().getBasicLocaleInfo(1073741825);
        return field.getCalcField().format(parser, localeInfo, false).toString();
    }

    public Formula getCalcFormula() {
        if (!this.isCalculatedField()) {
            throw new AssertionError();
        }
        return ((DerivedPivotField)this).getCalcField().getFormula();
    }

    public GroupItem.Array getPTNameArray() {
        if (!this.isCalculatedField()) {
            throw new AssertionError();
        }
        return ((DerivedPivotField)this).getCalcField().getNames();
    }

    public void setContainsMixedTypes(boolean bl) {
        this.mixedTypes = bl;
    }

    public void setContainsDate(boolean bl) {
        this.setDates(bl);
    }

    void setContainsNonDate(boolean bl) {
        this.nonDates = bl;
    }

    void setContainsString(boolean bl) {
        this.strings = bl;
    }

    void setContainsNumber(boolean bl) {
        this.numbers = bl;
    }

    void setContainsInteger(boolean bl) {
        this.integers = bl;
    }

    void setContainsBlank(boolean bl) {
        this.blanks = bl;
    }

    void setContainsSemiMixedTypes(boolean bl) {
        this.semiMixedTypes = bl;
    }

    /**
     * DateTimeHelper.getExcelTime turns the Calendar into a serial time, which is stored in the
     * same fields as numbers.
     */
    public void setMinDate(Calendar calendar) {
        this.setMinDate(DateTimeHelper.getExcelTime(calendar));
    }

    public void setMinDate(double d) {
        this.usedMinMax = true;
        this.minValue = d;
    }

    public void setMaxDate(Calendar calendar) {
        this.setMaxDate(DateTimeHelper.getExcelTime(calendar));
    }

    public void setMaxDate(double d) {
        this.usedMinMax = true;
        this.maxValue = d;
    }

    public void setMinValue(double d) {
        this.usedMinMax = true;
        this.minValue = d;
    }

    public void setMaxValue(double d) {
        this.usedMinMax = true;
        this.maxValue = d;
    }

    public int getItemCount() {
        return this.getItemCountInternal();
    }

    /**
     * Adds the number without a record, so it never takes the compact path, then returns the last
     * item.
     */
    public Item makeNumber(double d) {
        this.addNumberItem(d, false);
        return this.lastItem();
    }

    /**
     * For a range group, the last derived label is returned; otherwise, the last list item. An
     * empty field fails the assertion.
     */
    private Item lastItem() {
        if (!this.isRangeGroup() && this.getItemCountInternal() <= 0) {
            throw new AssertionError();
        }
        if (this.isRangeGroup() && this.getBaseItemCount() <= 0) {
            throw new AssertionError();
        }
        return this.isRangeGroup() ? this.derivedItemAt(this.getBaseItemCount() - 1) : this.itemAt(this.getItemCountInternal() - 1);
    }

    /**
     * The maps are dropped first, and the new calculated item is appended at the end of the list.
     */
    public Item makeCalculated(String string) {
        BiffString biffString = new BiffString();
        biffString.init(string);
        this.clearCaches();
        this.addCalculatedItem(biffString);
        return this.lastItem();
    }

    /**
     * A range group gets the text as a new label at the end; other fields get a string item
     * through the map.
     */
    public Item makeString(String string) {
        BiffString biffString = new BiffString();
        biffString.init(string);
        if (this.isRangeGroup()) {
            this.stringItemAt(biffString, -1, false);
        } else {
            this.putString(biffString, false);
        }
        return this.lastItem();
    }

    /**
     * Calendar months run from 0, hence the +1; the year, day, hour of day, minute and second are
     * read as they are.
     */
    public Item makeDate(Calendar calendar) {
        this.addDateItem(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13), false);
        return this.lastItem();
    }

    public Item makeBoolean(boolean bl) {
        this.addBooleanItem(bl, false);
        return this.lastItem();
    }

    public Item makeBlank() {
        this.addBlankItem(false);
        return this.lastItem();
    }

    public Item makeError(int n) {
        this.addErrorItem(n, false, false);
        return this.lastItem();
    }

    public int getIndex() {
        return this.getLegacyNewIndex();
    }

    public boolean containsDate() {
        return this.hasDates();
    }

    boolean hasNumbers() {
        return this.numbers;
    }

    /**
     * A text group is a grouping without ranges, so the flag is stored inverted.
     */
    public void setIsTextGroup(boolean bl) {
        this.setRangeGroup(!bl);
    }

    /**
     * Builds group data at level n over the field whose cache index is baseIndex, or over no field
     * when baseIndex is negative. A field that already has group data fails the assertion.
     */
    public void makeGroup(int n, int baseIndex) {
        if (this.hasData()) {
            throw new AssertionError((Object)"We're already a group!");
        }
        this.initGroupData(n, baseIndex >= 0 ? this.getCache().getField(baseIndex) : null, 1);
    }

    public boolean isTextGroup() {
        return this.hasData() && !this.isRangeGroup();
    }

    /**
     * Valid only for a text group whose index is at or past the find count; the array goes to the
     * DiscreteGroup as given.
     */
    public void setDiscreteItems(int[] nArray) {
        if (!this.isTextGroup()) {
            throw new AssertionError((Object)"Field is not a text group!");
        }
        if (this.isLegacyIndexInRange()) {
            throw new AssertionError((Object)"Base text group does not have discrete items!");
        }
        ((DiscreteGroup)this.getDataObject()).setDiscreteItems(nArray);
    }

    /**
     * Range settings need range group data: a text group, or a field without group data, fails the
     * assertion.
     */
    public void setWantAutoStart(boolean bl) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        ((RangeGroup)this.getDataObject()).setUseDefaultInitialValue(bl);
    }

    public void setWantAutoEnd(boolean bl) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        ((RangeGroup)this.getDataObject()).setUseDefaultFinalValue(bl);
    }

    public void setGroupInterval(double d) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        ((RangeGroup)this.getDataObject()).setIncrement(d);
    }

    /**
     * The value reaches the DateGroup when this in-range field holds dates, or when its base field
     * does.
     */
    public void setGroupBy(int n) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            ((DateGroup)this.getDataObject()).setGroupBy(n);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * A field past the find count passes the checks but stores nothing; getStartDate reads its
     * start from the base field's group.
     */
    public void setStartDate(Calendar calendar) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            if (this.isLegacyIndexInRange()) {
                ((ValueRangeItem)this.getDataObject()).setInitialValue(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
            }
        } else {
            throw new AssertionError();
        }
    }

    public void setEndDate(Calendar calendar) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            if (this.isLegacyIndexInRange()) {
                ((ValueRangeItem)this.getDataObject()).setFinalValue(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
            }
        } else {
            throw new AssertionError();
        }
    }

    /**
     * The NumberGroup start is set when this in-range field, or its base field, holds numbers.
     */
    public void setStartNum(double d) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasNumbers() || this.getBaseField().hasNumbers()) {
            ((NumberGroup)this.getDataObject()).setInitialValue(d);
        } else {
            throw new AssertionError();
        }
    }

    public void setEndNum(double d) {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasNumbers() || this.getBaseField().hasNumbers()) {
            ((NumberGroup)this.getDataObject()).setFinalValue(d);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Returns the count of the range group's derived labels; a text group fails the assertion.
     */
    public int getGroupLabelCount() {
        if (this.isTextGroup()) {
            throw new AssertionError((Object)"Field is a text group!");
        }
        return ((RangeGroup)this.getDataObject()).getNumDerivedItems();
    }

    /**
     * Returns the compact store's size while it exists, otherwise the length of the per-record
     * sequence.
     */
    int getSharedItemCount() {
        return this.compactItems != null ? this.compactItems.getSize() : this.discreteItems.getSize();
    }

    boolean hasSemiMixedTypes() {
        return this.semiMixedTypes;
    }

    boolean hasNonDates() {
        return this.nonDates;
    }

    boolean hasStrings() {
        return this.strings;
    }

    boolean hasBlanks() {
        return this.blanks;
    }

    boolean hasMixedTypes() {
        return this.mixedTypes;
    }

    boolean hasIntegers() {
        return this.integers;
    }

    /**
     * Valid only for fields holding numbers or dates; the value shares its storage with
     * getMinValue.
     */
    public double getMinDate() {
        if (!this.hasNumbers() && !this.containsDate()) {
            throw new AssertionError();
        }
        return this.minValue;
    }

    public double getMaxDate() {
        if (!this.hasNumbers() && !this.containsDate()) {
            throw new AssertionError();
        }
        return this.maxValue;
    }

    public boolean isUsedMinMaxValue() {
        return this.usedMinMax;
    }

    public double getMinValue() {
        return this.minValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    /**
     * Shared items are written when any one holds: the flag is set, the field is grouped, the
     * cache has tables, the field has at most 30 items, or writing is forced. For example, 31
     * items in an ungrouped field of a cache without tables, with neither flag set, gives false.
     */
    public boolean hasSharedItems() {
        return this.isWriteSharedItems() || this.hasData() || this.getCache().getTableCount() > 0 || this.getItemCountInternal() <= 30 || this.isForceSharedItems();
    }

    public boolean hasParent() {
        return this.getDataObject().getParentField() != null;
    }

    /**
     * Returns the index of the group data's parent field; needs group data with a parent.
     */
    public int getParent() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (!this.hasParent()) {
            throw new AssertionError();
        }
        return this.getDataObject().getParentField().getLegacyNewIndex();
    }

    /**
     * Returns the index of the base field, and only for grouped fields at or past the find count.
     */
    public int getBase00() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange()) {
            throw new AssertionError();
        }
        return this.getBaseField().getLegacyNewIndex();
    }

    /**
     * The discrete item array must have one entry per item of the base field.
     */
    public int getDiscreteItemCount() {
        if (!this.isTextGroup()) {
            throw new AssertionError((Object)"Field is not a text group!");
        }
        if (this.isLegacyIndexInRange()) {
            throw new AssertionError((Object)"Base text group does not have discrete items!");
        }
        DiscreteGroup discreteGroup = (DiscreteGroup)this.getDataObject();
        if (discreteGroup.getDiscreteItems().length != this.getBaseField().getItemCountInternal()) {
            throw new AssertionError();
        }
        return discreteGroup.getDiscreteItems().length;
    }

    /**
     * n must lie between 0 and the count minus one.
     */
    public int getDiscreteItem(int n) {
        if (!this.isTextGroup()) {
            throw new AssertionError((Object)"Field is not a text group!");
        }
        if (this.isLegacyIndexInRange()) {
            throw new AssertionError((Object)"Base text group does not have discrete items!");
        }
        if (n < 0 || n >= this.getDiscreteItemCount()) {
            throw new AssertionError();
        }
        return ((DiscreteGroup)this.getDataObject()).getDiscreteItems()[n];
    }

    public boolean wantAutoStart() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        return ((RangeGroup)this.getDataObject()).useDefaultInitialValue();
    }

    public boolean wantAutoEnd() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        return ((RangeGroup)this.getDataObject()).useDefaultFinalValue();
    }

    public boolean isDateGroup() {
        return this.hasData() && this.getDataObject() instanceof DateGroup;
    }

    public int getGroupBy() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            return ((DateGroup)this.getDataObject()).getGroupBy();
        }
        throw new AssertionError();
    }

    /**
     * An in-range field reads its own ValueRangeItem, and one past the find count reads its base
     * field's group. The stored value, as a long, goes through DateItem.toCalendar.
     */
    public Calendar getStartDate() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            return DateItem.toCalendar(((ValueRangeItem)(this.isLegacyIndexInRange() ? this.getDataObject() : this.getBaseField().getDataObject())).getInitialValueAsLong());
        }
        throw new AssertionError();
    }

    public Calendar getEndDate() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasDates() || this.getBaseField().hasDates()) {
            return DateItem.toCalendar(((ValueRangeItem)(this.isLegacyIndexInRange() ? this.getDataObject() : this.getBaseField().getDataObject())).getFinalValueAsLong());
        }
        throw new AssertionError();
    }

    /**
     * Returns the increment of the range group.
     */
    public double getGroupInterval() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        return ((RangeGroup)this.getDataObject()).getIncrement();
    }

    /**
     * Reads this field's own NumberGroup under the same conditions setStartNum checks.
     */
    public double getStartNum() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasNumbers() || this.getBaseField().hasNumbers()) {
            return ((NumberGroup)this.getDataObject()).getInitialValue();
        }
        throw new AssertionError();
    }

    public double getEndNum() {
        if (!this.hasData()) {
            throw new AssertionError();
        }
        if (this.isTextGroup()) {
            throw new AssertionError();
        }
        if (this.isLegacyIndexInRange() && this.hasNumbers() || this.getBaseField().hasNumbers()) {
            return ((NumberGroup)this.getDataObject()).getFinalValue();
        }
        throw new AssertionError();
    }

    /**
     * Returns label n of the range group.
     */
    public Item getGroupLabel(int n) {
        if (this.isTextGroup()) {
            throw new AssertionError((Object)"Field is a text group!");
        }
        return ((RangeGroup)this.getDataObject()).getDerivedItem(n);
    }

    public void setSharedItemsCount(int n) {
        this.sharedItemsCount = n;
    }

    public int getSharedItemsCount() {
        return this.sharedItemsCount;
    }

    public void setTextEtcField(boolean bl) {
        this.textEtcField = bl;
    }

    public boolean getTextEtcField() {
        return this.textEtcField;
    }

}
