package app.pivot;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;

/**
 * Hashed set of format entries, distributed into buckets by their ID.
 */
public class ConditionalFormat extends ObjectList  {


  // ---------------------------------------------------------------------------------------------
  //   C L A S S   F I E L D S


  /**
   * Array of hash buckets
   */
  private FormatEntry.Array[] buckets;


  /**
   * Once set by an out-of-range ID, it stays set until clear(), and lookups then compare entry
   * contents as well as IDs.
   */
  private boolean overflow;


  // ---------------------------------------------------------------------------------------------
  //   C L A S S   C O N S T R U C T O R


  public ConditionalFormat()
  {
    super( FormatEntry.Array.class );
    // 1000 buckets; bucketIndex() reduces IDs modulo this same count.
    setSize( 1000, true );
  }


  @Override
  public final ContextInstance newInstance( CopyContext context )
  {
    throw new UnsupportedOperationException();
  }


  @Override
  protected void copyContent( CopyTarget structure, CopyContext context, boolean deepCopy )
  {
    throw new UnsupportedOperationException();
  }


  @Override
  protected void setArray( Object[] newBuckets )
  {
    super.setArray( newBuckets );
    // Keeps a typed alias of the bucket array that the base class holds.
    buckets = (FormatEntry.Array[])newBuckets;
  }


  /**
   * Calculate bucket index for an ID
   */
  private int bucketIndex( long visId )
  {
    // IDs below zero or above 10^13 switch every later lookup to content comparison.
    if( visId < 0 || visId > 10000000000000l )
    {
      overflow = true;
    }
    // Example: ID 12345 goes to bucket 345; ID -12345 gives -345, which is folded to 345.
    int index = (int)(visId % 1000);
    return index >= 0 ? index : -index;
  }


  /**
   * Add the specified entry to this set.
   *
   * @param   entry  Entry added to collection
  */
  public boolean add( FormatEntry entry )
  {
    // do nothing if the record has already been added
    if( contains( entry ) ) { return false; }



    int index = bucketIndex( entry.getVisibilityId() );
    // Buckets are created on first use, so lookups must allow for null buckets.
    if( buckets[ index ]==null ) { buckets[ index ] = new FormatEntry.Array(); }

    buckets[ index ].add( entry );


    return true;
  }


  @Override
  public void clear()
  {
    // Empties each bucket but keeps its array for reuse.
    for( int index = getSize(); --index >= 0; )
    { if( buckets[ index ] != null )
      {
        buckets[ index ].clear();
      }
    }
    overflow = false;
  }


  public boolean contains( FormatEntry entry )
  {
    int index = bucketIndex( entry.getVisibilityId() );
    FormatEntry.Array bucket = buckets[ index ];

    if( bucket != null )
    {
      for( int i = bucket.getSize(); --i >= 0; )
      {
        if( entry.getVisibilityId() == bucket.get( i ).getVisibilityId() )
        {
          // Without overflow, equal IDs count as the same entry; with overflow, the contents must
          // also match.
          if( !overflow ||
              matches( entry, bucket.get( i ) ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * Compare two format entries so even in case of ID overflow this check
   * can tell them apart.
   *
   * @param first FormatEntry
   * @param second FormatEntry
   * @return boolean
   */
  private static boolean matches( FormatEntry first, FormatEntry second)
  {
    // checking the count of elements, type and style
    if( first.getCount() != second.getCount() ||
        first.getType() != second.getType() ||
        first.getStyle() != second.getStyle())
    {
      return false;
    }

    // checking one-by-one the id-s of item indexes
    for( int index = 0; index < first.getCount(); index++ )
    {
      PivotItem item_1 = first.getItem( index );
      PivotItem item_2 = second.getItem( index );

      if( item_1 != null )
      {
        if( item_2 == null ||
            item_1.getLegacyNewIndex() != item_2.getLegacyNewIndex())
        {
          return false;
        }
      }
      else
      {
        if( item_2 != null )
        return false;
      }
    }
    return true;
  }


  /**
   * Search for an entry with the specified ID.
   * This method is usually much faster than a search through
   * one of the iterators of this collection.
   *
   * @param   visID      ID of format entry
   * @param   count      Number of items of the entry
   * @param   type       Type of the entry
   * @param   skip       Skip flag of the entry
   * @param   data       Record holding the items to compare
   * @return  entry with the ID or null
   */
  public FormatEntry find( long visID, int count, short type, boolean skip, FormatEntry.Record data )
  {
    FormatEntry.Array bucket = buckets[ bucketIndex( visID ) ];

    if( bucket != null )
    {
      for( int entryIdx = bucket.getSize(); --entryIdx >= 0; )
      {
        FormatEntry entry = bucket.get( entryIdx );
        if( entry.getVisibilityId() == visID )
        {
          // In overflow mode an equal ID is not enough: count, type and skip flag must match, and
          // every DataItem in data must be the same object as the entry's item at that index.
          if( overflow )
          {
            // checking the count of elements, type of the format and the skip flag
           if( entry.getCount() != count ||
                entry.getType() != type ||
                skip != entry.isSkipped() )
            {
              continue;
            }
            else
            {

              int index;
              for( index = 0; index < count; index++ )
              {
                PivotItem item = data.getItem( index );
                // Items in data that are not DataItem instances are not compared.
                if( item instanceof DataItem && item != entry.getItem( index ) )
                {
                  break;
                }
              }

              if( index < count )
              {
                continue;
              }
            }
          }
          return entry;
        }
      }
    }
    return null;
  }


  /**
   * Create iterator for this object collection.
   */
  @Override
  public java.util.Iterator iterator()
  {
    return new Iterator();
  }


  /**
   * Entry iterator (to enumerate all entries)
   */
  public class Iterator implements java.util.Iterator
  {
    /**
     * Save pointer of the next object
     */
    private FormatEntry nextRecord = null;

    /**
     * Short time save pointer of the object that is being listed
     */
    private FormatEntry current = null;

    private int bucket = 0;

    private int index = 0;

    /**
     * Returns the record found ahead of time, then looks ahead to the next one, moving on to later
     * non-null buckets when the current one is used up.
     */
    public Object next()
    {
      current = nextRecord;
      nextRecord = buckets[ bucket ].get( ++index );

      if( nextRecord == null )
      {
        index = 0;
        while( ++bucket < buckets.length )
        { if( buckets[ bucket ] != null )
          {
            nextRecord = buckets[ bucket ].get( index );
            if( nextRecord != null ) { break; }
    } } }

      return current;
    }


    public boolean hasNext()
    {
      return nextRecord != null;
    }


    public void remove()
    {
      throw new UnsupportedOperationException();
    }


    /**
     * Positions on the first record of the first non-null bucket; hasNext() is false for an empty
     * set.
     */
    protected Iterator()
    {
      for( bucket = 0; bucket < buckets.length; bucket++ )
      { if( buckets[ bucket ] != null )
        {
          nextRecord = buckets[ bucket ].get( index );
          if( nextRecord != null ) { break; }
        }
      }
    }
  }
}
