/*
 * A LineItem serves two roles. In file form it is a header line with x values, a repeat count, a
 * type and a data field index. During a rebuild it is a node of the area's item tree, finding
 * children by item in a map and keeping them in order in a list. fillRepeated restores the leading
 * positions that readers leave out, and computeRepeated finds those the writers may leave out, so
 * both need the lines in their final order. Each line gets a serial from one shared counter, and
 * base links a shown line to the node whose records it reads.
 */
package app.pivot;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One header line of a row or column area. A line holds one item index per field of its area
 * (the x values of the file formats), its type (0 data, 1 automatic subtotal, 2 to 12 a custom
 * subtotal function, 13 grand total, 14 blank) and the index of the data field it shows.
 * During a rebuild the area also uses lines as the nodes of its item tree: a node stands for one
 * item prefix and collects the records that fall on it; every shown line reads its values from
 * such a node (its base).
 */
public class LineItem extends ApiBase
{
  public static final short eData = 0;
  public static final short eDefault = 1;
  public static final short eSum = 2;
  public static final short eGrand = 13;
  public static final short eBlank = 14;

  /**
   * Line serials key the cells of the data area; each line gets the next one.
   */
  private static int nextSerial = 0;

  /**
   * Set from the shared counter at construction, so a copy made through newInstance gets a new
   * serial, not its source's.
   */
  private final int serial;
  private short itemType;
  /**
   * The number of leading positions the file leaves out because they match the line before.
   */
  private int repeatedCount;
  private int dataFieldIndex;
  private int[] elements = new int[0];
  /**
   * The number of positions in use; elements and items may be longer than count.
   */
  private int count;

  // Items of the line by position; null where the position holds the data field or nothing.
  private PivotItem[] items = new PivotItem[0];

  // For a total line, the all items of the fields past its own positions.
  private PivotItem[] allItems;

  // Node part: the item prefix this line stands for in the item tree.
  private LineItem parent;
  private PivotItem nodeItem;
  private int level;
  /**
   * Made by the first getChild call that asks to create; the map finds a child by its item, and
   * childList keeps the order that sortChildren and getChildAt use.
   */
  private HashMap children;
  private ArrayList childList;

  private LineItem base;
  private boolean visible = true;
  private boolean collapsed;
  private boolean calculated;
  private boolean hasDataPosition;
  private int lineIndex = -1;

  public LineItem()
  {
    this( eData );
  }

  public LineItem( short type )
  {
    serial = nextSerial();
    itemType = type;
    // Every line starts as its own base until setBase points it at a node.
    base = this;
  }

  protected LineItem( LineItem source, CopyContext context )
  {
    this( source.itemType );
  }

  /**
   * synchronized keeps serials unique when lines are made on several threads.
   */
  private static synchronized int nextSerial()
  {
    return nextSerial++;
  }

  /**
   * A tree node below parent for item; its level is one more than the parent's.
   */
  private LineItem( LineItem parent, PivotItem item )
  {
    this( eData );
    this.parent = parent;
    this.nodeItem = item;
    // The root has level 0, so level equals the length of the item prefix, which getPath relies on
    // to size its array.
    this.level = parent.level + 1;
  }

  @Override
  public ContextInstance newInstance( CopyContext context )
  {
    return new LineItem( this, context );
  }

  /**
   * Copies what the file formats keep of a line; items go to their copies in the context.
   */
  @Override
  public void copy( CopyTarget from, CopyContext context )
  {
    LineItem source = (LineItem)from;

    itemType = source.itemType;
    repeatedCount = source.repeatedCount;
    dataFieldIndex = source.dataFieldIndex;
    count = source.count;
    // Cloned so the copy's x values do not change with its source; node links, base and allItems
    // are not copied.
    elements = (int[])source.elements.clone();
    items = new PivotItem[source.items.length];
    for( int i = 0; i < items.length; i++ )
    {
      items[i] = source.items[i] == null ? null
        : (PivotItem)CopyUtil.getDstCopy( source.items[i], context );
    }
    visible = source.visible;
    collapsed = source.collapsed;
    calculated = source.calculated;
    hasDataPosition = source.hasDataPosition;
    lineIndex = source.lineIndex;
  }

  @Override
  public int compare( CopyTarget other, CopyContext context )
  {
    if( !(other instanceof LineItem) ) return 1;

    LineItem that = (LineItem)other;

    if( itemType != that.itemType || repeatedCount != that.repeatedCount
      || dataFieldIndex != that.dataFieldIndex || count != that.count )
    {
      return 1;
    }
    // Only the first count x values are compared; item links, visibility and node state take no
    // part.
    for( int i = 0; i < count; i++ )
    {
      if( elements[i] != that.elements[i] ) return 1;
    }
    return 0;
  }

  @Override
  public void clear()
  {
    // Type, visibility, collapsed state, allItems and node links are left as they were.
    count = 0;
    repeatedCount = 0;
    dataFieldIndex = 0;
    elements = new int[0];
    items = new PivotItem[0];
  }


  // ---------------------------------------------------------------------------------------------
  // F I L E   F O R M   (x values, r, i, t)


  public short getItemType()
  {
    return itemType;
  }

  public int getRepeatedItemsCount()
  {
    return repeatedCount;
  }

  /**
   * The leading positions repeat the line before, as the readers fill them in.
   */
  public void setRepeatedItemsCount( int value )
  {
    repeatedCount = Math.max( 0, value );
  }

  public int getDataFieldIndex()
  {
    return dataFieldIndex;
  }

  public void setDataFieldIndex( int value )
  {
    dataFieldIndex = value;
  }

  /**
   * Item index at a position, -1 when the line has none there. The field is the one at that
   * position of the area; the index stored is the same for every field.
   */
  public int getElement( int position, FieldRef field )
  {
    // Positions at or past count read as -1.
    return position >= 0 && position < count ? elements[position] : -1;
  }

  public void setElement( int position, int value, FieldRef field )
  {
    // Grows the arrays to fit, filling new x values with -1, so skipped positions read as having
    // no item.
    ensurePositions( position + 1 );
    elements[position] = value;
    if( position >= count ) count = position + 1;
  }

  /**
   * Fills the leading repeated positions from the line before, the way the file formats leave
   * them out.
   */
  protected void fillRepeated( LineItem previous )
  {
    if( previous == null ) return;

    // Copies no more than the previous line has. Example: a repeat count of 3 after a line with 2
    // positions copies 2.
    int n = Math.min( repeatedCount, previous.count );

    ensurePositions( n );
    for( int i = 0; i < n; i++ )
    {
      elements[i] = previous.elements[i];
      items[i] = previous.items[i];
    }
    // count only ever grows here, so positions set beyond n keep their values.
    if( n > count ) count = n;
  }

  private void ensurePositions( int size )
  {
    if( size > elements.length )
    {
      int[] e = new int[size];
      PivotItem[] it = new PivotItem[size];

      java.util.Arrays.fill( e, -1 );
      System.arraycopy( elements, 0, e, 0, elements.length );
      System.arraycopy( items, 0, it, 0, items.length );
      elements = e;
      items = it;
    }
  }


  // ---------------------------------------------------------------------------------------------
  // I T E M S


  /**
   * Number of positions the line fills.
   */
  public int getItemCount()
  {
    return count;
  }

  /**
   * The item at a position, null where the line has the data field or nothing there. Past the
   * positions of a total line stand the all items of the fields it totals over.
   */
  public Object itemAt( int position )
  {
    PivotItem item = position >= 0 && position < count ? items[position] : null;

    // allItems are consulted only where the line has no item of its own. Example: a subtotal line
    // with one position and an all item set at position 1 returns that all item for position 1.
    if( item == null && allItems != null && position >= 0 && position < allItems.length )
    {
      item = allItems[position];
    }
    return item;
  }

  /**
   * Notes the all item of the field at a position past the line's own, which a total line
   * totals over; the file formats do not keep it.
   */
  protected void setAllItem( int position, PivotItem item )
  {
    // Grows the array to exactly position+1, keeping the entries already there.
    if( allItems == null || allItems.length <= position )
    {
      PivotItem[] grown = new PivotItem[position + 1];
      if( allItems != null ) System.arraycopy( allItems, 0, grown, 0, allItems.length );
      allItems = grown;
    }
    allItems[position] = item;
  }

  /**
   * The line's own item at a position, without the all items of a total.
   */
  protected PivotItem getPivotItem( int position )
  {
    return position >= 0 && position < count ? items[position] : null;
  }

  /**
   * Puts an item at a position; its index in its field is the x value of the position.
   */
  protected void setItem( int position, PivotItem item )
  {
    ensurePositions( position + 1 );
    items[position] = item;
    // The x value records the item's legacy index at the time of the call and does not follow
    // later renumbering.
    elements[position] = item != null ? item.getLegacyNewIndex() : -1;
    if( position >= count ) count = position + 1;
  }

  /**
   * Marks a position as the data field's, holding the index of a data field.
   */
  protected void setDataItem( int position, int dataIndex )
  {
    ensurePositions( position + 1 );
    items[position] = null;
    // At a data position the x value is the data field index, not an item index.
    elements[position] = dataIndex;
    dataFieldIndex = dataIndex;
    hasDataPosition = true;
    if( position >= count ) count = position + 1;
  }

  /**
   * Names the data field a line shows where the data field has no position on it (a total).
   */
  protected void setDataIndex( int dataIndex )
  {
    dataFieldIndex = dataIndex;
    hasDataPosition = true;
  }

  /**
   * True when the line names the data field it shows.
   */
  protected boolean hasDataPosition()
  {
    return hasDataPosition;
  }

  /**
   * Value of a position for the binary writer: the item, or a null item where the line has none.
   */
  public PivotValueItem getLineValue( int position )
  {
    PivotItem item = getPivotItem( position );
    if( item != null ) return item;

    // A position past count gives a null item with index -1; a data position gives an item holding
    // its data field index.
    return new LineValue( position < count ? elements[position] : -1 );
  }

  /**
   * Counts the leading positions equal to the line before; they are written as repeated.
   */
  protected void computeRepeated( LineItem previous )
  {
    int n = 0;

    if( previous != null )
    {
      // Only positions that both lines have can repeat. Example: previous 3,5,7 and this 3,5,8
      // gives 2; previous 3,5 and this 3,5 gives 1, because the cap keeps one position written.
      int max = Math.min( count, previous.count );

      // A total closes a group, so the line after it repeats nothing.
      if( !previous.isTotal() )
      {
        while( n < max && elements[n] == previous.elements[n] && elements[n] != -1 ) n++;
      }
      // At least one position is written for every line.
      if( n >= count ) n = count - 1;
    }
    // For a line with count 0 the cap yields -1, which Math.max turns into 0.
    repeatedCount = Math.max( 0, n );
  }


  // ---------------------------------------------------------------------------------------------
  // T Y P E   A N D   S T A T E


  public boolean isVisible()
  {
    return visible;
  }

  protected void setVisible( boolean value )
  {
    visible = value;
  }

  /**
   * Subtotal and grand total lines, and lines of an item whose detail is hidden.
   */
  public boolean isTotal()
  {
    // Covers types 1 to 13, so data lines and blank lines are totals only when collapsed.
    return (itemType >= eDefault && itemType <= eGrand) || collapsed;
  }

  public boolean isGrandTotal()
  {
    return itemType == eGrand;
  }

  public boolean isBlank()
  {
    return itemType == eBlank;
  }

  /**
   * A line without items: the single line of an area that holds no field.
   */
  public boolean isEmptyLine()
  {
    return count == 0 && itemType == eData;
  }

  protected boolean isCollapsed()
  {
    return collapsed;
  }

  protected void setCollapsed( boolean value )
  {
    collapsed = value;
  }

  protected boolean isCalculatedLine()
  {
    return calculated;
  }

  protected void setCalculatedLine( boolean value )
  {
    calculated = value;
  }

  /**
   * Summary function of a custom subtotal line (0 sum ... 10 varp), or -1 when the line uses the
   * data field's own function.
   */
  protected int getSubtotalFunction()
  {
    // Example: type 2 gives 0 and type 12 gives 10; eDefault and eGrand give -1.
    return itemType >= eSum && itemType < eGrand ? itemType - eSum : -1;
  }

  /**
   * Position of the line in its area, or -1 before the area has placed it.
   */
  protected int getLineNumber()
  {
    return lineIndex;
  }

  protected void setLineNumber( int value )
  {
    lineIndex = value;
  }

  /**
   * Count of leading items the line shares with the line before, the first field of a line in
   * the binary format (as getRepeatedItemsCount in the others).
   */
  public int getLineIndex()
  {
    return repeatedCount;
  }

  public short getLineType()
  {
    return itemType;
  }

  /**
   * Count of positions the line uses (the binary format's isxviMac).
   */
  public int getLineStyle()
  {
    return count;
  }

  /**
   * Flags of the binary format: 1 when the data field has a position of its own on the line.
   */
  public int getBaseFlags()
  {
    return hasDataPosition ? 0x0001 : 0;
  }

  /**
   * Data field index the binary format keeps beside the flags.
   */
  public int getDepth()
  {
    return dataFieldIndex;
  }

  /**
   * Subtotal lines and lines of collapsed items, which stand for items with detail below them.
   */
  public boolean isExpandable2()
  {
    // Unlike isTotal, this leaves out the grand total.
    return (itemType >= eDefault && itemType < eGrand) || collapsed;
  }

  public boolean isRepeated()
  {
    // computeRepeated always leaves the count below count, or at 0, so only setRepeatedItemsCount
    // can make this true.
    return repeatedCount > 0 && repeatedCount >= count;
  }


  // ---------------------------------------------------------------------------------------------
  // N O D E S


  protected int getSerial()
  {
    return serial;
  }

  /**
   * The node whose records this line shows; a node is its own base.
   */
  protected LineItem getBase()
  {
    return base;
  }

  protected void setBase( LineItem node )
  {
    base = node;
  }

  protected LineItem getParent()
  {
    return parent;
  }

  protected PivotItem getNodeItem()
  {
    return nodeItem;
  }

  /**
   * Number of items of the node's prefix; the root has 0.
   */
  protected int getLevel()
  {
    return level;
  }

  /**
   * The child node for an item, made when create is set.
   */
  protected LineItem getChild( PivotItem item, boolean create )
  {
    // Without create, a node with no children answers null and allocates nothing.
    if( children == null )
    {
      if( !create ) return null;
      children = new HashMap();
      childList = new ArrayList();
    }

    LineItem child = (LineItem)children.get( item );
    if( child == null && create )
    {
      // The new child has this node as parent and a level one deeper, and goes to the end of
      // childList.
      child = new LineItem( this, item );
      children.put( item, child );
      childList.add( child );
    }
    return child;
  }

  protected int getChildCount()
  {
    return childList != null ? childList.size() : 0;
  }

  protected LineItem getChildAt( int index )
  {
    // Callers check getChildCount first, because childList stays null until a child is made.
    return (LineItem)childList.get( index );
  }

  protected void sortChildren( java.util.Comparator order )
  {
    // Reorders only the list; looking a child up by item through the map is unaffected.
    if( childList != null ) java.util.Collections.sort( childList, order );
  }

  /**
   * The items of the node's prefix, the outermost first.
   */
  protected PivotItem[] getPath()
  {
    PivotItem[] path = new PivotItem[level];

    // Walks up to the root, putting each node's item at slot level-1. Example: a level-2 node
    // gives [its parent's item, its own item].
    for( LineItem n = this; n != null && n.level > 0; n = n.parent )
    {
      path[n.level - 1] = n.nodeItem;
    }
    return path;
  }


  /**
   * Value of one position of a line for the binary writer, where no item stands.
   */
  private static final class LineValue implements PivotValueItem
  {
    private final int index;

    LineValue( int index )
    {
      this.index = index;
    }

    @Override
    public boolean isNullItem()
    {
      // A negative index marks no item; a data position's index is 0 or more, so it does not count
      // as null.
      return index < 0;
    }

    @Override
    public int getLegacyNewIndex()
    {
      return index;
    }
  }


  /**
   * The lines of an area.
   */
  public static class Array extends ObjectList
  {
    private LineItem[] lines;

    public Array()
    {
      super( LineItem.class );
    }

    @Override
    protected void setArray( Object[] values )
    {
      super.setArray( values );
      // Keeps a typed view of the array that ObjectList hands over, so get reads it without a
      // cast; get sees a new array only after setArray is called again.
      lines = (LineItem[])values;
    }

    public LineItem get( int index )
    {
      return lines[index];
    }
  }


  /**
   * A line seen by the format rules: its items by position of the area's fields.
   */
  public static class Record
  {
    /**
     * Reads go straight through to the line, so changes to it show at once; getItem leaves out a
     * total's all items.
     */
    private final LineItem line;

    public Record( LineItem line )
    {
      this.line = line;
    }

    public int getItemCount()
    {
      return line.getItemCount();
    }

    public PivotItem getItem( int position )
    {
      return line.getPivotItem( position );
    }

    public int getElement( int position )
    {
      return line.getElement( position, null );
    }

    public short getItemType()
    {
      return line.getItemType();
    }

    public int getDataFieldIndex()
    {
      return line.getDataFieldIndex();
    }
  }
}
