/*
 * Declares the options a pivot field offers beyond PivotFieldApi: its layout area, auto-show and
 * auto-sort settings with the fields they refer to, the subtotal choice and per-function subtotal
 * flags, and whether all items are shown. The two nested classes supply the fixed option values
 * taken by the sort and subtotal setters.
 */
package app.pivot;

import app.collation.NumberFormatBase;
import app.collation.XmlParseException;

public interface PivotFieldOptions extends PivotFieldApi {
   void setFieldLayout(AreaAPI layout);

   AreaAPI getFieldLayout();

   void setAutoShowField(String fieldName) throws XmlParseException;

   String getAutoShowField();

   void setAutoSortField(String fieldName) throws XmlParseException;

   String getAutoSortField();

   int getAutoShowFieldCount();

   String[] getAutoShowFields();

   int getCustomSubtotalCount();

   /**
    * Subtotal flags are read and set one function at a time, and both calls can throw
    * XmlParseException.
    */
   boolean isSubtotalEnabled(SummaryField.EFunctionType function) throws XmlParseException;

   void setSubtotalEnabled(SummaryField.EFunctionType function, boolean enabled) throws XmlParseException;

   int getAutoSortFieldCount();

   String[] getAutoSortFields();

   void setAutoShowEnabled(boolean enabled);

   boolean isAutoShowEnabled();

   void setAutoShowingTopItems(boolean topItems);

   boolean isAutoShowingTopItems();

   void setNumAutoShowItems(int count);

   int getAutoShowItemCount();

   void setSubtotalType(PivotFieldOptions.ESubtotalType type);

   PivotFieldOptions.ESubtotalType getSubtotalType();

   void setAutoSortOption(PivotFieldOptions.EAutoSortOption option);

   PivotFieldOptions.EAutoSortOption getAutoSortOption();

   void setShowAllItems(boolean showAll);

   boolean isShowingAllItems();

   /**
    * Each constant is a separate instance with no state of its own, so values are told apart by
    * identity.
    */
   public static final class EAutoSortOption extends NumberFormatBase {
      public static final PivotFieldOptions.EAutoSortOption eManual = new PivotFieldOptions.EAutoSortOption();
      public static final PivotFieldOptions.EAutoSortOption eAscending = new PivotFieldOptions.EAutoSortOption();
      public static final PivotFieldOptions.EAutoSortOption eDescending = new PivotFieldOptions.EAutoSortOption();
      public static final PivotFieldOptions.EAutoSortOption eDataSourceOrder = new PivotFieldOptions.EAutoSortOption();
   }

   /**
    * Same pattern as EAutoSortOption; setSubtotalType and getSubtotalType take and return these
    * instances.
    */
   public static final class ESubtotalType extends NumberFormatBase {
      public static final PivotFieldOptions.ESubtotalType eAutomatic = new PivotFieldOptions.ESubtotalType();
      public static final PivotFieldOptions.ESubtotalType eCustom = new PivotFieldOptions.ESubtotalType();
      public static final PivotFieldOptions.ESubtotalType eNone = new PivotFieldOptions.ESubtotalType();
   }
}
