/*
 * Records every row that fails an extracted filter in a bit set indexed by row, and leaves the
 * sheet unchanged. Of the hooks this class overrides, only rowFailed does anything: it marks the
 * row and sets the inherited extracted flag. startExtract and rowPassed do nothing, so rows from
 * successive extracts add up until reset clears the set and the flag together. getFilterInfo turns
 * the conditions of one column into alternatives of terms.
 */
package R;

import java.util.BitSet;

import app.collation.XmlParseException;

/**
 * Collects the rows that a set of autofilters hide. Each extract adds the rows failing one
 * filter; nothing on the sheet changes.
 */
public class FilterCopy extends FilterContext
{
   /**
    * One bit per sheet row; set only by rowFailed and cleared only by reset.
    */
   private final BitSet hiddenRows = new BitSet();

   public FilterCopy()
   {
      super( false );
   }

   /**
    * Forgets every row collected so far.
    */
   public void reset()
   {
      hiddenRows.clear();
      extracted = false;
   }

   /**
    * The criteria of one autofilter column: one or two conditions on sheet column col, both
    * holding when and is set, either one otherwise.
    */
   public FilterInfo getFilterInfo( Condition first, Condition second,
      int col, boolean and )
   {
      FilterInfo info = new FilterInfo( false, false );
      boolean hasFirst = first != null && !first.isEmpty();
      boolean hasSecond = second != null && !second.isEmpty();
      // With both conditions, and gives one alternative of two terms, so both must hold; or gives
      // two one-term alternatives, so either may hold.
      if( hasFirst && hasSecond )
      {
         if( and )
         {
            info.addAlternative( new Term[] {
               new Term( col, first ), new Term( col, second ) } );
         }
         else
         {
            info.addAlternative( new Term[] { new Term( col, first ) } );
            info.addAlternative( new Term[] { new Term( col, second ) } );
         }
      }
      else if( hasFirst || hasSecond )
      {
         // With only one non-empty condition, whichever it is becomes a single one-term
         // alternative; with none, the info is returned with no alternatives.
         info.addAlternative( new Term[] {
            new Term( col, hasFirst ? first : second ) } );
      }
      return info;
   }

   /**
    * True when one of the filters extracted so far hides the row.
    */
   public boolean isRowHidden( int row )
   {
      return hiddenRows.get( row );
   }

   @Override
   protected void startExtract()
   {
   }

   @Override
   protected void rowPassed( int row )
   {
   }

   @Override
   protected void rowFailed( int row ) throws XmlParseException
   {
      // A row that fails several filters stays set only once.
      hiddenRows.set( row );
      extracted = true;
   }
}
