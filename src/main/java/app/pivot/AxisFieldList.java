/*
 * Computes, stores and draws the lines of a pivot range's row or column area. beginLines must run
 * before accepts and addLines, since they read the level tables and the root it makes. Each
 * accepted cache record is then filed into a LineItem tree under root, one level per pivot field.
 * finishLines, sortLines, setTotals and mergeCalculated complete the tree and turn it, through
 * emit and makeLine, into the lines array; offsets then maps each visible cell offset to a line
 * index. Lines a reader adds via makeLineItem are completed lazily by completeReadLines, which the
 * queries call first. render writes the labels, and handleEvent turns typed text into field or
 * item names.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.XmlParseException;
import app.sheet.CellArea;
import app.sheet.CellData;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.DrawingContext;

/**
 * The row or the column area of a pivot range. During a rebuild it sorts every cache record into
 * a tree of item prefixes (one level per pivot field of the area), then lays the tree out as the
 * area's lines: the item lines, subtotal lines after the items of the outer fields, blank lines
 * and the grand total, with one line per data field where the data field stands on this area.
 * The lines read from a file are kept until the next rebuild.
 */
public class AxisFieldList extends Separator
{
  /**
   * Chooses rows or columns for offsets, label cells and selection, and axis code 1 or 2.
   */
  private final boolean rowAxis;

  /**
   * Lines of the area in their order, read or computed.
   */
  private final LineItem.Array lines = new LineItem.Array();

  /**
   * Grand total node of the item tree; each level below holds one child per item of that level's
   * field. It is not copied, so a copy has none until beginLines.
   */
  private transient LineItem root;
  /**
   * offsets[v] is the index in lines of the v-th visible line, that is, of the line shown v rows
   * or columns after the first data cell.
   */
  private transient int[] offsets = new int[0];
  /**
   * Set by makeLineItem; while set, the lines still hold raw indexes that completeReadLines
   * resolves.
   */
  private transient boolean readPending;
  /**
   * Only when set does buildLines add subtotal and grand total lines.
   */
  private transient boolean withTotals;
  /**
   * mergeCalculated does nothing until setCalculated sets this; resetLines clears it.
   */
  private transient boolean calculatedItems;
  /**
   * Starts locked, so only single label or caption cells may be typed over until setLocked(false).
   */
  private transient boolean locked = true;

  // Per rebuild: the pivot field at each position (null at the data field's), the level each
  // position has in the item tree, and the data field's position or -1.
  private transient PivotField[] positionFields = new PivotField[0];
  private transient int[] levelOfPosition = new int[0];
  private transient int[] positionOfLevel = new int[0];
  private transient int dataPosition = -1;
  /**
   * Item each position has in the line being emitted; emit sets it per child and makeLine reads it
   * for the positions before upTo.
   */
  private transient PivotItem[] current = new PivotItem[0];

  // Item of each cache index, per level, for fields without an auto-show view.
  private transient PivotItem[][] itemsByCacheIndex = new PivotItem[0][];

  /**
   * Row (row area) or column (column area) of the field captions, -1 when there is none.
   */
  private transient int headerLine = -1;


  public AxisFieldList( PivotRangeImpl pivotTable, boolean rowAxis )
  {
    super( pivotTable, 1073741836 );
    this.rowAxis = rowAxis;
  }

  @Override
  protected ContextInstance sharedNewInstance( CopyContext context )
  {
    // The copy is made for the destination range found through context, on the same axis.
    return new AxisFieldList( (PivotRangeImpl)getPivotTable().getDstCopy( context ), rowAxis );
  }

  @Override
  protected void sharedCopy( CopyTarget source, CopyContext context )
  {
    super.sharedCopy( source, context );

    AxisFieldList that = (AxisFieldList)source;
    // Source's read lines are resolved first so the copied lines carry items, not raw indexes. The
    // copy is therefore complete, and offsets is recomputed because it is not copied.
    that.completeReadLines();
    lines.copy( that.lines, context );
    readPending = false;
    withTotals = that.withTotals;
    computeOffsets();
  }

  protected LineItem getRoot()
  {
    return root;
  }


  // ---------------------------------------------------------------------------------------------
  // F I E L D S   O F   T H E   A R E A


  /**
   * Notes the pivot fields by position and their levels in the item tree.
   */
  private void collectPositions()
  {
    // For example, fields [Region, data, Product] give positionFields [Region, null, Product],
    // levelOfPosition [0, -1, 1], positionOfLevel [0, 2] and dataPosition 1.
    int n = getFieldCount2();

    positionFields = new PivotField[n];
    levelOfPosition = new int[n];
    current = new PivotItem[n];
    dataPosition = -1;

    int levels = 0;
    for( int p = 0; p < n; p++ )
    {
      FieldRef field = getField2( p );
      // Only pivot fields become tree levels; the data field takes a position but no level.
      if( field instanceof PivotField )
      {
        positionFields[p] = (PivotField)field;
        levelOfPosition[p] = levels++;
      }
      else
      {
        levelOfPosition[p] = -1;
        // A position that is neither a pivot field nor the data field stays at level -1 and is
        // skipped when lines are built.
        if( field != null && field.isDataField() ) dataPosition = p;
      }
    }

    positionOfLevel = new int[levels];
    for( int p = 0; p < n; p++ )
    {
      if( levelOfPosition[p] >= 0 ) positionOfLevel[levelOfPosition[p]] = p;
    }
  }

  private int getLevelCount()
  {
    return positionOfLevel.length;
  }

  private PivotField fieldOfLevel( int level )
  {
    return positionFields[positionOfLevel[level]];
  }

  /**
   * The pivot field of a level of the item tree, or null.
   */
  protected PivotField getLevelField( int level )
  {
    return level >= 0 && level < getLevelCount() ? fieldOfLevel( level ) : null;
  }

  /**
   * The level of the item tree whose pivot field shows a cache field, or -1.
   */
  protected int getLevelOf( PivotField2 source )
  {
    for( int level = 0, n = getLevelCount(); level < n; level++ )
    {
      if( source != null && fieldOfLevel( level ).getSourceField() == source ) return level;
    }
    return -1;
  }

  /**
   * True when a pivot field follows the position; only then do its items get subtotals.
   */
  private boolean hasInnerField( int position )
  {
    // With [Region, data, Product], Region has an inner field and Product has none, so the
    // innermost field never gets subtotals, blank rows or collapsed lines.
    for( int p = position + 1; p < positionFields.length; p++ )
    {
      if( positionFields[p] != null ) return true;
    }
    return false;
  }

  /**
   * Builds the items of a field from its cache field, sorts them when the field sorts itself,
   * and sets up the lookup by cache index and the auto-show view.
   */
  static void prepareField( PivotField field ) throws PivotException
  {
    // Auto-show is cleared first and made again last, so it is built over the rebuilt and, when
    // asked, sorted items.
    field.clearAutoShow();
    field.rebuildItems( false, false );
    if( field.isAutoSort() )
    {
      field.getSortHelper().sort();
    }
    field.resetIndexes();
    field.relinkItems();
    if( field.isAutoShowEnabled() )
    {
      field.createAutoShow();
    }
  }

  /**
   * The item of a field for the cache item with index cacheIndex, or null when the field does not
   * show it.
   */
  private PivotItem itemOf( int level, int cacheIndex )
  {
    PivotField field = fieldOfLevel( level );

    // Fields with auto-show enabled resolve through the field itself; the others use the table
    // beginLines filled. An index outside either gives null, which keeps the record out.
    if( field.isAutoShowEnabled() )
    {
      return cacheIndex >= 0 && cacheIndex < field.getItemTotal()
        ? field.getItemForIndex( cacheIndex ) : null;
    }

    PivotItem[] byIndex = itemsByCacheIndex[level];
    return cacheIndex >= 0 && cacheIndex < byIndex.length ? byIndex[cacheIndex] : null;
  }

  private PivotItem itemOf( int level, PivotRangeImpl.CacheRecord record )
  {
    PivotField field = fieldOfLevel( level );
    // The record is read at the cache index of the field's source field; a value that is not an
    // Item maps to no item.
    Object value = record.getObject( field.getSourceField().getLegacyNewIndex() );

    return value instanceof Item ? itemOf( level, ((Item)value).getLegacyNewIndex() ) : null;
  }


  // ---------------------------------------------------------------------------------------------
  // L I N E S   O F   A   R E B U I L D


  protected void resetLines()
  {
    // calculatedItems is cleared as well, so calculated items stay out until setCalculated turns
    // them on again.
    lines.clear();
    root = null;
    offsets = new int[0];
    readPending = false;
    calculatedItems = false;
  }

  /**
   * Gets the fields ready for the records: items built, sorted and looked up by cache index.
   */
  protected void beginLines() throws PivotException
  {
    collectPositions();
    root = new LineItem();

    int levels = getLevelCount();
    // One lookup table per level, filled below from the prepared field's items.
    itemsByCacheIndex = new PivotItem[levels][];

    for( int level = 0; level < levels; level++ )
    {
      PivotField field = fieldOfLevel( level );
      prepareField( field );

      // Sized to the source's base items, and grown in the loop when an item's cache index lies
      // past them. For example, 3 base items and an item at index 5 give a table of 6 slots.
      int size = field.getSourceField().getBaseItemCount();
      PivotItem[] byIndex = new PivotItem[Math.max( size, 0 )];

      for( int i = 0, n = field.getItemTotal(); i < n; i++ )
      {
        PivotItem item = field.getItem( i );
        Item source = item != null ? item.getItemSource() : null;
        if( source == null ) continue;

        int index = source.getLegacyNewIndex();
        if( index >= byIndex.length )
        {
          PivotItem[] grown = new PivotItem[index + 1];
          System.arraycopy( byIndex, 0, grown, 0, byIndex.length );
          byIndex = grown;
        }
        // Items with a negative cache index are not stored and so never match a record.
        if( index >= 0 ) byIndex[index] = item;
      }
      itemsByCacheIndex[level] = byIndex;
    }
  }

  /**
   * True when every field of the area shows the record's item; items cut off by an auto-show
   * view and hidden items keep the record out.
   */
  protected boolean accepts( PivotRangeImpl.CacheRecord record )
  {
    for( int level = 0, n = getLevelCount(); level < n; level++ )
    {
      // A single missing or hidden item at any level keeps the record out of the whole area.
      PivotItem item = itemOf( level, record );
      if( item == null || item.isHidden() ) return false;
    }
    return true;
  }

  /**
   * Sorts a record into the item tree and returns the nodes it falls on: the root (the grand
   * total) and one node per field, from the outermost in.
   */
  protected LineItem.Array addLines( PivotRangeImpl.CacheRecord record, int valueCount,
    boolean create )
  {
    // result[0] is always the root. The walk stops at the first level with no item, or, when
    // create is false, with no matching child, so a shorter result means the record does not reach
    // a leaf.
    LineItem.Array result = new LineItem.Array();
    LineItem node = root;

    result.add( node );
    for( int level = 0, n = getLevelCount(); level < n; level++ )
    {
      PivotItem item = itemOf( level, record );
      if( item == null ) break;

      node = node.getChild( item, create );
      if( node == null ) break;
      result.add( node );
    }
    return result;
  }

  /**
   * After the records: fields that show all their items get nodes for items without data.
   */
  protected void finishLines() throws PivotException
  {
    if( root != null ) addEmptyItems( root, 0 );
  }

  private void addEmptyItems( LineItem node, int level ) throws PivotException
  {
    if( level >= getLevelCount() ) return;

    PivotField field = fieldOfLevel( level );
    // Only fields that want all items get nodes for items without data; hidden items and items
    // with no cache item are skipped.
    if( field.wantAllItemsShown() )
    {
      for( int i = 0, n = field.getItemCount(); i < n; i++ )
      {
        PivotItem item = field.getItem( i );
        if( item == null || item.isHidden() || item.getItemSource() == null ) continue;
        node.getChild( item, true );
      }
    }
    // The recursion runs after the children are added, so new empty items also get the empty items
    // of inner fields.
    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      addEmptyItems( node.getChildAt( i ), level + 1 );
    }
  }

  /**
   * Orders the items of every node the way their field lists them, and lays the lines out
   * again when they are there already.
   */
  protected void sortLines()
  {
    if( root == null ) return;

    sortNode( root );
    // Lines are laid out again only if they already exist; before setTotals only the tree is
    // ordered.
    if( lines.getSize() > 0 ) buildLines();
  }

  private void sortNode( LineItem node )
  {
    if( node.getChildCount() == 0 ) return;

    // Children are items of the field at the node's level and are ordered by their index in that
    // field, so a sorted field sets the order of the lines.
    final PivotField field = fieldOfLevel( node.getLevel() );
    node.sortChildren( new java.util.Comparator()
    {
      public int compare( Object a, Object b )
      {
        int ia = field.indexOfItem( ((LineItem)a).getNodeItem() );
        int ib = field.indexOfItem( ((LineItem)b).getNodeItem() );
        return ia < ib ? -1 : ia > ib ? 1 : 0;
      }
    } );

    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      sortNode( node.getChildAt( i ) );
    }
  }

  /**
   * Lays the item tree out as lines, with subtotals and grand totals when totals is set.
   */
  protected void setTotals( boolean totals )
  {
    // Always lays the lines out afresh, even when totals did not change.
    withTotals = totals;
    buildLines();
  }

  protected void setCalculated( boolean value )
  {
    calculatedItems = value;
  }

  /**
   * Adds the calculated items of the fields to the tree, below every node of the field before,
   * and lays the lines out again. A calculated item gets the inner items its siblings have, so
   * it shows a line for each of them.
   */
  protected void mergeCalculated() throws PivotException
  {
    if( !calculatedItems || root == null ) return;

    // Calculated items are added before sorting, so they take their place in the field's order.
    addCalculatedItems( root, 0 );
    sortNode( root );
    buildLines();
  }

  private void addCalculatedItems( LineItem node, int level ) throws PivotException
  {
    // Calculated nodes are not entered, so subtrees copied into them are never expanded again.
    if( level >= getLevelCount() || node.isCalculatedLine() ) return;

    // The inner fields first, so the calculated items here take theirs over.
    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      addCalculatedItems( node.getChildAt( i ), level + 1 );
    }

    PivotField field = fieldOfLevel( level );
    // Counted before the loop so that calculated items added here are not copied into one another.
    int siblings = node.getChildCount();
    for( int i = 0, n = field.getItemTotal(); i < n; i++ )
    {
      PivotItem item = field.getItem( i );
      if( item == null || !item.isCalculated() || item.isHidden() ) continue;

      LineItem calculated = node.getChild( item, true );
      calculated.setCalculatedLine( true );
      // getChild with create finds a child already there, so copying every original sibling merges
      // their inner items into one set under the calculated node.
      for( int k = 0; k < siblings; k++ )
      {
        copyChildren( node.getChildAt( k ), calculated );
      }
    }
  }

  /**
   * Gives target a calculated node for every node below source.
   */
  private static void copyChildren( LineItem source, LineItem target )
  {
    for( int i = 0, n = source.getChildCount(); i < n; i++ )
    {
      LineItem child = source.getChildAt( i );
      // Each copy is marked calculated down the whole subtree, so emit flags its lines as
      // calculated.
      LineItem copy = target.getChild( child.getNodeItem(), true );
      copy.setCalculatedLine( true );
      copyChildren( child, copy );
    }
  }

  private int summaryCount()
  {
    // Number of data fields in the data area, which sets how many lines carry the data field.
    return getPivotTable().getDataArea().getValueCount();
  }

  private void buildLines()
  {
    lines.clear();
    readPending = false;
    if( root == null ) root = new LineItem();
    // Positions are collected again when the area's field count no longer matches the last
    // collect.
    if( positionFields.length != getFieldCount2() ) collectPositions();

    int summaries = summaryCount();

    if( getLevelCount() == 0 )
    {
      // No pivot field: one line per data field, or a single empty line.
      if( dataPosition >= 0 && summaries > 0 )
      {
        for( int s = 0; s < summaries; s++ )
        {
          LineItem line = new LineItem( LineItem.eData );
          line.setDataItem( dataPosition, s );
          line.setBase( root );
          lines.add( line );
        }
      }
      else
      {
        LineItem line = new LineItem( LineItem.eData );
        line.setBase( root );
        lines.add( line );
      }
    }
    else
    {
      emit( root, 0, -1, false );

      // Grand total lines of the row area follow the range's column grand total setting, and those
      // of the column area its row grand total setting.
      boolean grand = rowAxis ? getPivotTable().hasColumnGrandTotal()
        : getPivotTable().hasRowGrandTotal();
      if( withTotals && grand )
      {
        // A grand total per data field when the data field stands on this area, else one.
        if( dataPosition >= 0 && summaries > 0 )
        {
          for( int s = 0; s < summaries; s++ ) addGrandTotal( s );
        }
        else
        {
          addGrandTotal( -1 );
        }
      }
    }

    finishLineList();
  }

  private void addGrandTotal( int data )
  {
    LineItem line = new LineItem( LineItem.eGrand );
    // The grand total gets an element at position 0, which completeReadLines later treats as
    // naming no item.
    line.setElement( 0, 0, null );
    // All positions count as their field's all item, so the line totals every field.
    setAllItems( line, 0 );
    line.setBase( root );
    if( data >= 0 ) line.setDataIndex( data );
    lines.add( line );
  }

  /**
   * Emits the lines below node, the field at position on. data is the data field's index once
   * the data field's position has been passed, else -1.
   */
  private void emit( LineItem node, int position, int data, boolean calculated )
  {
    // Past the last position a leaf line is made, carrying the items of every position.
    if( position >= positionFields.length )
    {
      lines.add( makeLine( LineItem.eData, node, position, data, calculated ) );
      return;
    }

    // At the data field's position the lines below are repeated once per data field, with s fixed
    // as their data index.
    if( position == dataPosition )
    {
      int summaries = summaryCount();
      // With no data fields the position is passed over once, with data unchanged, and the loop
      // below does not run.
      if( summaries == 0 )
      {
        emit( node, position + 1, data, calculated );
      }
      for( int s = 0; s < summaries; s++ )
      {
        emit( node, position + 1, s, calculated );
      }
      return;
    }

    // A position that is neither a pivot field nor the data field gives no lines of its own.
    if( positionFields[position] == null )
    {
      emit( node, position + 1, data, calculated );
      return;
    }

    PivotField field = positionFields[position];
    // For example, with [Region, data, Product] and 2 data fields, variants is 2 at Region (data
    // not yet fixed), so each collapsed or subtotal line is repeated per data field. At Product,
    // data is fixed and variants is 0, giving a single line.
    boolean inner = hasInnerField( position );
    int summaries = summaryCount();
    // Lines that stand for a whole item carry one line per data field while the data field
    // still follows.
    int variants = data < 0 && dataPosition > position && summaries > 0 ? summaries : 0;

    for( int i = 0, n = node.getChildCount(); i < n; i++ )
    {
      LineItem child = node.getChildAt( i );
      PivotItem item = child.getNodeItem();
      boolean calc = calculated || child.isCalculatedLine();

      // Set before going deeper, so that lines made at inner positions read this item for this
      // position.
      current[position] = item;

      if( inner && !item.isShowingDetail() )
      {
        // A collapsed item shows its total on one line.
        for( int v = 0; v < Math.max( variants, 1 ); v++ )
        {
          LineItem line = makeLine( LineItem.eData, child, position + 1,
            variants > 0 ? v : data, calc );
          line.setCollapsed( true );
          lines.add( line );
        }
        continue;
      }

      // Inner lines come first; subtotal and blank lines follow them.
      emit( child, position + 1, data, calc );

      // One line per subtotal type, each repeated per data field when variants asks for it.
      if( inner && withTotals )
      {
        short[] types = subtotalTypes( field );
        for( int t = 0; t < types.length; t++ )
        {
          for( int v = 0; v < Math.max( variants, 1 ); v++ )
          {
            lines.add( makeLine( types[t], child, position + 1, variants > 0 ? v : data, calc ) );
          }
        }
      }

      // The blank line carries no data index and is never flagged calculated.
      if( inner && field.wantBlankRows() )
      {
        lines.add( makeLine( LineItem.eBlank, child, position + 1, -1, false ) );
      }
    }
    // Cleared once the field's children are done, so no later line can pick up this field's last
    // item.
    current[position] = null;
  }

  /**
   * Line types of a field's subtotals: one automatic line, one per custom function, or none.
   */
  private static short[] subtotalTypes( PivotField field )
  {
    PivotFieldOptions.ESubtotalType type = field.getSubtotalType();

    if( type == PivotFieldOptions.ESubtotalType.eAutomatic )
    {
      return new short[] { LineItem.eDefault };
    }
    if( type == PivotFieldOptions.ESubtotalType.eCustom )
    {
      // Custom subtotals give one type per function index i that is set, as LineItem.eSum + i. For
      // example, functions 0 and 2 give eSum and eSum + 2.
      short[] types = new short[11];
      int n = 0;
      for( int i = 0; i < 11; i++ )
      {
        if( field.hasSubtotal( i ) ) types[n++] = (short)(LineItem.eSum + i);
      }
      short[] result = new short[n];
      System.arraycopy( types, 0, result, 0, n );
      return result;
    }
    // Any subtotal type other than automatic and custom gives no subtotal lines.
    return new short[0];
  }

  /**
   * A line over the positions before upTo, with the current items, reading its values from node.
   */
  private LineItem makeLine( short type, LineItem node, int upTo, int data, boolean calculated )
  {
    LineItem line = new LineItem( type );

    // Positions before upTo take the current items; at the data field's position the line gets the
    // data field, or element -1 while none is fixed.
    for( int p = 0; p < upTo && p < positionFields.length; p++ )
    {
      if( p == dataPosition )
      {
        if( data >= 0 ) line.setDataItem( p, data );
        else line.setElement( p, -1, null );
      }
      else
      {
        line.setItem( p, current[p] );
      }
    }
    // When the data position lies at or after upTo, the data index is still kept on the line.
    if( data >= 0 && !line.hasDataPosition() ) line.setDataIndex( data );
    // Total lines mark every pivot field from upTo on with its all item.
    if( line.isTotal() ) setAllItems( line, upTo );
    // The line's values are read from node, which holds the records under this line.
    line.setBase( node );
    line.setCalculatedLine( calculated );
    return line;
  }

  /**
   * A total line stands for all items of the fields from position on.
   */
  private void setAllItems( LineItem line, int position )
  {
    for( int p = position; p < positionFields.length; p++ )
    {
      if( positionFields[p] != null ) line.setAllItem( p, positionFields[p].getAllItem() );
    }
  }

  private void finishLineList()
  {
    LineItem previous = null;

    for( int i = 0, n = lines.getSize(); i < n; i++ )
    {
      LineItem line = lines.get( i );
      line.setLineNumber( i );
      // computeRepeated compares with the previous line; render later skips the repeated leading
      // labels it finds.
      line.computeRepeated( previous );
      previous = line;
    }
    computeOffsets();
  }

  private void computeOffsets()
  {
    int n = lines.getSize();
    // Two passes: count the visible lines, then record their indexes. For example, visibility
    // [yes, no, yes] gives offsets [0, 2].
    int visible = 0;

    for( int i = 0; i < n; i++ )
    {
      if( lines.get( i ).isVisible() ) visible++;
    }

    offsets = new int[visible];
    for( int i = 0, v = 0; i < n; i++ )
    {
      if( lines.get( i ).isVisible() ) offsets[v++] = i;
    }
  }

  protected void setLocked( boolean value )
  {
    locked = value;
  }

  protected boolean isLocked()
  {
    return locked;
  }


  // ---------------------------------------------------------------------------------------------
  // L I N E S   R E A D   F R O M   A   F I L E


  /**
   * A new line at the end of the area, as a reader makes them.
   */
  protected LineItem makeLineItem( short type )
  {
    LineItem line = new LineItem( type );

    // Lines appended here stay raw until the next query calls completeReadLines.
    lines.add( line );
    readPending = true;
    return line;
  }

  /**
   * Completes the lines read: repeated positions taken from the line before, items and the data
   * field looked up by their indexes.
   */
  private void completeReadLines()
  {
    if( !readPending ) return;
    // The flag is cleared first so the work is done only once.
    readPending = false;

    collectPositions();

    LineItem previous = null;
    for( int i = 0, n = lines.getSize(); i < n; i++ )
    {
      LineItem line = lines.get( i );

      // Positions the file left out are filled in from the line before, before their indexes are
      // resolved.
      line.fillRepeated( previous );
      // The x value of a grand total line names no item.
      int count = line.isGrandTotal() ? 0 : line.getItemCount();
      for( int p = 0; p < count && p < positionFields.length; p++ )
      {
        int index = line.getElement( p, null );
        // At the data field's position the read index is a data field index, not an item index.
        if( p == dataPosition )
        {
          if( index >= 0 ) line.setDataItem( p, index );
        }
        else if( positionFields[p] != null && index >= 0
          && index < positionFields[p].getItemTotal() && line.itemAt( p ) == null )
        {
          // The index read stays the line's x value.
          line.setItem( p, positionFields[p].getItem( index ) );
          line.setElement( p, index, positionFields[p] );
        }
      }
      line.setLineNumber( i );
      previous = line;
    }
    computeOffsets();
  }

  protected int getLineItemCount()
  {
    // Every reader of lines calls completeReadLines first, so read lines are never seen with raw
    // indexes.
    completeReadLines();
    return lines.getSize();
  }

  protected LineItem getLineItem( int index )
  {
    completeReadLines();
    return lines.get( index );
  }


  // ---------------------------------------------------------------------------------------------
  // L I N E   Q U E R I E S


  protected int getLineCount()
  {
    completeReadLines();
    return lines.getSize();
  }

  protected LineItem lineAt( int index )
  {
    completeReadLines();
    return lines.get( index );
  }

  /**
   * Rows (row area) or columns (column area) the visible lines take.
   */
  protected int getLineExtent()
  {
    completeReadLines();
    // One row or column per visible line; hidden lines take no cell.
    return offsets.length;
  }

  /**
   * Index of the line shown at an offset from the first data cell, or -1.
   */
  protected int lineIndexOfOffset( int offset )
  {
    // Offsets before 0 or past the visible lines give -1.
    return offset >= 0 && offset < offsets.length ? offsets[offset] : -1;
  }

  /**
   * Index of the line shown at a cell of the range, or -1.
   */
  protected int lineIndexAt( int row, int col )
  {
    completeReadLines();

    PivotRangeImpl range = getPivotTable();
    // For example, with the first data row 5, row 7 is offset 2 and maps to offsets[2].
    int offset = rowAxis ? row - range.getDataRow() : col - range.getDataCol();
    return lineIndexOfOffset( offset );
  }

  /**
   * The labels of the line shown at an offset from the first data cell, outer field first, when a
   * pivot chart plots it: a line with an item of every field of the area (or of an item whose
   * detail is hidden), the single line of an area without fields giving none. Null for subtotal,
   * grand total and blank lines, the line an outer item has of its own, and past the last line.
   */
  public String[] getChartLabels( int offset )
  {
    completeReadLines();
    // Positions are refreshed when the field count changed since they were collected.
    if( positionFields.length != getFieldCount2() ) collectPositions();

    int index = lineIndexOfOffset( offset );
    if( index < 0 ) return null;

    LineItem line = lines.get( index );
    int n = getFieldCount2();
    if( line.isBlank() || line.isTotal() && !line.isCollapsed() ) return null;
    if( line.getItemCount() < n && !line.isCollapsed() ) return null;

    DataFieldList data = getPivotTable().getDataArea();
    // Collapsed lines carry fewer items than fields, so they give fewer labels.
    String[] labels = new String[Math.min( line.getItemCount(), n )];
    for( int p = 0; p < labels.length; p++ )
    {
      if( p == dataPosition )
      {
        BiffString caption = data.getSummary( line.getDataFieldIndex() ) != null
          ? data.getCaption( line.getDataFieldIndex() ) : null;
        // A line whose data index names no summary gets an empty label there.
        labels[p] = caption != null ? caption.toString() : "";
      }
      else
      {
        labels[p] = line.getPivotItem( p ) != null ? itemCaption( line.getPivotItem( p ) ).toString() : "";
      }
    }
    return labels;
  }

  /**
   * Offset from the first data cell of the line that shows a summary for the given items: items
   * of fields not given are totalled over. -1 when no line shows it.
   */
  protected int findLine( PivotSummaryItem summary, FieldRef.Array fields, PivotItem.Array items )
  {
    completeReadLines();
    if( positionFields.length != getFieldCount2() ) collectPositions();

    int n = positionFields.length;
    PivotItem[] wanted = new PivotItem[n];

    // Positions whose field is not given stay null, so only a line with no item there, which is a
    // total over that field, can match.
    for( int p = 0; p < n; p++ )
    {
      if( positionFields[p] == null ) continue;
      int k = fields.find( positionFields[p] );
      // items is read at the index fields gives, so the two arrays must be in step.
      if( k >= 0 && k < items.getSize() ) wanted[p] = (PivotItem)items.getObject( k );
    }

    int summaryIndex = getPivotTable().getDataArea().indexOfField( summary );

    for( int v = 0; v < offsets.length; v++ )
    {
      LineItem line = lines.get( offsets[v] );

      // Lines of custom subtotal functions and blank lines never match.
      if( line.isBlank() || line.getSubtotalFunction() >= 0 ) continue;
      // When the data field stands on this area, the line must carry the asked summary.
      if( dataPosition >= 0 && line.hasDataPosition()
        && line.getDataFieldIndex() != summaryIndex ) continue;

      boolean match = true;
      for( int p = 0; p < n && match; p++ )
      {
        if( positionFields[p] == null ) continue;
        match = line.getPivotItem( p ) == wanted[p];
      }
      // The result is the visible offset v, not the index in lines.
      if( match ) return v;
    }
    return -1;
  }

  /**
   * Index of the line that has item at position and the items of line elsewhere, or -1.
   */
  protected int findLineLike( LineItem line, int position, PivotItem item )
  {
    for( int i = 0, n = lines.getSize(); i < n; i++ )
    {
      LineItem other = lines.get( i );

      // Only lines of the same type, length and data index are compared.
      if( other.getItemType() != line.getItemType() || other.getItemCount() != line.getItemCount()
        || other.getDataFieldIndex() != line.getDataFieldIndex() ) continue;

      boolean match = other.getPivotItem( position ) == item;
      for( int p = 0, count = line.getItemCount(); p < count && match; p++ )
      {
        if( p == position ) continue;
        // Elements must be equal too, so lines with the same items but different element values
        // stay apart.
        match = other.getPivotItem( p ) == line.getPivotItem( p )
          && other.getElement( p, null ) == line.getElement( p, null );
      }
      if( match ) return i;
    }
    return -1;
  }

  /**
   * The item before (step -1) or after (1) the line's item at position, in the field's order,
   * that has a line of its own next to line; null when there is none.
   */
  protected PivotItem adjacentItem( LineItem line, int position, int step )
  {
    PivotField field = position >= 0 && position < positionFields.length
      ? positionFields[position] : null;
    PivotItem item = line.getPivotItem( position );
    if( field == null || item == null ) return null;

    int index = field.indexOfItem( item );
    // Walks the field's order from the item in the direction of step. For example, index 4 with
    // step -1 tries 3, 2, 1 and 0 and stops at the first item with a like line.
    for( int i = index + step; i >= 0 && i < field.getItemTotal(); i += step )
    {
      PivotItem candidate = field.getItem( i );
      if( candidate != null && findLineLike( line, position, candidate ) >= 0 ) return candidate;
    }
    return null;
  }

  /**
   * Lines that carry values; blank lines do not.
   */
  protected boolean isSummarized( LineItem line )
  {
    return !line.isBlank();
  }


  // ---------------------------------------------------------------------------------------------
  // L A Y O U T


  /**
   * The area's cells: for the row area the label columns from the top of the range down, for
   * the column area the label rows right of them.
   */
  protected void beginLayout()
  {
    completeReadLines();

    PivotRangeImpl range = getPivotTable();
    CellRange2 bounds = range.getBounds();
    int dataRow = range.getDataRow();
    int dataCol = range.getDataCol();

    if( rowAxis )
    {
      // Row area: every column left of the data, over the whole height of the range.
      setSelectionArea( bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), dataCol - 1 );
      // The caption row sits just above the first data row, and only when that row lies inside the
      // range.
      headerLine = dataRow - 1 >= bounds.getRow1() ? dataRow - 1 : -1;
    }
    else
    {
      setSelectionArea( bounds.getRow1(), dataCol, dataRow - 1, bounds.getCol2() );
      // The column area's captions sit one row above its label rows. For example, a first data row
      // of 10 and 2 column fields put the captions on row 7 and the labels on rows 8 and 9, as
      // labelLine gives.
      int row = dataRow - getFieldCount2() - 1;
      headerLine = row >= bounds.getRow1() ? row : -1;
    }
  }

  /**
   * The layout is done: the area's index becomes its line count, as the binary writer gives it.
   */
  protected void finishLayout()
  {
    computeOffsets();
    resetSelectionRect();
    // The index becomes the number of lines, counting hidden ones.
    setLegacyNewIndex( getLineItemCount() );
  }

  private void resetSelectionRect()
  {
    setSelectionRect( -1, -1, -1, -1 );
  }

  /**
   * Gets the area ready after the range was attached: the lines read are completed.
   */
  protected void initLayout()
  {
    completeReadLines();
    collectPositions();
  }

  /**
   * Forgets the highlighted label cells; the next layout places the labels again.
   */
  protected void clearAreaAnchors() throws XmlParseException
  {
    getSelectedAreas().clearAreas();
  }

  /**
   * The row of the column area's position (or the column of the row area's) where its labels go.
   */
  private int labelLine( int position )
  {
    PivotRangeImpl range = getPivotTable();

    // Row area labels take one column per position from the range's left edge.
    if( rowAxis ) return range.getBounds().getCol1() + position;

    // Column area labels take one row per position, ending just above the data; the rows are
    // clamped to the range's top.
    int row = range.getDataRow() - getFieldCount2() + position;
    return Math.max( row, range.getBounds().getRow1() );
  }

  private void put( DrawingContext sheet, int line, int cross, BiffString text )
  {
    if( text == null ) return;

    // The cells lie in the range, which the layout keeps within the sheet.
    if( rowAxis ) sheet.setTextAndFormat( cross, line, text.toString(), null, true );
    else sheet.setTextAndFormat( line, cross, text.toString(), null, true );
  }

  private void putItem( DrawingContext sheet, int line, int cross, PivotItem item )
  {
    Item source = item.getItemSource();
    int row = rowAxis ? cross : line;
    int col = rowAxis ? line : cross;

    // An unnamed number item is written as a number cell, so it keeps its numeric value;
    // everything else is written as caption text.
    if( item.getName() == null && source instanceof NumberItem )
    {
      sheet.newCell( row, col, true, true, true ).setValue( source.computeNumber() );
    }
    else
    {
      sheet.setTextAndFormat( row, col, itemCaption( item ).toString(), null, true );
    }
  }

  /**
   * Text of an item: its name, else its cache item's value, "(blank)" for an empty one.
   */
  protected BiffString itemCaption( PivotItem item )
  {
    BiffString name = item.getName();
    if( name != null ) return name;

    Item source = item.getItemSource();
    // Empty items and items without a cache item show the range's blank name.
    if( source == null || source instanceof BlankItem ) return getPivotTable().getBlankName();

    EngineContext context = getPivotTable().getEngineContext();
    return source.getValueAsCharBuffer( context );
  }

  private static String text( String resource, String fallback )
  {
    // A null or empty resource gives the built-in text.
    return resource != null && resource.length() > 0 ? resource : fallback;
  }

  /**
   * Indexed by subtotal function 0 to 10, in AggregateCalculator's codes, so counts 1 and 6 both
   * read "Count".
   */
  private static final String[] functionNames =
  {
    "Sum", "Count", "Average", "Max", "Min", "Product", "Count", "StdDev", "StdDevp", "Var",
    "Varp"
  };

  /**
   * Caption of a total line: "East Total", "East Sum", "East Sum of Sales", "Grand Total".
   */
  private BiffString totalCaption( LineItem line )
  {
    PivotRangeImpl range = getPivotTable();
    DataFieldList data = range.getDataArea();
    // The data field's caption is used when the line carries a data field but its items stop
    // before the data position, or when the line is a grand total with a data field.
    boolean dataVariant = line.hasDataPosition() && !hasPosition( line, dataPosition )
      || line.isGrandTotal() && line.hasDataPosition();
    String summary = dataVariant && data.getSummary( line.getDataFieldIndex() ) != null
      ? data.getCaption( line.getDataFieldIndex() ).toString() : null;

    if( line.isGrandTotal() )
    {
      return new BiffString( summary != null
        ? text( range.totalCaptionValue(), "Total" ) + " " + summary
        : text( range.grandTotalCaptionValue(), "Grand Total" ) );
    }

    // The subtotal is named after the innermost item the line carries.
    PivotItem item = line.getPivotItem( lastItemPosition( line ) );
    String name = item != null ? itemCaption( item ).toString() : "";
    int fn = line.getSubtotalFunction();

    // A custom subtotal adds its function's name, for example "East Sum", and wins over the data
    // caption.
    if( fn >= 0 ) return new BiffString( name + " " + functionNames[fn] );
    if( summary != null ) return new BiffString( name + " " + summary );
    return new BiffString( name + " " + text( range.totalCaptionValue(), "Total" ) );
  }

  private static boolean hasPosition( LineItem line, int position )
  {
    return position >= 0 && position < line.getItemCount();
  }

  private int lastItemPosition( LineItem line )
  {
    for( int p = line.getItemCount(); --p >= 0; )
    {
      if( line.getPivotItem( p ) != null ) return p;
    }
    return -1;
  }

  /**
   * Writes the field captions and the labels of the visible lines.
   */
  protected void render()
  {
    completeReadLines();
    if( positionFields.length != getFieldCount2() ) collectPositions();

    PivotRangeImpl range = getPivotTable();
    DrawingContext sheet = getSheet();
    DataFieldList data = range.getDataArea();
    // Line v is drawn v cells after the first data row or column.
    int first = rowAxis ? range.getDataRow() : range.getDataCol();
    int n = getFieldCount2();

    // Field captions: the row fields' over their columns, the column fields' side by side
    // above their rows.
    if( headerLine >= 0 )
    {
      for( int p = 0; p < n; p++ )
      {
        FieldRef field = getField2( p );
        if( rowAxis ) put( sheet, range.getBounds().getCol1() + p, headerLine, field.getName() );
        else put( sheet, headerLine, range.getDataCol() + p, field.getName() );
      }
    }

    // With no field the single line is the total of the other area; over a single data field
    // whose name has no cell of its own the line takes that name.
    if( n == 0 )
    {
      // With no fields, the line shows the total caption only when there is a cell for it. The row
      // area needs a column left of the data; the column area needs a row above the data and
      // fields on the row area.
      AxisFieldList other = rowAxis ? range.getColumnArea() : range.getRowArea();
      if( offsets.length > 0 && data.getValueCount() > 0
        && (rowAxis ? range.getDataCol() > range.getBounds().getCol1()
          : range.getDataRow() > range.getBounds().getRow1() && other.getFieldCount2() > 0) )
      {
        // Row area: the range's first column; column area: the row just above the data.
        int line = rowAxis ? range.getBounds().getCol1() : range.getDataRow() - 1;
        // Only the column area with a single data field and no caption cell shows that field's
        // caption; every other case shows the total caption.
        BiffString caption = !rowAxis && data.getValueCount() == 1 && !data.hasCaptionCell()
          ? data.getCaption( 0 )
          : new BiffString( text( range.totalCaptionValue(), "Total" ) );
        put( sheet, line, first, caption );
      }
      return;
    }

    boolean repeat = false;
    for( int v = 0; v < offsets.length; v++ )
    {
      LineItem line = lines.get( offsets[v] );
      int cross = first + v;

      if( line.isBlank() ) continue;

      if( line.isTotal() && !line.isCollapsed() )
      {
        // A total's caption goes at the position of the last item it carries; a grand total's goes
        // at position 0.
        int position = line.isGrandTotal() ? 0 : Math.max( lastItemPosition( line ), 0 );
        put( sheet, labelLine( position ), cross, totalCaption( line ) );
        continue;
      }

      // Positions that repeat the line before are skipped unless their field repeats its labels.
      int start = line.getRepeatedItemsCount();
      for( int p = 0, count = line.getItemCount(); p < count && p < n; p++ )
      {
        PivotField field = positionFields[p];
        repeat = field != null && field.isRepeatLabels();
        // repeat is worked out anew for each position, from that position's field alone.
        if( p < start && !repeat ) continue;

        // At the data field's position the label is the data field's caption, and only if the
        // line's data index names a summary.
        if( p == dataPosition )
        {
          PivotSummaryItem summary = data.getSummary( line.getDataFieldIndex() );
          if( summary != null )
          {
            put( sheet, labelLine( p ), cross, data.getCaption( line.getDataFieldIndex() ) );
          }
        }
        else if( line.getPivotItem( p ) != null )
        {
          putItem( sheet, labelLine( p ), cross, line.getPivotItem( p ) );
        }
      }
    }
  }

  /**
   * Adds the rules of the area's labels that region touches.
   */
  protected void collectRules( FormatRuleSink sink, CellRegion region )
  {
    if( !getSelectionArea().intersects( region ) ) return;

    PivotRangeImpl range = getPivotTable();
    for( int p = 0, n = getFieldCount2(); p < n; p++ )
    {
      // One label-only area per field, on axis 1 for rows and 2 for columns, at that field's
      // position.
      PivotArea area = range.makePivotArea();
      area.setIsLabelOnly( true );
      area.setAxis( rowAxis ? 1 : 2 );
      area.setField( getField2( p ).getIndex() );
      area.setFieldPosition( p );
      try
      {
        sink.addRule( FormatRule.createRule( area, range, p, false, null ) );
      }
      catch( PivotException e )
      {
        // A field that gives no rule adds none.
      }
    }
  }

  protected boolean isDefinedCell( int row, int col )
  {
    return isFieldCell( row, col ) || labelLineIndex( row, col ) >= 0;
  }

  /**
   * Line index of a label cell of the area, or -1.
   */
  private int labelLineIndex( int row, int col )
  {
    if( !getSelectionArea().contains( row, col ) ) return -1;

    PivotRangeImpl range = getPivotTable();
    int offset = rowAxis ? row - range.getDataRow() : col - range.getDataCol();
    return lineIndexOfOffset( offset );
  }

  /**
   * Labels can be typed over while the area is not locked for a rebuild.
   */
  protected boolean allowsChange( int row1, int col1, int row2, int col2 )
  {
    // When unlocked, any change is allowed; when locked, only a single cell that is a field
    // caption or a label may be typed over.
    return !locked || row1 == row2 && col1 == col2 && isDefinedCell( row1, col1 );
  }

  /**
   * True when any field of the area shows its items in outline form, or the auto-format is a
   * report.
   */
  protected boolean isOutlineLayout()
  {
    if( getPivotTable().getAutoFormatSettings().isReport() ) return true;

    for( int p = 0, n = getFieldCount2(); p < n; p++ )
    {
      FieldRef field = getField2( p );
      if( field instanceof PivotField && ((PivotField)field).wantOutline() ) return true;
    }
    return false;
  }

  protected boolean hidesGridlines()
  {
    return isOutlineLayout();
  }

  /**
   * Sets the fields' label forms from the auto-format: a report shows the outer fields in
   * outline form with their subtotals on top, a table in tabular form.
   */
  protected void applyLabels()
  {
    boolean report = getPivotTable().getAutoFormatSettings().isReport();
    int n = getFieldCount2();

    for( int p = 0; p < n; p++ )
    {
      FieldRef field = getField2( p );
      if( !(field instanceof PivotField) ) continue;

      PivotField pivotField = (PivotField)field;
      // The innermost field is never put in outline form.
      boolean outer = p < n - 1;
      pivotField.setWantOutline( report && outer );
      pivotField.setWantTopSubtotals( report && outer );
    }
    // Every part of the range is marked for layout again, since the label forms change it.
    getPivotTable().markAllDirty();
  }

  /**
   * Puts the fields in the order of fieldIndexes, field indexes of the range (-2 the data field).
   */
  protected void applyIndexes( int[] fieldIndexes )
  {
    PivotRangeImpl range = getPivotTable();

    for( int i = 0; i < fieldIndexes.length; i++ )
    {
      FieldRef field = range.getFieldAt( fieldIndexes[i] );
      // Fields of other areas, and unknown indexes, are skipped.
      if( field == null || indexOfField( field ) < 0 ) continue;
      try
      {
        // Each field is moved to position i in turn, so the first fieldIndexes.length positions
        // end in the given order.
        moveField( this, field, i, false );
      }
      catch( XmlParseException e )
      {
        // A field the range refuses to move keeps its place.
      }
    }
  }


  // ---------------------------------------------------------------------------------------------
  // S E P A R A T O R


  @Override
  protected LayoutInfo getLayoutInfo( int index )
  {
    CellRange2 area = getSelectionArea();
    int line = labelLine( index );
    FieldRef field = getField2( index );
    boolean pseudo = field != null && field.isDataField();

    if( rowAxis )
    {
      // Row area: a column strip at the position's label column over the area's height; the column
      // area gives a row strip over its width.
      return createLayoutInfo( area.getRow1(), line, area.getRow2(), line, pseudo, 1, index, -1,
        false );
    }
    return createLayoutInfo( line, area.getCol1(), line, area.getCol2(), pseudo, 2, index, -1,
      false );
  }

  @Override
  protected int getDimensionCount()
  {
    return getFieldCount2();
  }

  @Override
  protected void layoutCells( LayoutContext my, CellArea area )
  {
    render();
  }

  @Override
  protected FieldRef createField( int fieldIdx, int returnType )
  {
    return getPivotTable().getFieldAt( fieldIdx );
  }

  @Override
  protected short getAxisType()
  {
    return rowAxis ? (short)1 : (short)2;
  }

  @Override
  protected void refreshLayout()
  {
    // offsets is computed again before drawing, since line visibility may have changed.
    computeOffsets();
    render();
  }

  @Override
  protected boolean isRowArea( CellArea area )
  {
    return rowAxis && getSelectionArea().intersects( area );
  }

  @Override
  protected boolean isColumnArea( CellArea area )
  {
    return !rowAxis && getSelectionArea().intersects( area );
  }

  @Override
  protected boolean isDataArea( CellArea area )
  {
    return false;
  }

  @Override
  protected int getRowIndex( CellArea area )
  {
    return rowAxis ? lineIndexAt( area.getRow1(), area.getCol1() ) : -1;
  }

  @Override
  protected int getColumnIndex( CellArea area )
  {
    return rowAxis ? -1 : lineIndexAt( area.getRow1(), area.getCol1() );
  }

  @Override
  protected boolean selectRange( int row, int col, int width, int height ) throws PivotException
  {
    CellRange2 area = getSelectionArea();
    int row2 = row + height - 1;
    int col2 = col + width - 1;

    // A rectangle outside the area selects nothing and returns false.
    if( !area.intersects( row, col, row2, col2 ) ) return false;

    // The selection is clipped to the area, while addSelectedArea is given the unclipped corner.
    setSelectionRect( Math.max( row, area.getRow1() ), Math.max( col, area.getCol1() ),
      Math.min( row2, area.getRow2() ), Math.min( col2, area.getCol2() ) );
    // The unclipped top-left corner of the asked rectangle is recorded.
    addSelectedArea( row, col );
    return true;
  }

  /**
   * Typing over a field caption renames the field, over an item label the item.
   */
  @Override
  protected boolean handleEvent( int row, int col, CellData data ) throws XmlParseException
  {
    if( data == null || data.getValue() == null ) return false;

    EngineContext context = getPivotTable().getEngineContext();
    BiffString text = new BiffString( data.getValue().getCharBuffer( context ) );

    FieldRef field = fieldAtCell( row, col );
    // A caption cell renames the field; any other label cell renames the item of its line at that
    // position.
    if( field != null && isFieldCell( row, col ) )
    {
      field.setName( text );
      getPivotTable().markAllDirty();
      return true;
    }

    int index = labelLineIndex( row, col );
    if( index < 0 ) return false;

    LineItem line = lines.get( index );
    // Position is the column offset from the range's left edge in the row area, and the row offset
    // from the first label row in the column area.
    int position = rowAxis ? col - getPivotTable().getBounds().getCol1()
      : row - (getPivotTable().getDataRow() - getFieldCount2());
    PivotItem item = line.getPivotItem( position );
    if( item == null ) return false;

    item.setName( text );
    getPivotTable().markAllDirty();
    return true;
  }

  @Override
  protected FieldRef fieldAtCell( int row, int col )
  {
    if( !getSelectionArea().contains( row, col ) ) return null;

    PivotRangeImpl range = getPivotTable();
    // In the column area the caption row maps columns from the data's first column to positions;
    // the other rows map to positions through labelLine's row formula.
    int position = rowAxis ? col - range.getBounds().getCol1()
      : (headerLine >= 0 && row == headerLine ? col - range.getDataCol()
        : row - (range.getDataRow() - getFieldCount2()));

    return position >= 0 && position < getFieldCount2() ? getField2( position ) : null;
  }

  @Override
  protected boolean isFieldCell( int row, int col )
  {
    // Without a caption row there are no field caption cells.
    if( headerLine < 0 ) return false;

    PivotRangeImpl range = getPivotTable();
    if( rowAxis )
    {
      int position = col - range.getBounds().getCol1();
      return row == headerLine && position >= 0 && position < getFieldCount2();
    }
    int position = col - range.getDataCol();
    return row == headerLine && position >= 0 && position < getFieldCount2();
  }
}
