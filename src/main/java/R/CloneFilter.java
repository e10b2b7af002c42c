/*
 * Filters the database in place: rows that fail are hidden and rows that pass are shown, through
 * the hooks FilterContext calls while extracting. Neighbouring rows with the same state are
 * gathered into one run and written with one sheet call; startExtract clears the run and
 * finishExtract writes the last one.
 */
package R;

import app.collation.XmlParseException;

/**
 * The advanced filter in place: rows of the database that fail the criteria are hidden and
 * rows that pass are shown.
 */
public class CloneFilter extends FilterContext
{
   private boolean removeMarkedRows = true;
   // First row of the run of rows waiting to be hidden or shown, and what is to be done.
   private int runStart = -1;
   private int runEnd;
   private boolean runHidden;

   public CloneFilter()
   {
      // false: rows are never copied to an extract range.
      super( false );
   }

   /**
    * With false the rows are only tested and nothing on the sheet changes.
    */
   public void setRemoveMarkedRows( boolean removeMarkedRows )
   {
      this.removeMarkedRows = removeMarkedRows;
   }

   @Override
   protected void startExtract()
   {
      runStart = -1;
   }

   @Override
   protected void rowPassed( int row ) throws XmlParseException
   {
      setHidden( row, false );
   }

   @Override
   protected void rowFailed( int row ) throws XmlParseException
   {
      // Here extracted reports that a row was hidden.
      extracted = true;
      setHidden( row, true );
   }

   @Override
   protected void finishExtract() throws XmlParseException
   {
      flush();
   }

   // Collects neighbouring rows with the same state, so each run is one sheet call.
   private void setHidden( int row, boolean hidden ) throws XmlParseException
   {
      if( !removeMarkedRows )
      {
         return;
      }
      // Example: hiding rows 5, 6 and 7 then showing 8 gives one call for 5..7 and a new run at 8.
      if( runStart >= 0 && hidden == runHidden && row == runEnd + 1 )
      {
         runEnd = row;
         return;
      }
      flush();
      runStart = row;
      runEnd = row;
      runHidden = hidden;
   }

   private void flush() throws XmlParseException
   {
      if( runStart >= 0 )
      {
         databaseSheet.setRowHiddenDirect( runStart, runEnd, runHidden );
         runStart = -1;
      }
   }
}
