/*
 * Computes and draws the cells of a pivot range's data area. A rebuild runs in a set order.
 * resetValues empties the state, and addValue files each cache record under the serials of its row
 * and column nodes. computeCell and computeCalculated turn each pair of lines into a kind and a
 * value, computeRunning applies show-data-as to a copy of them, and render writes the newest of
 * the two array sets. nodeValue evaluates calculated fields and items recursively; the evaluating
 * set and a depth limit end cycles. The summary methods move the range's data field onto an axis,
 * or off it, as the number of data fields crosses two.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.StringFormat;
import app.collation.XmlParseException;
import app.sheet.Cell;
import app.sheet.CellArea;
import app.sheet.CellData;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.DrawingContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data area of a pivot range. Its fields are the summaries (PivotSummaryItem), one per data
 * field. During a rebuild it collects the cache records of every pair of row and column lines,
 * computes each cell with the summary's function, applies the show-data-as calculations and
 * writes the cells below and right of the first data cell. A calculated field's cell is its
 * formula over the sums of the fields it names; a calculated item's cell is its formula over the
 * cells that have the items it names in its place, and the sums and counts of totals take the
 * calculated items below them in.
 */
public class DataFieldList extends Separator
{
  /**
   * Error codes of the cell values (CellValue.setError).
   */
  private static final short eErrorDiv0 = 2;
  private static final short eErrorNA = 7;

  /**
   * The kind of a computed cell, kept in kinds and shownKinds. An eError cell keeps its error code
   * in the matching entry of the values array.
   */
  private static final byte eEmpty = 0;
  private static final byte eNumber = 1;
  private static final byte eError = 2;

  /**
   * Records of each pair of row and column nodes, keyed by their serials.
   */
  private transient HashMap cellRecords = new HashMap();

  /**
   * Computed cells by row and column line index: kind, number or error code, and the values
   * after the show-data-as calculations.
   */
  private transient byte[][] kinds;
  private transient double[][] values;
  private transient byte[][] shownKinds;
  private transient double[][] shownValues;
  /**
   * The sizes the arrays were made for. ensureCells makes new arrays when the areas' line counts
   * differ from them.
   */
  private transient int rowCount;
  private transient int columnCount;

  private transient boolean calculated;

  /**
   * The cells whose formulas are being evaluated, by row node, column node and field.
   */
  private final transient java.util.HashSet evaluating = new java.util.HashSet();


  public DataFieldList( PivotRangeImpl pivotTable )
  {
    super( pivotTable, 1073741848 );
  }

  @Override
  protected void sharedCopy( CopyTarget source, CopyContext context )
  {
    super.sharedCopy( source, context );
    // A copy drops the records and computed cells; they are built again for the copy's own lines.
    resetValues();
  }

  @Override
  protected ContextInstance sharedNewInstance( CopyContext context )
  {
    return new DataFieldList( (PivotRangeImpl)getPivotTable().getDstCopy( context ) );
  }


  // ---------------------------------------------------------------------------------------------
  // S U M M A R I E S


  /**
   * Number of data fields.
   */
  protected int getValueCount()
  {
    return getFieldCount2();
  }

  protected int getDataFieldCount()
  {
    return getFieldCount2();
  }

  protected PivotSummaryItem getSummary( int index )
  {
    // An index outside the summaries gives null rather than throwing.
    return index >= 0 && index < getFieldCount2() ? (PivotSummaryItem)getField2( index ) : null;
  }

  protected PivotSummaryItem getDataField( int index )
  {
    return getSummary( index );
  }

  /**
   * The first summary, or the range's data field when the area holds none.
   */
  protected FieldRef getFirstDataField()
  {
    return getFieldCount2() > 0 ? getField2( 0 ) : getPivotTable().getDataField();
  }

  /**
   * Adds a summary of field at the end of the area.
   */
  protected PivotSummaryItem addSummary( FieldRef field )
  {
    PivotSummaryItem summary = new PivotSummaryItem( (PivotField)field );

    add( summary );
    // removeField clears this flag once the field's last summary has gone.
    field.setInDataArea( true );
    return summary;
  }

  /**
   * A pivot field dropped on the data area is added as a new summary of it; summaries move as
   * they are.
   */
  @Override
  protected void moveField( Separator source, FieldRef field, int index, boolean addAction )
    throws XmlParseException
  {
    if( field instanceof PivotField )
    {
      // The new summary is in no area yet, so it is inserted at index.
      super.moveField( null, new PivotSummaryItem( (PivotField)field ), index, addAction );
      field.setInDataArea( true );
      // The new summary may have brought the count to two, so the data field may have to join an
      // axis.
      placeDataField();
      return;
    }
    super.moveField( source, field, index, addAction );
  }

  /**
   * With two data fields or more, the range's data field stands on the area the data goes on
   * (rows or columns, getActiveArea), so every summary has lines of its own; with one or none it
   * leaves that area again.
   */
  private void placeDataField() throws XmlParseException
  {
    PivotRangeImpl range = getPivotTable();
    DataField dataField = range.getDataField();
    Separator layout = dataField.getLayout();

    // Adding a second summary while the data field is on no area appends it (-1) to the active
    // area, if that is a row or column area. Dropping back to one summary takes it off again.
    if( getFieldCount2() >= 2 && layout == null )
    {
      Separator active = range.getActiveArea();
      if( active instanceof AxisFieldList ) active.moveField( null, dataField, -1, false );
    }
    else if( getFieldCount2() < 2 && layout instanceof AxisFieldList )
    {
      layout.removeField( dataField, false );
    }
  }

  /**
   * For a pivot field, the index of its first summary.
   */
  @Override
  protected int indexOfField( FieldRef ref )
  {
    if( ref instanceof PivotField )
    {
      // The first summary whose pivot field is this very object answers.
      for( int i = 0, n = getFieldCount2(); i < n; i++ )
      {
        if( getSummary( i ).getPivotField() == ref ) return i;
      }
      return -1;
    }
    return super.indexOfField( ref );
  }

  /**
   * For a pivot field, every summary of it goes.
   */
  @Override
  protected void removeField( FieldRef field, boolean updateData ) throws XmlParseException
  {
    if( field instanceof PivotField )
    {
      // Goes from the last summary back, so a removal does not shift the summaries still to be
      // visited.
      for( int i = getFieldCount2(); --i >= 0; )
      {
        PivotSummaryItem summary = getSummary( i );
        if( summary.getPivotField() == field )
        {
          // Listeners hear of each summary before it leaves the area.
          summary.notifyListeners();
          super.removeField( summary, updateData );
        }
      }
      field.setInDataArea( false );
      placeDataField();
      return;
    }
    super.removeField( field, updateData );
    if( field instanceof PivotSummaryItem )
    {
      PivotSummaryItem summary = (PivotSummaryItem)field;
      summary.notifyListeners();
      // The pivot field stays flagged while another summary of it remains: with two summaries of
      // one field, removing one keeps the flag set.
      summary.getPivotField().setInDataArea( indexOfField( summary.getPivotField() ) >= 0 );
      placeDataField();
    }
  }

  /**
   * Index of the summary whose name is name, ignoring case, or -1.
   */
  protected int indexOfName( BiffString name )
  {
    EngineContext context = getPivotTable().getEngineContext();

    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      BiffString that = getSummary( i ).getName();
      // Case is ignored through the engine context's comparison, and a summary without a name
      // never matches.
      if( that != null && that.compare( context, name, true ) == 0 ) return i;
    }
    return -1;
  }

  /**
   * Index of the first summary of the cache field named name, or -1.
   */
  protected int indexOfCaption( BiffString name )
  {
    EngineContext context = getPivotTable().getEngineContext();

    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      // Matches on getSourceName instead of getName, so a renamed summary is still found under its
      // field's name.
      BiffString that = getSummary( i ).getSourceName();
      if( that != null && that.compare( context, name, true ) == 0 ) return i;
    }
    return -1;
  }

  protected FieldRef findField( String name )
  {
    // Goes through indexOfName, so the lookup ignores case.
    int i = indexOfName( new BiffString( name ) );
    return i >= 0 ? getField2( i ) : null;
  }

  /**
   * The name a summary has when none is given: the caption of its function filled with the
   * field's name, "Sum of Sales".
   */
  protected BiffString getDefaultName( PivotField field, short function, BiffString name )
  {
    if( name != null ) return name;

    // A function code outside 0 to 10 takes the caption of function 0.
    int fn = function >= 0 && function <= 10 ? function : 0;
    return new BiffString( StringFormat.formatString(
      getPivotTable().getSummaryCaption( (short)fn ), field.getName().toString() ) );
  }

  protected boolean hasSelectableItems()
  {
    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      if( getSummary( i ).isSelectable() ) return true;
    }
    return false;
  }

  protected void markUsed( PivotRangeImpl pivot )
  {
    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      getSummary( i ).markUsed( pivot );
    }
  }

  /**
   * Drops the summaries whose field left the range, and the links of the others to fields that
   * are gone.
   */
  protected void refreshFields() throws XmlParseException
  {
    PivotRangeImpl range = getPivotTable();

    // Goes from the last summary back, since each removal shifts the later indexes.
    for( int i = getFieldCount2(); --i >= 0; )
    {
      PivotSummaryItem summary = getSummary( i );
      PivotField field = summary.getPivotField();

      // A summary whose field the range no longer finds leaves the area without a data update; the
      // others only drop their links to missing fields.
      if( range.findFieldIndex( field ) < 0 )
      {
        summary.notifyListeners();
        super.removeField( summary, false );
      }
      else
      {
        summary.clearMissingLinks();
      }
    }
    // The data field's place is checked once, after all removals.
    placeDataField();
  }

  protected void updateIndexes()
  {
    resetIndex();
  }


  // ---------------------------------------------------------------------------------------------
  // V A L U E S


  protected void resetValues()
  {
    // Every record list and computed array is dropped; ensureCells makes the arrays again on the
    // next computed cell.
    cellRecords = new HashMap();
    kinds = null;
    values = null;
    shownKinds = null;
    shownValues = null;
    rowCount = 0;
    columnCount = 0;
  }

  private static Long key( LineItem row, LineItem column )
  {
    // The row serial fills the high 32 bits and the column serial the low 32. Masking the column
    // keeps a negative serial out of the high half. Serials 1 and 2 give 0x0000000100000002.
    return Long.valueOf( ((long)row.getSerial() << 32) | (column.getSerial() & 0xffffffffL) );
  }

  /**
   * Adds a cache record to the cell of a row node and a column node.
   */
  protected void addValue( LineItem row, LineItem column, int record )
  {
    Long k = key( row, column );
    AggregateCalculator.IntList list = (AggregateCalculator.IntList)cellRecords.get( k );

    // The list of a pair is made on its first record.
    if( list == null )
    {
      list = new AggregateCalculator.IntList();
      cellRecords.put( k, list );
    }
    list.add( record );
  }

  private AggregateCalculator.IntList recordsOf( LineItem row, LineItem column )
  {
    // Lines are looked up under their base nodes, so records must be filed under those nodes to be
    // found.
    return (AggregateCalculator.IntList)cellRecords.get( key( row.getBase(), column.getBase() ) );
  }

  protected void setCalculated( boolean value )
  {
    calculated = value;
  }

  /**
   * Makes room for the calculated lines the row and column areas merge in; the cells are
   * sized again on the next computeCell.
   */
  protected void updateCalculated( AxisFieldList area )
  {
    kinds = null;
    values = null;
    shownKinds = null;
    shownValues = null;
    calculated = true;
  }

  private void ensureCells()
  {
    int rows = getPivotTable().getRowArea().getLineCount();
    int columns = getPivotTable().getColumnArea().getLineCount();

    // A change in either line count gives new, empty arrays and drops the shown ones, so
    // computeRunning copies afresh. Unchanged counts keep the old arrays and their values.
    if( kinds == null || rows != rowCount || columns != columnCount )
    {
      rowCount = rows;
      columnCount = columns;
      kinds = new byte[rows][columns];
      values = new double[rows][columns];
      shownKinds = null;
      shownValues = null;
    }
  }

  /**
   * Index of the summary a cell shows: the data field of whichever line has it on its axis.
   */
  private int summaryIndex( LineItem row, LineItem column )
  {
    // The row line is asked first. When both lines carry a data position, the row's data field
    // index wins; with neither, summary 0 is used.
    if( row.hasDataPosition() ) return row.getDataFieldIndex();
    if( column.hasDataPosition() ) return column.getDataFieldIndex();
    return 0;
  }

  /**
   * Function of a cell: a custom subtotal line's own, or else the summary's.
   */
  private static int functionOf( PivotSummaryItem summary, LineItem row, LineItem column )
  {
    // A negative code means no function of its own. A custom subtotal on the row beats one on the
    // column, and either beats the summary's function.
    int fn = row.getSubtotalFunction();
    if( fn < 0 ) fn = column.getSubtotalFunction();
    if( fn < 0 ) fn = summary.getSubtotalFunction();
    return fn;
  }

  private static boolean isDerived( PivotSummaryItem summary )
  {
    // A summary is of a calculated field when its cache field is a DerivedPivotField.
    return summary.getPivotField().getSourceField() instanceof DerivedPivotField;
  }

  /**
   * Computes a cell of a calculated field: its formula over the sums of the fields it names.
   */
  protected void computeCalculated( LineItem row, LineItem column )
  {
    // An area without summaries, or a blank line, leaves the cell as it was.
    if( getFieldCount2() == 0 || row.isBlank() || column.isBlank() ) return;

    ensureCells();

    int r = row.getLineNumber();
    int c = column.getLineNumber();
    // Lines outside the current arrays are ignored rather than growing them.
    if( r < 0 || c < 0 || r >= rowCount || c >= columnCount ) return;

    PivotSummaryItem summary = getSummary( summaryIndex( row, column ) );
    if( summary == null || !isDerived( summary ) ) return;

    CellValue v = new CellValue();
    // The formula sees the eSum of each field it names at the lines' base nodes.
    nodeValue( row.getBase(), column.getBase(), summary.getPivotField().getSourceField(),
      AggregateCalculator.eSum, v, 0 );
    setResult( r, c, v );
  }

  /**
   * Computes one cell from the records of the two lines' nodes.
   */
  protected void computeCell( LineItem row, LineItem column )
  {
    if( getFieldCount2() == 0 ) return;

    ensureCells();

    int r = row.getLineNumber();
    int c = column.getLineNumber();
    if( r < 0 || c < 0 || r >= rowCount || c >= columnCount ) return;

    PivotSummaryItem summary = getSummary( summaryIndex( row, column ) );
    // Blank lines keep the cell's old kind and value.
    if( summary == null || row.isBlank() || column.isBlank() ) return;

    // Calculated fields are left to computeCalculated.
    if( isDerived( summary ) ) return;

    int fn = functionOf( summary, row, column );
    PivotField2 field = summary.getPivotField().getSourceField();

    // Lines of calculated items, and totals over them, take the items' formulas.
    if( hasCalculatedItems() && (isCalculated( row.getBase() ) || isCalculated( column.getBase() )
      || hasCalculatedBelow( row.getBase() ) || hasCalculatedBelow( column.getBase() )) )
    {
      CellValue v = new CellValue();
      nodeValue( row.getBase(), column.getBase(), field, fn, v, 0 );
      setResult( r, c, v );
      return;
    }

    AggregateCalculator.IntList records = recordsOf( row, column );
    // No records gives an empty cell, not a zero, and render writes nothing there.
    if( records == null || records.size() == 0 )
    {
      kinds[r][c] = eEmpty;
      return;
    }

    AggregateCalculator.Accumulator acc = new AggregateCalculator.Accumulator();

    for( int i = 0, n = records.size(); i < n; i++ )
    {
      // Each record adds the source field's value at that record; the function is applied only
      // when the result is taken.
      acc.add( AggregateCalculator.valueOf( field, records.get( i ) ) );
    }
    setResult( r, c, fn, acc );
  }

  /**
   * A number, or the first error of the values, or 0 for the sum, max, min and product of text
   * only; #DIV/0! for the rest (an average of nothing, a stddev of one value).
   */
  private void setResult( int r, int c, int fn, AggregateCalculator.Accumulator acc )
  {
    CellValue v = new CellValue();
    acc.getResult( fn, v );
    setResult( r, c, v );
  }

  private void setResult( int r, int c, CellValue v )
  {
    // Only finite numbers are kept as numbers. NaN, infinity, text or blank become an error cell,
    // with the value's own code for an error and #N/A (7) otherwise. A division by zero inside a
    // formula therefore shows as an error.
    if( v.isNumber() && !Double.isNaN( v.m_nNumber ) && !Double.isInfinite( v.m_nNumber ) )
    {
      kinds[r][c] = eNumber;
      values[r][c] = v.m_nNumber;
    }
    else
    {
      kinds[r][c] = eError;
      values[r][c] = v.isError() ? v.m_nNumber : eErrorNA;
    }
  }


  // ---------------------------------------------------------------------------------------------
  // C A L C U L A T E D   F I E L D S   A N D   I T E M S


  private boolean hasCalculatedItems()
  {
    // Any calculation rule in the cache counts here; ruleAt sorts out which rules hold item
    // formulas.
    return getPivotTable().getCache().getRuleCount() > 0;
  }

  /**
   * True when a node of the item tree stands for a calculated item, or lies below one.
   */
  private static boolean isCalculated( LineItem node )
  {
    // Walks up to the root, so a node below a calculated item counts too.
    for( LineItem n = node; n != null; n = n.getParent() )
    {
      if( isCalculatedNode( n ) ) return true;
    }
    return false;
  }

  private static boolean isCalculatedNode( LineItem node )
  {
    PivotItem item = node.getNodeItem();
    return item != null && item.isCalculated();
  }

  private static boolean hasCalculatedBelow( LineItem node )
  {
    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      LineItem child = node.getChildAt( i );
      // Searches the whole subtree depth first and stops at the first calculated node.
      if( isCalculatedNode( child ) || hasCalculatedBelow( child ) ) return true;
    }
    return false;
  }

  /**
   * The nodes of calculated items below node, without those below another calculated item.
   */
  private static void collectCalculated( LineItem node, ArrayList out )
  {
    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      LineItem child = node.getChildAt( i );
      // A calculated child is taken and its subtree is skipped, so nothing below it is counted a
      // second time.
      if( isCalculatedNode( child ) ) out.add( child );
      else collectCalculated( child, out );
    }
  }

  /**
   * The value of field at the cell of a row node and a column node into v, with function fn.
   * A calculated field is its formula over the sums of the fields it names. Where a calculated
   * item stands on either node, the last calculation rule of the cache that picks the cell's
   * items (the solve order) gives the value: its formula over the cells that have the items it
   * names in the place of theirs. Other cells aggregate their records, and their sums and counts
   * add the values of the calculated items below the nodes.
   */
  private void nodeValue( LineItem row, LineItem column, PivotField2 field, int fn, CellValue v,
    int depth )
  {
    // The key compares the three objects with their own equals, so the same cell of the same field
    // is caught at any depth of the recursion.
    java.util.List key = java.util.Arrays.asList( new Object[] { row, column, field } );

    // A cell met again while it is evaluated names itself: it has no value.
    if( depth > AggregateCalculator.eMaxDepth || row == null || column == null
      || !evaluating.add( key ) )
    {
      // Past eMaxDepth, with a missing node, or on a cycle, the value is #N/A. This return comes
      // before the try, so the finally never removes a key this call did not add.
      v.setError( eErrorNA );
      return;
    }
    try
    {
      computeValue( row, column, field, fn, v, depth );
    }
    finally
    {
      // The key leaves the set even when evaluation throws, so a failed cell is not later mistaken
      // for a cycle.
      evaluating.remove( key );
    }
  }

  private void computeValue( final LineItem row, final LineItem column, final PivotField2 field,
    final int fn, CellValue v, final int depth )
  {
    PivotCache cache = getPivotTable().getCache();

    if( field instanceof DerivedPivotField )
    {
      // Each name in the field's formula is read as the eSum of the named field at this same cell,
      // one level deeper.
      AggregateCalculator.evaluate( cache, ((DerivedPivotField)field).getCalcField(),
        new AggregateCalculator.NameValues()
        {
          public void getValue( GroupItem name, CellValue value )
          {
            nodeValue( row, column, name.getField(), AggregateCalculator.eSum, value, depth + 1 );
          }
        }, v );
      return;
    }

    boolean calculatedRow = isCalculated( row );
    boolean calculatedColumn = isCalculated( column );

    if( calculatedRow || calculatedColumn )
    {
      // A cell on a calculated row or column with no matching rule is #N/A.
      FormatRule rule = ruleAt( cache, row, column );
      if( rule == null )
      {
        v.setError( eErrorNA );
        return;
      }
      AggregateCalculator.evaluate( cache, (CalcFields.Item)rule.getData(),
        new AggregateCalculator.NameValues()
        {
          public void getValue( GroupItem name, CellValue value )
          {
            // A name whose cell cannot be found is a reference error. Otherwise the named cell is
            // evaluated with this cell's field and function.
            LineItem[] cell = cellOfName( name, row, column );
            if( cell == null ) value.setError( AggregateCalculator.eErrorRef );
            else nodeValue( cell[0], cell[1], field, fn, value, depth + 1 );
          }
        }, v );
      return;
    }

    // An ordinary cell aggregates its own records; a pair without records gives the function's
    // result over nothing.
    AggregateCalculator.IntList records =
      (AggregateCalculator.IntList)cellRecords.get( key( row, column ) );
    AggregateCalculator.Accumulator acc = new AggregateCalculator.Accumulator();
    for( int i = 0, n = records != null ? records.size() : 0; i < n; i++ )
    {
      acc.add( AggregateCalculator.valueOf( field, records.get( i ) ) );
    }
    acc.getResult( fn, v );

    // Only a numeric sum, count or count of numbers takes in the calculated items below it. Other
    // functions, errors and caches without rules keep the plain result.
    if( !v.isNumber() || !hasCalculatedItems() || fn != AggregateCalculator.eSum
      && fn != AggregateCalculator.eCount && fn != AggregateCalculator.eCountNums ) return;

    // Every pair of leaves counts once: the calculated rows over all columns, the calculated
    // columns over all rows, less the pairs of both, which both of those hold.
    ArrayList rows = new ArrayList();
    ArrayList columns = new ArrayList();
    collectCalculated( row, rows );
    collectCalculated( column, columns );

    // Example: a total with one calculated row R and one calculated column C, holding 100 from its
    // records. It adds value(R, column) = 10 and value(row, C) = 20, then takes away value(R, C) =
    // 3, which both of those included: 100 + 10 + 20 - 3 = 127.
    double total = v.m_nNumber;
    CellValue part = new CellValue();
    for( int i = 0; i < rows.size() + columns.size(); i++ )
    {
      LineItem r = i < rows.size() ? (LineItem)rows.get( i ) : row;
      LineItem c = i < rows.size() ? column : (LineItem)columns.get( i - rows.size() );
      nodeValue( r, c, field, fn, part, depth + 1 );
      // The first part that is not a number becomes the whole cell's result.
      if( !part.isNumber() )
      {
        v.copy( part );
        return;
      }
      total += part.m_nNumber;
    }
    for( int i = 0; i < rows.size(); i++ )
    {
      for( int k = 0; k < columns.size(); k++ )
      {
        nodeValue( (LineItem)rows.get( i ), (LineItem)columns.get( k ), field, fn, part,
          depth + 1 );
        // A pair that is not a number is simply left out of the subtraction.
        if( part.isNumber() ) total -= part.m_nNumber;
      }
    }
    v.setValue( total );
  }

  /**
   * The item each level of a node's path stands for, by the cache field of its level.
   */
  private static void collectItems( AxisFieldList area, LineItem node, HashMap out )
  {
    // Level 0 is the root and stands for no item, so the walk stops before it. The node at level n
    // carries the item of the area's field n - 1.
    for( LineItem n = node; n != null && n.getLevel() > 0; n = n.getParent() )
    {
      PivotField field = area.getLevelField( n.getLevel() - 1 );
      if( field != null && n.getNodeItem() != null )
      {
        // Keyed by the source field and holding the item source, the terms in which ruleAt's
        // filters look items up.
        out.put( field.getSourceField(), n.getNodeItem().getItemSource() );
      }
    }
  }

  /**
   * The last calculation rule of cache whose filters all pick the items of the cell, one of them
   * a calculated item; null when none does.
   */
  private FormatRule ruleAt( PivotCache cache, LineItem row, LineItem column )
  {
    HashMap items = new HashMap();
    collectItems( getPivotTable().getRowArea(), row, items );
    collectItems( getPivotTable().getColumnArea(), column, items );

    // Goes from the last rule down, so the rule with the highest index wins when several match.
    for( int i = cache.getRuleCount(); --i >= 0; )
    {
      FormatRule rule = cache.getRule( i );
      // Rules holding other data, and rules without filters, never apply.
      if( !(rule.getData() instanceof CalcFields.Item) || rule.getFilterCount() == 0 ) continue;

      boolean match = true;
      boolean calculatedItem = false;
      for( int k = 0, n = rule.getFilterCount(); k < n && match; k++ )
      {
        ItemFilter filter = rule.getFilter( k );
        Item item = (Item)items.get( filter.getAbstractField() );
        // Every filter must find the cell's item of its field and contain it; the loop stops at
        // the first miss.
        match = item != null && filter.contains( item );
        // At least one matched item must be calculated, so a rule that picks only ordinary items
        // is passed over.
        calculatedItem |= match && item.isCalculated();
      }
      if( match && calculatedItem ) return rule;
    }
    return null;
  }

  /**
   * The row and column nodes of the cell that has the item a formula names in the place of the
   * cell's item of that field: the item itself, or the item at a position of the field, counted
   * from the cell's item when relative. Where no record falls on that cell, a node of its own
   * without records stands for it. Null for a name of a field on neither area, or of no item.
   */
  private LineItem[] cellOfName( GroupItem name, LineItem row, LineItem column )
  {
    PivotRangeImpl range = getPivotTable();
    AxisFieldList[] areas = { range.getRowArea(), range.getColumnArea() };
    LineItem[] cell = { row, column };

    for( int a = 0; a < 2; a++ )
    {
      // The row area is tried before the column area. An area where the field is missing, or sits
      // at a level the cell's node does not reach, is skipped.
      int level = areas[a].getLevelOf( name.getField() );
      // The field's level must lie above the cell's node: a node at level 2 carries the items of
      // fields 0 and 1 only.
      if( level < 0 || level >= cell[a].getLevel() ) continue;

      PivotField field = areas[a].getLevelField( level );
      LineItem[] path = new LineItem[cell[a].getLevel() + 1];
      // path[l] is the node at level l on the way down to the cell, with path[0] the root, so the
      // cell's item of this field sits at path[level + 1].
      for( LineItem n = cell[a]; n != null; n = n.getParent() ) path[n.getLevel()] = n;

      PivotItem item;
      if( name.isIndexed() )
      {
        // A relative position counts from the cell's own item, so item 3 with position -1 names
        // item 2; an absolute position is the index itself. An index outside the field's items
        // names nothing.
        int index = name.isRelative()
          ? field.indexOfItem( path[level + 1].getNodeItem() ) + name.getPosition()
          : name.getPosition();
        item = index >= 0 && index < field.getItemTotal() ? field.getItem( index ) : null;
      }
      else
      {
        // A name of a given item is found through that item in this field.
        item = name.getItem() != null ? field.findItemByField( name.getItem() ) : null;
      }
      // No such item ends the whole lookup with null, which the caller turns into a reference
      // error.
      if( item == null ) return null;

      // Down from the level's parent with the named item, then the cell's own items.
      LineItem node = path[level].getChild( item, false );
      // Each deeper level follows the cell's own item, and a missing child ends the walk with
      // null.
      for( int l = level + 2; node != null && l < path.length; l++ )
      {
        node = node.getChild( path[l].getNodeItem(), false );
      }
      cell[a] = node != null ? node : new LineItem();
      // Only the area holding the name's field is changed; the other keeps the cell's own node.
      return cell;
    }
    return null;
  }

  /**
   * True when a summary shows its values as something other than the plain value.
   */
  protected boolean hasRunningTotals()
  {
    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      // Type 0 is the plain value; a single summary with another type is enough.
      if( getSummary( i ).getCalculationType() != 0 ) return true;
    }
    return false;
  }

  /**
   * Applies the summary's show-data-as calculation to the cell at a row and a column line: 1
   * difference from, 2 percent of, 3 percent difference from the base item, 4 running total in
   * the base field, 5 percent of row, 6 percent of column, 7 percent of total, 8 index. Cells
   * are visited row by row, so a running total finds the cells before it done.
   */
  protected void computeRunning( int row, int column )
  {
    // Nothing is shown before the cells exist, nor past their sizes.
    if( kinds == null || row >= rowCount || column >= columnCount ) return;

    // The shown arrays start as copies of the computed cells, so a cell without a calculation type
    // shows its computed value.
    if( shownKinds == null )
    {
      shownKinds = new byte[rowCount][columnCount];
      shownValues = new double[rowCount][columnCount];
      for( int r = 0; r < rowCount; r++ )
      {
        System.arraycopy( kinds[r], 0, shownKinds[r], 0, columnCount );
        System.arraycopy( values[r], 0, shownValues[r], 0, columnCount );
      }
    }

    AxisFieldList rows = getPivotTable().getRowArea();
    AxisFieldList columns = getPivotTable().getColumnArea();
    LineItem rowLine = rows.lineAt( row );
    LineItem columnLine = columns.lineAt( column );
    PivotSummaryItem summary = getSummary( summaryIndex( rowLine, columnLine ) );

    // Only number cells change; empty and error cells show as computed.
    if( summary == null || kinds[row][column] != eNumber ) return;

    int type = summary.getCalculationType();
    double value = values[row][column];

    switch( type )
    {
      case 5:
      case 6:
      case 7:
      case 8:
      {
        int fn = functionOf( summary, rowLine, columnLine );
        PivotField2 field = summary.getPivotField().getSourceField();
        LineItem rowBase = rowLine.getBase();
        LineItem columnBase = columnLine.getBase();
        // The totals use the cell's function and take calculated items in. A NaN total makes the
        // result NaN, and so an error cell.
        double rowTotal = total( field, fn, rowBase, columns.getRoot() );
        double columnTotal = total( field, fn, rows.getRoot(), columnBase );
        double all = total( field, fn, rows.getRoot(), columns.getRoot() );

        double result;
        // Index is value times the grand total over the row total times the column total: 10, 20,
        // 50 and 100 give 10 * 100 / (20 * 50) = 1.
        if( type == 5 ) result = value / rowTotal;
        else if( type == 6 ) result = value / columnTotal;
        else if( type == 7 ) result = value / all;
        else result = value * all / (rowTotal * columnTotal);
        setShown( row, column, result );
        break;
      }

      case 4:
      {
        // Running total: the cell of the line before in the base field adds to this one.
        int previous = findBaseCell( summary, rows, columns, row, column, -1, true );
        double sum = value;
        if( previous >= 0 )
        {
          // The earlier line lies on the base field's axis: the same column on an earlier row when
          // the base field is a row field, otherwise the same row in an earlier column. Its shown
          // value already holds its own running total because cells are visited in order, so
          // values 5, 7 and 3 show 5, 12 and 15.
          int pr = rowsAreBase( summary, rows ) ? previous : row;
          int pc = rowsAreBase( summary, rows ) ? column : previous;
          if( shownKinds[pr][pc] == eNumber ) sum += shownValues[pr][pc];
        }
        setShown( row, column, sum );
        break;
      }

      case 1:
      case 2:
      case 3:
      {
        // The summary's getSum is passed as the base index: -1 takes the item before, -2 the item
        // after, and any other value the summary's chosen item.
        int target = findBaseCell( summary, rows, columns, row, column, summary.getSum(), false );
        if( target < 0 )
        {
          // Lines without the base field, or without its base item, show nothing.
          shownKinds[row][column] = eEmpty;
          break;
        }

        int tr = rowsAreBase( summary, rows ) ? target : row;
        int tc = rowsAreBase( summary, rows ) ? column : target;
        // An empty or error base counts as 0, so a percent of it divides by zero and shows
        // #DIV/0!.
        double base = kinds[tr][tc] == eNumber ? values[tr][tc] : 0.0;

        // A value of 30 against a base of 20 gives a difference of 10, a percent of 1.5 and a
        // percent difference of 0.5.
        if( type == 1 ) setShown( row, column, value - base );
        else if( type == 2 ) setShown( row, column, value / base );
        else setShown( row, column, (value - base) / base );

        // The base item's own cell shows nothing for a difference.
        if( (type == 1 || type == 3) && tr == row && tc == column )
        {
          shownKinds[row][column] = eEmpty;
        }
        break;
      }

      default:
        break;
    }
  }

  private void setShown( int row, int column, double d )
  {
    // Any NaN or infinite result, such as a division by a zero total, shows as #DIV/0!.
    if( Double.isNaN( d ) || Double.isInfinite( d ) )
    {
      shownKinds[row][column] = eError;
      shownValues[row][column] = eErrorDiv0;
    }
    else
    {
      shownKinds[row][column] = eNumber;
      shownValues[row][column] = d;
    }
  }

  /**
   * The value of a total, calculated fields and items taken in; NaN for an error.
   */
  private double total( PivotField2 field, int fn, LineItem row, LineItem column )
  {
    // A missing root gives NaN, which the callers turn into an error cell.
    if( row == null || column == null ) return Double.NaN;

    CellValue v = new CellValue();
    nodeValue( row, column, field, fn, v, 0 );
    return v.isNumber() ? v.m_nNumber : Double.NaN;
  }

  private boolean rowsAreBase( PivotSummaryItem summary, AxisFieldList rows )
  {
    // The axis is the rows when the row area holds the field that getNextItem gives, and the
    // columns otherwise.
    PivotField base = summary.getNextItem();
    return base != null && rows.indexOfField( base ) >= 0;
  }

  /**
   * The line index, on the axis that holds the summary's base field, of the line that differs
   * from this cell's line only in the base field's item: the item before (running), the base
   * item, or the item before or after it (-1, -2). -1 when there is none.
   */
  private int findBaseCell( PivotSummaryItem summary, AxisFieldList rows, AxisFieldList columns,
    int row, int column, int baseIndex, boolean running )
  {
    PivotField base = summary.getNextItem();
    if( base == null ) return -1;

    // The row area is tried before the column area.
    AxisFieldList axis = rows.indexOfField( base ) >= 0 ? rows
      : columns.indexOfField( base ) >= 0 ? columns : null;
    if( axis == null ) return -1;

    int lineIndex = axis == rows ? row : column;
    LineItem line = axis.lineAt( lineIndex );
    int position = axis.indexOfField( base );
    PivotItem item = line.getPivotItem( position );
    // A line with no item for the base field, or a total line whose items end above the base
    // field's position, has no base cell.
    if( item == null || line.isTotal() && line.getItemCount() <= position ) return -1;

    PivotItem target;
    // Both -1 and a running total take the item before. A running total with no item before ends
    // here, so the first item's running total is its own value.
    if( running || baseIndex == -1 )
    {
      target = axis.adjacentItem( line, position, -1 );
      if( running && target == null ) return -1;
    }
    else if( baseIndex == -2 )
    {
      target = axis.adjacentItem( line, position, 1 );
    }
    else
    {
      target = summary.getPreviousItem();
    }
    if( target == null ) return -1;

    // The answer is the line with the same items except target at the base field's position, or -1
    // when the axis has no such line.
    return axis.findLineLike( line, position, target );
  }


  // ---------------------------------------------------------------------------------------------
  // L A Y O U T


  protected void beginLayout()
  {
    PivotRangeImpl range = getPivotTable();
    CellRange2 bounds = range.getBounds();

    // The selection runs from the first data cell to the bottom right of the range's bounds.
    setSelectionArea( range.getDataRow(), range.getDataCol(), bounds.getRow2(), bounds.getCol2() );
  }

  /**
   * Writes the computed cells: number, error or nothing, and the caption of a single data field
   * into the top left cell of the range.
   */
  protected void render()
  {
    PivotRangeImpl range = getPivotTable();
    DrawingContext sheet = getSheet();
    AxisFieldList rows = range.getRowArea();
    AxisFieldList columns = range.getColumnArea();
    CellRange2 bounds = range.getBounds();

    if( hasCaptionCell() )
    {
      sheet.setTextAndFormat( bounds.getRow1(), bounds.getCol1(),
        getCaption( 0 ).toString(), null, true );
    }

    // Without computed cells only the caption is written.
    if( kinds == null ) return;

    // The shown arrays win whenever computeRunning has made them.
    byte[][] k = shownKinds != null ? shownKinds : kinds;
    double[][] v = shownValues != null ? shownValues : values;
    int dataRow = range.getDataRow();
    int dataCol = range.getDataCol();

    // Sheet offsets are mapped to line indexes, and offsets with no line in the arrays are
    // skipped. A cell goes at the data corner plus its offset, not plus its line index.
    for( int vr = 0, nr = rows.getLineExtent(); vr < nr; vr++ )
    {
      int r = rows.lineIndexOfOffset( vr );
      if( r < 0 || r >= rowCount ) continue;

      for( int vc = 0, nc = columns.getLineExtent(); vc < nc; vc++ )
      {
        int c = columns.lineIndexOfOffset( vc );
        if( c < 0 || c >= columnCount ) continue;

        // Empty cells are not written at all.
        if( k[r][c] == eNumber )
        {
          sheet.newCell( dataRow + vr, dataCol + vc, true, true, true ).setValue( v[r][c] );
        }
        else if( k[r][c] == eError )
        {
          Cell cell = sheet.newCell( dataRow + vr, dataCol + vc, true, true, true );
          // The error code was kept as a double and is cast back to short here.
          cell.setError( (short)v[r][c] );
        }
      }
    }
  }

  /**
   * The caption a data field shows in the range: its name, else "Sum of Sales" and the like.
   */
  protected BiffString getCaption( int index )
  {
    PivotSummaryItem summary = getSummary( index );
    return summary != null ? summary.getDisplayName( true ) : new BiffString();
  }

  /**
   * True when a single data field names the range in its top left cell: the row fields'
   * captions do not take that cell.
   */
  protected boolean hasCaptionCell()
  {
    PivotRangeImpl range = getPivotTable();
    CellRange2 bounds = range.getBounds();

    // Takes exactly one data field, with the data field on no axis. Without row fields, the data
    // must start right of the range's first column; with row fields, the row above the data must
    // lie below the range's first row.
    return getFieldCount2() == 1 && range.getDataField().getLayout() == null
      && (range.getRowArea().getFieldCount2() == 0 ? range.getDataCol() > bounds.getCol1()
        : range.getDataRow() - 1 > bounds.getRow1());
  }

  /**
   * The value computed for the cell at a row and a column line, or NaN.
   */
  protected double getValue( int row, int column )
  {
    if( kinds == null || row < 0 || column < 0 || row >= rowCount || column >= columnCount )
    {
      return Double.NaN;
    }

    byte[][] k = shownKinds != null ? shownKinds : kinds;
    double[][] v = shownValues != null ? shownValues : values;
    // Empty and error cells both give NaN, so this value alone cannot tell them apart.
    return k[row][column] == eNumber ? v[row][column] : Double.NaN;
  }

  /**
   * Adds the rules of the data fields whose cells region touches: one per summary shown there.
   */
  protected void collectRules( FormatRuleSink sink, CellRegion region )
  {
    if( !getSelectionArea().intersects( region ) ) return;

    // Each summary adds one data-items rule built the same way, so a region touching the data area
    // gets as many rules as there are summaries.
    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      sink.addRule( FormatRule.createDataItemsRule( getPivotTable().getCache(), false, true ) );
    }
  }

  protected boolean isDefinedCell( int row, int col )
  {
    return getSelectionArea().contains( row, col );
  }

  /**
   * The computed cells cannot be changed.
   */
  protected boolean allowsChange( int row1, int col1, int row2, int col2 )
  {
    return false;
  }


  // ---------------------------------------------------------------------------------------------
  // S E P A R A T O R


  @Override
  protected LayoutInfo getLayoutInfo( int index )
  {
    CellRange2 area = getSelectionArea();
    return createLayoutInfo( area, false, 4, index, -1, getFieldCount2() == 1 );
  }

  @Override
  protected int getDimensionCount()
  {
    return 1;
  }

  @Override
  protected void layoutCells( LayoutContext my, CellArea area )
  {
    // Layout and refresh both just write the computed cells again.
    render();
  }

  @Override
  protected FieldRef createField( int fieldIdx, int returnType )
  {
    return new PivotSummaryItem( getPivotTable().getPivotField( fieldIdx ) );
  }

  @Override
  protected short getAxisType()
  {
    return 4;
  }

  @Override
  protected void refreshLayout()
  {
    render();
  }

  @Override
  protected boolean isRowArea( CellArea area )
  {
    return false;
  }

  @Override
  protected boolean isColumnArea( CellArea area )
  {
    return false;
  }

  @Override
  protected boolean isDataArea( CellArea area )
  {
    return getSelectionArea().intersects( area );
  }

  @Override
  protected int getRowIndex( CellArea area )
  {
    return getPivotTable().getRowArea().lineIndexAt( area.getRow1(), area.getCol1() );
  }

  @Override
  protected int getColumnIndex( CellArea area )
  {
    return getPivotTable().getColumnArea().lineIndexAt( area.getRow1(), area.getCol1() );
  }

  @Override
  protected boolean selectRange( int row, int col, int width, int height ) throws PivotException
  {
    CellRange2 area = getSelectionArea();
    // Width and height count cells, so row 5 with height 3 spans rows 5 to 7. The selection is cut
    // down to the overlap with the data area.
    if( !area.intersects( row, col, row + height - 1, col + width - 1 ) ) return false;

    setSelectionRect( Math.max( row, area.getRow1() ), Math.max( col, area.getCol1() ),
      Math.min( row + height - 1, area.getRow2() ), Math.min( col + width - 1, area.getCol2() ) );
    return true;
  }

  /**
   * Typing into a computed cell changes nothing; the range is rebuilt over it.
   */
  @Override
  protected boolean handleEvent( int row, int col, CellData data ) throws XmlParseException
  {
    return isDefinedCell( row, col );
  }

  @Override
  protected FieldRef fieldAtCell( int row, int col )
  {
    if( !getSelectionArea().contains( row, col ) ) return null;

    int r = getPivotTable().getRowArea().lineIndexAt( row, col );
    int c = getPivotTable().getColumnArea().lineIndexAt( row, col );
    // A cell outside every line is answered by the first summary, or by null when there is none.
    if( r < 0 || c < 0 ) return getFieldCount2() > 0 ? getField2( 0 ) : null;

    return getSummary( summaryIndex( getPivotTable().getRowArea().lineAt( r ),
      getPivotTable().getColumnArea().lineAt( c ) ) );
  }

  @Override
  protected boolean isFieldCell( int row, int col )
  {
    return false;
  }


  /**
   * The data field of a range: the field standing for all summaries on the row or column area.
   * Its items are the summaries.
   */
  public class DataField extends FieldRef
  {
    public DataField( PivotRangeImpl range )
    {
      // The data field has no cache field behind it, hence null, and is flagged as the data field.
      super( range, null );
      setDataField( true );
    }

    @Override
    public BiffString getName()
    {
      BiffString name = super.getName();
      // An unnamed data field takes the range's data caption, or "Data" when that is empty too.
      if( name == null || name.length() == 0 )
      {
        String caption = getPivotTable().dataCaptionValue();
        name = new BiffString( caption != null && caption.length() > 0 ? caption : "Data" );
      }
      return name;
    }

    /**
     * The summary at an index.
     */
    public PivotSummaryItem itemAt( int index )
    {
      return getSummary( index );
    }

    @Override
    public int getItemCount()
    {
      return getFieldCount2();
    }

    /**
     * Written as field -2 by the file formats.
     */
    @Override
    public int getIndex()
    {
      return -2;
    }

    @Override
    protected void establishIndices()
    {
      resetIndex();
    }

    /**
     * Gets the summaries ready to be written: their indexes become their positions.
     */
    void calcItemName()
    {
      resetIndex();
    }
  }
}
