package app.pivot;

// Pivot engine core (CONVENTIONS.md), still to come: calculated items and fields (NaN for now).

import java.util.HashMap;

/**
 * Computes the summary functions of a pivot range. Records are collected per cell (a row and a
 * column index) and summed up over the values one cache field holds for them with one of the
 * functions 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count numbers, 7 stddev,
 * 8 stddevp, 9 var and 10 varp. The static aggregate helpers serve the data area as well.
 */
public class AggregateCalculator
{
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

  private final PivotRangeImpl range;

  /**
   * Field whose items number the rows, and the function set by init.
   */
  private PivotField2 rowField;
  private int mode;

  /**
   * Records and marks per cell, keyed by row and column.
   */
  private final HashMap cells = new HashMap();

  public AggregateCalculator( PivotRangeImpl range )
  {
    this.range = range;
  }

  /**
   * Starts a computation whose rows are the items of field, summed up with function mode.
   */
  public void init( PivotField2 field, int mode )
  {
    rowField = field;
    this.mode = mode;
    cells.clear();
  }

  protected PivotField2 getRowField()
  {
    return rowField;
  }

  protected int getMode()
  {
    return mode;
  }

  private Cell cell( int row, int col, boolean create )
  {
    Long key = Long.valueOf( ((long)row << 32) | (col & 0xffffffffL) );
    Cell cell = (Cell)cells.get( key );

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
    cell( row, col, true ).records.add( record );
  }

  /**
   * Marks the cell of a calculated item; rule is the calculation rule that defines the item.
   * Such a cell has no records of its own.
   */
  public void addCalculated( int row, int col, FormatRule rule, int record, PivotField field,
    int kind )
  {
    Cell c = cell( row, col, true );
    c.calculated = true;
    c.rule = rule;
  }

  /**
   * Marks the cell of a calculated field, whose value the field's formula gives.
   */
  public void addFormula( int row, int col, CalcFields.Field formula, Object context, int kind )
  {
    Cell c = cell( row, col, true );
    c.calculated = true;
    c.formula = formula;
  }

  /**
   * The value of a cell: function mode over the values the cache field at fieldIndex holds for
   * the cell's records. With displayMode 5 to 7 the value is given as a share of the total of
   * all cells of the column, the row or all cells; with 8 as the index Excel defines. Calculated
   * cells and empty cells give NaN.
   */
  public double compute( int row, int col, int fieldIndex, int mode, int displayMode )
  {
    Cell c = cell( row, col, false );
    if( c == null || c.calculated ) return Double.NaN;

    PivotField2 field = range.getCache().getField( fieldIndex );
    double value = aggregate( field, mode, c.records );

    switch( displayMode )
    {
      case 5:
      case 6:
      case 7:
      {
        double total = aggregate( field, mode, collect( row, col, displayMode ) );
        return total != 0.0 ? value / total : Double.NaN;
      }
      case 8:
      {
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
   * The records of the cells sharing row (5), col (6), or of every cell (7).
   */
  private IntList collect( int row, int col, int scope )
  {
    IntList all = new IntList();

    for( java.util.Iterator it = cells.entrySet().iterator(); it.hasNext(); )
    {
      java.util.Map.Entry e = (java.util.Map.Entry)it.next();
      long key = ((Long)e.getKey()).longValue();
      int r = (int)(key >> 32);
      int k = (int)key;

      if( scope == 5 && r != row || scope == 6 && k != col ) continue;
      all.addAll( ((Cell)e.getValue()).records );
    }
    return all;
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
    Accumulator acc = new Accumulator();

    if( records != null && field != null )
    {
      for( int i = 0, n = records.size(); i < n; i++ )
      {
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
    private double sumSq;
    private double product = 1.0;
    private double max = Double.NEGATIVE_INFINITY;
    private double min = Double.POSITIVE_INFINITY;
    // Mean and squared deviations kept the stable way (Welford) for stddev and var.
    private double mean;
    private double m2;

    public void add( Item item )
    {
      if( item == null || item instanceof BlankItem ) return;

      count++;
      if( item instanceof ErrorItem )
      {
        if( errorCode == 0 ) errorCode = ((ErrorItem)item).getEngineCode();
        return;
      }
      if( item instanceof NumberItem || item instanceof DateItem )
      {
        add( item.computeNumber() );
      }
    }

    public void add( double d )
    {
      numbers++;
      sum += d;
      sumSq += d * d;
      product *= d;
      if( d > max ) max = d;
      if( d < min ) min = d;

      double delta = d - mean;
      mean += delta / numbers;
      m2 += delta * (d - mean);
    }

    public int getCount()
    {
      return count;
    }

    public int getNumberCount()
    {
      return numbers;
    }

    /**
     * Engine code (1 to 7) of the first error value added, 0 when there was none.
     */
    public int getErrorCode()
    {
      return errorCode;
    }

    public double result( int function )
    {
      switch( function )
      {
        case eCount:
          return count;
        case eCountNums:
          return numbers;
        default:
          break;
      }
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
      return values[index];
    }

    public int size()
    {
      return size;
    }
  }

  private static class Cell
  {
    final IntList records = new IntList();
    boolean calculated;
    FormatRule rule;
    CalcFields.Field formula;
  }
}
