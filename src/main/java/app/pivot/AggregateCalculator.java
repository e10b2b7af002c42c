/*
 * Turns the cache records placed in each pivot cell into summary numbers. Callers empty the cells
 * with init, fill them with add (plain records), addCalculated (calculated-item cells) and
 * addFormula (calculated-field cells), then read values with compute. Plain cells fold their
 * records through an Accumulator by way of aggregate. Calculated cells and derived fields go
 * through valueOf instead. valueOf hands the formula to the engine through evaluate and a
 * NameValues callback, which recurses into other cells. The evaluating set and eMaxDepth stop
 * formulas that name each other from recursing without end; such a cell gives #N/A.
 */
package app.pivot;

import app.collation.CellValue;
import app.sheet.Workbook;

import java.util.HashMap;

/**
 * Computes the summary functions of a pivot range. Records are collected per cell (a row and a
 * column index) and summed up over the values one cache field holds for them with one of the
 * functions 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count numbers, 7 stddev,
 * 8 stddevp, 9 var and 10 varp. A calculated field's cell is its formula over the sums of the
 * fields it names; a calculated item's cell (a row whose item is calculated) is its formula over
 * the rows of the items it names. The static aggregate and evaluate helpers serve the data area
 * as well.
 */
public class AggregateCalculator
{
  /**
   * These function codes are what compute, aggregate and Accumulator.result take as mode or
   * function; AxisFieldList adds the same 0 to 10 to LineItem.eSum for custom subtotals.
   */
  public static final int eSum = 0;
  public static final int eCount = 1;
  public static final int eAverage = 2;
  public static final int eMax = 3;
  public static final int eMin = 4;
  public static final int eProduct = 5;
  public static final int eCountNums = 6;
  public static final int eStdDev = 7;
  public static final int eStdDevp = 8;
  public static final int eVar = 9;
  public static final int eVarp = 10;

  /**
   * Source of the cache whose fields compute and valueOf read record values from.
   */
  private final PivotRangeImpl range;

  /**
   * Records and marks per cell, keyed by row and column.
   */
  private final HashMap cells = new HashMap();

  /**
   * The cells whose formulas are being evaluated, by row, column and field.
   */
  private final java.util.HashSet evaluating = new java.util.HashSet();

  public AggregateCalculator( PivotRangeImpl range )
  {
    this.range = range;
  }

  /**
   * Starts a computation whose rows are the items of field; the cells are emptied. compute
   * takes the function.
   */
  public void init( PivotField2 field, int mode )
  {
    // Every cell of the former computation is dropped, so records must be added again after each
    // init before compute can see them.
    cells.clear();
  }

  private Cell cell( int row, int col, boolean create )
  {
    // Row goes into the high 32 bits and column into the low 32; the mask keeps a negative column
    // from spilling its sign over the row. For example, row 2 and column 3 give
    // 0x0000000200000003, which collect splits back apart with a shift and an int cast.
    Long key = Long.valueOf( ((long)row << 32) | (col & 0xffffffffL) );
    Cell cell = (Cell)cells.get( key );

    // Lookups pass create false, so reading a cell never adds one; compute can then tell a
    // never-filled cell (NaN) from a filled one.
    if( cell == null && create )
    {
      cell = new Cell();
      cells.put( key, cell );
    }
    return cell;
  }

  /**
   * Adds a cache record to the cell at row and col.
   */
  public void add( int row, int col, int record )
  {
    // Records are not checked for duplicates: a record added twice is counted and summed twice.
    cell( row, col, true ).records.add( record );
  }

  /**
   * Marks the cell of a calculated item; rule is the calculation rule that defines the item, of
   * field, whose items number the rows. Such a cell has no records of its own.
   */
  public void addCalculated( int row, int col, FormatRule rule, int record, PivotField field,
    int kind )
  {
    Cell c = cell( row, col, true );
    // The calculated flag sends compute down the valueOf path; rule and field are what valueOf and
    // rowOfName use to resolve the item's formula names to rows.
    c.calculated = true;
    c.rule = rule;
    c.field = field;
  }

  /**
   * Marks the cell of a calculated field, whose value the field's formula gives.
   */
  public void addFormula( int row, int col, CalcFields.Field formula, Object context, int kind )
  {
    Cell c = cell( row, col, true );
    c.calculated = true;
    // valueOf uses this formula only when its getField is the field being computed, so the same
    // cell gives plain record values for every other field.
    c.formula = formula;
  }

  /**
   * The value of a cell: function mode over the values the cache field at fieldIndex holds for
   * the cell's records. With displayMode 5 to 7 the value is given as a share of the total of
   * all cells of the column, the row or all cells; with 8 as the index the spreadsheet defines.
   * Calculated cells give their formula's value, and no share; empty cells, and cells whose
   * value is an error, give NaN.
   */
  public double compute( int row, int col, int fieldIndex, int mode, int displayMode )
  {
    // A cell that was never filled has no value at all, not even a count of zero.
    Cell c = cell( row, col, false );
    if( c == null ) return Double.NaN;

    // fieldIndex counts fields of the range's cache, not positions in the pivot range.
    PivotField2 field = range.getCache().getField( fieldIndex );
    double value;

    // A derived field goes through its formula even on a plain cell, because its values are not
    // stored in the records.
    if( c.calculated || field instanceof DerivedPivotField )
    {
      // Shares of totals are over records, which calculated values have none of.
      if( displayMode >= 5 && displayMode <= 8 ) return Double.NaN;

      CellValue v = new CellValue();
      valueOf( row, col, field, mode, v, 0 );
      // Error and text results of a formula come out as NaN, so compute's callers see one marker
      // for every cell that has no number.
      value = v.isNumber() ? v.m_nNumber : Double.NaN;
    }
    else
    {
      // Plain cells fold their own records directly; errors, and empty sets for all but the
      // counts, give NaN here.
      value = aggregate( field, mode, c.records );
    }

    switch( displayMode )
    {
      case 5:
      case 6:
      case 7:
      {
        // displayMode is passed on as collect's scope: 5 pools the records of the cell's row, 6
        // those of its column, and 7 those of all cells. The total uses the same function, and a
        // zero total gives NaN. For example, a sum of 50 in a column whose records sum to 200
        // gives 0.25 under mode 6.
        double total = aggregate( field, mode, collect( row, col, displayMode ) );
        return total != 0.0 ? value / total : Double.NaN;
      }
      case 8:
      {
        // The index is value times grand total over row total times column total. For example, a
        // value of 10 with row total 40, column total 50 and grand total 100 gives 10 * 100 / 2000
        // = 0.5; either zero total gives NaN.
        double rowTotal = aggregate( field, mode, collect( row, col, 5 ) );
        double colTotal = aggregate( field, mode, collect( row, col, 6 ) );
        double total = aggregate( field, mode, collect( row, col, 7 ) );
        return rowTotal != 0.0 && colTotal != 0.0 ? value * total / (rowTotal * colTotal)
          : Double.NaN;
      }
      default:
        return value;
    }
  }

  /**
   * The value of field at a cell into v: a calculated field's formula over the sums of the fields
   * it names at the cell, a calculated item's formula over the cells of the items it names in
   * the same column, or else function mode over the cell's records.
   */
  private void valueOf( final int row, final int col, PivotField2 field, int mode, CellValue v,
    final int depth )
  {
    // c may be null here: a derived field can be asked about a cell that holds no records.
    final Cell c = cell( row, col, false );
    // The formula is the derived field's own calculated field if there is one, else the cell's
    // formula only when it belongs to this very field; otherwise the cell is treated as a
    // calculated item or as plain records.
    CalcFields.Field formula = field instanceof DerivedPivotField
      ? ((DerivedPivotField)field).getCalcField()
      : c != null && c.formula != null && c.formula.getField() == field ? c.formula : null;
    PivotCache cache = range.getCache();
    // List equality compares element by element, so a new list with the same row, column and field
    // finds the entry an outer call put into evaluating.
    java.util.List key = java.util.Arrays.asList( new Object[] { Integer.valueOf( row ),
      Integer.valueOf( col ), field } );

    // A cell met again while it is evaluated names itself: it has no value.
    if( depth > eMaxDepth || !evaluating.add( key ) )
    {
      // The key is not removed on this path: if add failed, the outer frame that added it still
      // owns it, and with depth over the limit it was never added.
      v.setError( eErrorNA );
      return;
    }
    if( formula != null )
    {
      // Each name a calculated field uses is read as the sum of that field at this same cell,
      // whatever function mode asks for, and may itself be a formula.
      evaluate( cache, formula, new NameValues()
      {
        public void getValue( GroupItem name, CellValue value )
        {
          valueOf( row, col, name.getField(), eSum, value, depth + 1 );
        }
      }, v );
    }
    else if( c != null && c.rule != null && c.rule.getData() instanceof CalcFields.Item )
    {
      // Final copies let the anonymous resolver below reach the field and function of this call.
      final PivotField2 f = field;
      final int m = mode;
      evaluate( cache, (CalcFields.Item)c.rule.getData(), new NameValues()
      {
        public void getValue( GroupItem name, CellValue value )
        {
          // A name is resolved to the row of its item, in the same column; a name that maps to no
          // row of the field gives #REF!.
          int r = rowOfName( name, row, c.field );
          if( r < 0 ) value.setError( eErrorRef );
          else valueOf( r, col, f, m, value, depth + 1 );
        }
      }, v );
    }
    else
    {
      // With neither a formula nor an item rule, the cell's records are folded here; getResult
      // turns empty sets and error values into cell values instead of NaN.
      Accumulator acc = new Accumulator();
      if( c != null && field != null )
      {
        for( int i = 0, n = c.records.size(); i < n; i++ )
        {
          acc.add( valueOf( field, c.records.get( i ) ) );
        }
      }
      acc.getResult( mode, v );
    }
    // Removing the key afterwards lets the same cell be named again by a sibling name. For
    // example, a formula A+A evaluates A twice; without the removal the second A would read as a
    // cycle and give #N/A.
    evaluating.remove( key );
  }

  /**
   * The row of the item a calculated item's formula names: the item itself, or the item at a
   * position of field (counted from the calculated item's when relative). -1 for a name of
   * another field, or past the field's items.
   */
  private int rowOfName( GroupItem name, int row, PivotField field )
  {
    // Rows of a calculated item are numbered by the cache item index of the field's source, so the
    // answer is an item index of source or -1.
    PivotField2 source = field != null ? field.getSourceField() : null;
    if( source == null || name.getField() != source ) return -1;

    Item item = name.getItem();
    // Indexed names count positions in field's item order. A relative position is an offset from
    // the calculated item's own index, which is found by looking up the row's cache item in field.
    // For example, own index 3 and position -1 name index 2.
    if( name.isIndexed() )
    {
      int index = name.getPosition();
      if( name.isRelative() )
      {
        PivotItem current = row >= 0 && row < source.getItemCount()
          ? field.findItemByField( source.itemAt( row ) ) : null;
        index = current != null ? field.indexOfItem( current ) + index : -1;
      }
      // An index before the first or past the last item of field names no item and ends as -1.
      PivotItem named = index >= 0 && index < field.getItemTotal() ? field.getItem( index ) : null;
      item = named != null ? named.getItemSource() : null;
    }
    // The row is the named item's cache index; an index past the source's items gives -1.
    int r = item != null ? item.getLegacyNewIndex() : -1;
    return r >= 0 && r < source.getItemCount() ? r : -1;
  }

  /**
   * The records of the cells sharing row (5), col (6), or of every cell (7).
   */
  private IntList collect( int row, int col, int scope )
  {
    IntList all = new IntList();

    for( java.util.Iterator it = cells.entrySet().iterator(); it.hasNext(); )
    {
      java.util.Map.Entry e = (java.util.Map.Entry)it.next();
      long key = ((Long)e.getKey()).longValue();
      // The cast to int keeps only the low 32 bits, which are the column packed by cell.
      int r = (int)(key >> 32);
      int k = (int)key;

      // && binds before ||, so a cell is skipped only when scope 5 and its row differs, or scope 6
      // and its column differs. Any other scope, 7 included, takes every cell. Calculated cells
      // hold no records and add nothing.
      if( scope == 5 && r != row || scope == 6 && k != col ) continue;
      all.addAll( ((Cell)e.getValue()).records );
    }
    return all;
  }


  // ---------------------------------------------------------------------------------------------
  // F O R M U L A S


  /**
   * Error codes of the values (CellValue.setError), and how deep calculated fields and items may
   * name each other before the value is given up as #N/A.
   */
  static final short eErrorDiv0 = 2;
  static final short eErrorRef = 4;
  static final short eErrorNA = 7;
  static final int eMaxDepth = 16;

  /**
   * Gives the names of a pivot formula their values.
   */
  interface NameValues
  {
    void getValue( GroupItem name, CellValue value );
  }

  /**
   * The value of a calculated field's or item's formula into result: the formula engine
   * evaluates it through a formula index parser of cache that holds the formula's names, each
   * with the value values gives it. A number, or an error (#VALUE! for a text result).
   */
  static void evaluate( PivotCache cache, CalcFields.Base formula, NameValues values,
    CellValue result )
  {
    // A missing formula or formula text gives #N/A without calling the engine.
    if( formula == null || formula.getFormula() == null )
    {
      result.setError( eErrorNA );
      return;
    }

    // The parser is filled from the formula and then given a value for each name slot. Slot i
    // matches formula.getName(i), so the loop below must keep that order.
    FormulaIndexParser parser = new FormulaIndexParser( cache, false );
    parser.copyFrom( formula );

    CellValue value = new CellValue();
    // value is reused for every name and cleared first, so one name's value or error never carries
    // over to the next.
    for( int i = 0, n = formula.getNameCount(); i < n; i++ )
    {
      value.clear();
      GroupItem name = formula.getName( i );
      // A name that is missing or marked as a name error gets error code 5 instead of a value from
      // values.
      if( name == null || name.isNameError() ) value.setError( (short)5 );
      else values.getValue( name, value );
      parser.getItem( i ).setValue( value );
    }

    Workbook book = cache.getWorkbook();
    book.getCalcEngine().evaluate( formula.getFormula(), book, parser );

    // The parser's getClipWhiteSpace, when nonzero, is taken as the error code of the result;
    // otherwise getClipInt is the number.
    if( parser.getClipWhiteSpace() != 0.0 ) result.setError( (short)parser.getClipWhiteSpace() );
    else result.setValue( parser.getClipInt() );
  }


  // ---------------------------------------------------------------------------------------------
  // F U N C T I O N S


  /**
   * Function over the values field holds for records. Text, logical and blank values count only
   * for count (1); an error value makes every function but the two counts give NaN. Functions
   * without any value give NaN, except the counts, which give 0.
   */
  public static double aggregate( PivotField2 field, int function, IntList records )
  {
    // With null records or a null field nothing is added, so the counts give 0 and every other
    // function gives NaN.
    Accumulator acc = new Accumulator();

    if( records != null && field != null )
    {
      for( int i = 0, n = records.size(); i < n; i++ )
      {
        // Records outside the cache give null, which the accumulator ignores.
        acc.add( valueOf( field, records.get( i ) ) );
      }
    }
    return acc.result( function );
  }

  /**
   * The item a record holds in field, as read from the cache.
   */
  protected static Item valueOf( PivotField2 field, int record )
  {
    // A negative record, or one at or past the cache's record count, gives null instead of reading
    // outside the cache.
    return record >= 0 && record < field.getCache().getRecordCount() ? field.recordAt( record )
      : null;
  }

  /**
   * Running sums over a set of values; result gives any of the functions.
   */
  public static class Accumulator
  {
    private int count;      // non-blank values
    private int numbers;    // numeric values
    private int errorCode;  // engine code of the first error value, 0 for none
    private double sum;
    /**
     * Product starts at 1, and max and min start at the opposite infinities, so the first number
     * added replaces each of them.
     */
    private double product = 1.0;
    private double max = Double.NEGATIVE_INFINITY;
    private double min = Double.POSITIVE_INFINITY;
    // Mean and squared deviations kept the stable way (Welford) for stddev and var.
    private double mean;
    private double m2;

    public void add( Item item )
    {
      // Null and blank items are left out entirely, even from count.
      if( item == null || item instanceof BlankItem ) return;

      // count takes every non-blank item (numbers, text, logicals and errors), so count stays
      // defined while errors are present.
      count++;
      if( item instanceof ErrorItem )
      {
        if( errorCode == 0 ) errorCode = ((ErrorItem)item).getEngineCode();
        return;
      }
      // Numbers and dates feed the numeric sums through computeNumber; text and logical items add
      // only to count.
      if( item instanceof NumberItem || item instanceof DateItem )
      {
        add( item.computeNumber() );
      }
    }

    public void add( double d )
    {
      numbers++;
      sum += d;
      product *= d;
      if( d > max ) max = d;
      if( d < min ) min = d;

      // A single Welford update step. For example, adding 2 gives mean 2 and m2 0; adding 4 then
      // gives delta 2, mean 3 and m2 0 + 2 * (4 - 3) = 2. Var is then 2 / 1 = 2 and varp is 2 / 2
      // = 1.
      double delta = d - mean;
      mean += delta / numbers;
      m2 += delta * (d - mean);
    }

    public int getCount()
    {
      return count;
    }

    /**
     * Engine code (1 to 7) of the first error value added, 0 when there was none.
     */
    public int getErrorCode()
    {
      return errorCode;
    }

    /**
     * The result of function as a cell shows it: a number, the first error of the values, 0 for
     * the sum, max, min and product of no numbers, and #DIV/0! for the rest (an average of
     * nothing, a stddev of one value).
     */
    public void getResult( int function, CellValue v )
    {
      double d = result( function );

      // A sum or product that overflows to infinity also falls past this test; with no error value
      // and some numbers it shows the #DIV/0! code.
      if( !Double.isNaN( d ) && !Double.isInfinite( d ) ) v.setValue( d );
      else if( errorCode != 0 ) v.setError( (short)errorCode );
      else if( numbers == 0 && (function == eSum || function == eMax || function == eMin
        || function == eProduct) ) v.setValue( 0.0 );
      else v.setError( eErrorDiv0 );
    }

    public double result( int function )
    {
      // The two counts are answered first, so they stay numbers even when an error value was
      // added.
      switch( function )
      {
        case eCount:
          return count;
        case eCountNums:
          return numbers;
        default:
          break;
      }
      // Any error value, or having no numbers, makes every other function NaN.
      if( errorCode != 0 || numbers == 0 ) return Double.NaN;

      switch( function )
      {
        case eSum:
          return sum;
        case eAverage:
          return sum / numbers;
        case eMax:
          return max;
        case eMin:
          return min;
        case eProduct:
          return product;
        case eStdDev:
          // The sample forms divide by numbers - 1 and so need at least two numbers; one number
          // gives NaN.
          return numbers > 1 ? Math.sqrt( m2 / (numbers - 1) ) : Double.NaN;
        case eStdDevp:
          return Math.sqrt( m2 / numbers );
        case eVar:
          return numbers > 1 ? m2 / (numbers - 1) : Double.NaN;
        case eVarp:
          return m2 / numbers;
        default:
          return sum;
      }
    }
  }

  /**
   * A growable list of ints.
   */
  public static class IntList
  {
    /**
     * Starts with room for 8 values and doubles when full, for example from 8 to 16 on the ninth
     * add.
     */
    private int[] values = new int[8];
    private int size;

    public void add( int value )
    {
      if( size == values.length )
      {
        int[] grown = new int[size * 2];
        System.arraycopy( values, 0, grown, 0, size );
        values = grown;
      }
      values[size++] = value;
    }

    public void addAll( IntList other )
    {
      for( int i = 0; i < other.size; i++ ) add( other.values[i] );
    }

    public int get( int index )
    {
      // index must be below size(); the array can hold slots past size that add has not filled.
      return values[index];
    }

    public int size()
    {
      return size;
    }
  }

  /**
   * State of one pivot cell. records is used by plain cells. calculated, together with rule and
   * field, marks a calculated item; calculated, together with formula, marks a calculated field.
   */
  private static class Cell
  {
    final IntList records = new IntList();
    boolean calculated;
    FormatRule rule;
    PivotField field;
    CalcFields.Field formula;
  }
}
