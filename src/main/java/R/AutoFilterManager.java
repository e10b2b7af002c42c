/*
 * Manages a sheet's autofilter: one AutoFilter per column of the database range, an anchor
 * spanning the header row, and the filter passes that hide rows or copy matches to an extract
 * range. startAutoFilter defines the database, creates the filters and inserts the anchor, while
 * stopAutoFilter tears them down and unhides rows. When the anchor changes, a rebuild is queued on
 * the workbook's thread pool and later runs under the sheet lock. Grown ranges and filter contexts
 * are cached in fields that invalidateFilters and sharedCopy reset, and the API inner class wraps
 * access in the sheet lock.
 */
package R;

import app.sheet.AnchorBase;
import app.sheet.AnchorInterface;
import app.sheet.Cell;
import app.sheet.CellRange;
import app.sheet.CellRange2;
import app.sheet.CellRefs;
import app.sheet.ComboListener;
import app.sheet.ControlHost;
import app.sheet.DataInput;
import app.sheet.DataOutput;
import app.sheet.DrawingContext;
import app.sheet.FormulaRef;
import app.sheet.RegionRef;
import app.sheet.SheetCopyContext;
import app.sheet.SheetErrorTypes;
import app.sheet.SupplementaryMarker;
import app.sheet.Workbook;

import app.collation.AbstractFilterRecord;
import app.collation.ApiBase;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.FilterIndexException;
import app.collation.ThreadPool;
import app.collation.XmlParseException;

public class AutoFilterManager
   extends AbstractFilterRecord implements Runnable, SupplementaryMarker
{
   private final transient DrawingContext sheet;
   private transient FilterContext filterContext;
   private transient CloneFilter cloneFilter;
   private transient FilterCopy filterCopy;
   private transient FormulaRef databaseRef;
   private transient FormulaRef criteriaRef;
   /**
    * Set when the anchor changes and cleared only after a successful rebuild in run.
    */
   private transient boolean pendingUpdate;
   /**
    * Keeps at most one run queued at a time; run clears it when it finishes.
    */
   private transient boolean updateQueued;
   /**
    * Scratch objects reused by many methods, so each call overwrites what the previous one left in
    * them.
    */
   private final transient RegionRef tempRegion = new RegionRef();
   private final transient CellRange2 tempRange = new CellRange2();
   /**
    * Grown database range cached by initRange; it is valid only while rangeDirty is false.
    */
   private final CellRange2 cachedRange = new CellRange2();
   private boolean unique = false;
   private boolean evaluateOnly = true;
   private boolean rangeDirty = true;
   /**
    * Database area cached lazily by isHidden; setHidingData and copy-mode filtering drop it.
    */
   private CellRange2 hiddenArea;
   private final Anchor anchor;
   private int headerRow;
   private final AutoFilter.Array filters =
      new AutoFilter.Array();
   /**
    * Hiding state set by advanced filtering; isHidingData consults it only when no AutoFilters
    * exist.
    */
   private boolean hidingData = false;
   private transient API api;

   /**
    * sheet must be assigned before the Anchor is built, because the Anchor constructor reads it.
    */
   protected AutoFilterManager( AutoFilterManager source,
      CopyContext copyContext )
   {
      super( source, copyContext );
      sheet = (DrawingContext)CopyUtil.getDstCopy(
         source.sheet, copyContext );
      anchor = new Anchor();
   }

   public AutoFilterManager( DrawingContext book )
   {
      this.sheet = book;
      anchor = new Anchor();
   }

   @Override
   public ContextInstance sharedNewInstance( CopyContext copyContext )
   {
      return new AutoFilterManager( this, copyContext );
   }

   @Override
   public void sharedCopy( CopyTarget t, CopyContext copyContext )
   {
      AutoFilterManager src = (AutoFilterManager)t;
      cachedRange.copy( src.cachedRange );
      anchor.copy( src.anchor, copyContext );
      filters.copy( src.filters, copyContext );
      hidingData = src.hidingData;
      evaluateOnly = src.evaluateOnly;
      unique = src.unique;
      hiddenArea = (CellRange2)CopyUtil.clone(
         src.hiddenArea, copyContext );
      rangeDirty = src.rangeDirty;
      headerRow = src.headerRow;
      super.sharedCopy( t, copyContext );
            // The transient contexts and references are dropped, so the copy builds its own lazily
            // instead of sharing the source's.
            cloneFilter = null;
            filterContext = null;
            filterCopy = null;
            databaseRef = null;
            criteriaRef = null;
   }

   protected final DrawingContext getSheet()
   {
      return sheet;
   }

   protected final Workbook getBookData()
   {
      return sheet.m_book;
   }

   /**
    * In-place filtering uses the lazily created CloneFilter, whose remove-marked-rows flag is
    * reapplied on every call; otherwise a single FilterContext is reused.
    */
   protected FilterContext getFilterContext( boolean useClone, boolean removeMarkedRows )
   {
      FilterContext filter;
      if( useClone )
      {
         if( cloneFilter == null )
         {
            cloneFilter = new CloneFilter();
         }
         filter = cloneFilter;
         cloneFilter.setRemoveMarkedRows( removeMarkedRows );
      }
      else
      {
         if( filterContext == null )
         {
            filterContext = new FilterContext( true );
         }
         filter = filterContext;
      }
      return filter;
   }

   /**
    * References stored by extract take precedence over the sheet's database and criteria regions,
    * while the extract region always comes from the sheet. After evaluation, an in-place pass
    * records whether any data was hidden; a copy pass leaves rows visible and only drops the
    * cached hidden area.
    */
   private void applyFilter( boolean evaluateOnly, boolean unique )
      throws XmlParseException
   {
      this.evaluateOnly = evaluateOnly;
      this.unique = unique;
      FilterContext filter = getFilterContext( evaluateOnly, true );
      if( databaseRef == null )
      {
         filter.setDatabase( sheet, getDatabaseText() );
      }
      else
      {
         databaseRef.getRange( tempRange );
         filter.setDatabase(
            databaseRef.get3dSheet(), tempRange.toString() );
      }
      if( criteriaRef == null )
      {
         filter.setCriteria( sheet, getCriteriaText() );
      }
      else
      {
         criteriaRef.getRange( tempRange );
         filter.setCriteria(
            criteriaRef.get3dSheet(), tempRange.toString() );
      }
      filter.setExtract( sheet, getExtractText() );
      filter.extract( filter.getFilterInfo( false, unique ) );
      if( evaluateOnly )
      {
         setHidingData( filter.dataWasExtracted() );
      }
      else
      {
         hiddenArea = null;
      }
   }

   public void extract( FormulaRef database,
      FormulaRef criteria, FormulaRef extract,
         boolean evaluateOnly, boolean unique )
      throws SheetErrorTypes, XmlParseException
   {
      // Any running autofilter is torn down first, because advanced filtering replaces it.
      stopAutoFilter();
      if( evaluateOnly )
      {
         // In-place filtering can only hide rows of this sheet's own database.
         if( sheet != database.get3dSheet() )
         {
            throw new SheetErrorTypes();
         }
      }
      databaseRef = database;
      criteriaRef = criteria;
      // This is the same defined-name id that defineDatabase uses; the criteria name is set only
      // when the criteria lie on this sheet.
      database.get3dSheet().setDefinedNameForFilter(
         13, database );
      if( sheet == criteria.get3dSheet() )
      {
         criteria.get3dSheet().setDefinedNameForFilter(
            5, criteria );
      }
      if( !evaluateOnly )
      {
         RegionRef ref = new RegionRef();
         // The extract formula is evaluated to a region, and its first area supplies the header
         // row and width that are checked below.
         getBookData().m_cache.getCalcEngine().evaluate(
            extract, sheet, 0, 0, false ).getRegion( ref );
         if( ref.m_sheet != sheet )
         {
            throw new XmlParseException( "You can only copy filtered data to the active sheet." );
         }
         DrawingContext extractBookData = ref.m_sheet;
         RegionRef testRef = new RegionRef();
         database.get3dSheet().getDatabaseRegion( testRef );
         DrawingContext testBookData = testRef.m_sheet;
         CellRange2 databaseArea = testRef.getArea( 0 );
         int dbRow1 = databaseArea.getRow1();
         int dbCol1 = databaseArea.getCol1();
         int dbCol2 = databaseArea.getCol2();
         CellRange2 extractArea = ref.getArea( 0 );
         int row1 = extractArea.getRow1();
         int row2 = extractArea.getRow2();
         int col1 = extractArea.getCol1();
         int col2 = extractArea.getCol2();
         int extractWidth = col2 + 1 - col1;
         boolean isValidFields = true;
         int actualCol = col1;
         // Pairs extract header cells, starting at col1, with database header cells, starting at
         // dbCol1. After the first extract header that equals its database counterpart, every
         // later one must be non-empty and match as well, or the extract range is rejected.
         for( int col = dbCol1; actualCol <= col2; ++col, ++actualCol )
         {
            Cell extractCell = extractBookData.getCell( row1, actualCol );
            if( !isValidFields )
            {
               if( extractCell == null
                  || extractCell.isEmpty()
                     || !extractCell.equals(
                        testBookData.getCell( dbRow1, col ) ) )
               {
                  throw new XmlParseException( "The extract range has a missing or illegal field name." );
               }
            }
            if( extractCell != null
               && testBookData.getCell( dbRow1, col ) != null
               && extractCell.equals( testBookData.getCell( dbRow1, col ) ) )
            {
               isValidFields = false;
            }
         }
         // When no header matched, a one-row extract range wider than one cell must be exactly as
         // wide as the database. Example: database columns 2–5 (width 4) with extract columns
         // 10–12 (width 3) throws.
         if( isValidFields && !extractArea.isSingleCell()
            && row1 == row2 && extractWidth != 1 + dbCol2 - dbCol1 )
         {
            throw new XmlParseException( "The extract range has a missing or illegal field name." );
         }
         // The extract name is registered only after validation passes, so a rejected range
         // defines no name.
         sheet.setDefinedNameForFilter(
            3, extract );
      }
      applyFilter( evaluateOnly, unique );
   }

   public int getAutoFilterCount()
   {
      return filters.getSize();
   }

   public final AutoFilter getAutoFilter( int index )
   {
      return filters.get( index );
   }

   protected int indexOfFilter( AutoFilter filter )
   {
      return filters.find( filter );
   }

   /**
    * Runs every active filter except the given one through the shared FilterCopy, each against its
    * own range, both criteria, its source column and its and/or flag, so the result reflects all
    * the other filters. A filter that fails to parse is skipped and does not abort the pass.
    */
   protected FilterCopy filterExcept( int filterToExcludeIndex )
   {
      FilterCopy filter = getFilterCopy();
      filter.reset();
      int count = getAutoFilterCount();
      for( int n = 0; n < count; ++n )
      {
         if( n != filterToExcludeIndex )
         {
            AutoFilter autoFilter = getAutoFilter( n );
            if( !autoFilter.isShowAll() )
            {
               try
               {
                  autoFilter.getRange( tempRange );
                  filter.setDatabase(
                     sheet, tempRange.toString() );
                  filter.extract(
                     filter.getFilterInfo(
                        autoFilter.getFirstCriterion().info,
                        autoFilter.getSecondCriterion().info,
                        autoFilter.getRecord().getSourceCol(),
                        autoFilter.isAnd() ) );
               }
               catch( XmlParseException e )
               {
                  continue;
               }
            }
         }
      }
      return filter;
   }

   private FilterCopy getFilterCopy()
   {
      if( filterCopy == null )
      {
         filterCopy = new FilterCopy();
      }
      return filterCopy;
   }

   /**
    * Searches from the last filter down and returns null when no filter owns the view's combo box.
    */
   public ComboListener getComboBoxListener(
      ControlHost.View view )
   {
      AutoFilterComboListener listener = null;
      for( int n = getAutoFilterCount()-1; n >= 0; --n )
      {
         AutoFilter autoFilter = getAutoFilter( n );
         if( autoFilter.getComboBox() == view.m_comboBox )
         {
            listener = new AutoFilterComboListener(
               autoFilter, view );
            break;
         }
      }
      return listener;
   }

   /**
    * Each of these text helpers returns the first area of its region as text, or null when the
    * region is empty, using the shared tempRegion.
    */
   private String getCriteriaText()
   {
      String text = null;
      sheet.getCriteriaRegion( tempRegion );
      if( tempRegion.getAreaCount() > 0 )
      {
         text = tempRegion.getArea( 0 ).toString();
      }
      return text;
   }

   private String getDatabaseText()
   {
      String text = null;
      sheet.getDatabaseRegion( tempRegion );
      if( tempRegion.getAreaCount() > 0 )
      {
         text = tempRegion.getArea( 0 ).toString();
      }
      return text;
   }

   private String getExtractText()
   {
      String text = null;
      sheet.getExtractRegion(
         tempRegion );
      if( tempRegion.getAreaCount() > 0 )
      {
         text = tempRegion.getArea( 0 ).toString();
      }
      return text;
   }

   /**
    * The first call after invalidation grows the given range around headerRow and caches it. Later
    * calls ignore the input and overwrite it with the cache until invalidateFilters sets
    * rangeDirty again.
    */
   protected void initRange(
      CellRange2 testRange )
   {
      if( rangeDirty )
      {
         sheet.growRange(
            testRange, headerRow );
         cachedRange.copy( testRange );
         rangeDirty = false;
      }
      else
      {
         testRange.copy( cachedRange );
      }
   }

   protected CellRange2 getDatabaseArea()
   {
      CellRange2 area = null;
      sheet.getDatabaseRegion( tempRegion );
      if( tempRegion.getAreaCount() > 0 )
      {
         area = tempRegion.getArea( 0 );
      }
      return area;
   }

   /**
    * Resets every filter and forces the next initRange to grow the range again.
    */
   protected void invalidateFilters()
   {
      int count = getAutoFilterCount();
      if( count > 0 )
      {
         for( int n = 0; n < count; ++n )
         {
            getAutoFilter( n ).reset();
         }
      }
      rangeDirty = true;
   }

   /**
    * The header row never counts as hidden. Example: with a database area of rows 5–20 and
    * filtering active, rows 6–20 report hidden and row 5 does not.
    */
   public boolean isHidden( int row )
   {
      boolean hidden = false;
      if( isHidingData() )
      {
         if( hiddenArea == null )
         {
            sheet.getDatabaseRegion( tempRegion );
            if( tempRegion.getAreaCount() > 0 )
            {
               hiddenArea =
                  tempRegion.getArea( 0 );
            }
         }
         hidden = hiddenArea != null
            && row >= hiddenArea.getRow1() + 1
            && row <= hiddenArea.getRow2();
      }
      return hidden;
   }

   /**
    * When any AutoFilters exist, the stored flag is overridden: the result is true only if some
    * filter is not showing all. Without filters, it returns the flag set by setHidingData.
    */
   public boolean isHidingData()
   {
      boolean hidingData = this.hidingData;
      int count = getAutoFilterCount();
      if( count > 0 )
      {
         for( int n = 0; n < count; ++n )
         {
            hidingData = !getAutoFilter( n ).isShowAll();
            if( hidingData )
            {
               break;
            }
         }
      }
      return hidingData;
   }

   /**
    * The record starts with the target filter's index, so the filters must already exist, normally
    * through createAutoFilters, before reading.
    */
   public void read(
      DataInput input ) throws Exception
   {
      getAutoFilter( input.getShort() ).read( input );
   }

   /**
    * Appends to the existing filters without clearing them.
    */
   public void createAutoFilters( int count )
   {
      for( int n = 0; n < count; ++n )
      {
         filters.add( new AutoFilter( this ) );
      }
   }

   protected void removeFilters() throws XmlParseException
   {
      // Filters are updated before the array is emptied.
      updateFilters( false );
      filters.clear();
   }

   /**
    * The anchor spans only the header row of the grown database range. Example: database rows
    * 3–40, columns 1–4 give an anchor of row 3, columns 1–4. Nothing happens without filters or
    * without a database area.
    */
   private void insertAnchor()
   {
      if( getAutoFilterCount() > 0 )
      {
         CellRange2 area = getDatabaseArea();
         if( area != null )
         {
            tempRange.copy( area );
            initRange( tempRange );
            tempRange.setRow2( tempRange.getRow1() );
            anchor.init( tempRange );
            anchor.insertAnchor( sheet, false );
         }
      }
   }

   /**
    * Filter n goes to column col + n, so the filters always occupy consecutive columns.
    */
   private void positionFilters( int row, int col )
   {
      int count = getAutoFilterCount();
      for( int n = 0; n < count; ++n )
      {
         AutoFilter autoFilter = getAutoFilter( n );
         autoFilter.setPosition( row, col + n );
      }
   }

   private void updateFilters( boolean testOnly )
      throws XmlParseException
   {
      int count = getAutoFilterCount();
      for( int n = 0; n < count; ++n )
      {
         getAutoFilter( n ).update( testOnly );
      }
   }

   /**
    * Dropping hiddenArea makes isHidden read the database region again on its next call.
    */
   public void setHidingData( boolean hidingData )
   {
      this.hidingData = hidingData;
      hiddenArea = null;
   }

   protected void showAllRows() throws XmlParseException
   {
      showAll( false );
   }

   /**
    * Unhides every row of the database area, header included. With restoreCriteria, each filter's
    * combo box is set back to entry 1 and its criteria are cleared, followed by another unhide
    * pass.
    */
   public void showAll( boolean restoreCriteria )
      throws XmlParseException
   {
      sheet.getDatabaseRegion(
         tempRegion );
      setHidingData( false );
      if( tempRegion.getAreaCount() > 0 )
      {
         CellRange2 area = tempRegion.getArea( 0 );
         final int row1 = area.getRow1();
         final int row2 = area.getRow2();
         sheet.setRowHiddenDirect(
            row1, row2, false );
      }
      if( restoreCriteria )
      {
         int count = getAutoFilterCount();
         for( int n = 0; n < count; ++n )
         {
            AutoFilter autoFilter = getAutoFilter( n );
            autoFilter.getComboBoxModel().setSelection(
               1, false );
            autoFilter.clearCriteria();
            showAll( false );
         }
      }
   }

   /**
    * Rows are unhidden before the new range is set up. One filter is created per column, so
    * columns 2–6 give 5 filters. The anchor is inserted after the filters exist, because
    * insertAnchor does nothing while there are none.
    */
   public void startAutoFilter( CellRange2 testRange )
      throws XmlParseException
   {
      showAllRows();
      defineDatabase( testRange );
      headerRow = testRange.getRow1();
      int col1 = testRange.getCol1();
      int col2 = testRange.getCol2();
      createAutoFilters( 1 + col2 - col1 );
      insertAnchor();
      isInverted( testRange.getRow1(), testRange.getCol1(),
         testRange.getRow1(), testRange.getCol2() );
      sheet.invalidateAll(
         false, false );
   }

   public void initDataRange()
   {
      CellRange2 area = getDatabaseArea();
      if( area != null )
      {
         tempRange.copy( area );
         initRange( tempRange );
      }
   }

   private boolean isInverted(  int row1, int col1,
      int row2, int col2 )
   {
      if( col1 <= col2 )
      {
         return false;
      }
      return true;
   }
   
   public void stopAutoFilter() throws XmlParseException
   {
      restoreFilters( true );
   }

   /**
    * Does nothing when there are no filters. anchorDeleted passes false because its anchor is
    * already being removed.
    */
   protected void restoreFilters( boolean deleteAnchor )
      throws XmlParseException
   {
      if( getAutoFilterCount() > 0 )
      {
         removeFilters();
         showAll( true );
         invalidateFilters();
         if( deleteAnchor )
         {
            anchor.deleteAnchor( sheet, false );
         }
      }
   }

   /**
    * The defined name is rewritten only when the database area is missing or differs from the
    * given area.
    */
   protected void defineDatabase( CellRange2 area )
      throws XmlParseException
   {
      CellRange2 databaseArea = getDatabaseArea();
      if( databaseArea == null || !databaseArea.equals( area ) )
      {
         BiffString formula = new BiffString();
         CellRefs.formatArea(
            sheet,
            area.getRow1(),
            area.getCol1(),
            area.getRow2(),
            area.getCol2(),
            true, true, true, true, false, formula );
         sheet.setDefinedNameForFilter(
            13, formula.toString() );
      }
   }

   /**
    * Runs on the thread pool under the sheet lock. pendingUpdate is cleared only after
    * rebuildFilters succeeds, so a failed rebuild stays pending. updateQueued is cleared in every
    * case, so the next request can queue again.
    */
   public void run()
   {
      sheet.getLock();
      try
      {
         if( pendingUpdate )
         {
            rebuildFilters();
            pendingUpdate = false;
         }
      }
      catch( XmlParseException e )
      {
         // the lock is released once, below
      }
      updateQueued = false;
      sheet.releaseLock();
   }
   
   /**
    * Without a thread pool nothing is queued, and pendingUpdate stays set.
    */
   private void scheduleUpdate()
   {
      if( !updateQueued )
      {
         ThreadPool threadPool =
            sheet.getBook().getGroup().getThreadPool();
         if( threadPool != null )
         {
            synchronized( this )
            {
               updateQueued = true;
            }
            threadPool.invokeLater( this );
         }
      }
   }
   
   private void requestUpdate()
   {
      pendingUpdate = true;
      scheduleUpdate();
   }

   /**
    * After updating the filters and recording each one's column as its source column, finds the
    * first gap between consecutive filter columns and inserts that many empty filters there. It
    * then lays all filters out consecutively from the anchor's first column. Example: columns 2,
    * 3, 6, 7 give a gap of 2 at index 2, so two filters are inserted at indexes 2 and 3. Only the
    * first gap is filled per rebuild.
    */
   private void rebuildFilters() throws XmlParseException
   {
      updateFilters( true );
      int prevCol = 0;
      int spaceIndex = -1;
      int gap = 0;
      int count = getAutoFilterCount();
      for( int n = 0; n < count; ++n )
      {
         AutoFilter autoFilter = getAutoFilter( n );
         int col = autoFilter.getColumn();
         autoFilter.getRecord().setSourceCol( col );
         if( n > 0 )
         {
            if( gap == 0 )
            {
               gap = col - prevCol - 1;
               if( gap > 0 )
               {
                  spaceIndex = n;
               }
            }
         }
         prevCol = col;
      }
      for( int n = 0; n < gap; n++ )
      {
         AutoFilter filter = new AutoFilter( this );
         filters.insert( filter, spaceIndex+n );
      }
      positionFilters( headerRow, anchor.getCol1() );
      invalidateFilters();
   }
   
   /**
    * Writes nothing when there are no filters. Otherwise it writes a header record holding the
    * filter count, then each filter together with its index, which read expects to lead each
    * filter record.
    */
   public void write( DataOutput output ) throws Exception
   {
      int count = getAutoFilterCount();
      if( count > 0 )
      {
         output.start( 157 );
         output.putShort( (short)count );
         output.write();
         for( int n = 0; n < count; ++n )
         {
            getAutoFilter( n ).write( output, n );
         }
      }
   }
   
   public void recalc()
   {
      invalidateFilters();
   }
   
   /**
    * Tracks the header row: changes to the anchor queue a rebuild, and deleting it restores the
    * sheet.
    */
   public class Anchor extends AnchorBase
   {
      Anchor()
      {
         super( AutoFilterManager.this.sheet, 0, 0, 0, 0,
            eAutoFilter, 124 );
      }

      @Override
      public AnchorInterface getClonedAnchor(
         CopyContext copyContext )
      {
         // Undo keeps this same anchor; any other copy uses the anchor of the destination sheet's
         // filter manager.
         if( copyContext.isUndo() )
         {
            return this;
         }
         return ((SheetCopyContext)copyContext).getDstSheet()
            .getDataFilter().anchor;
      }

      @Override
      protected void anchorChanged()
      {
         AutoFilterManager.this.headerRow = getRow1();
         // headerRow is updated first so that the queued rebuild positions the filters on the
         // anchor's new row.
         AutoFilterManager.this.requestUpdate();
      }

      @Override
      protected void anchorDeleted()
      {
         try
         {
            restoreFilters( false );
         }
         catch( XmlParseException e )
         {
         }
      }

      @Override
      public boolean diesWithCells( short type )
      {
         // Dies with cells only when the base class agrees and bit 4 is set in type.
         return super.diesWithCells( type ) && ((type & 4) != 0);
      }
   }
   
   public FilterAPI getAPI()
   {
      if( api == null )
      {
         api = new API();
      }
      return api;
   }

   public CellRange2 getAutoFilterRef()
   {
      return getDatabaseArea();
   }
   
   /**
    * Every method brackets its work with the sheet lock.
    */
   protected class API extends ApiBase
      implements FilterAPI
   {
      public final void getLock()
      {
         AutoFilterManager.this.sheet.getLock();
      }

      public final void releaseLock()
      {
         AutoFilterManager.this.sheet.releaseLock();
      }

      public int getNumFilters()
      {
         getLock();
         int count = AutoFilterManager.this.getAutoFilterCount();
         releaseLock();
         return count;
      }

      public FilterItemAPI getFilter( int index )
         throws FilterIndexException
      {
         getLock();
         if( index < 0 || index >= AutoFilterManager.this.getAutoFilterCount() )
         {
            // The lock is released before throwing, so an out-of-range index leaves the sheet
            // unlocked.
            releaseLock();
            throw new FilterIndexException();
         }
         FilterItemAPI filter = AutoFilterManager.this
            .getAutoFilter( index ).getAPI();
         releaseLock();
         return filter;
      }

      public CellRange getRange()
      {
         getLock();
            AutoFilterManager.this.initRange(
               AutoFilterManager.this.tempRange );
            // The range is copied into a new CellRange, so callers never hold the shared
            // tempRange.
            CellRange autoFilterRange = new CellRange(
               AutoFilterManager.this.tempRange );
         releaseLock();
         return autoFilterRange;
      }

      public void stop() throws XmlParseException
      {
         getLock();
         try
         {
            AutoFilterManager.this.stopAutoFilter();
         }
         finally
         {
            // Releasing in finally keeps the lock balanced when stopping throws.
            releaseLock();
         }
      }
   }
}
