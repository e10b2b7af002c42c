/*
 * Holds one column's autofilter: its criteria (two conditions joined by and/or, or a top 10 rule),
 * its drop-down button on the sheet with the list of values it shows, and the AUTOFILTER record
 * that stores them. setCriteria, setTopTen and clearCriteria store the criteria and then call
 * apply, which asks the manager for a filter over all columns and hides or shows database rows in
 * runs; the initialize methods and read only store criteria. The value list is cached in values
 * and valueKeys and rebuilt by readValues once valuesValid has been cleared, which every change of
 * position, criteria or button does. The API inner class wraps the setters in the sheet lock.
 */
package R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import app.sheet.AnchoredRange;
import app.sheet.Cell;
import app.sheet.CellRange2;
import app.sheet.ControlHost;
import app.sheet.DataInput;
import app.sheet.DataOutput;
import app.sheet.DrawingContext;

import app.collation.AbstractFilterRecord;
import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.XmlParseException;

/**
 * The filter of one column of an autofilter range: up to two criteria joined by and/or, or
 * a top 10 rule; the drop-down button in the header cell with its list of the column's
 * values; and the AUTOFILTER record (158) that stores it.
 */
public class AutoFilter extends AbstractFilterRecord
{
   /**
    * Owning manager: it supplies the sheet, the database area, this filter's index and the filters
    * built over the columns.
    */
   private final transient AutoFilterManager manager;
   /**
    * Header cell of the filter, set by setPosition, by the button's anchor in update, or derived
    * in getColumn while positioned is false.
    */
   private int row;
   private int column;
   private boolean positioned;
   private final Criterion firstCriterion = new Criterion();
   private final Criterion secondCriterion = new Criterion();
   /**
    * Joins the two criteria; false means or, written as bit 0 of the record flags.
    */
   private boolean and = true;
   /**
    * When topTen is set, firstCriterion holds the threshold as >= for top or <= for bottom, and
    * the next three fields describe the rule.
    */
   private boolean topTen;
   private boolean top = true;
   private boolean percent;
   /**
    * Kept within 1..500, or 1..100 as a percent, by setTopTen, and stored in nine bits of the
    * record flags.
    */
   private int topTenCount = 10;
   /**
    * Button and record are created together by createComboBox and dropped together by
    * update(false) and by sharedCopy.
    */
   private transient ControlHost comboBox;
   private transient AutoFilterRecord record;
   // Distinct values of the rows other filters leave visible, sorted, one cell for each.
   private transient final ArrayList<Cell> values = new ArrayList<Cell>();
   /**
    * Compiled value of the entry of values at the same index; syncSelection relies on the two
    * lists staying aligned.
    */
   private transient final ArrayList<FilterContext.FieldValue> valueKeys =
      new ArrayList<FilterContext.FieldValue>();
   /**
    * Set by readValues: blanks when a counted row is empty in this column, numbers when any
    * distinct value is a number.
    */
   private transient boolean blanks;
   private transient boolean numbers;
   /**
    * Cache flag for the value list, cleared by every change that can alter which rows or values
    * count.
    */
   private transient boolean valuesValid;
   private transient API api;

   protected AutoFilter( AutoFilter source, CopyContext copyContext )
   {
      super( source, copyContext );
      // The manager is mapped to its copy in the same copy context, so the copied filter works
      // with the copied manager.
      manager = (AutoFilterManager)CopyUtil.getDstCopy(
         source.manager, copyContext );
   }

   public AutoFilter( AutoFilterManager manager )
   {
      this.manager = manager;
   }

   @Override
   public ContextInstance sharedNewInstance( CopyContext copyContext )
   {
      return new AutoFilter( this, copyContext );
   }

   @Override
   public void sharedCopy( CopyTarget t, CopyContext copyContext )
   {
      AutoFilter src = (AutoFilter)t;
      row = src.row;
      column = src.column;
      positioned = src.positioned;
      // The Criterion fields are final, so their contents are copied rather than the references.
      firstCriterion.copy( src.firstCriterion );
      secondCriterion.copy( src.secondCriterion );
      and = src.and;
      topTen = src.topTen;
      top = src.top;
      percent = src.percent;
      topTenCount = src.topTenCount;
      super.sharedCopy( t, copyContext );
      // The copy gets its own button once it is placed on its sheet.
      comboBox = null;
      // The record belongs to the source's button; clearing valuesValid makes the copy rebuild its
      // list through its own manager.
      record = null;
      valuesValid = false;
   }

   //-------------------------------------------------------------------------
   // Position and range

   /**
    * Places the filter in the header cell at row, col.
    */
   public void setPosition( int row, int col )
   {
      this.row = row;
      this.column = col;
      positioned = true;
      // An existing button is moved to the new cell; without one, createComboBox later anchors it
      // from row and column.
      if( comboBox != null )
      {
         AnchoredRange anchor = new AnchoredRange();
         anchor.set( row, col, row, col );
         comboBox.setClientAnchor( anchor );
      }
      valuesValid = false;
   }

   /**
    * The sheet column of the filter. Until the filter is placed it is the column of its
    * index within the database range.
    */
   public int getColumn()
   {
      // Example: a database area starting at column 2 and this filter at index 3 give column 5,
      // with row the area's first row; a negative index falls back to the first column. positioned
      // stays false, so the values are worked out again on each call.
      if( !positioned )
      {
         CellRange2 area = manager.getDatabaseArea();
         if( area != null )
         {
            row = area.getRow1();
            column = area.getCol1() + Math.max( 0, getIndex() );
         }
      }
      return column;
   }

   /**
    * Position of this filter in the manager's list, used by getColumn and readValues.
    */
   public int getIndex()
   {
      return manager.indexOfFilter( this );
   }

   /**
    * The filter's column of the database: its header cell and data rows.
    */
   public void getRange( CellRange2 range ) throws XmlParseException
   {
      CellRange2 area = manager.getDatabaseArea();
      if( area == null )
      {
         // Without a database area there is nothing to filter, so callers get an exception instead
         // of an empty range.
         throw new XmlParseException( "The autofilter range is missing." );
      }
      range.copy( area );
      manager.initRange( range );
      int col = getColumn();
      // Narrowed to the filter's single column; readValues, computeTopTenThreshold and apply take
      // the range's first row as the header.
      range.setCols( col, col );
   }

   /**
    * Brings the drop-down button in line with the filter. With keep set the button is put on
    * the sheet if missing and the filter takes the column the button has moved to; without
    * it the button is taken off the sheet.
    */
   public void update( boolean keep ) throws XmlParseException
   {
      if( keep )
      {
         if( comboBox == null )
         {
            // createComboBox places the button at getColumn, which may still be derived from the
            // index.
            createComboBox();
         }
         else
         {
            // The button moves with inserted and deleted columns.
            column = ( (AnchoredRange)comboBox.getClientAnchorReadOnly() ).getCol1();
            positioned = true;
         }
      }
      else if( comboBox != null )
      {
         manager.getSheet().getDrawingImpl().removeShape( comboBox );
         comboBox = null;
         // The record goes with the button whose model it was attached to.
         record = null;
      }
      valuesValid = false;
   }

   /**
    * Forgets the value list, so the next drop-down reads the column again.
    */
   public void reset()
   {
      valuesValid = false;
   }

   //-------------------------------------------------------------------------
   // Drop-down button

   private void createComboBox() throws XmlParseException
   {
      DrawingContext sheet = manager.getSheet();
      // The button covers only the header cell; the record is wired to this filter and column
      // before the shape is added to the drawing.
      int col = getColumn();
      AnchoredRange anchor = new AnchoredRange();
      anchor.set( row, col, row, col );
      comboBox = new ControlHost( sheet, anchor );
      comboBox.setClientAnchor( anchor );
      comboBox.setUsedByFilter( true );
      comboBox.initProperties();
      // The record attaches itself to the model as its list handler.
      record = new AutoFilterRecord( (ControlHost.Model)comboBox.getModel() );
      record.setAutoFilter( this );
      record.setSourceCol( col );
      sheet.getDrawingImpl().addShape( comboBox );
   }

   public ControlHost getComboBox()
   {
      return comboBox;
   }

   /**
    * The list model of the drop-down button, putting the button on the sheet if needed.
    */
   public ControlHost.Model getComboBoxModel()
   {
      // When update fails the button cannot be made and null is returned, so callers must check
      // for it.
      if( comboBox == null )
      {
         try
         {
            update( true );
         }
         catch( XmlParseException e )
         {
            return null;
         }
      }
      return (ControlHost.Model)comboBox.getModel();
   }

   public AutoFilterRecord getRecord()
   {
      // Record and button are created together, so one update call supplies both; null when it
      // fails.
      if( record == null )
      {
         try
         {
            update( true );
         }
         catch( XmlParseException e )
         {
            return null;
         }
      }
      return record;
   }

   /**
    * Reads the column's values before the drop-down opens; a column that cannot be read
    * shows no list.
    */
   protected boolean canShow()
   {
      try
      {
         // readValues must run first: syncSelection uses getValueCount, blanks and valueKeys to
         // pick the list item.
         readValues();
         syncSelection();
         return true;
      }
      catch( XmlParseException e )
      {
         return false;
      }
   }

   /**
    * Top 10 applies to columns holding numbers.
    */
   protected boolean allowsTopTen()
   {
      try
      {
         // numbers is only meaningful after readValues; a column that cannot be read reports no
         // top 10.
         readValues();
      }
      catch( XmlParseException e )
      {
         return false;
      }
      return numbers;
   }

   public int getValueCount()
   {
      return values.size();
   }

   /**
    * The index-th distinct value of the column, in ascending order.
    */
   public Cell getValue( int index )
   {
      return values.get( index );
   }

   /**
    * True when rows left visible by the other filters have an empty cell in this column.
    */
   public boolean hasBlanks()
   {
      return blanks;
   }

   // Collects the distinct values of the rows the other filters leave visible: numbers first
   // in numeric order, then texts ignoring case.
   private void readValues() throws XmlParseException
   {
      // A valid cache is reused as is, so the column is read again only after valuesValid has been
      // cleared.
      if( valuesValid )
      {
         return;
      }
      values.clear();
      valueKeys.clear();
      blanks = false;
      numbers = false;
      CellRange2 range = new CellRange2();
      // getRange throws when the manager has no database area, which canShow turns into no list.
      getRange( range );
      // Rows that the filter built by filterExcept with this index reports hidden are not counted.
      FilterCopy others = manager.filterExcept( getIndex() );
      DrawingContext sheet = manager.getSheet();
      final ArrayList<FilterContext.FieldValue> keys =
         new ArrayList<FilterContext.FieldValue>();
      ArrayList<Cell> cells = new ArrayList<Cell>();
      HashSet<String> seen = new HashSet<String>();
      int col = getColumn();
      // Starts below the header row.
      for( int r = range.getRow1() + 1; r <= range.getRow2(); ++r )
      {
         if( others.isRowHidden( r ) )
         {
            continue;
         }
         FilterContext.FieldValue value = FilterContext.readValue( sheet, r, col );
         if( value.kind == FilterContext.FieldValue.eBlank )
         {
            blanks = true;
            continue;
         }
         // The kind prefix keeps number 5 and text "5" apart; lower-casing merges "Abc" and "abc"
         // into one entry, keeping the first row's cell. Numbers key on their value, not their
         // displayed text.
         String key = value.kind == FilterContext.FieldValue.eNumber
            ? "n" + value.number : "t" + value.text.toLowerCase();
         if( seen.add( key ) )
         {
            numbers |= value.kind == FilterContext.FieldValue.eNumber;
            keys.add( value );
            cells.add( sheet.getCell( r, col ) );
         }
      }
      // Indices are sorted instead of the lists, so cells and keys are reordered together.
      Integer[] order = new Integer[keys.size()];
      for( int n = 0; n < order.length; ++n )
      {
         order[n] = Integer.valueOf( n );
      }
      Arrays.sort( order, new Comparator<Integer>()
      {
         public int compare( Integer a, Integer b )
         {
            FilterContext.FieldValue va = keys.get( a.intValue() );
            FilterContext.FieldValue vb = keys.get( b.intValue() );
            // Numbers sort before texts; within a kind, numeric or case-insensitive text order.
            // Example: 10, "b", 2, "A" become 2, 10, "A", "b".
            if( va.kind != vb.kind )
            {
               return va.kind == FilterContext.FieldValue.eNumber ? -1 : 1;
            }
            if( va.kind == FilterContext.FieldValue.eNumber )
            {
               return Double.compare( va.number, vb.number );
            }
            return va.text.compareToIgnoreCase( vb.text );
         }
      } );
      for( int n = 0; n < order.length; ++n )
      {
         values.add( cells.get( order[n].intValue() ) );
         valueKeys.add( keys.get( order[n].intValue() ) );
      }
      valuesValid = true;
   }

   // Selects the list item that shows the current criteria: 1 all, 2 top 10, 3 custom, then
   // the values, then blanks and non-blanks.
   private void syncSelection()
   {
      if( comboBox == null )
      {
         return;
      }
      ControlHost.Model model = (ControlHost.Model)comboBox.getModel();
      // 3 (custom) remains for two criteria, other operators and values not in the list. Example:
      // with 5 values, a single = matching the third value gives 3+2+1 = 6, = blank gives 9 and <>
      // blank gives 10.
      int selection = 3;
      FilterContext.Condition first = firstCriterion.info;
      boolean single = secondCriterion.info.isEmpty();
      if( isShowAll() )
      {
         selection = 1;
      }
      else if( topTen )
      {
         selection = 2;
      }
      else if( single && first.op == FilterContext.Condition.eEqual )
      {
         // = with no operand tests for blank cells; it maps to the blanks item only when the
         // column has blanks.
         if( !first.isNumber && first.text == null )
         {
            if( blanks )
            {
               selection = 3 + getValueCount() + 1;
            }
         }
         else
         {
            for( int n = 0; n < valueKeys.size(); ++n )
            {
               // Matched case-insensitively against the sorted keys, so the index follows the list
               // order.
               if( first.matches( valueKeys.get( n ), false ) )
               {
                  selection = 3 + n + 1;
                  break;
               }
            }
         }
      }
      else if( single && first.op == FilterContext.Condition.eNotEqual
         && !first.isNumber && first.text == null && blanks )
      {
         selection = 3 + getValueCount() + 2;
      }
      model.setSelection( selection, false );
   }

   //-------------------------------------------------------------------------
   // Criteria

   public Criterion getFirstCriterion()
   {
      return firstCriterion;
   }

   public Criterion getSecondCriterion()
   {
      return secondCriterion;
   }

   public boolean isAnd()
   {
      return and;
   }

   /**
    * True when the filter is a top 10 rule: isTop, isPercent and getTopTenCount give it, the
    * first criterion its threshold.
    */
   public boolean isTopTen()
   {
      return topTen;
   }

   public boolean isTop()
   {
      return top;
   }

   public boolean isPercent()
   {
      return percent;
   }

   public int getTopTenCount()
   {
      return topTenCount;
   }

   /**
    * True when the filter lets every row through.
    */
   public boolean isShowAll()
   {
      return !topTen && firstCriterion.info.isEmpty()
         && secondCriterion.info.isEmpty();
   }

   /**
    * Filters on one comparison, op as in Condition; text null with = selects blank cells,
    * with &lt;&gt; non-blank ones. The rows are hidden or shown at once.
    */
   public void setCriteria( short op, String text ) throws XmlParseException
   {
      // Second op 0 leaves the second criterion empty.
      setCriteriaDirect( op, text, (short)0, null, true );
      apply();
   }

   /**
    * Filters on two comparisons joined by and, or by or.
    */
   public void setCriteria( short op1, String text1, short op2, String text2,
      boolean and ) throws XmlParseException
   {
      setCriteriaDirect( op1, text1, op2, text2, and );
      apply();
   }

   /**
    * Shows the count (or count percent) largest or smallest numbers of the column.
    */
   public void setTopTen( boolean top, boolean percent, int count )
      throws XmlParseException
   {
      // Example: counts 0 or 600 throw; 100 percent passes and 101 percent throws.
      if( count < 1 || count > ( percent ? 100 : 500 ) )
      {
         throw new XmlParseException( "The top 10 count is out of range." );
      }
      // The threshold comes from the column's numbers at this moment and is stored as a plain
      // number in the first criterion.
      double threshold = computeTopTenThreshold( top, percent, count );
      setTopTenDirect( threshold, top, percent, count );
      apply();
   }

   public void clearCriteria() throws XmlParseException
   {
      setCriteriaDirect( (short)0, null, (short)0, null, true );
      apply();
   }

   private void setCriteriaDirect( short op1, String text1, short op2,
      String text2, boolean and )
   {
      // Custom criteria switch off any top 10 rule.
      topTen = false;
      firstCriterion.set( op1, text1 );
      secondCriterion.set( op2, text2 );
      this.and = and;
      valuesValid = false;
   }

   private void setTopTenDirect( double threshold, boolean top, boolean percent,
      int count )
   {
      // Clears both criteria, which also resets and to true and topTen to false, before the rule
      // is stored with its threshold as the only condition.
      setCriteriaDirect( (short)0, null, (short)0, null, true );
      topTen = true;
      this.top = top;
      this.percent = percent;
      topTenCount = count;
      firstCriterion.setNumber( top ? FilterContext.Condition.eGreaterEqual
         : FilterContext.Condition.eLessEqual, threshold );
   }

   // The smallest number among the top count (or count percent) numbers of the column, or
   // the largest among the bottom ones.
   private double computeTopTenThreshold( boolean top, boolean percent, int count )
      throws XmlParseException
   {
      // Every data row counts, hidden or not; texts and blanks are ignored, and a column with no
      // numbers gives threshold 0.
      CellRange2 range = new CellRange2();
      getRange( range );
      DrawingContext sheet = manager.getSheet();
      ArrayList<Double> numbers = new ArrayList<Double>();
      for( int r = range.getRow1() + 1; r <= range.getRow2(); ++r )
      {
         FilterContext.FieldValue value =
            FilterContext.readValue( sheet, r, range.getCol1() );
         if( value.kind == FilterContext.FieldValue.eNumber )
         {
            numbers.add( Double.valueOf( value.number ) );
         }
      }
      if( numbers.isEmpty() )
      {
         return 0;
      }
      Collections.sort( numbers );
      if( top )
      {
         Collections.reverse( numbers );
      }
      // Example: 7 numbers at 30 percent give 7*30/100 = 2 by integer division, so with top the
      // second largest number is the threshold; 5 percent of 7 gives 0 and is raised to 1. A count
      // beyond the numbers picks the last one, passing every number.
      int n = percent ? Math.max( 1, numbers.size() * count / 100 ) : count;
      n = Math.min( n, numbers.size() );
      return numbers.get( n - 1 ).doubleValue();
   }

   /**
    * Hides the database rows that any filter of the range rejects and shows the others.
    */
   private void apply() throws XmlParseException
   {
      CellRange2 area = manager.getDatabaseArea();
      if( area == null )
      {
         // Without a database area no rows change.
         return;
      }
      CellRange2 range = new CellRange2();
      range.copy( area );
      manager.initRange( range );
      // Index -1 takes every filter of the range into account.
      FilterCopy filter = manager.filterExcept( -1 );
      DrawingContext sheet = manager.getSheet();
      int runStart = -1;
      boolean runHidden = false;
      // Loops one row past the end so the last run is written. Example: data rows 2..6 hidden
      // F,F,T,T,F give setRowHiddenDirect(2,3,false), (4,5,true) and (6,6,false).
      for( int r = range.getRow1() + 1; r <= range.getRow2() + 1; ++r )
      {
         boolean end = r > range.getRow2();
         boolean hidden = !end && filter.isRowHidden( r );
         if( runStart >= 0 && ( end || hidden != runHidden ) )
         {
            sheet.setRowHiddenDirect( runStart, r - 1, runHidden );
            runStart = -1;
         }
         if( !end && runStart < 0 )
         {
            runStart = r;
            runHidden = hidden;
         }
      }
      manager.setHidingData( manager.isHidingData() );
      sheet.invalidateAll( false, false );
   }

   //-------------------------------------------------------------------------
   // Criteria read from files; the rows are already hidden there.

   /**
    * Two comparisons of a custom filter, ops 1..6 as in Condition or 0 for none.
    */
   public void initializeCustomFilter( int op1, int op2, String value1,
      String value2, boolean and )
   {
      // The ops go through Criterion.set, so operands that read as numbers compare as numbers.
      setCriteriaDirect( (short)op1, value1, (short)op2, value2, and );
   }

   /**
    * Up to two values to show; a null first value stands for blank cells, a null second one
    * for no second value.
    */
   public void initializeFilterCriteriaValues( String value1, String value2 )
   {
      // The two values are joined by or (and false), so a row showing either value passes.
      setCriteriaDirect( FilterContext.Condition.eEqual, value1,
         value2 == null ? (short)0 : FilterContext.Condition.eEqual, value2, false );
   }

   /**
    * A top 10 rule whose threshold value the file has already worked out.
    */
   public void initializeTop10Filter( String threshold, boolean top, boolean percent,
      int count )
   {
      // A threshold that does not parse as a number leaves 0.
      double value = 0;
      try
      {
         value = Double.parseDouble( threshold );
      }
      catch( NumberFormatException e )
      {
      }
      setTopTenDirect( value, top, percent, count );
   }

   //-------------------------------------------------------------------------
   // AUTOFILTER record: index, options, two 10-byte conditions, then their strings.

   /**
    * Reads the record after its index.
    */
   public void read( DataInput input ) throws Exception
   {
      // Flags: bits 0-1 the join (1 means or), bit 4 top 10, bit 5 top, bit 6 percent, bits 7-15
      // the count, the layout write builds.
      int flags = input.getShort() & 0xffff;
      Doper doper1 = readDoper( input );
      Doper doper2 = readDoper( input );
      // The strings follow both conditions, so they are read only after both; each Doper consumes
      // one only if its condition gave a length.
      doper1.readString( input );
      doper2.readString( input );
      boolean orJoin = ( flags & 0x3 ) == 1;
      if( ( flags & 0x10 ) != 0 )
      {
         setTopTenDirect( doper1.number, ( flags & 0x20 ) != 0,
            ( flags & 0x40 ) != 0, ( flags >> 7 ) & 0x1ff );
      }
      else
      {
         setCriteriaDirect( doper1.op, doper1.text, doper2.op, doper2.text, !orJoin );
         // A number operand arrives with null text, which setCriteriaDirect takes as a blank test;
         // setting the number's string lets Criterion read it back as a number with the same
         // operator.
         if( doper1.isNumber )
         {
            firstCriterion.set( doper1.op, String.valueOf( doper1.number ) );
         }
         if( doper2.isNumber )
         {
            secondCriterion.set( doper2.op, String.valueOf( doper2.number ) );
         }
      }
   }

   public void write( DataOutput output, int index ) throws Exception
   {
      // Bit 0 marks or; simple equalities set bits 2 and 3, and top 10 rules bits 4 to 15.
      int flags = and ? 0 : 1;
      if( !topTen )
      {
         if( firstCriterion.isSimple() )
         {
            flags |= 0x4;
         }
         if( secondCriterion.isSimple() )
         {
            flags |= 0x8;
         }
      }
      else
      {
         flags |= 0x10;
         if( top )
         {
            flags |= 0x20;
         }
         if( percent )
         {
            flags |= 0x40;
         }
         // Example: top, not percent, count 10 gives 0x10 | 0x20 | (10 << 7) = 0x530, with bit 0
         // clear because setTopTenDirect leaves and true.
         flags |= ( topTenCount & 0x1ff ) << 7;
      }
      // Record 158: index, flags, two conditions, then the strings writeDoper returned, in order.
      output.start( 158 );
      output.putShort( (short)index );
      output.putShort( (short)flags );
      String text1 = writeDoper( output, firstCriterion );
      String text2 = writeDoper( output, secondCriterion );
      writeString( output, text1 );
      writeString( output, text2 );
      output.write();
   }

   // Writes one condition; returns the text that follows both conditions, or null.
   private static String writeDoper( DataOutput output, Criterion criterion )
   {
      // Every condition takes 10 bytes: a type, the op and eight operand bytes; empty is type 0,
      // number 4, blank tests 12 or 14, text 6.
      FilterContext.Condition info = criterion.info;
      if( info.isEmpty() )
      {
         output.put( (byte)0 );
         output.put( (byte)0 );
         output.putDouble( 0 );
         return null;
      }
      if( info.isNumber )
      {
         output.put( (byte)4 );
         output.put( (byte)info.op );
         output.putDouble( info.number );
         return null;
      }
      if( info.text == null )
      {
         // 12 matches blank cells, 14 non-blank ones.
         output.put( (byte)( info.op == FilterContext.Condition.eNotEqual ? 14 : 12 ) );
         output.put( (byte)info.op );
         output.putDouble( 0 );
         return null;
      }
      // The length goes in one byte, so text is cut to 255 characters; the characters themselves
      // follow both conditions.
      String text = info.text.length() > 255 ? info.text.substring( 0, 255 ) : info.text;
      output.put( (byte)6 );
      output.put( (byte)info.op );
      // Text operand bytes: four zero bytes, the length, then three zero bytes.
      output.putInt( 0 );
      output.put( (byte)text.length() );
      output.put( (byte)0 );
      output.putShort( (short)0 );
      return text;
   }

   // Strings are written as 16-bit characters after a flags byte of 1.
   private static void writeString( DataOutput output, String text )
   {
      if( text != null )
      {
         // Flags byte 1 tells Doper.readString that 16-bit characters follow; the length is
         // already in the condition.
         output.put( (byte)1 );
         for( int i = 0; i < text.length(); ++i )
         {
            output.putShort( (short)text.charAt( i ) );
         }
      }
   }

   private static Doper readDoper( DataInput input ) throws Exception
   {
      // Every type consumes exactly 10 bytes, so the second condition and the strings stay
      // aligned.
      Doper doper = new Doper();
      int type = input.getByte() & 0xff;
      doper.op = (short)( input.getByte() & 0xff );
      switch( type )
      {
         case 2 :
         {
            // The second four bytes of the operand are skipped.
            int rk = input.getInt();
            input.getInt();
            doper.isNumber = true;
            doper.number = rkToDouble( rk );
            break;
         }
         case 4 :
            doper.isNumber = true;
            doper.number = input.getDouble();
            break;
         case 6 :
            input.getInt();
            doper.textLength = input.getByte() & 0xff;
            input.getByte();
            input.getShort();
            break;
         case 8 :
         {
            boolean error = input.getByte() != 0;
            int value = input.getByte() & 0xff;
            input.getShort();
            input.getInt();
            // Booleans and errors become their text and compare as text.
            doper.text = error ? errorText( value )
               : ( value != 0 ? "TRUE" : "FALSE" );
            break;
         }
         case 12 :
         case 14 :
            input.getDouble();
            // Types 12 and 14 replace the stored op with = or <> and leave text null, the blank
            // and non-blank tests.
            doper.op = type == 12 ? FilterContext.Condition.eEqual
               : FilterContext.Condition.eNotEqual;
            doper.text = null;
            break;
         default :
            input.getDouble();
            // Unknown types give an empty condition.
            doper.op = 0;
            break;
      }
      return doper;
   }

   private static double rkToDouble( int rk )
   {
      // Bit 1 selects a 30-bit integer in bits 2-31; otherwise bits 2-31 are the high 32 bits of a
      // double. Bit 0 then divides by 100. Example: 0x0F has bits 0 and 1 set, so 15 >> 2 = 3,
      // then 0.03.
      double value;
      if( ( rk & 0x2 ) != 0 )
      {
         value = rk >> 2;
      }
      else
      {
         value = Double.longBitsToDouble( ( (long)( rk & 0xfffffffc ) ) << 32 );
      }
      return ( rk & 0x1 ) != 0 ? value / 100 : value;
   }

   private static String errorText( int code )
   {
      // Codes not listed map to "#N/A".
      switch( code )
      {
         case 0x00 : return "#NULL!";
         case 0x07 : return "#DIV/0!";
         case 0x0F : return "#VALUE!";
         case 0x17 : return "#REF!";
         case 0x1D : return "#NAME?";
         case 0x24 : return "#NUM!";
         default : return "#N/A";
      }
   }

   // One condition as read from a record.
   private static class Doper
   {
      short op;
      boolean isNumber;
      double number;
      String text;
      /**
       * -1 means no string follows; only text conditions set a length.
       */
      int textLength = -1;

      void readString( DataInput input ) throws Exception
      {
         if( textLength < 0 )
         {
            return;
         }
         // Bit 0 of the flags byte picks 16-bit characters; otherwise each character is one byte.
         boolean wide = ( input.getByte() & 0x1 ) != 0;
         StringBuilder text = new StringBuilder( textLength );
         for( int i = 0; i < textLength; ++i )
         {
            text.append( (char)( wide ? input.getShort() & 0xffff
               : input.getByte() & 0xff ) );
         }
         this.text = text.toString();
      }
   }

   //-------------------------------------------------------------------------

   public FilterItemAPI getAPI()
   {
      // Created once and reused on later calls.
      if( api == null )
      {
         api = new API();
      }
      return api;
   }

   /**
    * One condition of the filter: the operator and text as given, and the compiled form.
    */
   public static class Criterion
   {
      public short op;
      public String text;
      public final FilterContext.Condition info = new FilterContext.Condition();

      void set( short op, String text )
      {
         this.op = op;
         this.text = text;
         // op 0 clears the compiled condition whatever text is given; otherwise Condition.set
         // decides whether the text is a number.
         if( op == 0 )
         {
            info.clear();
         }
         else
         {
            info.set( op, text );
         }
      }

      void setNumber( short op, double number )
      {
         this.op = op;
         this.text = null;
         info.setNumber( op, number );
      }

      void copy( Criterion src )
      {
         op = src.op;
         text = src.text;
         info.copy( src.info );
      }

      // An equality with a value, as a value picked from the list gives.
      boolean isSimple()
      {
         // An = with a number or text; the blank test (= with no operand) is not simple.
         return info.op == FilterContext.Condition.eEqual
            && ( info.isNumber || info.text != null );
      }
   }

   /**
    * The filters of an autofilter range, one for each column, left to right.
    */
   public static class Array
   {
      private final ArrayList<AutoFilter> items = new ArrayList<AutoFilter>();

      public int getSize()
      {
         return items.size();
      }

      public AutoFilter get( int index )
      {
         return items.get( index );
      }

      /**
       * The index of filter, or -1.
       */
      public int find( AutoFilter filter )
      {
         return items.indexOf( filter );
      }

      public void add( AutoFilter filter )
      {
         items.add( filter );
      }

      public void insert( AutoFilter filter, int index )
      {
         items.add( index, filter );
      }

      public void clear()
      {
         items.clear();
      }

      public void copy( Array src, CopyContext copyContext )
      {
         // Cleared first, then each source filter is cloned through the copy context so each clone
         // is paired with its copied manager.
         items.clear();
         for( int n = 0; n < src.getSize(); ++n )
         {
            items.add( (AutoFilter)CopyUtil.clone( src.get( n ), copyContext ) );
         }
      }
   }

   /**
    * Each call holds the sheet lock around the filter call; the setters release it in finally so a
    * thrown exception still unlocks.
    */
   protected class API extends ApiBase implements FilterItemAPI
   {
      private DrawingContext sheet()
      {
         return AutoFilter.this.manager.getSheet();
      }

      public boolean isShowAll()
      {
         sheet().getLock();
         boolean showAll = AutoFilter.this.isShowAll();
         sheet().releaseLock();
         return showAll;
      }

      public void setCriteria( short op, String text ) throws XmlParseException
      {
         sheet().getLock();
         try
         {
            AutoFilter.this.setCriteria( op, text );
         }
         finally
         {
            sheet().releaseLock();
         }
      }

      public void setCriteria( short op1, String text1, short op2, String text2,
         boolean and ) throws XmlParseException
      {
         sheet().getLock();
         try
         {
            AutoFilter.this.setCriteria( op1, text1, op2, text2, and );
         }
         finally
         {
            sheet().releaseLock();
         }
      }

      public void setTopTen( boolean top, boolean percent, int count )
         throws XmlParseException
      {
         sheet().getLock();
         try
         {
            AutoFilter.this.setTopTen( top, percent, count );
         }
         finally
         {
            sheet().releaseLock();
         }
      }

      public void clearCriteria() throws XmlParseException
      {
         sheet().getLock();
         try
         {
            AutoFilter.this.clearCriteria();
         }
         finally
         {
            sheet().releaseLock();
         }
      }
   }
}
