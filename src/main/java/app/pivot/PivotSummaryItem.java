/*
 * Represents one data-area summary of a pivot range built on a source PivotField. It holds the
 * subtotal function, the show-data-as calculation type, an optional base field and base item, and
 * the value format. The protected accessors carry the state, and public methods such as
 * setSubtotal, setBaseItem and getBaseItem wrap them with index conversion. Copying goes through
 * sharedNewInstance and then sharedCopy, which remaps each reference into the destination copy.
 * Listeners receive a removal event through notifyListeners, and several item operations that do
 * not apply to summaries throw UnsupportedFeatureException.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.EventListenerList;
import app.collation.EventSource;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectArray;
import app.collation.StringFormat;
import app.collation.UnsupportedFeatureException;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

import java.util.EventListener;
import java.util.EventObject;

public class PivotSummaryItem extends FieldRef implements AbstractItem, EventSource {
   /**
    * Base item position: a negative value is stored on its own with no base item, and 0 goes with
    * a resolved baseItem.
    */
   private int baseItemIndex;
   private PivotItem baseItem;
   private PivotField baseField;
   /**
    * Subtotal function code; setSubtotalFunction checks it against the calculated items in the
    * cache.
    */
   private short subtotalFunction;
   private int calculationType;
   /**
    * The field being summarized. It is fixed for the item's life and used for naming, copying and
    * validation.
    */
   private final PivotField sourceField;
   /**
    * The pivot's data area, captured at construction; canMove uses its field count.
    */
   private final DataFieldList dataFields;
   private ValueFormat valueFormat;
   private int valueFormatIndex;
   private final ListenerList listeners;
   private transient PivotSummaryItem.API itemApi;
   /**
    * A single reusable event object; notifyListeners hands it to every listener, and
    * onSummaryRemoved receives this item.
    */
   private final Event removedEvent = new Event(this) {
      @Override
      protected void notify(PivotSummaryItem.Listener l) {
         l.onSummaryRemoved(this.getSummary());
      }
   };

   /**
    * New data-field summaries start with function 1 when the source field is source-sorted and 0
    * otherwise, with calculation type 0 and no custom name.
    */
   protected PivotSummaryItem(PivotField field) {
      this(field, (short)(field.isSourceSorted()?1:0), 0, (BiffString)null);
      this.setDataField(true);
   }

   protected PivotSummaryItem(PivotField field, short iSortType, int iDisplayAs, BiffString name) {
      super(field.getPivotRange(), name);
      this.listeners = new ListenerList();
      this.sourceField = field;
      this.dataFields = this.sourceField.getPivotRange().getDataArea();
      this.subtotalFunction = iSortType;
      this.calculationType = iDisplayAs;
      // Uses the field's own format when it has one, and otherwise the book's default format.
      this.valueFormat = field.hasValueFormat()?this.getPivotRange().getFormatFor(field):this.getPivotRange().getBook().getDefaultValueFormat();
   }

   @Override
   public ContextInstance sharedNewInstance(CopyContext sci) {
      // Builds the copy around the destination copy of the source field; sharedCopy then fills in
      // everything else.
      return new PivotSummaryItem((PivotField)this.sourceField.getDstCopy(sci));
   }

   @Override
   public void sharedCopy(CopyTarget srcCopy, CopyContext ci) {
      PivotSummaryItem si = (PivotSummaryItem)srcCopy;
      this.listeners.copy(si.listeners, ci);
      this.subtotalFunction = si.subtotalFunction;
      this.calculationType = si.calculationType;
      this.baseItemIndex = si.baseItemIndex;
      // The superclass copy runs between the plain values and the references. Each reference is
      // remapped with getDstCopy, and null stays null.
      super.sharedCopy(srcCopy, ci);
      this.baseField = si.baseField != null?(PivotField)si.baseField.getDstCopy(ci):null;
      this.baseItem = si.baseItem != null?(PivotItem)si.baseItem.getDstCopy(ci):null;
      this.valueFormat = si.valueFormat != null?(ValueFormat)si.valueFormat.getDstCopy(ci):null;
   }

   /**
    * In a non-classic layout, a non-UI request with no custom name returns the source field name,
    * and with a custom name returns the summary caption formatted with the source name. A UI
    * request, or a classic layout, returns the custom name or, when there is none, the data area's
    * default name for the field and function.
    */
   protected BiffString getDisplayName(boolean forUI) {
      BiffString name = super.getName();
      if(!forUI && !this.getPivotRange().getAutoFormatSettings().isClassic()) {
         BiffString srcName = this.sourceField.getName();
         if(name == null) {
            name = srcName;
         } else {
            name = new BiffString(StringFormat.formatString(this.getPivotRange().getSummaryCaption((short)0), srcName.toString()));
         }
      } else if(name == null) {
         name = this.getPivotRange().getDataArea().getDefaultName(this.getPivotField(), this.getSubtotalFunction(), name);
      }

      return name;
   }

   @Override
   public BiffString getName() {
      return this.getDisplayName(false);
   }

   protected short getSubtotalFunction() {
      return this.subtotalFunction;
   }

   protected void setSubtotalFunction(short iSortType) throws PivotConstraintException {
      // While the cache holds any calculated item, function codes 2 and 7 upward are refused and
      // the old function is kept.
      if(this.sourceField.getPivotRange().getCache().getCalculatedItemCount() > 0 && (iSortType == 2 || iSortType >= 7)) {
         throw new PivotConstraintException(PivotConstraintException.eNoComplexSummariesAndCalcItems);
      } else {
         this.subtotalFunction = iSortType;
      }
   }

   protected int getCalculationType() {
      return this.calculationType;
   }

   public void setCalculationType(int calculationType) {
      this.calculationType = calculationType;
   }

   protected PivotField getNextItem() {
      return this.baseField;
   }

   protected void setNextItem(PivotField baseField) {
      this.baseField = baseField;
   }

   protected int getSum() {
      return this.baseItemIndex;
   }

   protected void setSum(int iSum) {
      this.baseItemIndex = iSum;
      // A negative index means there is no base item, so the stored item is dropped.
      if(iSum < 0) {
         this.baseItem = null;
      }

   }

   protected PivotItem getPreviousItem() {
      return this.baseItem;
   }

   protected void setPreviousItem(PivotItem baseItem) {
      this.baseItem = baseItem;
      if(this.baseItem != null) {
         // Setting an item resets the index to 0, which getBaseItem reads as a signal to use
         // baseItem.
         this.baseItemIndex = 0;
      }

   }

   @Override
   protected void refresh() {
      this.refreshFormatString();
   }

   /**
    * The index is only stored here; refresh later resolves it through the book.
    */
   protected final void setValueFormatIndex(int formatIndex) {
      this.valueFormatIndex = formatIndex;
   }

   private void refreshFormatString() {
      // Replaces any format set through setFormatString with the book's format at
      // valueFormatIndex.
      this.valueFormat = this.getOwnerBook().getValueFormat(this.valueFormatIndex);
   }

   @Override
   protected final ValueFormat getFormatString() {
      return this.valueFormat;
   }

   protected final void setFormatString(ValueFormat format) {
      this.valueFormat = format;
   }

   protected PivotField getPivotField() {
      return this.sourceField;
   }

   @Override
   public boolean isSummary() {
      return true;
   }

   @Override
   protected boolean isSelectable() {
      return true;
   }

   @Override
   protected boolean isExpandable() {
      return false;
   }

   @Override
   protected boolean isCollapsible() {
      return false;
   }

   @Override
   protected boolean isGroupable() {
      return false;
   }

   @Override
   protected boolean isSortable() {
      return true;
   }

   @Override
   protected int compareToItem(PivotItem other) {
      return -1;
   }

   @Override
   protected void markUsed(PivotRangeImpl pivot) {
      if(this.calculationType != 0) {
         pivot.getBook().getValueFormat(this.calculationType).setUsed();
      }

      if(this.valueFormat != null) {
         this.valueFormat.setUsed();
      }

   }

   protected void clearMissingLinks() {
      // The base field counts as present only if it equals one of the first getItemZoneCount pivot
      // fields. Otherwise the base field, base item and calculation type are cleared together, so
      // no stale base remains.
      if(this.baseField != null) {
         // keep the base field only while it is still one of the pivot's fields
         for(int iField = 0; iField < this.getPivotRange().getItemZoneCount(); ++iField) {
            if(this.baseField == this.getPivotRange().getPivotField(iField)) {
               return;
            }
         }

         this.baseField = null;
         this.baseItem = null;
         this.calculationType = 0;
      }

   }

   public boolean isNullItem() {
      return false;
   }

   @Override
   public String getFormula(LocaleFormatSpec locale) {
      throw new UnsupportedFeatureException();
   }

   @Override
   public void setFormula(String formula, LocaleFormatSpec locale) {
      throw new UnsupportedFeatureException();
   }

   @Override
   public boolean isCalculated() {
      throw new UnsupportedFeatureException();
   }

   public boolean isVisible() {
      throw new UnsupportedFeatureException();
   }

   public void setVisibility(boolean show) {
      throw new UnsupportedFeatureException();
   }

   public boolean isShowingDetail() {
      throw new UnsupportedFeatureException();
   }

   public void setShowDetail(boolean show) {
      throw new UnsupportedFeatureException();
   }

   @Override
   void onInsert() {
   }

   @Override
   void onRemove() {
   }

   @Override
   boolean needsRefresh() {
      return false;
   }

   @Override
   protected DataItem createDataItem() {
      // Takes a snapshot of this summary's settings; applyTo writes the data item back and marks
      // the pivot range dirty.
      SummaryDataItem item = new SummaryDataItem(this.getGroup());
      item.initFrom(this);
      return item;
   }

   @Override
   protected void applyTo(DataItem item) throws XmlParseException {
      ((SummaryDataItem)item).applyTo(this);
      this.getPivotRange().markDirty();
   }

   @Override
   protected void validateFunction(DataItem item) throws PivotException {
      // A calculated source field can only be summed.
      if(this.sourceField.isCalculated() && item.getFunction() != SummaryField.EFunctionType.eSum) {
         throw new PivotException(PivotException.eCannotSummarizeCalcField);
      }
   }

   @Override
   protected boolean isAggregated() {
      return false;
   }

   @Override
   public BiffString getSourceName() {
      return this.getPivotField().getSourceField().getName();
   }

   public EventListenerList getListenerList() {
      return this.listeners;
   }

   protected void notifyListeners() throws XmlParseException {
      this.listeners.notifyAll(this.removedEvent);
   }

   @Override
   protected boolean canMove(MovableItem.EMoveType move) {
      if(!this.isSelectable()) {
         return false;
      } else {
         int iRows = this.dataFields.getFieldCount2();
         int iIndex = this.getPosition();
         // Position is counted among the data area's fields. With 3 fields, position 2 can move to
         // the beginning or previous but not to the end or next, and position 0 the reverse; any
         // other move type is refused.
         return move != MovableItem.EMoveType.eToBeginning && move != MovableItem.EMoveType.eToPrevious?(move != MovableItem.EMoveType.eToEnd && move != MovableItem.EMoveType.eToNext?false:iIndex < iRows - 1):iIndex > 0;
      }
   }

   public ItemApi getItemAPI() {
      // Created once, on first request; it is transient, so Java serialization skips it.
      if(this.itemApi == null) {
         this.itemApi = new PivotSummaryItem.API();
      }

      return this.itemApi;
   }

   public void setSubtotal(int iSubtotal) {
      try {
         // A refused function is ignored and the previous one is kept.
         this.setSubtotalFunction((short)iSubtotal);
      } catch (PivotConstraintException ignored) {
         ;
      }

   }

   public void setShowDataAs(int iShowDataAs) {
      this.setCalculationType(iShowDataAs);
   }

   public void setBaseField(int iBaseField) {
      this.setNextItem(this.getPivotRange().getPivotField(iBaseField));
   }

   /**
    * Negative values are stored as they are. Non-negative ones take effect only when the
    * calculation type uses a base item, and are then resolved against the base field, which must
    * already be set.
    */
   public void setBaseItem(int iBaseItem) {
      if(iBaseItem < 0) {
         this.setSum(iBaseItem);
      } else if(this.usesBaseItem()) {
         this.setSum(0);
         this.setPreviousItem(this.getNextItem().getItem(iBaseItem));
      }

   }

   boolean usesBaseItem() {
      int calculationType = this.getCalculationType();
      // Only calculation types 1, 2 and 3 refer to a base item.
      return calculationType == 1 || calculationType == 2 || calculationType == 3;
   }

   public int getSubtotal() {
      return this.getSubtotalFunction();
   }

   public int getShowDataAs() {
      return this.getCalculationType();
   }

   public int getBaseField() {
      PivotField field = this.getNextItem();
      // 0 is returned when no base field is set.
      return field != null?field.getLegacyNewIndex():0;
   }

   public int getBaseItem() {
      int sum = this.getSum();

      // Invariant: a non-negative index with a base-item calculation type must have a resolved
      // baseItem.
      if(sum >= 0 && this.usesBaseItem() && this.getPreviousItem() == null) {
         throw new AssertionError();
      }

      // In that case the base item's legacy index is returned; otherwise the stored value is.
      return sum >= 0 && this.usesBaseItem()?this.getPreviousItem().getLegacyNewIndex():sum;
   }

   @Override
   public int getIndex() {
      return this.getPivotField().getLegacyNewIndex();
   }

   @Override
   public String getName000() {
      return this.getName().toString();
   }

   /**
    * Item API view over this summary, supplying the group, the item and the pivot range to
    * PivotItem.API.
    */
   protected class API extends PivotItem.API {
      private PivotSummaryItem getSummaryItem() {
         return PivotSummaryItem.this;
      }

      @Override
      protected EngineContext getGroup() {
         return this.getSummaryItem().getGroup();
      }

      @Override
      protected AbstractItem getItem() {
         return this.getSummaryItem();
      }

      @Override
      protected PivotRangeImpl getPivotRange() {
         return this.getSummaryItem().getPivotRange();
      }
   }

   private static class ListenerList extends EventListenerList {
      ListenerList() {
         super(PivotSummaryItem.Listener.class);
      }

      /**
       * Dispatches by letting the event call its own handler on the listener.
       */
      @Override
      protected void notifyListener(EventListener listener, EventObject event) {
         ((Event)event).notify((PivotSummaryItem.Listener)listener);
      }
   }

   private abstract static class Event extends EventObject {
      Event(PivotSummaryItem item) {
         super(item);
      }

      public PivotSummaryItem getSummary() {
         return (PivotSummaryItem)this.getSource();
      }

      protected abstract void notify(PivotSummaryItem.Listener listener);
   }

   public interface Listener extends EventListener {
      void onSummaryRemoved(PivotSummaryItem summary);
   }

   public static class Array extends ObjectArray {
      private PivotSummaryItem[] elements;

      @Override
      protected ContextInstance createInstance(CopyContext si) {
         return new PivotSummaryItem.Array();
      }

      @Override
      protected void setElements(Object[] elements) {
         super.setElements(elements);
         // Keeps a typed view of the same array, so getItem2 needs no cast.
         this.elements = (PivotSummaryItem[])elements;
      }

      protected PivotSummaryItem getItem2(int index) {
         return this.elements[index];
      }

      /**
       * Searches from the end, so with duplicate names the highest index wins. Names are compared
       * by their UI display name with the third argument true, and an empty array returns -1
       * without ever fetching the engine context.
       */
      protected int indexOfName(BiffString name) {
         EngineContext g = null;
         int i = this.getSize();

         while(--i >= 0) {
            PivotSummaryItem item2 = this.getItem2(i);
            if(g == null) {
               g = item2.getPivotField().getPivotRange().getEngineContext();
            }

            if(item2.getDisplayName(true).compare(g, name, true) == 0) {
               return i;
            }
         }

         return -1;
      }

      public Array() {
         super(PivotSummaryItem.class);
      }
   }
}
