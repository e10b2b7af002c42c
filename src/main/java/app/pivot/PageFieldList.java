package app.pivot;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.XmlParseException;
import app.sheet.AnchorInterface;
import app.sheet.CellArea;
import app.sheet.CellData;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.DrawingContext;
import app.sheet.EditableAnchor;
import app.sheet.RegionRef;
import app.sheet.SheetException;

import java.util.ArrayList;

/**
 * The page area of a pivot range. Each page field takes two cells above the range, its name and
 * its selected item ("(All)" when none is selected); only records of the selected item take part
 * in the range. The fields are placed down then over, or over then down, in blocks of the range's
 * pages per row, three columns apart, and an anchor on each pair of cells keeps them in place.
 */
public class PageFieldList extends Separator
{
  /**
   * Label cell of each page field, by position.
   */
  private final transient RegionRef pageRegions;

  private final transient ArrayList anchors = new ArrayList();


  public PageFieldList( PivotRangeImpl pivotTable )
  {
    super( pivotTable, 1073741848 );
    pageRegions = new RegionRef( pivotTable.getSheet() );
  }

  @Override
  protected ContextInstance sharedNewInstance( CopyContext context )
  {
    return new PageFieldList( (PivotRangeImpl)getPivotTable().getDstCopy( context ) );
  }

  @Override
  protected void sharedCopy( CopyTarget source, CopyContext context )
  {
    super.sharedCopy( source, context );
    pageRegions.clear();
    pageRegions.add( ((PageFieldList)source).pageRegions );
  }


  // ---------------------------------------------------------------------------------------------
  // F I E L D S   A N D   I T E M S


  protected int getPageFieldCount()
  {
    return getFieldCount2();
  }

  protected FieldRef getPageField( int index )
  {
    return getField2( index );
  }

  /**
   * Builds the items of the page fields, which the records are matched against.
   */
  protected void resetItems() throws PivotException
  {
    for( int i = 0, n = getFieldCount2(); i < n; i++ )
    {
      FieldRef field = getField2( i );
      if( field instanceof PivotField ) AxisFieldList.prepareField( (PivotField)field );
    }
  }

  /**
   * A page field with a selected item lets only that item through.
   */
  @Override
  protected boolean accepts( PivotField field, PivotItem item )
  {
    PivotItem selected = field.findCurrentItem();
    return selected != null ? selected == item : super.accepts( field, item );
  }

  /**
   * True when the given items agree with the page fields: a page field named among fields must
   * have that item selected. Fields not on the page area do not matter here.
   */
  protected boolean matches( FieldRef.Array fields, PivotItem.Array items )
  {
    for( int i = 0, n = fields.getSize(); i < n; i++ )
    {
      Object field = fields.getObject( i );
      if( !(field instanceof PivotField) || indexOfField( (FieldRef)field ) < 0 ) continue;

      PivotItem selected = ((PivotField)field).findCurrentItem();
      Object wanted = i < items.getSize() ? items.getObject( i ) : null;
      if( selected == null || selected != wanted ) return false;
    }
    return true;
  }


  // ---------------------------------------------------------------------------------------------
  // L A Y O U T


  /**
   * Places the fields above the range as layoutAreas sized them.
   */
  protected void beginLayout()
  {
    PivotRangeImpl range = getPivotTable();
    CellRange2 bounds = range.getBounds();
    int count = getFieldCount2();
    int rowPages = Math.max( range.getRowPageCountValue(), 1 );
    int colPages = Math.max( range.getColumnPageCountValue(), 1 );
    int top = bounds.getRow1() - (range.getRowPageCountValue() + 1);

    pageRegions.clear();
    if( count == 0 )
    {
      setSelectionArea( -1, -1, -1, -1 );
      return;
    }

    CellRange2 all = null;
    for( int i = 0; i < count; i++ )
    {
      int row;
      int col;

      if( range.isPageOverThenDownFlag() )
      {
        row = top + i / colPages;
        col = bounds.getCol1() + 3 * (i % colPages);
      }
      else
      {
        row = top + i % rowPages;
        col = bounds.getCol1() + 3 * (i / rowPages);
      }
      row = Math.max( row, 0 );

      pageRegions.add( row, col, row, col );
      if( all == null ) all = new CellRange2( row, col, row, col + 1 );
      else all.union( all, new CellRange2( row, col, row, col + 1 ) );
    }
    setSelectionArea( all.getRow1(), all.getCol1(), all.getRow2(), all.getCol2() );
  }

  /**
   * Anchors the pairs of cells of the page fields on the sheet.
   */
  protected void finishPageLayout() throws XmlParseException
  {
    clearPageAnchors();

    DrawingContext sheet = getSheet();
    for( int i = 0, n = pageRegions.getAreaCount(); i < n; i++ )
    {
      CellRange2 area = pageRegions.getArea( i );
      Anchor anchor = new Anchor( sheet, area.getRow1(), area.getCol1(), area.getRow1(),
        area.getCol1() + 1 );

      anchor.insertAnchor( sheet, false );
      anchors.add( anchor );
    }
  }

  /**
   * Takes the page anchors off the sheet while the range is laid out again.
   */
  protected void clearPageAnchors() throws XmlParseException
  {
    DrawingContext sheet = getSheet();

    for( int i = anchors.size(); --i >= 0; )
    {
      ((Anchor)anchors.get( i )).deleteAnchor( sheet, true );
    }
    anchors.clear();
  }

  /**
   * Takes the page anchors off for good, when the range goes.
   */
  protected void deletePageAnchors() throws XmlParseException
  {
    clearPageAnchors();
    pageRegions.clear();
  }

  /**
   * Moves the page cells with the range.
   */
  protected void offset( int row, int col )
  {
    RegionRef moved = new RegionRef( getSheet() );

    for( int i = 0, n = pageRegions.getAreaCount(); i < n; i++ )
    {
      CellRange2 area = new CellRange2( pageRegions.getArea( i ) );
      area.add( row, col );
      moved.add( area );
    }
    pageRegions.clear();
    pageRegions.add( moved );

    for( int i = 0, n = anchors.size(); i < n; i++ )
    {
      ((Anchor)anchors.get( i )).offset( row, col );
    }

    CellRange2 area = getSelectionArea();
    if( area.getRow1() >= 0 )
    {
      setSelectionArea( area.getRow1() + row, area.getCol1() + col, area.getRow2() + row,
        area.getCol2() + col );
    }
  }

  /**
   * The label cell of each page field.
   */
  protected RegionRef getPageRegions()
  {
    return pageRegions;
  }

  String allCaption()
  {
    BiffString caption = getCaption();
    return caption != null && caption.length() > 0 ? caption.toString() : "(All)";
  }

  /**
   * Writes each page field's name and its selected item, "(All)" when none is selected.
   */
  protected void render()
  {
    DrawingContext sheet = getSheet();
    EngineContext context = getPivotTable().getEngineContext();

    for( int i = 0, n = Math.min( getFieldCount2(), pageRegions.getAreaCount() ); i < n; i++ )
    {
      CellRange2 area = pageRegions.getArea( i );
      FieldRef field = getField2( i );
      int row = area.getRow1();
      int col = area.getCol1();

      sheet.setTextAndFormat( row, col, field.getName().toString(), null, true );

      PivotItem selected = field instanceof PivotField
        ? ((PivotField)field).findCurrentItem() : null;
      Item source = selected != null ? selected.getItemSource() : null;

      if( selected == null )
      {
        sheet.setTextAndFormat( row, col + 1, allCaption(), null, true );
      }
      else if( selected.getName() != null )
      {
        sheet.setTextAndFormat( row, col + 1, selected.getName().toString(), null, true );
      }
      else if( source instanceof NumberItem )
      {
        sheet.newCell( row, col + 1, true, true, true ).setValue( source.computeNumber() );
      }
      else if( source != null && !(source instanceof BlankItem) )
      {
        sheet.setTextAndFormat( row, col + 1, source.getValueAsCharBuffer( context ).toString(),
          null, true );
      }
      else
      {
        sheet.setTextAndFormat( row, col + 1, getPivotTable().getBlankName().toString(), null,
          true );
      }
    }
  }

  private int positionAt( int row, int col )
  {
    for( int i = 0, n = pageRegions.getAreaCount(); i < n; i++ )
    {
      CellRange2 area = pageRegions.getArea( i );
      if( area.getRow1() == row && (col == area.getCol1() || col == area.getCol1() + 1) ) return i;
    }
    return -1;
  }

  protected boolean isDefinedCell( int row, int col )
  {
    return positionAt( row, col ) >= 0;
  }

  /**
   * Adds a rule for the page fields whose cells region touches.
   */
  protected void collectRules( FormatRuleSink sink, CellRegion region )
  {
    PivotRangeImpl range = getPivotTable();

    for( int i = 0, n = Math.min( getFieldCount2(), pageRegions.getAreaCount() ); i < n; i++ )
    {
      CellRange2 area = pageRegions.getArea( i );
      if( !region.intersects( area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + 1 ) )
      {
        continue;
      }

      PivotArea pivotArea = range.makePivotArea();
      pivotArea.setAxis( 4 );
      pivotArea.setField( getField2( i ).getIndex() );
      pivotArea.setFieldPosition( i );
      try
      {
        sink.addRule( FormatRule.createRule( pivotArea, range, i, false, null ) );
      }
      catch( PivotException e )
      {
        // A field that gives no rule adds none.
      }
    }
  }


  // ---------------------------------------------------------------------------------------------
  // S E P A R A T O R


  @Override
  protected LayoutInfo getLayoutInfo( int index )
  {
    CellRange2 area = index < pageRegions.getAreaCount() ? pageRegions.getArea( index )
      : new CellRange2( -1, -1, -1, -1 );
    PivotField field = (PivotField)getField2( index );

    return createLayoutInfo( area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + 1,
      false, 3, index, field != null ? field.getLegacyItemIndex() : -1, true );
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
    return 3;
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
    return false;
  }

  @Override
  protected int getRowIndex( CellArea area )
  {
    return positionAt( area.getRow1(), area.getCol1() );
  }

  @Override
  protected int getColumnIndex( CellArea area )
  {
    return -1;
  }

  @Override
  protected boolean selectRange( int row, int col, int width, int height ) throws PivotException
  {
    int position = positionAt( row, col );
    if( position < 0 ) return false;

    CellRange2 area = pageRegions.getArea( position );
    setSelectionRect( area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + 1 );
    addSelectedArea( row, col );
    return true;
  }

  /**
   * Typing an item's name into a page field's item cell selects that item; the name of the all
   * caption selects all.
   */
  @Override
  protected boolean handleEvent( int row, int col, CellData data ) throws XmlParseException
  {
    int position = positionAt( row, col );
    if( position < 0 || data == null || data.getValue() == null ) return false;

    FieldRef field = getField2( position );
    String text = data.getValue().getCharBuffer( getPivotTable().getEngineContext() ).toString();

    if( col == pageRegions.getArea( position ).getCol1() )
    {
      field.setName( new BiffString( text ) );
      getPivotTable().markAllDirty();
      return true;
    }
    if( field instanceof PivotField )
    {
      PivotField pivotField = (PivotField)field;
      int index = pivotField.findItemIndex( new BiffString( text ) );

      if( index >= 0 ) pivotField.selectItem( pivotField.getItem( index ) );
      else if( text.equalsIgnoreCase( allCaption() ) ) pivotField.setLegacyItemIndex( 32765 );
      else return false;

      getPivotTable().markAllDirty();
      return true;
    }
    return false;
  }

  @Override
  protected FieldRef fieldAtCell( int row, int col )
  {
    int position = positionAt( row, col );
    return position >= 0 ? getField2( position ) : null;
  }

  @Override
  protected boolean isFieldCell( int row, int col )
  {
    int position = positionAt( row, col );
    return position >= 0 && col == pageRegions.getArea( position ).getCol1();
  }


  /**
   * Anchor on the two cells of a page field; pivot ranges placed over it are refused.
   */
  public class Anchor extends EditableAnchor
  {
    protected Anchor( DrawingContext sheet, int row1, int col1, int row2, int col2 )
    {
      super( sheet, row1, col1, row2, col2, AnchorInterface.ePivotRangePage, 62 );
    }

    public PivotRangeImpl getPivotRange()
    {
      return getPivotTable();
    }

    /**
     * The anchor at the same position in the copy of the range.
     */
    @Override
    public AnchorInterface getClonedAnchor( CopyContext context )
    {
      PivotRangeImpl copy = (PivotRangeImpl)getPivotTable().getDstCopy( context );
      int index = anchors.indexOf( this );

      if( copy == null || index < 0 ) return null;

      PageFieldList pages = copy.getPageArea();
      return index < pages.anchors.size() ? (AnchorInterface)pages.anchors.get( index ) : null;
    }

    /**
     * The page cells go with the range, never on their own.
     */
    @Override
    public boolean diesWithCells( short what )
    {
      return false;
    }

    @Override
    public void checkShear( AnchorInterface.Params params ) throws SheetException
    {
      throw new PivotException( PivotException.ePartialChange );
    }
  }
}
