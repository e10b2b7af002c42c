package app.pivot;

import app.collation.AbstractFilterRecord;
import app.collation.ApiBase;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.FilterIndexException;
import app.collation.XmlParseException;
import app.sheet.CellArea;
import app.sheet.CellData;
import app.sheet.CellRange2;
import app.sheet.ControlHost;
import app.sheet.DrawingContext;
import app.sheet.RegionRef;
import app.sheet.Workbook;

/**
 * Base class of the layout areas of a pivot table that hold fields.
 */
public abstract class Separator extends AbstractFilterRecord
{
  /**
   * Scratch buffer shared by every caller of getWorkBuffer(); it is cleared on each request, so
   * its contents last only until the next call.
   */
  private final transient BiffString workBuffer = new BiffString();
  /**
   * Fixed at construction from the string resource given by the constructor's stringID.
   */
  private final         transient BiffString caption;
  /**
   * All coordinates -1 mean nothing is selected; resetSelection() restores this state.
   */
  private final         transient CellRange2 selectionRect = new CellRange2(-1, -1, -1, -1);

  /**
   * Rectangle covering the currently selected cells of the separator
   */
  private final transient CellRange2 selectionArea = new CellRange2(-1, -1, -1, -1);

  /**
   * Collection of selected areas.
   */
  private final transient RegionRef selectedAreas;

  /**
   * Owning pivot table; layout, sheet, book and locking are all reached through it.
   */
  private final PivotRangeImpl pivotTable;

  private final FieldRef.Array fields = new FieldRef.Array();

  /**
   * Created lazily by getAPI(); transient, so it is not carried into copies or serialized state.
   */
  private transient AreaAPI api;


 /**
  * Initialize a new separator.
  */
  Separator( PivotRangeImpl pivotTable, int stringID )
  {
    this.pivotTable = pivotTable;
    // The caption text is looked up in the resources of the pivot table's group by the given
    // string ID.
    PivotResources table = PivotResources.getResources( pivotTable.getEngineContext() );
    String string = table.getString( stringID );
    caption = new BiffString( string );
    // Selected areas are tied to the pivot table's sheet.
    selectedAreas = new RegionRef( pivotTable.getSheet() );
 }


  /**
   * Create a shallow copy of setting from another separator.
   */
  @Override
  protected void sharedCopy( CopyTarget source, CopyContext context )
  {
    // The source must be a Separator; any other CopyTarget fails the cast.
    Separator s = (Separator)source;
    super.sharedCopy( s, context );
    // Only the field list is copied here; the selection state, caption and API object stay with
    // this instance.
    fields.shallowCopy( s.fields, context );
  }


  // ---------------------------------------------------------------------------------------------
  // R E S E T   S E L E C T I O N


  protected void resetSelection() throws XmlParseException
  {
    // Both rectangles go back to the all -1 "no selection" state and every highlighted area is
    // dropped.
    selectionRect.set( -1, -1, -1, -1 );
    selectionArea.set( -1, -1, -1, -1 );
    selectedAreas.clearAreas();
  }


  // ---------------------------------------------------------------------------------------------
  // C R E A T E   L A Y O U T   I N F O   O B J E C T


  /**
   * Query the layout information of the specified index.
   */
  protected abstract LayoutInfo getLayoutInfo( int index );


  protected abstract int getDimensionCount();


  protected LayoutInfo createLayoutInfo( CellRange2 bounds, boolean isPseudoMember,
    int setType, int setIndex, int setItem,
    boolean onlyOneSetItemSelected )
  {
    return new LayoutInfo( bounds, isPseudoMember, setType, setIndex, setItem,
      onlyOneSetItemSelected );
  }


  protected LayoutInfo createLayoutInfo( int firstRow, int firstColumn,
    int lastRow, int lastColumn,
    boolean isPseudoMember,
    int setType, int setIndex, int setItem,
    boolean onlyOneSetItemSelected )
  {
    return new LayoutInfo( firstRow, firstColumn, lastRow, lastColumn,
      isPseudoMember,
      setType, setIndex, setItem,
      onlyOneSetItemSelected );
  }


  // ---------------------------------------------------------------------------------------------
  // L A Y O U T   C E L L S


  /**
   * Layout all cells/objects of the specified area.
   */
  protected abstract void layoutCells( LayoutContext my, CellArea area );


  // ---------------------------------------------------------------------------------------------
  // O T H E R


  protected final PivotRangeImpl getPivotTable()
  {
    return pivotTable;
  }


  protected Workbook getBook2()
  {
    return pivotTable.getBook();
  }


  protected DrawingContext getSheet()
  {
    return pivotTable.getSheet();
  }


  protected final BiffString getCaption()
  {
    return caption;
  }


  protected final BiffString getWorkBuffer()
  {
    // Cleared on every call, so a caller holding the buffer sees its contents vanish when the
    // buffer is requested again.
    workBuffer.clear();
    return workBuffer;
  }


  // ----------------------------------------------------------------------------------------------
  // F I E L D   M A N A G E M E N T


  /**
   * Allocate some memory to avoid repeated re-allocation. The amount of
   * pre-allocated memory is not given in byte but in number of fields.
   */
  protected void preAllocate( int size )
  {
    fields.preAllocate( size );
  }


  /**
   * Query the index of the pivot data field reference in this layout element.
   *
   * @return  index of the data field
   */
  protected int findPivotIndex()
  {
    PivotRangeImpl t = getPivotTable();
      FieldRef refPivot = t.getDataField();

    // Returns whatever fields.find reports when the data field reference is not in this area.
    return fields.find( refPivot );
  }


  /**
   * Get the specified field or null, if the index is too large.
   */
  protected FieldRef getField2( int fieldIndex )
  {
    // Indices at or past the field count yield null instead of failing.
    if( fieldIndex >= fields.getSize() ) return null;
    return fields.get( fieldIndex );
  }


  /**
   * Create a field reference from the specified field index and flags.
   */
  protected abstract FieldRef createField( int fieldIdx, int returnType );


  protected void addField2( FieldRef field ) throws XmlParseException
  {
    fields.add( field );


  }


  /**
   * Append a field as a file lists it; nothing is checked or refreshed, the range is laid out
   * when it is read completely.
   */
  protected void add( FieldRef field )
  {
    fields.add( field );
  }


  protected void moveField( Separator source, FieldRef field, int index,
    boolean addAction )
    throws XmlParseException
  {
    // Indices below 0 or past the end mean "append"; API.addField passes -1 for this reason.
    if( index > fields.getSize() || index < 0 ) { index = fields.getSize(); };
    // Read before any removal, because removing the field from its old area changes its layout.
    Separator prevLayout = field.getLayout();

    PivotRangeImpl pt = getPivotTable();
    // If the cache has calculated items, a field already in the data zone cannot be placed here,
    // and the move is rejected before anything changes.
    if( pt.getCache().getCalculatedItemCount() >0 )
    { for( int i=0; i<pt.getDataArea().getFieldCount2(); i++ )
      { if( field==pt.getDataArea().getSummary( i ).getPivotField() )
        { throw new PivotFieldException( PivotFieldException.eTwiceEnteredFieldsAndCalcItems );
   } } }

    // Reordering within this area: either this area is the explicit source, or the field came from
    // nowhere in particular but already lives here.
    if( source==this || source==null && prevLayout==this )
    { int oldIndex = indexOfField( field );
      // Removing the field first shifts later fields left, so a forward target drops by one.
      // Example: [A,B,C], moving A (0) to 2 gives index 1; after removal [B,C], inserting gives
      // [B,A,C].
      if( index>oldIndex ) { index--; };

      if( oldIndex!=index )
      {
        fields.remove( field );
        fields.insert( field, index );
    } }
    else
    { if( source!=null )
      { source.removeField( field, false );
      } else
      { // moved from outside onto this area
        // A field dropped from outside leaves its previous area, unless this area disables drops,
        // in which case it stays there as well.
        if( prevLayout!=null && !isDropDisabled() )
        { prevLayout.removeField( field, false );
      } }

      // The field is only inserted; its old area is cleaned up through removeField, not here.
      fields.insert( field, index );
    }

    // Whether or not the field is refreshed, the whole pivot table is marked dirty after any move.
    if( addAction ) { field.refresh(); };
    pt.markAllDirty();
   }


  protected final void moveField( Separator source, FieldRef field, int index )
    throws XmlParseException
  {
    // Default move refreshes the moved field.
    moveField( source, field, index, true );
  }


  protected void removeField( FieldRef field, boolean updateData )
    throws XmlParseException
  {
    fields.remove( field );
    // The field is detached even when updateData is false; only the refresh is optional.
    field.detach();


    if( updateData ) { field.refresh(); };
  }


  protected final void removeField( FieldRef field ) throws XmlParseException
  {
    removeField( field, true );
  }


  protected void removeAllFields() throws XmlParseException
  {
    // Runs from the last index down, so each removal leaves the indices still to visit unchanged.
    for( int fieldIdx = getFieldCount2(); --fieldIdx >= 0; )
    {
      removeField( fields.get( fieldIdx ), true );


    }
  }


  /**
   * Query the index of the specified field reference.
   */
  protected int indexOfField( FieldRef ref )
  {
    return fields.find( ref );
  }


  /**
   * Query index of last field.
   */
  protected int getLastIndex()
  {
    return fields.getLast();
  }


  /**
   * Initializes index of fields to the default value, the index of each field
   * corresponds to its position in the array.
   */
  protected void resetIndex()
  {
    // After this, each field's index equals its position in the array.
    fields.setNewIndexToIdentity();
  }


  protected int getFieldCount2()
  {
    return fields.getSize();
  }


  protected boolean isDropDisabled()
  {
    // Subclasses return true to keep a field in its previous area when it is dropped here from
    // outside.
    return false;
  }


  /**
   * Returns true if the specified field is allowed to be added to this
   * separator.
   */
  protected boolean isAllowed( PivotField field, DataItem optionField )
  {
    // A field is allowed when its option item has no option or the option is enabled; the field
    // argument itself is not consulted.
    return !optionField.hasOption() || optionField.isOptionEnabled();
  }


  /**
   * Returns true if records of the specified item of a field of this separator take part in the
   * pivot table; hidden items are left out.
   */
  protected boolean accepts( PivotField field, PivotItem item )
  {
    return !item.isHidden();
  }


  /**
   * Query the field whose caption or label is shown at the specified cell, or null.
   */
  protected abstract FieldRef fieldAtCell( int row, int col );


  /**
   * Returns true if the specified cell holds the caption of a field of this separator.
   */
  protected abstract boolean isFieldCell( int row, int col );


  /**
   * Get axis type.
   */
  protected abstract short getAxisType();


  protected PivotDropdownListener findFieldForView( ControlHost.View dropDown )
  {
    PivotDropdownListener controller = null;

    // Searches from the last field; the first match found from the end wins, and null is returned
    // if no field owns the view's combo box.
    for( int fieldIdx = getFieldCount2(); --fieldIdx >= 0; )
    {
      FieldRef ref = getField2( fieldIdx );
      if( ref.getComboBox() == dropDown.m_comboBox )
      {
        controller = new PivotDropdownListener( ref.getFieldAPI(), dropDown );
        break;
      }
    }
    return controller;
  }


  protected abstract void refreshLayout();


  // ---------------------------------------------------------------------------------------------
  // S E L E C T I O N


  protected CellRange2 getSelectionRect()
  {
    return selectionRect;
  }


  protected void setSelectionRect( int firstRow, int firstColumn,
    int lastRow, int lastColumn )
  {
    selectionRect.set( firstRow, firstColumn, lastRow, lastColumn );
  }


  /**
   * Rectangle covering the currently selected cells of the separator
   */
  public CellRange2 getSelectionArea()
  {
    return selectionArea;
  }


  protected void setSelectionArea( int firstRow, int firstColumn, int lastRow, int lastColumn )
  {
    selectionArea.set( firstRow, firstColumn, lastRow, lastColumn );
  }


  protected boolean isCellSelected( int row, int col )
  {
    // Tests selectionRect, whereas isCellInSelection() tests selectionArea; the two rectangles are
    // set separately.
    return getSelectionRect().contains( row, col );
  }


  protected boolean intersectsSelection( CellArea area )
  {
    return getSelectionArea().intersects( area );
  }


  protected abstract boolean isRowArea( CellArea area );


  protected abstract boolean isColumnArea( CellArea area );
  protected abstract boolean isDataArea( CellArea area );


  protected abstract int getRowIndex( CellArea area );


  protected abstract int getColumnIndex( CellArea area );


  protected boolean isCellInSelection( int row, int col )
  {
    return getSelectionArea().contains( row, col );
  }


  /**
   * Adds the specified cell to the set of highlighted areas.
   */
  protected void addSelectedArea( int row, int col )
  {
    selectedAreas.add( row, col );
  }


  protected RegionRef getSelectedAreas()
  {
    return selectedAreas;
  }


  protected boolean isInSelectedAreas( int row, int col )
  {
    RegionRef selection = getSelectedAreas();
    // True if any of the highlighted areas contains the cell; an empty collection yields false.
    for( int areaIdx = selection.getAreaCount(); --areaIdx >= 0; )
    {
      if( selection.getArea( areaIdx ).contains( row, col ) )
      {
        return true;
      }
    }
    return false;
  }


  protected abstract boolean selectRange( int row, int col, int width, int height )
    throws PivotException;


  protected abstract boolean handleEvent( int row, int col, CellData data )
    throws XmlParseException;


  /**
   * Create the API object of this separator on first use.
   */
  public AreaAPI getAPI()
  {
    // The same API instance is returned on every later call.
    if( api == null ) { api = new API(); };
    return api;
  }


  public static Separator fromAPI( AreaAPI api )
  {
    // Only accepts API objects created by a Separator; null maps to null.
    return api != null ? ((API)api).getOwner() : null;
  }

  // layout information of an area
protected static class LayoutInfo extends ApiBase
{
  /**
   * Bounds rect.
   */
  private final CellRange2 bounds = new CellRange2();

  /**
   * Tells whether or not the area belongs to a pseudo member.
   */
  private final boolean pseudoMember;

  /**
   * Type of the set.
   */
  private final int setType;

  /**
   * Holds the setIndex constructor argument.
   */
  private final int start;

  /**
   * Holds the setItem constructor argument.
   */
  private final int end;

  /**
   * Holds the onlyOneSetItemSelected constructor argument.
   */
  private final boolean expanded;

 /**
  * Empty copy constructor.
  */
  @Override
  public final ContextInstance newInstance( CopyContext context )
  {
    // Layout information cannot be copied; both copy entry points throw.
    throw new UnsupportedOperationException();
  }


  /**
   * Get bounds rectangle.
   */
  protected CellRange2 getBounds()
  {
    return bounds;
  }


  protected boolean isExpanded()
  {
    return expanded;
  }


 /**
  * Initialize field from the given parameters.
  */
  LayoutInfo( boolean isPseudoMember, int setType, int setIndex, int setItem,
    boolean onlyOneSetItemSelected )
  {
    // Bounds keep their default-constructed value when this constructor is used directly.
    pseudoMember = isPseudoMember;
    this.setType = setType;
    this.start = setIndex;
    this.end = setItem;
    this.expanded = onlyOneSetItemSelected;
  }


  /**
   * Initialize field from the given parameters.
   */
  LayoutInfo( int firstRow, int firstColumn, int lastRow, int lastColumn,
    boolean isPseudoMember, int setType, int setIndex, int setItem,
    boolean onlyOneSetItemSelected )
  {
    this( isPseudoMember, setType, setIndex, setItem, onlyOneSetItemSelected );
    bounds.set( firstRow, firstColumn, lastRow, lastColumn );
  }


  /**
   * Initialize field from the given parameters.
   */
  LayoutInfo( CellRange2 cellRange2, boolean isPseudoMember, int setType,
    int setIndex, int setItem,
    boolean onlyOneSetItemSelected )
  {
    this( isPseudoMember, setType, setIndex, setItem, onlyOneSetItemSelected );
    bounds.copy( cellRange2 );
  }


  @Override
  public final void copy( CopyTarget structure, CopyContext context )
  {
    throw new UnsupportedOperationException();
  }
}

  /**
   * Implements the API of a separator. The methods lock the pivot table
   * with getLock() and release it with releaseLock().
   */
  protected class API implements AreaAPI
  {
    public final void getLock()
    {
      // Locks the pivot table's book; every locking method pairs this with releaseLock().
      getPivotTable().lockBook();
    }


    public final void releaseLock()
    {
      getPivotTable().unlockBook();
    }


    /**
     * Add a new field to the corresponding collection of this separator.
     *
     * @param   field            Field added to collection
     *
     * @throws  XmlParseException   Unable to add field to collection
     */
    public void addField( PivotFieldApi field ) throws XmlParseException
    {
      getLock();
      // The range check and the permission check both run under the lock, before anything is
      // changed.
      if( getPivotTable().isCacheEmpty() )
      {
        releaseLock();
        throw new PivotRangeError( PivotRangeError.eInvalidPivotRange );
      }

      // fail on invalid field...
      FieldRef ref = FieldRef.fromAPI( field );

      if( !ref.canAddTo( Separator.this ) )
      {
        releaseLock();
        throw new PivotException2( PivotException2.eGeneric );
      }
      try
      {
      // The refresh object is created before the move and is then updated and finished after it.
      PivotRefresh refresh = PivotRefresh.create( getPivotTable(), getPivotTable().getBook() );
      // -1 appends the field at the end of this area; a null source lets the field leave its
      // previous area.
      moveField( null, FieldRef.fromAPI( field ), -1 );
      refresh.update( );
      refresh.finish( );
      }
      finally
      {
        releaseLock();
      }
    }


    /**
     * Get specified member of this collection.
     *
     * @param   index            Index of field to get
     * @return  field            Field at index
     * @throws  FilterIndexException  Index out of range
     */
    public PivotFieldApi getField( int index ) throws FilterIndexException
    {
      getLock();
      // Negative or too-large indices raise FilterIndexException instead of returning null.
      if( index < 0 || index >= getOwner().getFieldCount2() )
      {
        releaseLock();
        throw new FilterIndexException();
      };

      PivotFieldApi field = getOwner().getField2( index ).getFieldAPI();
      releaseLock();
      return field;
    }

    /**
     * Get field count.
     */
    public int getFieldCount()
    {
      getLock();
      int count = getOwner().getFieldCount2();
      releaseLock();
      return count;
    }


    /**
     * Return the selected areas of this separator.
     */
    public RegionRef getFieldLabels()
    {
      // Returns the live collection without taking the lock.
      return getOwner().getSelectedAreas();
    }


    protected final Separator getOwner()
    {
      return Separator.this;
    }
  }
}
