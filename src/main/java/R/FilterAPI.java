package R;

import app.sheet.CellRange;

import app.collation.FilterIndexException;
import app.collation.XmlParseException;

/**
 * The autofilter of a sheet as callers use it: its column filters, its range, and stopping
 * it.
 */
public interface FilterAPI
{
   /**
    * The number of column filters, one for each column of the range.
    */
   public int getNumFilters();

   /**
    * The filter of the index-th column of the range.
    */
   public FilterItemAPI getFilter( int index ) throws FilterIndexException;

   /**
    * The range filtered, header row included.
    */
   public CellRange getRange();

   /**
    * Removes the autofilter and shows every row again.
    */
   public void stop() throws XmlParseException;
}
