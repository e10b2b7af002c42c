package app.sheet;

import app.collation.AdapterSupport;
import app.collation.BiffString;
import app.collation.BookNameComparator;
import app.collation.CharTable;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyStrategy;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.DateFormatSpec;
import app.collation.DateTimeHelper;
import app.collation.EngineContext;
import app.collation.ErrorCode;
import app.collation.ImportContext;
import app.collation.LazyObjectHolder;
import app.collation.LocaleDefaults;
import app.collation.LocaleFormatSpec;
import app.collation.ObjectArray;
import app.collation.ObjectList;
import app.collation.PoolObject;
import app.collation.StringParser;
import app.collation.TextConverter;
import app.collation.ValueFormat;
import app.collation.WrappedException;
import app.collation.WrapperException;
import app.collation.XmlParseException;
import app.drawing.Font;
import app.drawing.Palette;
import app.drawing.ScreenPreferences;
import app.drawing.TextLayout;
import app.io.ByteArrayStream;
import app.io.FileLocation;
import app.io.InputStreamSource;
import app.io.OleStream;
import app.io.OutputStreamSink;
import app.io.RandomAccessSource;
import app.io.SeekableInput;
import app.io.StreamReader;
import app.model.CopyableLockMember;
import app.ole.CompoundDocs;
import app.pivot.PivotCache;
import app.pivot.PivotCacheManager;
import app.pivot.PivotGroup;
import app.shapes.DrawingGroup;
import app.shapes.DrawingGroupClient;
import app.shapes.DrawingImpl;
import app.shapes.UndoContext;
import app.shapes.UndoableObject;
import document.CustomDocumentProperties;
import document.DocumentProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Properties;
import java.util.Vector;

import static app.collation.ErrorThrower.throwBadArgument;
import static app.collation.ErrorThrower.throwSXException;
import static app.sheet.PathUtils.isPathSeparator;

public class Workbook extends CopyableLockMember implements BookHandle, SupplementaryMarker, Runnable
{
	// Index codes of the built in value formats
	static final short[] FORMAT_CODES =
		{0x00, 0x01, 0x101, 0x201, 0x301, 0x401, 0x501, 0x601,
		 0x701, 0x02, 0x102, 0x202, 0x302, 0x05, 0x105, 0x07,
		 0x06, 0x106, 0x03, 0x103, 0x203, 0x303, 0x04, 0x104,
		 0x204, 0x304, 0x404};

	// Style bits of the default fonts: 2 is bold, 1 is italic
	static final byte[] FONT_FLAGS = {0, 2, 1, 3, 2};

	BookListener[] bookListeners = new BookListener[2];
	int bookListenerCount;

	// Listener of the headless view
	private final BookListener listenerAdapter = new BookListener.Adapter()
	{
		@Override
		public short validationFailed(NamedSheet zs, int nRow, int nCol, short nAction, BiffString str1, BiffString str2)
		{
			return 0;
		}
	};

	// A permanently open but headless book view, whose attributes are used
	//   as default when new views are opened.
	final BookViewInfo headlessViewInfo = new BookViewInfo(this, listenerAdapter);

	private boolean tabbedTextMode = false;
	public RelatedBooks m_relatedBooks;
	public BookCache m_cache;
	EngineContext group;
	public boolean m_bForceRecalc;
	boolean savedForceRecalc;
	public final boolean m_bNeverRecalc;
	boolean loading;
	int modifiedCount;
	short groupUsers;
	WorkbookFileInfo readResults;
	AutoFiller autoFiller;

	boolean initialized = false;

	private int elementIds = 0;

	private final GroupClientImpl groupClient = new GroupClientImpl();

	private final BookSaveContext document;

	// Array of the view info constructs on this book
	private final BookViewInfoArray viewInfos = new BookViewInfoArray();

	private Palette palette;
	public final ObjectArray m_fonts = new ObjectArray(Font.class, 255);
	public final ObjectArray m_valFormats = new ObjectArray(ValueFormat.class, 511);
	public final ObjectArray m_validationRules = new ObjectArray(FormulaCompiler.class, 4094);
	public StyleList m_formats;
	final DefinedNameArray definedNames = new DefinedNameArray(0x3fff);
	private DrawingContext.Array sheets = new DrawingContext.Array();
	private FileLocation workingFile = null;
	/**
	 * Created only on first use, which broadcasts invalidate(16384). hasDrawingGroup and its
	 * siblings never create it.
	 */
	private final LazyObjectHolder drawingGroupHolder = new LazyObjectHolder()
			{ @Override protected PoolObject createObject() { DrawingGroup dg = new DrawingGroup(Workbook.this.groupClient); Workbook.this.invalidate(16384); return dg; }};
	private final LazyObjectHolder hfGroupHolder = new LazyObjectHolder()
			{ @Override protected PoolObject createObject() { DrawingGroup dg = new DrawingGroup(Workbook.this.groupClient); Workbook.this.invalidate(16384); return dg; }};
	private final LazyObjectHolder pivotGroupHolder = new LazyObjectHolder()
			{ @Override protected PoolObject createObject() { PivotCacheManager rf = new PivotCacheManager(Workbook.this); Workbook.this.invalidate(16384); return rf; }};
	final ObjectArray cacheSheets = new ObjectArray(DrawingContext.CacheSheet.class);

	boolean protectedFlag;
	int protectionFlags;
	short protectionPassword;
	String bookName;
	String codeName;
	FileLocation excelTemplate;
	public double m_nMaxChange;
	boolean autoRecalcOn;
	public boolean m_bPrecisionAsDisplayed;
	boolean recalcPending;
	public boolean m_bIteration;
	boolean gcPending;
	boolean colWidthInTwips;
	public int m_nMaxIterations;

	boolean loadedOnce;
	boolean hasStyles;
	boolean hasTheme;
	boolean hasCustomViews;
	boolean hasPrintSettings;
	boolean hasExternalLinks;
	boolean hasVbaProject;
	boolean hasPivots;
	boolean hasProtectedRanges;

	Workbook pendingTransaction;
	Vector formulaHolders;
	int cachedCharWidth = -1;
	private String hyperlinkBase = null;
	private short supBooksState = 1;
	int suspendCount = 0;

	public BaseReader.ZipArchiveItem vbaProject_bin;
	public String connections_xml;
	public String xmlMaps_xml;

	private String themeContent;
	private String customWorkbookViews;

	public char CSVSeparator = '\0';

	private ArrayList preserveRelTargets;

	private FileVersion fileVersion;
	private CalcPr calcPr;

	public boolean m_bHadVbaModuleDeleted;

	public boolean m_bInlineCellTextMode = false;

	public boolean m_bDocPropParsing = false;

	private DocumentProperties builtInDocumentProperties;
	private CustomDocumentProperties customDocumentProperties;
	private ArrayList tableNamesList;

	public class FileVersion
	{
		public String BuildVersion;
		public String CodeName;
		public String LastEdited;
		public String LowestEdited;

		public FileVersion()
		{
			BuildVersion = "4506";
			LastEdited = "4";
			LowestEdited = "4";
		}
	}

	/*
	 * The Document instance of this workbook.
	 */
	public BookSaveContext getDocument() { return this.document; }

	public class CalcPr
	{
		public int calcId;
		public boolean iterate;
		public int iterateCount;
		public double iterateDelta;
		public boolean concurrentCalc;
		public boolean calcOnSave ;

		public CalcPr()
		{
			calcId = 114210;
			iterate = false;
			iterateCount = 100;
			iterateDelta = .001;
			concurrentCalc = true;
			calcOnSave = true;
		}
	}

	public Workbook()
	{
		this(null, false);
	}

	/**
	 * Constructor whose only parameter is an EngineContext.
	 *
	 * @param dcParam A EngineContext instance
	 */
	public Workbook(EngineContext dcParam )
	{
		this(dcParam, false);
	}

	/**
	 * Constructor taking an EngineContext and a never recalc flag.
	 *
	 * @param dcParam A EngineContext instance
	 */
	public Workbook(EngineContext dcParam, boolean neverRecalc )
	{
		this(null, dcParam, neverRecalc);
	}

	/**
	 * Constructor with an optional shared document.
	 *
	 * @param dcParam A EngineContext instance
	 */
	Workbook(BookSaveContext documentParam, EngineContext dcParam, boolean neverRecalcParam)
	{
		LocaleDefaults.setDefaultLocaleInfoFactory();

		m_bNeverRecalc = neverRecalcParam;
		bookName = "Workbook";
		m_formats = new StyleList(this);
		readResults = new WorkbookFileInfo(this);

		// getCalcEngine goes through m_cache, so the group must be joined first.
		joinGroup(dcParam);
		m_relatedBooks = getCalcEngine().getRelatedBooks(this);

		// either the given document or a new one for this book
		this.document = (documentParam != null) ? documentParam : new BookSaveContext(this);
	}

	@Override
	protected ContextInstance newInstanceBase(CopyContext si)
	{
		// The new book shares the group and is never recalculated when made for an undo save.
		return new Workbook(group, si.isUndoSave());
	}

	/**
	* Copy a Workbook model object into this one.
	* @param ni The <CODE>Workbook</CODE> to copy into this instance.
	*/
	public void copyAll(BookHandle ni) throws XmlParseException
	{
		copy((Workbook)ni);
	}

	/**
	* Create a database from the calc engine.
	*/
	public DatabaseHandle createDatabase()
	{
		return getCalcEngine().createDatabase();
	}

	/**
	* Delete a defined name by name.
	* @param sDn The defined name to delete.
	* @throws XmlParseException Thrown if the defined name does not exist.
	*/
	public void deleteDefinedName(String sDn) throws XmlParseException
	{
		// The text may carry a sheet prefix; a missing name fails with error 33.
		int nDn = findDefinedNameIndex(sDn);
		if (nDn == -1)
		{
			throwSXException((short)33);
		}
		deleteDefinedName(nDn);
	}

	/**
	* Delete one or more sheets.
	* @param nFirstSheet The first sheet to delete.
	* @param nNumSheets The number of sheets to delete.
	*/
	public void deleteSheets(int nFirstSheet, int nNumSheets) throws XmlParseException
	{
		// The range must lie within indices 0 to 32767 and leave at least one sheet. Example: with
		// 3 sheets, deleting 2 from index 1 passes, but deleting 3 from index 0 does not.
		int nEndIndex = nFirstSheet + nNumSheets - 1;
		if (nFirstSheet < 0 || nEndIndex > 32767 || nEndIndex >= getSheetCount() || nNumSheets < 1 || getSheetCount() - nNumSheets < 1)
		{
			throwBadArgument();
		}

		// At least one visible sheet must remain
		boolean bVisible = false;
		// Looks for a visible sheet (hidden state 0) outside the range, first before it and then
		// after it. The second loop stops at once when one was already found.
		for (int j = 0; j < nFirstSheet; j++)
		{
			if ((bVisible = sheets.get(j).getHiddenState() == 0))
			{
				break;
			}
		}
		int nEnd = nFirstSheet + nNumSheets;
		for (int j = nEnd; j < getSheetCount(); j++)
		{
			if (bVisible)
			{
				break;
			}
			if ((bVisible = sheets.get(j).getHiddenState() == 0))
			{
				break;
			}
		}
		if (!bVisible)
		{
			throw new XmlParseException((short)55);
		}

		// Pivot ranges are shut down and drawings removed while the sheets are still in the array
		// and still carry their old numbers.
		for (int k = nFirstSheet; k <= nEndIndex; k++)
		{
			DrawingContext zk = sheets.get(k);
			int nPivots = zk.getPivotRangeCount();
			for (int i = 0; i < nPivots; i++)
			{
				zk.getPivotRangeImpl(i).die(true);
			}
		}

		for (int k = nFirstSheet; k <= nEndIndex; k++)
			sheets.get(k).deleteDrawing();

		// The calc engine is brought up to date before the array changes. fixupSheets below then
		// gets the removed range with a negative count.
		CalcEngine calcEngine = getCalcEngine();
		calcEngine.checkEverything();
		sheets.delete(nFirstSheet, nNumSheets);
		super.shrink();

		// clean up defined names which point to deleted sheets.
		for (int j = getDefinedNameCount(); --j >= 0;)
		{
			// The loop walks backwards because definedNames.delete shifts later entries down. find
			// is negative for a name whose sheet is no longer in the array.
			DefinedName nm = getDefinedName(j);
			DrawingContext zs = nm.m_sheet;

			if (zs != null && find(zs) < 0)
			{
				// A global name of the same name exists: drop the local one,
				// else keep the name without its sheet
				if (findDefinedName(nm.getName(), null) != null)
				{
					definedNames.delete(j, 1);
					getCalcEngine().fixupRefsTo(nm);
				}
				else
				{
					nm.clearFormula();
					nm.m_sheet = null;
				}
			}
		}

		updateBookViewInfos();
		calcEngine.fixupSheets(this, nFirstSheet, nEndIndex, -nNumSheets);
		// notifyAppend renumbers sheetIndex on every sheet before broadcasting.
		notifyAppend(256);
		scheduleGc();
	}

	/**
	 * sheetList is sorted in place, so the caller's array is reordered. Sheets are deleted from
	 * the highest number down, so the numbers still to be used stay valid.
	 */
	private void deleteSheetList(DrawingContext[] sheetList) throws SheetErrorTypes
	{
		DrawingContext[] sheets = sheetList;
		CopyUtil.sort(sheets, CellRefs.getSheetIndexComparator());

		// Count the visible sheets that would remain
		int sp = getSheetCount();
		// sp ends as the number of visible sheets left: all sheets, minus hidden ones, minus
		// visible ones in the list. Example: 4 sheets, one hidden, deleting 2 visible ones leaves
		// 1, which is allowed.
		for (int j = getSheetCount(); j > 0; j--)
		{
			DrawingContext zk = getSheetImpl(j - 1);
			if (zk.getHiddenState() != 0)
			{
				sp--;
			}
		}
		for (int j = sheetList.length; j > 0; j--)
		{
			if (sheetList[j - 1].getHiddenState() == 0)
			{
				sp--;
			}
		}
		if (sp <= 0)
		{
			throw new SheetErrorTypes(SheetErrorTypes.eCannotDeleteLastSheet);
		}

		try
		{
			for (int i = sheets.length; i > 0; i--)
			{
				deleteSheets(sheets[i - 1].getSheetNumber(), 1);
			}
		}
		catch (XmlParseException pf)
		{
			throw new WrappedException(pf);
		}
	}

	/**
	* Delete selected sheets.
	* @param az select sheet list of a BookViewInfo.
	*/
	public void deleteSheet(DuplicateNameException az) throws SheetErrorTypes, ErrorCode, ProtectionException
	{
		BookViewInfo hz = BookViewInfo.fromAPI(az);
		if (hz.getBook() != this)
		{
			throwBadArgument();
		}

		// Integer.MIN_VALUE is the top protection bit, set by init. While the book is protected
		// with that bit, this call is refused.
		checkProhibited(Integer.MIN_VALUE);
		DrawingContext[] zks = new DrawingContext[hz.getSelectedSheetCount()];
		int count = 0;
		for (int j = 0; j < getSheetCount(); j++)
		{
			if (hz.getSheetViewInfo(j).isSelected())
			{
				zks[count++] = getSheetImpl(j);
			}
		}
		deleteSheetList(zks);
	}

	/**
	* Delete a sheet group.
	* @param me sheet group to delete.
	*/
	public void deleteSheet(SheetGroupHandle me) throws SheetErrorTypes, ErrorCode, ProtectionException
	{
		SheetGroup ye = SheetGroup.fromAPI(me);
		// The group must be non-empty and from this book; only its first sheet is checked.
		if (ye.getSheetCount() == 0 || ye.getSheet(0).m_book != this)
		{
			throwBadArgument();
		}

		checkProhibited(Integer.MIN_VALUE);
		deleteSheetList(ye.getSheets());
	}

	/**
	* Move a sheet group.
	* @param nToPos zero based position, where sheets will be moved to.
	* @param me sheets to move.
	*/
	public void moveSheet(int nToPos, SheetGroupHandle me) throws ErrorCode
	{
		SheetGroup ye = SheetGroup.fromAPI(me);
		if (ye.getSheetCount() == 0 || ye.getSheet(0).m_book != this)
		{
			throwBadArgument();
		}

		DrawingContext[] zks = new DrawingContext[ye.getSheetCount()];
		for (int j = 0; j < ye.getSheetCount(); j++)
		{
			zks[j] = ye.getSheet(j);
		}
		CopyUtil.sort(zks, CellRefs.getSheetIndexComparator());
		moveSheets(nToPos, zks);
	}

	/**
	* Move selected sheets.
	* @param nToPos zero based position, where sheets will be moved to.
	* @param az sheets to move.
	*/
	public void moveSheet(int nToPos, DuplicateNameException az) throws ErrorCode
	{
		BookViewInfo hz = BookViewInfo.fromAPI(az);
		if (hz.getBook() != this)
		{
			throwBadArgument();
		}

		int nGroupCount = hz.getSelectedSheetCount();
		if (nGroupCount > 0)
		{
			DrawingContext[] zks = new DrawingContext[nGroupCount];
			int m = 0;
			for (int j = 0; j < this.getSheetCount(); j++)
			{
				if (hz.isSheetSelected(j))
				{
					zks[m++] = sheets.get(j);
				}
			}
			moveSheets(nToPos, zks);
		}
	}

	/**
	 * Builds a map from old sheet number to new position and hands it to remapSheets. zks must
	 * belong to this book and be sorted by sheet number. Example: five sheets, move 1 and 3 to
	 * position 4. Target drops from 4 to 2 because both moved sheets lie before it. The moved
	 * sheets get 2 and 3, the rest fill 0, 1 and 4, so the order becomes 0, 2, 1, 3, 4.
	 */
	private void moveSheets(int nToPos, DrawingContext[] zks) throws ErrorCode
	{
		if (nToPos < 0 || nToPos > 32767)
		{
			throwBadArgument();
		}
		checkProhibited(Integer.MIN_VALUE);
		int nGroupCount = zks.length;
		int target = Math.min(nToPos, getSheetCount());
		int count = target;
		// Each moved sheet in front of the target pulls the target down by one, because it leaves
		// a gap before it. The early exit is only right because zks is in ascending order.
		for (int j = 0; j < zks.length && zks[j].getSheetNumber() < count; j++)
		{
			target--;
		}
		// New positions by old sheet number; the high bit marks the moved sheets
		int[] sc = new int[getSheetCount()];
		// The high bit keeps a moved sheet bound for position 0 apart from an unset entry, which
		// is also 0. remapSheets masks it off.
		int k = target;
		for (int j = 0; j < zks.length; j++)
		{
			sc[zks[j].getSheetNumber()] = (k++) | 0x80000000;
		}
		int i = 0;
		for (int j = 0; j < getSheetCount(); j++)
		{
			DrawingContext zk = sheets.get(j);
			// Unmoved sheets take the next free position, jumping over the nGroupCount positions
			// reserved at target. This needs each sheet's number to match its position j.
			if (sc[zk.getSheetNumber()] == 0)
			{
				if (i == target)
				{
					i += nGroupCount;
				}
				sc[zk.getSheetNumber()] = i++;
			}
		}

		remapSheets(sc);
	}

	/**
	 * Does nothing unless some sheet really changes place, so a move that changes nothing sends no
	 * notification. Otherwise the whole reorder is applied once and the loop returns.
	 */
	private void remapSheets(int[] sc)
	{
		for (int j = 0; j < sc.length; j++)
		{
			if ((sc[j] & 0x7fffffff) != j)
			{
				CalcEngine calcEngine = getCalcEngine();
				calcEngine.checkEverything();
				sheets.reorder(sc);
				super.shrink();
				updateBookViewInfos();
				calcEngine.fixupSheets(this, sc);
				notifyAppend(768);
				scheduleGc();

				return;
			}
		}
	}

	/**
	* Find an open workbook.
	* @param sWorkbook name of the workbook.
	* @return The wanted book or <CODE>null</CODE> if the book was not found.
	*/
	public BookHandle findBook(String sWorkbook)
	{
		return m_cache.findBook(sWorkbook);
	}

	/**
	* Force recalculation.
	*/
	public void forceRecalc()
	{
		m_bForceRecalc = true;
		invalidateOrder();
	}

	/**
	* Force garbage collection.
	* @param bSheets compact the book storage.
	* @param bProgram run the recalc gc.
	*/
	public void gc(boolean bSheets, boolean bProgram)
	{
		// The caller must hold the group lock.
		if (!getGroup().hasLock())
		{
			throw new ConcurrentModificationException();
		}
		if (bSheets)
		{
			compactStorage();
		}
		if (bProgram && m_cache.recalcManager != null)
		{
			m_cache.recalcManager.gc();
		}
	}

	/**
	* Get an AutoFiller.
	* @return AutoFiller, or <CODE>null</CODE> if it could not be created.
	*/
	public AutoFiller getAutoFiller()
	{
		if (autoFiller == null)
		{
			// Only OutOfMemoryError propagates. Any other failure returns null, and the next call
			// tries again.
			try
			{
				autoFiller = new AutoFiller(this);
			}
			catch (OutOfMemoryError nx)
			{
				throw nx;
			}
			catch (Throwable tk)
			{
			}
		}

		return autoFiller;
	}

	public BookViewInfo getHeadlessBookViewInfo() { return headlessViewInfo; }

	/**
	* Get a cell format of a range.
	*/
	public RangeFormat getCellFormat(int nRow, int nCol, int nColSpan, int nRowSpan, int nDir, int nDepth) throws XmlParseException
	{
		getLock();
		RangeFormat nc;
		try
		{
			nc = new RangeFormat(this, nRow, nCol, nColSpan, nRowSpan, nDir, nDepth);
		}
		finally
		{
			releaseLock();
		}

		return nc;
	}

	/**
	* Get column width units.
	* @return 1 for twips, 0 otherwise.
	*/
	public short getColWidthUnits()
	{
		return isColWidthInTwips() ? (short)1 : (short)0;
	}

	/**
	* Get the defined name formula.
	* @param sDn defined name.
	* @param nRow row.
	* @param nCol column.
	*/
	public String getDefinedName(String sDn, int nRow, int nCol) throws XmlParseException
	{
		return formulaOfDefinedName(sDn, nRow, nCol, getGroup().getBasicLocaleInfo(536870912));
	}

	/**
	* Get drawing group of this workbook.
	* @return Drawing group
	*/
	public DrawingGroup getDrawingGroup()
	{
		return getDrawingGroupImpl();
	}

	/**
	* Get drawing group of this workbook.
	* @return Drawing group
	*/
	public final DrawingGroup getDrawingGroupImpl()
	{
		return (DrawingGroup)drawingGroupHolder.getObject();
	}

	/**
	* Get header and footer drawing group of this workbook.
	* @return Drawing group.
	*/
	public final DrawingGroup getHFGroupImpl()
	{
		return (DrawingGroup)hfGroupHolder.getObject();
	}

	/**
	* Get Pivot group of this workbook.
	*/
	public PivotGroup getPivotGroup()
	{
		return getPivotGroupImpl().getAPI();
	}

	/**
	* Get Pivot caches of this workbook.
	* @return PivotCacheManager
	*/
	public final PivotCacheManager getPivotGroupImpl()
	{
		return (PivotCacheManager)pivotGroupHolder.getObject();
	}

	/**
	* Get group name.
	* @return group name.
	*/
	public String getGroupName()
	{
		EngineContext dc = getGroup();
		return dc.getName();
	}

	/**
	* Get the maximum iteration count.
	* @return maximum iteration count.
	*/
	public int getIterationMax()
	{
		return m_nMaxIterations;
	}

	/**
	* Get the maximum iteration change.
	* @return maximum iteration change.
	*/
	public double getIterationMaxChange()
	{
		return m_nMaxChange;
	}

	/**
	* Get modification count.
	* @return modification count.
	*/
	public long getModifiedCount()
	{
		return modifiedCount;
	}

	/**
	 * Set modification count.
	 */
	public void setModifiedCount(long nCount)
	{
		// Stored as an int, so values outside the int range wrap: 4294967301 reads back as 5.
		modifiedCount = (int)nCount;
	}

	/**
	* Get the workbook name.
	* @return workbook name.
	*/
	public String getName()
	{
		return bookName;
	}

	/**
	* Get the workbook code name.
	* @return workbook code name.
	*/
	public String getCodeName()
	{
		return codeName;
	}

	/**
	* Get excelTemplate file.
	* @return excelTemplate file.
	*/
	public FileLocation getExcelTemplate(boolean bClone)
	{
		// Without a set template and with bClone, a path is derived from the working file plus
		// ".xls". If that file is missing, the last 8 characters are replaced by ".xls", and that
		// file is used when it exists. Any failure, such as no working file, returns null.
		if (excelTemplate == null && bClone)
		{
			try
			{
				FileLocation base = workingFile.relativize(workingFile);
				FileLocation target = FileLocation.getARL(base.getRelativePath() + ".xls");
				FileLocation rslt = workingFile.resolve(target);

				File f = rslt.getFile();
				if (f != null && f.getPath().endsWith(".xls") && !f.exists())
				{
					String pp = f.getPath();
					String newPath = pp.substring(0,pp.length()-8) + ".xls";
					File f2 = new File(newPath);
					if (f2.exists())
					{
						rslt = FileLocation.getARL(f2);
					}
				}

				return rslt;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return excelTemplate;
		}
	}

	/**
	* Get the palette, created by the first listener that supplies one.
	* @return palette.
	*/
	public Palette getPalette()
	{
		if (palette == null)
		{
			int i = 0;
			for (i = 0; i != bookListenerCount; i++)
			{
				if ((palette = bookListeners[i].createPalette()) != null)
				{
					palette.setDefaultRGBs();
					break;
				}
			}
			// i reaches bookListenerCount only when no listener supplied a palette, which includes
			// a book without listeners.
			if (i == bookListenerCount)
			{
				palette = new Palette();
				palette.setDefaultRGBs();
			}
		}
		return palette;
	}

	/**
	* Get read results.
	* @return read results.
	*/
	public WorkbookFileInfo getReadResults()
	{
		return readResults;
	}

	/**
	* Get region ref of a request, which must be on a sheet of this book.
	* @param rq given rq.
	* @return wanted region ref.
	*/
	private RegionRef requireRegion(RegionRequest rq) throws XmlParseException
	{
		RegionRef regionRef = new RegionRef();
		if (!rq.getRegion(regionRef) || regionRef.m_sheet == null ||
			regionRef.m_sheet.getBook() != this)
		{
			throwSXException((short)7);
		}
		return regionRef;
	}

	/**
	* Get region ref.
	* @param sFormula given formula.
	* @param nRow sheet index.
	* @param nCol row.
	* @param nDepth column.
	* @param fs info.
	* @return wanted region ref.
	*/
	public RegionRef getRegion(String sFormula, int nRow, int nCol, int nDepth, LocaleFormatSpec fs) throws XmlParseException
	{
		RegionRequest rq = getCalcEngine().evaluate(sFormula, sheets.get(nRow), nCol, nDepth, false, fs);
		return requireRegion(rq);
	}

	/**
	* Get given sheet.
	* @param nSheet Index of requested sheet.
	* @return wanted sheet.
	*/
	public NamedSheet getSheet(int nSheet)
	{
		// An index at or past the count gives null.
		return (sheets != null && nSheet < sheets.getSize() ? sheets.get(nSheet) : null);
	}

	/**
	* Get given sheet.
	* @param nSheet Index of requested sheet.
	* @return wanted sheet.
	*/
	public DrawingContext getSheetImpl(int nSheet)
	{
		return sheets.get(nSheet);
	}

	/**
	* Get number of sheets in this workbook.
	* @return number of sheets in this workbook.
	*/
	public int getSheetCount()
	{
		return (sheets != null ? sheets.getSize() : 0);
	}

	/**
	* Get the working file.
	* @return working file.
	*/
	public FileLocation getWorkingFile()
	{
		return workingFile;
	}

	/**
	* Set the working file.
	* @param wf the working file
	*/
	public void setWorkingFile(FileLocation wf)
	{
		workingFile = wf;
	}

	/**
	* Check if this workbook has a drawing group.
	* @return <CODE>true</CODE> when this workbook has a drawing group.
	*/
	public boolean hasDrawingGroup()
	{
		return drawingGroupHolder.hasObject();
	}

	/**
	* Check if this workbook has a header and footer drawing group.
	* @return <CODE>true</CODE> when this workbook has that group.
	*/
	public boolean hasHFGroup()
	{
		return hfGroupHolder.hasObject();
	}

	/**
	* Check if this workbook has a Pivot Cache Group.
	* @return <CODE>true</CODE> when this workbook has a pivot group.
	*/
	public boolean hasPivotGroup()
	{
		return pivotGroupHolder.hasObject();
	}

	/**
	* Init the book.
	*/
	public void initBook()
	{
		init(true);
	}

	/**
	* Check if autorecalculating is set on.
	* @return <CODE>true<CODE> when autorecalculating is set on.
	*/
	public boolean isAutoRecalc()
	{
		return autoRecalcOn;
	}

	/**
	* Check if the iteration feature is enabled.
	* @return <CODE>true<CODE> when the iteration feature is enabled.
	*/
	public boolean isIterationEnabled()
	{
		return m_bIteration;
	}

	/**
	* Check if the store as displayed feature is enabled.
	* @return <CODE>true<CODE> when the store as displayed feature is enabled.
	*/
	public boolean isPrecisionAsDisplayed()
	{
		return m_bPrecisionAsDisplayed;
	}

	/**
	* Read.
	* @param abInput byte array to read from.
	* @return file type.
	*/
	public short read(byte[] abInput) throws XmlParseException
	{
		return read(abInput, new FileOpenOptions()).getFileType();
	}

	/**
	* Read.
	* @param abInput byte array to read from.
	* @param bhi open options.
	* @return file info.
	*/
	public WorkbookFileInfo read(byte[] abInput, FileOpenOptions bhi) throws XmlParseException
	{
		ByteArrayStream byteMemoryStream = new ByteArrayStream(abInput);
		try
		{
			WorkbookFileInfo wfi = loadBook(byteMemoryStream, FileLocation.getARL(byteMemoryStream), bhi.createSession());
			byteMemoryStream.release();
			return wfi;
		}
		catch (Exception e)
		{
			// Any failure is reported as error 12 with the cause attached.
			throw new XmlParseException((short)12, e.getMessage(), e);
		}
	}

	/**
	* Read.
	* @param ausInput input stream to read from.
	* @return file type.
	*/
	public short read(InputStream ausInput) throws IOException, XmlParseException
	{
		return read(ausInput, new FileOpenOptions()).getFileType();
	}

	/**
	* Read.
	* @param ausInput input stream to read from.
	* @param nCodePage code page.
	* @return file type.
	*/
	public short read(InputStream ausInput, short nCodePage) throws IOException, XmlParseException
	{
		InputStreamSource qi = new InputStreamSource(ausInput);
		short rslt = readX(qi, null, new ReadOptions().setCodePage(nCodePage & 0xffff)).getFileType();
		try { qi.release(); } catch (Exception q){}

		return rslt;
	}

	/**
	* Read.
	* @param ausInput input stream to read from.
	* @param bhi open options.
	* @return file info.
	*/
	public WorkbookFileInfo read(InputStream ausInput, FileOpenOptions bhi) throws IOException, XmlParseException
	{
		FileLocation l = FileLocation.getARL(ausInput);
		return read(l.getJavaInputStream(), l, bhi);
	}

	/**
	* Read.
	* @param ausInput input stream to read from.
	* @param l location this stream was obtained from
	* @param bhi open options.
	* @return file info.
	*/
	public WorkbookFileInfo read(InputStream ausInput, FileLocation l, FileOpenOptions bhi) throws IOException, XmlParseException
	{
		InputStreamSource qi = new InputStreamSource(ausInput);
		WorkbookFileInfo wfi = readX(qi, l, bhi.createSession());
		try { qi.release(); } catch (Exception q){}
		return wfi;
	}

	/**
	* Read.
	* @param fileName name of the file to read from.
	* @return file type.
	*/
	public short read(String fileName) throws IOException, XmlParseException
	{
		return read(fileName, new FileOpenOptions()).getFileType();
	}

	/**
	* Read.
	* @param fileName name of the file to read from.
	* @param bhi open options.
	* @return file info.
	*/
	public WorkbookFileInfo read(String fileName, FileOpenOptions bhi) throws IOException, XmlParseException
	{
		try
		{
			File bookFile = new File(fileName);

			RandomAccessSource fileInputStream = RandomAccessSource.create(bookFile, "r");

			readX(fileInputStream, FileLocation.getARL(new File(bookFile.getAbsolutePath())), bhi.createSession());
			// writeProtected is set after a successful read, from the file's write permission.
			readResults.writeProtected = !bookFile.canWrite();

			fileInputStream.release();
		}
		catch (Throwable tk)
		{
			throw tk;
		}

		return readResults;
	}

	/**
	* Read from blob.
	* @param nFileLength the blob to read from.
	* @return read result.
	*/
	public short readFromBlob(byte[] nFileLength) throws IOException, XmlParseException
	{
		return read(nFileLength);
	}

	/**
	* Read from blob.
	* @param nFileLength the blob to read from.
	* @param bhi open options.
	* @return file info.
	*/
	public WorkbookFileInfo readFromBlob(byte[] nFileLength, FileOpenOptions bhi) throws IOException, XmlParseException
	{
		return read(nFileLength, bhi);
	}

	/**
	* Recalculate.
	*/
	public void recalc() throws XmlParseException
	{
		try
		{
			invalidateRecalc();
			if (m_cache.recalcManager != null)
			{
				m_cache.recalcManager.recalc(this, false, true);
			}
		}
		catch (InterruptedException ax)
		{
		}
	}

	/**
	* Set autorecalculation.
	* @param bAutoRecalc set autorecalculation on.
	*/
	public void setAutoRecalc(boolean bAutoRecalc)
	{
		modified(true);
		autoRecalcOn = bAutoRecalc;
		// Turning auto recalc on recalculates right away if needed.
		checkRecalc(true);
	}

	public void setDefinedName(String sDn, String sFormula,int nColSpan, int nRowSpan,
		boolean bHiddenIndex, boolean bProtected, short nRangeProtectionHash) throws XmlParseException
	{
		setDefinedName(null, null, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912), bHiddenIndex, bProtected, nRangeProtectionHash, false);
	}

	public void setDefinedName(String sDn, String sFormula, NamedSheet sh, int nColSpan, int nRowSpan,
		boolean bHiddenIndex, boolean bProtected, short nRangeProtectionHash) throws XmlParseException
	{
		setDefinedName(null, (DrawingContext)sh, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912), bHiddenIndex, bProtected, nRangeProtectionHash, false);
	}

	public void setDefinedName(String sDn, String sFormula, int nColSpan, int nRowSpan) throws XmlParseException
	{
		setDefinedName(null, null, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912));
	}

	public void setDefinedName(String sDn, String sFormula, int nColSpan, int nRowSpan, short nRangeProtectionHash) throws XmlParseException
	{
		setDefinedName(null, null, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912), nRangeProtectionHash);
	}

	public void setDefinedName(String sDn, String sFormula, NamedSheet sh, int nColSpan, int nRowSpan) throws XmlParseException
	{
		setDefinedName(null, (DrawingContext)sh, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912));
	}

	public void setDefinedName(String sDn, String sFormula, NamedSheet sh, int nColSpan, int nRowSpan, short nRangeProtectionHash) throws XmlParseException
	{
		setDefinedName(null, (DrawingContext)sh, nColSpan, nRowSpan, sDn, sFormula,
			getGroup().getBasicLocaleInfo(536870912), nRangeProtectionHash);
	}

	/**
	* Set group name.
	*/
	public void setGroupName(String sGroupName) throws XmlParseException
	{
		EngineContext dc = getGroup();
		dc.setName(sGroupName, this);
	}

	/**
	* Set iteration feature.
	*/
	public void setIterationEnabled(boolean bIter)
	{
		m_bIteration = bIter;
		invalidateRecalc();
	}

	/**
	* Set maximum iteration count.
	* @param nMax maximum iteration count.
	*/
	public void setIterationMax(int nMax)
	{
		// Counts below 1 become 0.
		m_nMaxIterations = (nMax > 0) ? nMax : 0;
		invalidateRecalc();
	}

	/**
	* Set maximum iteration change.
	* @param nVal maximum iteration change.
	*/
	public void setIterationMaxChange(double nVal)
	{
		// Zero and negative values become 0.0; NaN fails the test and is stored as is.
		m_nMaxChange = (nVal <= 0.0) ? 0.0 : nVal;
		invalidateRecalc();
	}

	/**
	* Set sheet count.
	* @param nCount sheet count.
	*/
	public void setNumSheets(int nCount) throws XmlParseException
	{
		if (nCount < getSheetCount())
		{
			deleteSheets(nCount, getSheetCount() - nCount);
		}
		else if (nCount > getSheetCount())
		{
			insertSheets(getSheetCount(), nCount - getSheetCount());
		}
	}

	/**
	* Sets the store as displayed feature.
	* @param bOn store as displayed feature.
	*/
	public void setPrecisionAsDisplayed(boolean bOn)
	{
		if (m_bPrecisionAsDisplayed != bOn)
		{
			m_bPrecisionAsDisplayed = bOn;

			// Switching on passes each number cell without a formula to its value format;
			// switching off changes no cell.
			if (bOn)
			{
				CellIterator zz = new CellIterator(this);

				if (zz.getFirst())
				{
					do
					{
						if (!(zz.m_cell.isFormula()) && zz.m_cell.isNumber())
						{
							zz.m_cell.getFormat().getValueFormat().setPrecisionAsDisplayed( getGroup(), zz.m_cell );
						}
					}
					while (zz.getNext());
				}
			}

			invalidateRecalc();
			invalidate(128);
		}
	}

	boolean codeNameMatches(String sTestName)
	{
		return getGroup().equalsIgnoreCase(codeName, sTestName);
	}

	/**
	* Set name.
	* @param sName new name.
	*/
	public void setName(String sName)
	{
		setBookName(sName, true);
	}

	/**
	* Set code name.
	* @param sName new code name.
	*/
	public void setCodeName(String sName) throws XmlParseException
	{
		checkCodeName(sName, null);
		this.codeName = sName;
	}

	/**
	 * A code name starts with a letter of the group's character table and goes on with letters,
	 * digits or '_'. "Sheet_1" passes; "1Sheet" and "My Sheet" fail.
	 */
	public void checkCodeName(String sName, DrawingContext skip) throws XmlParseException
	{
		if ( sName == null )
		{
			throw new InvalidCodeNameException( InvalidCodeNameException.eInvalidCodeName);
		}

		StringParser sp = getGroup().getStringParser(sName);
		final CharTable rDef = sp.m_wt;
		if (!isNameStart(rDef, sp.getNextWeight()))
		{
		    throw new InvalidCodeNameException( InvalidCodeNameException.eInvalidCodeName);
		}

		for (int i = 1; i<sName.length(); i++)
		{
			if (!isNameChar(rDef, rDef.getParseWeight(sName.charAt( i))))
			{
				throw new InvalidCodeNameException(InvalidCodeNameException.eInvalidCodeName);
			}
		}

		// When checking a sheet (skip set), the book's own code name counts as taken. setCodeName
		// passes null, so the book may keep its current name.
		if (skip != null && codeNameMatches(sName))
			throw new DuplicateCodeNameException(DuplicateCodeNameException.eDuplicateCodeName);

		// skip is the sheet being renamed, so its own code name is no conflict.
		for ( int i = getSheetCount(); --i >= 0; )
		{
			DrawingContext zk = getSheetImpl(i);
			if (zk != skip && zk.getCodeName() != null
				&& zk.matchesCodeName(sName))
			{
				throw new DuplicateCodeNameException( DuplicateCodeNameException.eDuplicateCodeName );
			}
		}
	}

	private static boolean isNameStart(final CharTable rDef, final short wght)
	{
		return rDef.isLetter(wght);
	}

	private static boolean isNameChar(final CharTable rDef, final short wght)
	{
		return rDef.isLetterOrDigit(wght) || wght == '_';
	}

	/**
	* Set excelTemplate file.
	* @param excelTemplate .
	*/
	public void setExcelTemplate(FileLocation excelTemplate)
	{
		this.excelTemplate = excelTemplate;
	}

	public void setHeadlessBookViewInfo(BookViewInfo hz)
	{
		headlessViewInfo.copy(hz);
		modified(false);
	}

	/**
	* Write.
	* @param nSheetNumber sheet to write, all sheets when <CODE>null</CODE>.
	* @param nCodePage code page.
	* @return byte array representing this workbook/worksheet.
	*/
	public byte[] write(NamedSheet nSheetNumber, short nCodePage) throws XmlParseException
	{
		return write(nSheetNumber, new WriteOptions().setCodePage(nCodePage & 0xffff));
	}

	/**
	* Write.
	* @param nSheetNumber sheet to write, all sheets when <CODE>null</CODE>.
	* @param options option set for writing
	* @return byte array representing this workbook/worksheet.
	*/
	public byte[] write(NamedSheet nSheetNumber, WriteOptions options) throws XmlParseException
	{
		checkRecalc(false);
		ByteArrayStream byteMemoryStream = new ByteArrayStream();
		try
		{
			write(nSheetNumber, byteMemoryStream, options.getFileFormat(), options.getSaveOptions(document));
			byte[] ab = byteMemoryStream.toByteArray();
			byteMemoryStream.release();
			return ab;
		}
		catch (Exception e)
		{
			throw new XmlParseException((short)19, e);
		}
	}

	/**
	* Write.
	* @param nSheetNumber sheet to write, all sheets when <CODE>null</CODE>.
	* @param ausOutput output stream to write to.
	* @param nCodePage code page.
	* @return <CODE>true</CODE> if the write completed successfully.
	*/
	public boolean write(NamedSheet nSheetNumber, OutputStream ausOutput, short nCodePage) throws IOException, XmlParseException
	{
		return write(nSheetNumber, ausOutput, new WriteOptions().setCodePage(nCodePage & 0xffff));
	}

	/**
	* Write.
	* @param nSheetNumber sheet to write, all sheets when <CODE>null</CODE>.
	* @param ausOutput output stream to write to.
	* @param nFileType file type.
	* @param nCodePage code page.
	* @return <CODE>true</CODE> if the write completed successfully.
	*/
	public boolean write(NamedSheet nSheetNumber, OutputStream ausOutput,
									short nFileType, short nCodePage) throws IOException, XmlParseException
	{
		WriteOptions options = new WriteOptions(nFileType).setCodePage(nCodePage & 0xffff);
		OutputStreamSink qi = new OutputStreamSink(ausOutput);
		try
		{
			return writeX(nSheetNumber, qi, FileFormat.forFileType(nFileType), options.getSaveOptions(document));
		}
		catch (Exception e)
		{
			throw new XmlParseException((short)19, e);
		}
		finally
		{
			qi.release();
		}
	}

	/**
	 * Write.
	 *
	 * @param sheet sheet to write, all sheets when <CODE>null</CODE>.
	 * @param os output stream to write to.
	 * @param fileFormat format of the file to write.
	 * @param saveOptions option set for writing
	 *
	 * @return <CODE>true</CODE> if the write completed successfully.
	 */
	public boolean write( NamedSheet sheet, OutputStream os, FileFormat fileFormat, SaveOptions saveOptions)
		throws IOException, XmlParseException
	{
		OutputStreamSink qi = new OutputStreamSink(os);
		try
		{
			boolean result = writeX(sheet, qi, fileFormat, saveOptions);
			qi.release();
			return result;
		}
		catch (Exception e)
		{
			throw new XmlParseException((short)19, e);
		}
		finally
		{
			qi.release();
		}
	}

	/**
	 * Write.
	 *
	 * @param sheet sheet to be written out, all sheets when <CODE>null<CODE>
	 * @param os output stream to write to.
	 * @param wo option set for writing
	 *
	 * @return <CODE>true</CODE> if the write completed successfully.
	 */
	public boolean write(NamedSheet sheet, OutputStream os, WriteOptions wo) throws IOException, XmlParseException
	{
		return write(sheet, os, wo.getFileFormat(), wo.getSaveOptions(document));
	}

	/**
	* Write.
	* @param nSheetNumber sheet to write, all sheets when <CODE>null</CODE>.
	* @param sFileName name of the file to write to.
	* @param nCodePage code page.
	* @return <CODE>true</CODE> if the write completed successfully.
	*/
	public boolean write(NamedSheet nSheetNumber, String sFileName, short nCodePage) throws IOException, XmlParseException
	{
		return write(nSheetNumber, sFileName, new WriteOptions().setCodePage(nCodePage & 0xffff));
	}

	public static File getTempFileForWrite(File target, EngineContext dc) throws IOException
	{
		File retFile = null;

		File tempFolder = target.getAbsoluteFile().getParentFile();

		// A target without a parent folder is refused.
		if (tempFolder == null)
		{
			throw new IOException(SheetResources.getResources(dc).formatString(1073741828, target.toString()));
		}
		// Candidates are the target name plus ".$", with one more '$' per try: "Book.xls.$",
		// "Book.xls.$$" and so on. When five are taken, an IOException follows. The temp file sits
		// in the target's folder, so the rename stays within one directory.
		String candidate = target.getName() + ".$";
		int i = 0;
		for (; (retFile = new File(tempFolder, candidate)).exists(); candidate += '$')
		{
			if (++i >= 5)
			{
				throw new IOException(SheetResources.getResources(dc).formatString(1073741828, target.toString()));
			}
		}
		return retFile;
	}

	/**
	 * Write the contents of the Workbook into the supplied file.
	 * @param sheet the sheet to write.
	 * @param fileName file to write into.
	 * @param options option set for writing
	 */
	public boolean write(NamedSheet sheet, String fileName, WriteOptions options) throws IOException, XmlParseException
	{
		File target = new File(fileName);
		// An existing target must be writable. The data then goes to a sibling temp file from
		// getTempFileForWrite.
		boolean markForDelete = target.exists();
		if (markForDelete && !target.canWrite())
		{
			throw new IOException(SheetResources.getResources(getGroup()).formatString(1073741828, target.toString()));
		}

		// As the target file exists, write to a temp file first.
		File tempFile = target;
		if (markForDelete)
		{
			tempFile = getTempFileForWrite(target, getGroup());
		}

		boolean completed = false;
		RandomAccessSource ras = RandomAccessSource.create(tempFile,"rw");
		boolean retVal = false;
		try
		{
			retVal = writeX(sheet, ras, options.getFileFormat(), options.getSaveOptions(document));
			completed = true;
			ras.release();
		}
		catch (Exception e)
		{
			ras.release();
			// Write errors are not rethrown here; they surface as error 19 through the check
			// below.
			e.printStackTrace();
		}

		if (!completed)
		{
			tempFile.delete();
		}
		// This reads as !completed || (markForDelete && !target.delete()) || !tempFile.renameTo(target),
		// so a failed delete skips the rename. After a failed write the target is left alone and
		// error 19 follows.
		if (!completed || markForDelete && !target.delete() || !tempFile.renameTo(target))
		{
			if ( target.exists() && tempFile.exists() )
			{
				try
				{
					tempFile.delete();
				}
				catch ( Throwable e )
				{
				}
			}

			throw new XmlParseException((short)19);
		}

		return retVal;
	}

	/**
	* Write to blob.
	* @return byte array.
	*/
	public byte[] writeToBlob() throws XmlParseException
	{
		return write(null, new WriteOptions());
	}

	/**
	 * Write to blob.
	 * @param nSheetNumber only for a single sheet output, null otherwise.
	 * @param options option set for writing
	 * @return byte array.
	 */
	public byte[] writeToBlob(NamedSheet nSheetNumber, WriteOptions options) throws XmlParseException
	{
		return write(nSheetNumber, options);
	}

	/**
	* Get the workbook of a drawing group client.
	* @param driverGroupInfo .
	* @return the workbook.
	*/
	public static Workbook fromDrawingGroupClient(DrawingGroupClient driverGroupInfo)
	{
		// Accepts only a client made by a Workbook.
		return ((GroupClientImpl)driverGroupInfo).getWorkbook();
	}

	/**
	* Initialize book.
	* @param createAfterInit create the default contents of a new book.
	*/
	public void init(boolean createAfterInit)
	{
		// clear and init both reset gcPending, so the notifyInitialized inside init reaches no
		// listener. Only onNewBook ends in finishLoading, after which the second notifyInitialized
		// is delivered. With createAfterInit false, listeners get bookInited but no modified
		// broadcast.
		clear();
		init();
		if (createAfterInit)
		{
			onNewBook();
			notifyInitialized();
		}
		notifyListenersInited();
	}

	/**
	* Formula of a defined name.
	*
	* @param sDefName The name of the defined name
	* @param nRow the row
	* @param nCol the column
	* @param fs .
	* @exception XmlParseException Thrown if the name does not exist
	*/
	String formulaOfDefinedName(String sDefName, int nRow, int nCol, LocaleFormatSpec fs) throws XmlParseException
	{
		DefinedName dn = findDefinedName(sDefName);
		if (dn == null)
		{
			throwSXException((short)6);
		}
		return dn.getFormula(this, nRow, nCol, fs);
	}

	/**
	* Print area of a sheet.
	*
	* @param zs the sheet that wants the print area
	* @return the print area; or an empty string if none is set
	*/
	public String getPrintArea(DrawingContext zs, LocaleFormatSpec fs)
	{
		return builtInNameFormula(zs, (short)6, fs);
	}

	/**
	* Set the print area of a sheet.
	*
	* @param zs the sheet that defines the print area range
	* @param sPrintArea the print area
	*/
	public void setPrintArea(DrawingContext zs, String sPrintArea, LocaleFormatSpec fs) throws XmlParseException
	{
		setDefinedName(zs, zs, 0, 0, DefinedName.getBuiltinName(6), sPrintArea,  fs);
	}

	/**
	* Print titles of a sheet.
	*
	* @param zs the sheet that wants the print titles
	* @return the print titles; or an empty string if none are set
	*/
	public String getPrintTitles(DrawingContext zs, LocaleFormatSpec fs)
	{
		return builtInNameFormula(zs, (short)7, fs);
	}

	/**
	* Set the print titles of a sheet.
	*
	* @param zs the sheet that defines the print titles range
	* @param sPrintTitles the print titles
	*/
	public void setPrintTitles(DrawingContext zs, String sPrintTitles, LocaleFormatSpec fs) throws XmlParseException
	{
		setDefinedName(zs, zs, 0, 0, DefinedName.getBuiltinName(7), sPrintTitles, fs);
	}

	/**
	* Formula of a builtin defined name on the sheet zs.
	*
	* @param zs the sheet
	* @param nIndex the index of the builtin name
	* @return the formula or an empty string
	*/
	private String builtInNameFormula(DrawingContext zs, short nIndex, LocaleFormatSpec fs)
	{
		DefinedName nDn = findBestDefinedName(DefinedName.getBuiltinName(nIndex), zs);
		return nDn != null ? nDn.getFormula(this, 0, 0, fs) : "";
	}

	/**
	* Set the default font.
	* @param sxFontName font name.
	* @param nHeight font height.
	* @param nCharset character set.
	*/
	public void setDefaultFont(String sxFontName, int nHeight, int nCharset)
	{
		Font font = getFont(0);
		font.setFontName(sxFontName);
		font.setSize((short)nHeight);
		font.setCharSet(nCharset);
		releaseDrawingCaches();
		invalidate(144);
	}

	public CalcEngine getCalcEngine()
	{
		return m_cache.getCalcEngine();
	}

	int defaultFontHeight()
	{
		// 200 scaled by the UI locale's font scale and rounded; a scale of 1 gives 200.
		return (int)(200.0 * LocaleDefaults.getFontScale(getGroup().getUILocale()) + 0.5);
	}

	public final SheetCopyContext getNullCopyInfo() { return m_cache.getNullCopyInfo(); }

	public void run()
	{
	}

	@Override
	public void setGroup(EngineContext dcParam)
	{
		// Leaving a group removes this book from the old cache. With a null group m_cache stays
		// null; otherwise the book joins the group's BookCache.
		if (dcParam != group)
		{
			if (m_cache != null)
				m_cache.removeBook(this);
		}
		m_cache = null;
		group = dcParam;

		super.setGroup(dcParam);

		if (dcParam != null)
		{
			m_cache = BookCache.getInstance(dcParam);
			m_cache.addBook(this);
		}
	}

	void releaseGroupRef()
	{
		// The book quits its group when the last user lets go.
		if (--groupUsers == 0)
		{
			quitGroup();
		}
	}

	public void init()
	{
		scheduleGcIfPending();

		readResults = new WorkbookFileInfo(this);
		colWidthInTwips = false;
		autoRecalcOn = true;
		recalcPending = true;
		m_bIteration = false;
		m_nMaxIterations = 100;
		m_nMaxChange = 0.001;
		protectedFlag = false;
		protectionFlags = Integer.MIN_VALUE;
		protectionPassword = 0;
		codeName = "ThisWorkbook";
		excelTemplate = null;
		if (palette != null)
		{
			palette.setDefaultRGBs();
		}

		headlessViewInfo.init();

		addDefaultSheet();
		updateBookViewInfos();
		notifyInitialized();
	}

	void notifyAppend(int nFlags)
	{
		for (int i = 0; i < getSheetCount(); i++)
		{
			sheets.get(i).m_nSheetIndex = i;
		}
		broadcastBook(4, nFlags);
		invalidateOrder();
		modified(false);
	}

	/**
	* Clears the book of all section contents
	*/
	@Override
	public void clear()
	{
		scheduleGcIfPending();

		m_formats.clear();
		m_valFormats.clear();
		m_validationRules.clear();
		cacheSheets.clear();
		m_fonts.clear();
		definedNames.clear();
		if (palette != null)
		{
			palette.clear();
		}
		headlessViewInfo.clear();
		drawingGroupHolder.clear();
		hfGroupHolder.clear();
		pivotGroupHolder.clear();
		// Pops and releases every pending transaction before the sheets go.
		while (pendingTransaction != null)
		{
			transactDelete();
		}

		sheets.clear();

		if (preserveRelTargets != null)
		{
			preserveRelTargets.clear();
		}

		super.clear();

		invalidate(-1);
	}

	/**
	* Creates the default fonts, value formats, validation rule, styles and sheet of a new book.
	*/
	public void onNewBook()
	{
		DateFormatSpec sh = group.getExtendedLocaleInfo();

		Font font;
		scheduleGcIfPending();

		// Five built-in fonts are made. Index 4 is marked never to be used, matching addFontEntry,
		// which leaves index 4 empty. A font that already has a name keeps it.
		m_fonts.growSize(5);
		for (int i = 0; i < 5; i++)
		{
			font = makeFont(i);
			if (font.getName() == null)
			{
				font.setFont(defaultFontHeight(),
									 LocaleDefaults.getDocFontSansSerif(getGroup().getUILocale()),
									 (FONT_FLAGS[i] & 2) != 0,
									 (FONT_FLAGS[i] & 1) != 0
									 );
			}
			if (i == 4)
			{
				font.m_bNeverEverUse=true;
			}
		}

		{
			int nFormatCodes =	sh.m_valueFormats.length;
			m_valFormats.growSize(nFormatCodes);

			BiffString format = new BiffString();
			for (int i = 0; i < nFormatCodes; i++)
			{
				format.init(sh.m_valueFormats[i]);

				// Check if there is an existing entry in the array to update
				ValueFormat sRFu = getValueFormat(i);
				// The first FORMAT_CODES.length entries get their index code from the table; later
				// ones get 0.
				short nIndexCode =	i < FORMAT_CODES.length ? FORMAT_CODES[i] : (short)0;
				boolean bHidden = sh.m_valueFormatHidden[i];

				ValueFormat sRF = null;
				// An existing entry of type 9 is updated and reused. Any other existing entry is
				// compared with the new one. When they differ, the new one takes slot i and the
				// old one is appended, so it is kept.
				if (sRFu != null && 
					sRFu.getType() == 9 )
				{
					sRF = sRFu;
					sRFu.m_nIndexCode = nIndexCode;
					sRFu.m_bHidden = bHidden;
				}
				else
					sRF = new ValueFormat(nIndexCode, bHidden);
				sRF.m_bAssumeCurrencyType = sh.m_valueFormatIsCurrency[i];

				sRF.parse(group, format, null, group.getBasicLocaleInfo(1610612736));
				if (sRFu != sRF)
				{
					if (sRFu != null)
					{
						if (!sRFu.equals(sRF))
						{
							m_valFormats.setObject(i, sRF);
							m_valFormats.add(sRFu);
						}
					}
					else
					{
						m_valFormats.setObject(i, sRF);
					}
				}
			}
		}

		// Validation rule 0 is the default rule given to every built-in style.
		if (getValidationRuleCount() <1)
		{
			m_validationRules.growSize(1);
			m_validationRules.setObject(0, new FormulaCompiler());
		}

		// Styles 0 to 15 and 16 to 20 differ in the two flags set from i <= 15 and i >= 16.
		m_formats.growSize(21);
		for (int i = 0; i < 21; i++)
		{
			if (m_formats.getStyle(i) == null)
			{
				FormatAttributes cf = new FormatAttributes();
				cf.init(getDefaultFont(), getDefaultValueFormat(), getDefaultValidationRule(),	true, false, true, false, 4095, null, (short)0, 0, false,
					(short)2, (short)0, false, (short)0, i <= 15, i >= 16, true, true, true, true, 0, 0, 1, false);
				switch (i)
				{
					// Style 15 gets style 0 as parent and then falls through to the style 0
					// settings. The loop runs upwards, so style 0 already exists.
					case 15:
						cf.m_bSelfDefined = false;
						cf.m_parent = m_formats.getStyle(0);

					// fall through

					case 0:
						cf.m_bUseLockedAndHidden = false;
						cf.m_bUsePattern = false;
						cf.m_bUseBorder = false;
						cf.m_bUseAlignmentAndWrap = false;
						cf.m_bUseFormat = false;
						break;
					case 1:
					case 2:
						cf.setFont(getFont(1));
						break;
					case 3:
					case 4:
						cf.setFont(getFont(2));
						break;
					// Styles 16 to 20 take value formats 43, 41, 44, 42 and 9 from the table
					// filled above.
					case 16:
						cf.setValueFormat(getValueFormat(43));
						break;
					case 17:
						cf.setValueFormat(getValueFormat(41));
						break;
					case 18:
						cf.setValueFormat(getValueFormat(44));
						break;
					case 19:
						cf.setValueFormat(getValueFormat(42));
						break;
					case 20:
						cf.setValueFormat(getValueFormat(9));
						break;
					default:
						break;
				}
				m_formats.setFormat(i, cf);
			}
		}

		if (getSheetCount() < 1)
		{
			addDefaultSheet();
		}

		for (int i = 0; i < getSheetCount(); i++)
		{
			sheets.get(i).m_rowInfo.resetDefaults();
			sheets.get(i).m_colInfo.resetDefaults();
		}

		updateBookViewInfos();

		// finishLoading sets gcPending, which isInited reports, so listener notifications start
		// from here.
		finishLoading();
	}

	private void addDefaultSheet()
	{
		DrawingContext zk = newSheet(getSheetCount());
		zk.initNew();
		sheets.add(zk);
		invalidateSupBooks();
	}

	public FormatAttributes newFormat(FormatAttributes as)
	{
		return (FormatAttributes)m_formats.makeNew(as);
	}

	/**
	* After a format run that failed: the formats added to the table since the run began
	* (m_formats.setNewIndexToUnused) are dropped again, except those that a cell, row or column
	* has already taken, and their parents.
	*/
	void rollbackFormats()
	{
		// The 21 formats that onNewBook creates always stay.
		int nStart = Math.max(m_formats.getPassStart(), 21);
		int nCount = getFormatCount();
		if (nStart >= nCount)
			return;

		for (int i = nStart; i < nCount; i++)
			getFormat(i).setUnusedIndexFlag();

		int sc = getSheetCount();
		while (sc-- > 0)
			sheets.get(sc).setUsed();
		sc = cacheSheets.getSize();
		while (sc-- > 0)
		{
			DrawingContext.CacheSheet cacheSheet = getCacheSheet(sc);
			if (cacheSheet != null && cacheSheet.getSheet() != null)
				cacheSheet.getSheet().setUsed();
		}

		for (int i = 0; i < nCount; i++)
		{
			FormatAttributes cf = getFormat(i);
			if (cf != null && cf.isUsedIndexFlag())
			{
				while ((cf = cf.m_parent) != null && cf.isUnusedIndexFlag())
					cf.setUsed();
			}
		}

		m_formats.compact(nStart);
	}

	public Font newFont(Font af)
	{
		return (Font)m_fonts.makeNew(af);
	}

	public ValueFormat newValueFormat(ValueFormat nLrf)
	{
		return (ValueFormat)m_valFormats.makeNew(nLrf);
	}

	public String formatRCNr(int nRow, int nCol, boolean bColAbsolute, boolean bRowAbsolute)
	{
		BiffString r_ = new BiffString(8);
		CellRefs.formatRCNr(nRow, nCol, bColAbsolute, bRowAbsolute, r_);
		return r_.toString();
	}

	public void addBookListener(BookListener li)
	{
		if (bookListenerCount == bookListeners.length)
		{
			BookListener[] temp = new BookListener[bookListeners.length * 2];
			System.arraycopy(bookListeners, 0, temp, 0, bookListenerCount);
			bookListeners = temp;
		}
		bookListeners[bookListenerCount++] = li;
		retainGroupRef();
	}

	/** Remove the specified listener */
	public void removeBookListener(BookListener changed)
	{
		if (m_cache.activeListener == changed)
			m_cache.activeListener = null;

		int i = 0;
		// Compacts in place, keeping the order of the listeners that stay.
		for (int j = 0; j < bookListenerCount; j++)
		{
			if (bookListeners[j] != changed)
			{
				bookListeners[i++] = bookListeners[j];
			}
		}

		// Every removed entry, repeats of the same listener included, gives back the group
		// reference taken by addBookListener. When groupUsers reaches 0 the book quits its group.
		for (; i < bookListenerCount; )
		{
			bookListenerCount--;
			releaseGroupRef();
		}
	}

	public int getBookListenerCount()
	{
		return bookListenerCount;
	}

	public BookListener getBookListener(int idx)
	{
		return bookListeners[idx];
	}

	void notifyListenersInited()
	{
		for (int i = 0; i < bookListenerCount; i++)
		{
			bookListeners[i].bookInited();
		}
	}

	short fireValidationFailed(DrawingContext zs, int nRow, int nCol, short nAction, BiffString action, BiffString strCommand)
	{
		if (isInited())
		{
			for (int j = 0; j < bookListenerCount; j++)
			{
				// Each listener receives the action returned by the one before it, so the last
				// listener decides. With no listeners, or before isInited, nAction comes back
				// unchanged.
				nAction = bookListeners[j].validationFailed(zs, nRow, nCol, nAction, action, strCommand);
			}
		}
		return nAction;
	}

	public void notifyModified(int nWhat, int nFlags, int nLeft, int nTop, int nRight, int nBottom, int nRight3d, int nBottom3d)
	{
		if (isInited())
		{
			// suspendCount only stops the pending calculation from being cancelled; listeners are
			// still told about the change.
			if (suspendCount == 0 && !m_bNeverRecalc)
			{
				m_cache.pendingCalc.cancel();
			}

			for (int i = 0; i < bookListenerCount; i++)
			{
				bookListeners[i].modified(nWhat, nFlags, nLeft, nTop, nRight, nBottom, nRight3d, nBottom3d);
			}
		}
	}

	public void notifyStartRecalc()
	{
		if (isInited())
		{
			savedForceRecalc = m_bForceRecalc;
			for (int i = 0; i < bookListenerCount; i++)
			{
				bookListeners[i].startRecalc();
			}
		}
	}

	public void notifyEndRecalc(boolean bCompleted, boolean bPartialDone)
	{
		if (isInited())
		{
			// A completed run restores the force flag as it was at startRecalc. An interrupted run
			// clears both copies and the drawing caches. Conditional formats and data filters are
			// recalculated either way.
			if (bCompleted)
			{
				m_bForceRecalc = savedForceRecalc;
			}
			else
			{
				savedForceRecalc = false;
				m_bForceRecalc = false;

				releaseDrawingCaches();
			}

			int j = getSheetCount();
			while (j-- > 0)
			{
				DrawingContext zk = getSheetImpl(j);

				int k = zk.getConditionalFormatInfoCount();
				while (k-- > 0)
				{
					zk.recalcConditionalFormat(zk.getConditionalFormatInfo(k), bPartialDone);
				}

				if (zk.hasDataFilter())
				{
					zk.getDataFilter().recalc();
				}
				zk.updateChartData();
			}

			for (int i = 0; i < bookListenerCount; i++)
			{
				bookListeners[i].endRecalc(bCompleted);
			}
		}
	}

	void clearSheetRanges()
	{
		for (int i = 0; i < getSheetCount(); i++)
		{
			DrawingContext zk = sheets.get(i);
			zk.clearRanges(0, 1073741823);
		}
	}

	void broadcast(int inWhat, int nFlags, int nLeft, int nTop, int nRight, int nBottom, int nRight3d, int nBottom3d)
	{
		// Bit 0x80 clears ranges on every sheet; bits 2 and 8 add flags 0x40 and 0x80.
		// invalidate(-1) sets them all.
		if ((inWhat & 0x80) != 0)
			clearSheetRanges();
		if ((inWhat & 2) != 0)
			nFlags |= 0x40;
		if ((inWhat & 8) != 0)
			nFlags |= 0x80;

		notifyModified(inWhat, nFlags, nLeft, nTop, nRight, nBottom, nRight3d, nBottom3d);
	}

	public void invalidate(int inWhat)
	{
		broadcast(inWhat, 63, 0, 0, 0, 32767, 1073741823, 32767);
	}

	void broadcastBook(int inWhat, int nFlags)
	{
		broadcast(inWhat, nFlags, 0, 0, 0, 32767, 1073741823, 32767);
	}

	void notifyInitialized()
	{
		broadcastBook(-1, 255);
	}

	public void modified(boolean bInvalidate)
	{
		modified(bInvalidate, 0);
	}

	public void modified(boolean bInvalidate, int inWhat)
	{
		modifiedCount++;

		if (bInvalidate)
		{
			invalidate(inWhat);
		}
	}

	/** Return only the file name portion of a book name */
	public String getRealName()
	{
		StringParser sp = group.getStringParser( bookName );
		trimToLastSeparator( sp );
		group.release(sp);
		return sp.toString() ;
	}

	/** Change the book name */
	void setBookName(String name, boolean bInvalidate)
	{
		// Acts only on a real change, with null counted as a value, and only then may the cached
		// external book references be flushed.
		if ((bookName == null) != (name == null) ||
				(name != null && !name.equals(bookName)))
		{
			if (bInvalidate)
				invalidateSupBooks();
			bookName = name;
		}
	}

	/**
	* Move the start of the parser past the last path separator.
	*
	* @param fs Parser containing proposed book name
	*/
	static void trimToLastSeparator( StringParser fs )
	{
		// With no separator the start stays where it was; otherwise it moves just past the last
		// one.
		int r = fs.m_nLength;

		while (r > fs.m_nNext && !isPathSeparator(fs.getChar(r - 1)))
		{
			--r;
		}

		fs.m_nNext = r;
	}

	/**
	* Are the two proposed full book names the same?
	*
	* @param fs1 first book string to compare
	* @param fs2 second book string to compare
	* @param bExternsalName Is this a name from an external link
	*
	* @return True if the names match, false otherwise
	*/
	public static boolean matchBookNames( StringParser fs1, StringParser fs2, boolean bExternsalName)
	{
		// Either name being empty gives false. Both are cut to their file names and compared
		// ignoring case. fs2 gets its start back; fs1 keeps the moved start.
		boolean bMatch = false;
		if (fs1.m_nLength != 0 && fs2.m_nLength != 0)
		{
			int nTempEnd = fs2.m_nNext;

			trimToLastSeparator(fs1);
			trimToLastSeparator(fs2);

			// If only the second name had a path, compare the full names
			if (bExternsalName && fs2.m_nNext > nTempEnd && fs1.m_nNext > 0)
			{
				fs2.m_nNext  = nTempEnd;
				fs1.m_nNext  = 0;
			}

			bMatch = fs2.equalsSafeIgnoreCase(fs1);
			fs2.m_nNext  = nTempEnd;
		}

		return bMatch;
	}

	/**
	* Do we have the same name as this one?
	*
	* @param fs name to check against
	*
	* @return True if the names match, false otherwise
	*/
	boolean matchesBookName( StringParser fs, boolean bExternsalName )
	{
		boolean bMatch = false;

		// An empty book name matches nothing; fs gets its start back afterwards.
		if (bookName.length() != 0)
		{
			int nTempEnd = fs.m_nNext;
			StringParser fs2 = group.getStringParser( bookName );

			trimToLastSeparator(fs);
			trimToLastSeparator(fs2);

			if (bExternsalName && fs.m_nNext > nTempEnd && fs2.m_nNext > 0)
			{
				fs.m_nNext  = nTempEnd;
				fs2.m_nNext  = 0;
			}

			bMatch = fs.equalsSafeIgnoreCase(fs2);
			group.release( fs2 );
			fs.m_nNext  = nTempEnd;
		}

		return bMatch;
	}

	/**
	* Get a sheet index in the book.
	*
	* @param sh sheet to find
	*
	* @return The index of the sheet
	*/
	public int find(DrawingContext sh)
	{
		return sheets.find(sh);
	}

	/**
	* Find a sheet within this book by its name.
	*
	* @param sSearchName The name of the sheet to find.
	*
	* @return The sheet, or <CODE>null</CODE> if the name couldn't be found.
	*/
	public DrawingContext findSheet(String sSearchName)
	{
		for (int j = 0; j < getSheetCount(); j++)
		{
			DrawingContext zk = sheets.get(j);
			if (zk != null && zk.matchesName(sSearchName))
				return zk;
		}

		return null;
	}

	/**
	* Find a sheet within this book by sheet code name.
	*
	* @param codeName The code name of the sheet to find.
	*
	* @return The sheet, or <CODE>null</CODE> if the sheet couldn't be found.
	*/
	public DrawingContext findSheetByCodeName(String codeName)
	{
		for (int j = 0; j < getSheetCount(); j++)
		{
			DrawingContext zk = sheets.get(j);
			if (zk != null && zk.matchesCodeName(codeName))
				return zk;
		}

		return null;
	}

	/**
	* Recalc book if necessary.
	*/
	public void checkRecalc()
	{
		checkRecalc(false);
	}

	/**
	* Recalc book if necessary.
	*/
	public void checkRecalc(boolean bAutoRecalcOnly)
	{
		// Nothing runs while loading, and with bAutoRecalcOnly nothing runs unless auto recalc is
		// on. Errors from the recalc are swallowed.
		if ((!bAutoRecalcOnly || autoRecalcOn) && m_cache.recalcManager != null && !loading)
		{
			try { m_cache.recalcManager.checkRecalc(this, false, bAutoRecalcOnly); }
			catch (Throwable e) { }
		}
	}

	/**
	* Find defined name by name, preferring the local one of a sheet.
	*
	* @param nROnly Text of name
	* @param sh Limiting sheet for local define search; Null to use global
	*
	* @return The defined name or <CODE>null</CODE> if no match.
	*/
	public DefinedName findBestDefinedName(String nROnly, DrawingContext sh)
	{
		DefinedName yd = null;

		int nName = findDefinedNameIndex(nROnly, null);
		if (nName >= 0)
		{
			yd = getDefinedName( nName );
		}

		if ( sh != null )
		{
			nName = findDefinedNameIndex(nROnly, sh);
			if (nName >= 0)
			{
				DefinedName sn = getDefinedName( nName );
				if (yd == null || sn.m_formula != null)
				{
					// Prefer local defined name if no global
					// or if local one has a formula
					yd = sn;
				}
			}
		}

		return yd;
	}

	/**
	* Find defined name by name nROnly.
	*
	* @param nROnly Text of name
	*
	* @return The defined name or <CODE>null</CODE> if no match.
	*/
	public DefinedName findDefinedName(String nROnly)
	{
		int nName = findDefinedNameIndex(nROnly);
		return nName == -1 ? null :  getDefinedName( nName );
	}

	/**
	* Find the defined name by name nROnly in a format which
	* may include a sheet name prefix.
	*
	* @param nROnly Text of name
	*
	* @return Found index
	*/
	public int findDefinedNameIndex(String nROnly)
	{
		// "Sheet1!Total" searches for Total local to Sheet1. A prefix that names no sheet, or a
		// leading '!', leaves the text whole, and it is searched as a global name.
		DrawingContext zs = null;

		int nMark = nROnly.indexOf('!');
		if (nMark > 0)
		{
			zs = findSheet(nROnly.substring(0,nMark));

			if (zs != null)
				nROnly = nROnly.substring(nMark+1);
		}

		return findDefinedNameIndex( nROnly, zs );
	}

	/**
	* Find a specific defined name.
	*
	* @param nROnly Text of name to search for
	* @param sh Limiting sheet for local define search; Null to use global
	*
	* @return Return the found defined name
	*/
	public DefinedName findDefinedNameDirect(String nROnly, DrawingContext sh)
	{
		for ( int i = 0; i < definedNames.getSize(); i++ )
		{
			DefinedName n = (DefinedName)definedNames.getObject( i );
			if (n.matchesExactly(nROnly, sh))
				return n;
		}

		return null;
	}

	/**
	* Find a specific defined name.
	*
	* @param nROnly Text of name to search for
	* @param sh Limiting sheet for local define search; Null to use global
	*
	* @return Return the found defined name
	*/
	public DefinedName findDefinedName(String nROnly, DrawingContext sh)
	{
		int nName = findDefinedNameIndex( nROnly, sh);
		return nName == -1 ? null :  getDefinedName( nName );
	}

	/**
	* Find the index of a specific defined name.
	*
	* @param nROnly Text of name to search for
	* @param sh Limiting sheet for local define search; Null to use global
	*
	* @return Return the index of found name, or -1
	*/
	public int findDefinedNameIndex(String nROnly, DrawingContext sh)
	{
		for ( int i = 0; i < definedNames.getSize(); i++ )
		{
			DefinedName n = (DefinedName)definedNames.getObject( i );
			if (n.matches(nROnly, sh))
				return i;
		}

		return -1;
	}

	/**
	* Release the caches of the shapes on all sheets
	*/
	void releaseDrawingCaches()
	{
		int j =  getSheetCount();
		while (j-- > 0)
		{
			DrawingContext zk = sheets.get(j);
			if (zk.hasDrawing())
			{
				DrawingImpl dr = zk.getDrawingImpl();
				for ( int i = 0; i < dr.getShapeCount(); i++ )
					dr.getShapeImpl(i).m_cd.releaseCache();
			}
		}
	}

	private void retainGroupRef()
	{
		groupUsers += 1;
	}

	/**
	* Ask the recalc engine to recalculate this book.
	*/
	public void invalidateRecalc()
	{
		if (!m_bNeverRecalc && m_cache.recalcManager != null)
		{
			m_cache.recalcManager.invalidateRecalc(this);
		}
	}

	void invalidateOrder()
	{
		if (!m_bNeverRecalc && m_cache.recalcManager != null)
		{
			m_cache.recalcManager.invalidateOrder(this);
		}
	}

	/**
	* Flush the cached external book references.
	*/
	public void invalidateSupBooks()
	{
		if (!m_bNeverRecalc)
		{
			m_cache.invalidateSupBooks();
		}
	}

	/**
	* Number of defined names.
	*
	* @return Return the defined name count
	*/
	public int getDefinedNameCount()
	{
		return definedNames.getSize();
	}

	/**
	* Get the nth defined name.
	*
	* @param n Index of name you want
	*
	* @return Return the defined name or null
	*/
	public DefinedName getDefinedName(int n)
	{
		return ( DefinedName )definedNames.getObject( n );
	}

	/**
	* Get the defined name at an index or create it.
	*
	* @param n Index of name you want
	*
	* @return Return the defined name
	*/
	public DefinedName makeDefinedName(int n)
	{
		DefinedName yd = getDefinedName(n);
		if ( yd == null )
		{
			definedNames.growSize(n+1);
			definedNames.setObject(n, yd=new DefinedName(this));
		}

		return yd;
	}

	/**
	 * An empty slot is filled with a new entry carrying the given index code and hidden flag. An
	 * existing type 9 entry takes both over; any other existing entry is returned as is.
	 */
	public ValueFormat makeValueFormat(int index, int indexCode,boolean hide)
	{
		ValueFormat sRF = getValueFormat(index);
		if (sRF == null)
		{
			m_valFormats.growSize(index+1);
			m_valFormats.setObject(index, sRF=new ValueFormat(indexCode,hide));
		}
		else if (sRF.getType() == 9)
		{
			sRF.m_nIndexCode = indexCode;
			sRF.m_bHidden = hide;
		}

		return sRF;
	}

	public FormulaCompiler makeValidationRule(int index)
	{
		FormulaCompiler sRF = getValidationRule(index);
		if (sRF == null)
		{
			m_validationRules.growSize(index+1);
			m_validationRules.setObject(index, sRF=new FormulaCompiler());
		}
		return sRF;
	}

	public void initCacheSheets(int nCount)
	{
		// Only slots from the old size up to nCount are filled; a smaller nCount adds nothing.
		int s = cacheSheets.getSize();
		cacheSheets.growSize(nCount);
		while (s < nCount)
			cacheSheets.setObject(s++, DrawingContext.createCacheSheet(this));
	}

	public DrawingContext.CacheSheet getCacheSheet(int s)
	{
		return (DrawingContext.CacheSheet)cacheSheets.getObject(s);
	}

	public Font makeFont(int nIndex)
	{
		Font font = getFont(nIndex);
		if (font == null)
		{
			m_fonts.growSize(nIndex+1);
			m_fonts.setObject(nIndex, font = new Font(getGroup()));
		}
		return font;
	}

	/**
	* Number of array based fonts.
	*
	* @return Return the font count
	*/
	public int getFontCount()
	{
		return m_fonts.getSize();
	}

	public ObjectArray getFontIndexArray()
	{
		return m_fonts;
	}

	public Font getFont(int n)
	{
		return ( Font )m_fonts.getObject( n );
	}

	void addFontEntry(Font font) throws XmlParseException
	{
		// Index 4 stays empty, so the fifth font added lands at index 5.
		if (m_fonts.getSize()==4)
		{
			// Font index 4 is left empty
			m_fonts.add(null);
		}

		m_fonts.add( font );
	}

	public int getValueFormatCount()
	{
		return m_valFormats.getSize();
	}

	public int getValidationRuleCount()
	{
		return m_validationRules.getSize();
	}

	public ValueFormat getValueFormat(int c)
	{
		return (ValueFormat)m_valFormats.getObject(c);
	}

	public int findValueFormat(ValueFormat ft)
	{
		return m_valFormats.find( ft );
	}

	// Return all visible format strings of a type, a type of 0 is for all
	public String[] getValueFormats(int nType, LocaleFormatSpec fs)
	{
		ObjectList kyData = new ObjectList(BiffString.class);
		int nCount = getValueFormatCount();

		for (int i = 0; i < nCount; i++)
		{
			ValueFormat rf = getValueFormat(i);

			if (!rf.isHidden() && (nType == 0 || nType == rf.getType()))
			{
				BiffString key = new BiffString();
				rf.unparse(getGroup(), fs, key);
				kyData.add( key );
			}
		}

		String[] keys = new String[kyData.getSize()];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = kyData.getObject(i).toString();
		}

		return keys;
	}

	// Variant taking the locale's id as the formatting locale
	public String[] getValueFormats(int nType, int lcid)
	{
		return getValueFormats(nType, LocaleDefaults.getBasicLocaleInfo(getGroup(), lcid));
	}

	/**
	 * Get the nth ValidationRule.
	 */
	public FormulaCompiler getValidationRule(int n)
	{
		return (FormulaCompiler)m_validationRules.getObject( n );
	}

	/**
	* Number of formats.
	*
	* @return Return the format count
	*/
	public int getFormatCount()
	{
		return m_formats.getSize();
	}

	/**
	* Get the n'th format
	*
	* @return Return a reference to the style
	*/
	public final FormatAttributes getFormat(int n)
	{
		return m_formats.getStyle(n);
	}

	/**
	* Get the n'th format or if the array is short the default
	*
	* @return Return a reference to the style
	*/
	public final FormatAttributes safeGetFormat(int n)
	{
		return m_formats.getStyleOrDefault(n);
	}

	/**
	* Start the loading process */
	void beginLoading()
	{
		loading = true;
	}

	/**
	* Finish the loading of the book.
	*/
	void finishLoading()
	{
		loading = false;

		gcPending = true;

		if ( m_cache.recalcManager != null )
		{
			try
			{
				m_cache.recalcManager.checkGC( false );
			}
			catch ( InterruptedException ax )
			{
			}
		}
	}

	void scheduleGcIfPending()
	{
		if ( gcPending && m_cache.recalcManager != null )
		{
			m_cache.recalcManager.scheduleGC();
		}

		gcPending = false;
	}

	/**
	 * Returns gcPending, not a separate flag. It is true from finishLoading until the next
	 * scheduleGcIfPending, which clear, init and onNewBook call first. Listener notifications that
	 * test this are dropped outside that window.
	 */
	public boolean isInited()
	{
		return gcPending;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	* Create a sheet for this book
	*
	* @return Return a new sheet
	*/
	protected DrawingContext newSheet( int sheetNr )
	{
		return new DrawingContext( this, sheetNr, m_bNeverRecalc );
	}

	static WorkbookFileInfo readCompoundFile(CompoundReader pb) throws Exception
	{
		try {
			FileFormat pi =  pb.readFile();
			Workbook yi = pb.book;

			yi.readResults.fileType = pi.getFileType();

			String passwordUsed = pb.decryptor.getPasswordUsed();
			Properties properties = pb.decryptor.getEncryptionProperties();

			// A used password clears the encryption properties, so passwordProtected is only set
			// when encryption properties came back without a password.
			boolean encryptedDataUnreadable = passwordUsed != null || properties != null;
			if (encryptedDataUnreadable)
			{
				if (passwordUsed != null)
				{
					properties = null;
				}

				if (properties != null)
				{
					yi.readResults.passwordProtected = true;
				}
			}

			yi.notifyInitialized();
			return yi.readResults;
		} catch (Exception ex) {
			// Report the underlying cause of a recoverable file error
			if (pb.decryptor.getRecoverableFileException() != null)
			{
				// Reports the innermost cause under any chain of WrapperException, rethrown as is
				// when it is an Error or Exception. Any other Throwable is wrapped in
				// UndeclaredThrowableException. Without a recoverable exception, the original one
				// is rethrown.
				Throwable tiny = pb.decryptor.getRecoverableFileException().getCause();
				while (tiny instanceof WrapperException &&
						tiny.getCause() != null)
				{
					tiny = tiny.getCause();
				}
				if (tiny instanceof Error)
					throw (Error)tiny;
				if (tiny instanceof Exception)
					throw (Exception)tiny;
				throw new UndeclaredThrowableException(tiny);
			}
			throw ex;
		}
	}

	public WorkbookFileInfo read( SeekableInput qi, FileLocation loc) throws Exception
	{
		return loadBook(qi, loc, new ReadOptions());
	}

	/**
	* Load this book from a supplied stream.
	*
	* @param qi .
	* @param l .
	* @param wOpt .
	*/
	WorkbookFileInfo loadBook(SeekableInput qi, FileLocation l, ReadOptions wOpt) throws Exception
	{
		// readResults is replaced on every path with a new WorkbookFileInfo built from the
		// previous one. workingFile is set before any byte is read, also when the read later
		// fails.
		WorkbookFileInfo savedResults = readResults;
		readResults = new WorkbookFileInfo(savedResults, true);

		this.workingFile = l;
		boolean ownStream = false;

		byte[] firstBytes = new byte[0x100];
		boolean invalidText = false;

		// A compound document is recognised by its first 6 bytes
		int nRead = qi.read( firstBytes, 0, 6 );
		// Fewer than 6 bytes can't be checked as a compound document and go down the text path.
		if ( nRead == 6 )
		{
			CompoundReader pb = null;

			if (CompoundDocs.isCompoundDoc(firstBytes, 6))
			{
				// A stream that can't seek is replaced by a ByteArrayStream built from firstBytes,
				// nRead and qi before seek(0). ownStream records that this method made it and must
				// release it.
				if (!qi.isSeekable())
				{
					SeekableInput st2 = new ByteArrayStream(firstBytes, nRead, qi);
					if (ownStream)
						qi.release();
					qi = st2;
					ownStream = true;
				}
				qi.seek( 0L );
				pb = new CompoundReader(this, qi, wOpt);
			}

			if (pb != null)
			{
				WorkbookFileInfo result = readCompoundFile(pb);

				pb.close();
				if (ownStream)
					qi.release();
				return result;
			}
		}

		// Otherwise a text file; the bytes FFFE or FEFF at the very beginning
		//  mark little or big endian Unicode.
		boolean unicode = true;

		// Only the first two bytes decide the byte order. FF FE selects code page 1200 and FE FF
		// code page 1201, overriding any code page in wOpt.
		if (firstBytes[0] == (byte)0xff && firstBytes[1] == (byte)0xfe)
		{
			ReadOptions unicodeOptions = new ReadOptions();
			readResults.codePage = 1200;
			wOpt = unicodeOptions.setCodePage(1200);
		}
		else if (firstBytes[0] == (byte)0xfe && firstBytes[1] == (byte)0xff)
		{
			ReadOptions unicodeOptions = new ReadOptions();
			readResults.codePage = 1201;
			wOpt = unicodeOptions.setCodePage(1201);
		}
		else
		{
			// Only tab, line feed and carriage return are allowed as control characters
			unicode = false;

			// Without a byte order mark, every byte read (at most 6) must be printable, or be a
			// tab, line feed or carriage return. Any other control byte rejects the input with
			// error 12. Later bytes are not checked here.
			for ( int n = 0; n < nRead; n++ )
			{
				char c = (char)(firstBytes[n] & 0xff);

				if (c < ' ')
				{
					switch (c)
					{
						case '\t':
						case '\n':
						case '\r':
							break;

						default:
							invalidText = true;
							break;
					}
				}
			}
		}

		if (invalidText)
		{
			throwSXException((short)12);
		}

		StreamReader read;

		// The text reader has to start at the first byte again. A seekable source is rewound;
		// otherwise the bytes already read are wrapped together with the rest.
		if (qi.isSeekable())
			qi.seek(0L);
		else if (nRead >= 0)
		{
			SeekableInput st2 = new ByteArrayStream(firstBytes, nRead, qi);
			if (ownStream)
				qi.release();
			qi = st2;
			ownStream = true;
		}

		read = new StreamReader();

		// The book is reset to a new one with its default sheet before the text is read into sheet
		// 0.
		init(true);

		read.set(qi,(short)wOpt.getCodePage());

		sheets.get(0).readText(new CellRange(0, 0), read, false, true);
		read.release();

		readResults.fileType = unicode ? (short)15 : (short)3;

		if (ownStream)
			qi.release();
		return readResults;
	}

	public WorkbookFileInfo readX(SeekableInput qi, FileLocation l, ReadOptions wo) throws IOException, XmlParseException
	{
		// Checked exceptions other than IOException and XmlParseException become an IOException
		// with the cause attached. On failure the source is released here.
		boolean isOK = false;
		try
		{
			WorkbookFileInfo wfi = loadBook(qi, l, wo);
			isOK = true;
			return wfi;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (XmlParseException pf)
		{
			throw pf;
		}
		catch (Error e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ionEx = new IOException(e.getMessage());
			ionEx.initCause(e);
			throw ionEx;
		}
		finally
		{
			if (!isOK && qi != null)
				qi.release();
		}
	}

	/**
	* Save the book or a single sheet into an OleStream
	*
	* @param nSheetNumber Sheet to write or <CODE>null</CODE> for all
	* @param stream Output destination
	*/
	public boolean writeX(NamedSheet nSheetNumber, OleStream stream, FileFormat fileFormat, SaveOptions saveOptions) throws IOException, XmlParseException
	{
		try
		{
			return write(nSheetNumber, stream, fileFormat, saveOptions);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (XmlParseException pf)
		{
			throw pf;
		}
		catch (Error e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ionEx = new IOException(e.getMessage());
			ionEx.initCause(e);
			throw ionEx;
		}
	}

	/**
	 * Save the book or a single sheet into an OleStream.
	 *
	 * @param nSheetNumber worksheet to write or <CODE>null</CODE> for all sheets.
	 * @param os output destination
	 * @param fileFormat format to save
	 * @param saveOptions parameter set for saving
	 *
	 * @return the result of the write.
	 */
	public boolean write( NamedSheet nSheetNumber, OleStream os, FileFormat fileFormat, SaveOptions saveOptions)
		throws Exception
	{
		// Only these five formats are accepted; anything else fails with error 45 before any
		// output.
		if ((fileFormat != FileFormat.EXCEL_97_WORKBOOK) &&
			(fileFormat != FileFormat.TABBED_TEXT) &&
			(fileFormat != FileFormat.TABBED_TEXT_VALUES_ONLY) &&
			(fileFormat != FileFormat.UNICODE_TEXT) &&
			(fileFormat != FileFormat.UNICODE_TEXT_VALUES_ONLY))
			throw new XmlParseException((short)45);

		// A non-empty open password needs a format that supports password protection, else error
		// 65. A non-empty modify password needs the same and fails with error 45.
		if ((saveOptions.getSecurity().getOpenPassword() != null) &&
			(saveOptions.getSecurity().getOpenPassword().length() > 0))
		{
			if (!fileFormat.supportsPasswordProtection())
			{
				throw new XmlParseException((short)65);
			}
		}

		if ((saveOptions.getSecurity().getModifyPassword() != null) &&
			(saveOptions.getSecurity().getModifyPassword().length() > 0))
		{
			if (!fileFormat.supportsPasswordProtection())
			{
				throw new XmlParseException((short)45);
			}

			if (saveOptions.getSecurity().getDocumentEncryption().isStrongEncryption()
				&&
				((getGroup().getFormatLocale() & 0x3ff800 ) == 430080))
			{
				throw new  XmlParseException((short)45);
			}
		}

		WorkbookFileInfo savedResults = readResults;
		readResults = new WorkbookFileInfo(savedResults, true);
		readResults.fileType = fileFormat.getFileType();
		// the file now has the password it was saved with
		readResults.openPassword = saveOptions.getSecurity().getOpenPassword();

		DrawingContext sheetToWrite = (DrawingContext)nSheetNumber;

		boolean result = false;

		// Formulas are brought up to date before saving when auto recalc is on or a recalc is
		// pending.
		if (isAutoRecalc() || recalcPending)
		{
			checkRecalc(false);
		}

		if (fileFormat.isExcelSpreadsheet())
		{
			AbstractPivotTask c_ = AbstractPivotTask.create(this, os, saveOptions);
			result = c_.write();
			// Excel output returns here, without the flush below.
			c_.close();
			return result;
		}
		else if ((fileFormat == FileFormat.TABBED_TEXT) ||
				 (fileFormat == FileFormat.TABBED_TEXT_VALUES_ONLY))
		{
			sheetToWrite.writeTabbedText(0, 0, 1073741823, 32767, 
											fileFormat == FileFormat.TABBED_TEXT_VALUES_ONLY,
											os, null, (short)saveOptions.getCodePage());
		}
		else if ((fileFormat == FileFormat.UNICODE_TEXT) ||
				 (fileFormat == FileFormat.UNICODE_TEXT_VALUES_ONLY))
		{
			// If a code page was not set, then default to UNICODE.
			int nCodePage = saveOptions.getCodePage() != 0 ?
							saveOptions.getCodePage() : 1200;

			// Only 1200 and 1201 pass; any other code page fails with error 2.
			if (nCodePage != 1200 && nCodePage != 1201)
			{
				throw new XmlParseException((short)2);
			}

			sheetToWrite.writeTabbedText(0, 0, 1073741823, 32767,
											fileFormat == FileFormat.UNICODE_TEXT_VALUES_ONLY,
											os, null, (short)nCodePage);
		}
		os.flush();

		return result;
	}

	public void setDefinedName( DrawingContext zsOrdinal, DrawingContext zsScope, int nRow, int nCol, String nROnly, String sRef, LocaleFormatSpec fs )
		throws XmlParseException
	{
		setDefinedName( zsOrdinal, zsScope, nRow, nCol, nROnly, sRef, fs, false );
	}

	/**
	 * Set a defined name
	 *
	 * @param sh .
	 * @param fRef .
	 * @param sDefName .
	 * @param bProtected .
	 * @param bHiddenIndex .
	 */
	public void setDefinedName( DrawingContext sh, FormulaRef  fRef, String sDefName, boolean bProtected,
			boolean  bHiddenIndex )
		throws XmlParseException
	{
		storeDefinedName(sh, fRef, sDefName, bHiddenIndex ? 1024 : 0, bProtected);
	}

	/**
	 * Changing an existing name keeps its parameter flag. A parameter name also keeps its stripped
	 * flag and type.
	 */
	public void setDefinedName( DrawingContext zsOrdinal, DrawingContext zsScope, int nRow, int nCol, String nROnly, String sRef, LocaleFormatSpec fs, boolean bProtected)
		throws XmlParseException
	{
		boolean bParm = false;
		boolean bHidden = false;
		short nType = 0;

		// Keep the parameter flags of an existing name
		DefinedName dnxist = findDefinedName( nROnly, zsOrdinal );
		if ( dnxist != null )
		{
			bParm = dnxist.isParameter();

			if (bParm)
			{
				bHidden = dnxist.isStripped();
				nType = dnxist.getType();
			}
		}

		setDefinedName(zsOrdinal, zsScope, nRow, nCol, nROnly, sRef, fs,
			(short)((bParm ? 512 : 0) | (bHidden ? 256 : 0) | (0xf & nType)), bProtected);
	}

	public void setDefinedName(DrawingContext zsOrdinal, DrawingContext zsScope,int nRow, int nCol,String nROnly, String sRef, LocaleFormatSpec fs,
		short nRangeProtectionHash) throws XmlParseException
	{
		setDefinedName(zsOrdinal, zsScope, nRow, nCol, nROnly, sRef, fs, nRangeProtectionHash, false);
	}

	public void setDefinedName(
		DrawingContext zsOrdinal,
		DrawingContext zsScope,
		int nRow,
		int nCol,
		String nROnly,
		String sRef,
		LocaleFormatSpec fs,
		boolean bHiddenIndex,
		boolean bProtected,
		short nDefNameType,
		boolean bNeedXLM )
			throws XmlParseException
	{
		setDefinedName(zsOrdinal, zsScope, nRow, nCol, nROnly, sRef, fs,
			(short)((bHiddenIndex ? 512 : 0) | (bProtected ? 256 : 0) | (bNeedXLM ? 1024 : 0) | (0xf & nDefNameType)), false);
	}

	/**
	* Set a defined name from a formula string.
	*/
	public void setDefinedName(DrawingContext zsOrdinal, DrawingContext zsScope,int nRow, int nCol,String nROnly, String sRef, LocaleFormatSpec fs,
		short nRangeProtectionHash, boolean bFuncTypeAs3v) throws XmlParseException
	{
		// nRangeProtectionHash carries the flag bits read by storeDefinedName; the low four bits
		// are the value type of a parameter name.
		short nType = (short)(nRangeProtectionHash & 0xf);

		// Parameter names hold a constant of the given type
		if ( (nRangeProtectionHash & 0x200) != 0 )
		{
			if ( sRef != null )
			{
				StringParser fs2 = null;

				// Types 3 and 5 take a number. Surrounding quotes are dropped, and the whole rest
				// must parse with the locale's thousands and decimal separators, else error 73. It
				// is then written back with the locale decimal separator.
				if ( nType == 3 || nType == 5 )
				{
					String refTrim = sRef.trim();

					if ( refTrim.startsWith( "\""  )&&
						 refTrim.endsWith( "\"" ) )
					{
						refTrim = refTrim.substring(1, refTrim.length() - 1);
					}

					fs2 = group.getStringParser(refTrim);
					if ( !fs2.clipDouble(fs.m_ctThousandsSeparator, fs.m_ctDecimalSeparator) || !fs2.atEnd() )
					{
						throwSXException((short)73);
					}
					BiffString kTmp = new BiffString();
					group.append(fs2.m_nDouble, kTmp, fs.m_ctDecimalSeparator);
					sRef = kTmp.toString();
				}
				// Type 2 takes a whole number written back by Integer.toString, so a quoted "42"
				// becomes 42.
				if ( nType == 2 )
				{
					String refTrim = sRef.trim();
					if ( refTrim.startsWith( "\""  )&&
						 refTrim.endsWith( "\"" ) )
					{
						refTrim = refTrim.substring(1, refTrim.length() - 1);
					}

					fs2 = group.getStringParser(refTrim);
					if ( !fs2.clipInt() || !fs2.atEnd() )
					{
						throwSXException((short)73);
					}
					sRef = Integer.toString(fs2.m_nInt);
				}

				// Type 4 first tries the text as a date. If that fails, the raw text must be a
				// number that is a valid date, else error 73.
				if ( nType == 4 )
				{
					String refTrim = sRef.trim();
					if ( refTrim.startsWith( "\""  )&&
						 refTrim.endsWith( "\"" ) )
					{
						refTrim = refTrim.substring(1, refTrim.length() - 1);
					}

					// First parse as date string
					fs2 = group.getStringParser(refTrim);
					DateTimeHelper dtTmp = new DateTimeHelper();
					if ( !dtTmp.stringToDateTime( group, fs2, null, group.getExtendedLocaleInfo(fs.m_lcidFormat, fs.m_lcidUI)) )
					{
						// Parse as double next
						StringParser numParser = group.getStringParser(sRef);
						if ( !numParser.clipDouble(fs.m_ctThousandsSeparator, fs.m_ctDecimalSeparator) ||
							 !numParser.atEnd() || !DateTimeHelper.isValidDate(numParser.m_nDouble) )
						{
							throwSXException((short)73);
						}
						group.release(numParser);
					}

					if (!dtTmp.dateTimeToNumber())
					{
						throwSXException((short)73);
					}
					BiffString kTmp = new BiffString();
					group.append(dtTmp.m_nNumber, kTmp, fs.m_ctDecimalSeparator);
					sRef = kTmp.toString();
				}

				if ( nType == 1 )
				{
					// Type 1 text is wrapped in quotes unless it already starts and ends with one.
					if ( !sRef.startsWith("\"") ||
						 !sRef.endsWith("\"") )
					{
						 sRef = "\"" + sRef + "\"";
					}
				}
				else if ( nType == 7 )
				{
					String refTrim = sRef.trim();
					if ( refTrim.startsWith( "\""  )&&
						 refTrim.endsWith( "\"" ) )
					{
						refTrim = refTrim.substring(1, refTrim.length() - 1);
					}
					// For type 7, "0" or "false" in any case become 0; any other text, "no"
					// included, becomes 1.
					if ( refTrim.equalsIgnoreCase("0") ||
						 refTrim.equalsIgnoreCase("false") )
					{
						sRef = "0";
					}
					else
					{
						sRef = "1";
					}
				}
				else if ( nType != 2 && nType != 3 && nType != 4 && nType != 5 )
					throwSXException((short)72);

				if ( fs2 != null )
				{
					group.release(fs2);
					fs2 = null;
				}
			}
			else
			{
				// A parameter name given no text is stored without a formula.
				sRef = null;
			}
		}

		FormulaRef fRef = null;
		if ( sRef != null )
		{
			fRef = m_cache.getCalcEngine().parse(sRef, this, zsScope, nRow, nCol, 1085440, null, fs);
		}
		storeDefinedName(zsOrdinal, fRef, nROnly, nRangeProtectionHash, bFuncTypeAs3v);
	}

	/**
	 * The sheet prefix is split off only when no sheet was given and the prefix names an existing
	 * sheet. Otherwise the whole text, '!' included, is the name. A name not yet present is
	 * appended as a new entry.
	 */
	private void storeDefinedName(DrawingContext p_zsOrdinal, FormulaRef p_defNameRef, String p_defName,
								 int p_nRangeProtectionHash, boolean p_bFuncTypeAs3v)
		throws XmlParseException
	{
		boolean newName = false;

		DrawingContext zsScope = p_zsOrdinal;
		if (zsScope == null)
		{
			// The name may carry a sheet prefix
			StringParser fs = group.getStringParser();
			fs.init(p_defName);
			int nIndex = fs.findChar((short)'!');
			group.release( fs );

			if (nIndex > 0 && (zsScope = findSheet(p_defName.substring(0,nIndex))) != null)
			{
				p_defName = p_defName.substring(nIndex+1);
			}
		}

		DefinedName dnDefName = findDefinedName( p_defName, zsScope );
		FormulaRef prevFm = null;
		if (dnDefName == null)
		{
			dnDefName = new DefinedName(this);
			dnDefName.init(p_defName,true);
			dnDefName.m_sheet = zsScope;
			this.definedNames.add( dnDefName );
			newName = true;
		}
		else
			prevFm = dnDefName.m_formula;

		if (p_defNameRef == null)
		{
			dnDefName.m_formula = null;
		}
		else
		{
			dnDefName.setFormula(p_defNameRef);
		}

		if (zsScope != null)
		{
			int nGlobal = findDefinedNameIndex(dnDefName.getName(), null);
			// When a local name gets its first formula while a global name of the same name
			// exists, formulas using the global one are fixed up. findBestDefinedName prefers a
			// local name that has a formula.
			if (nGlobal >= 0 && prevFm == null)
			{
				getCalcEngine().fixupRefsTo(getDefinedName(nGlobal));
			}
		}

		// The flag bits are 0x200 parameter, 0x100 stripped, 0x400 needsXlm and 0x1000
		// reservedFlag; the low four bits are the value type.
		dnDefName.parameter = (p_nRangeProtectionHash & 0x200) != 0;
		dnDefName.stripped = (p_nRangeProtectionHash & 0x100) != 0;
		dnDefName.valueType = (short)(p_nRangeProtectionHash & 0xf);
		dnDefName.reservedFlag = (p_nRangeProtectionHash & 0x1000) != 0;
		dnDefName.needsXlm = (p_nRangeProtectionHash & 0x400) != 0;

		invalidateSupBooks();
		invalidateOrder();

		// A replaced formula is left to garbage collection.
		if ( prevFm != null  && prevFm != dnDefName.m_formula ) {
			scheduleGc();
		}
		modified(true);
	}

	void scheduleGc()
	{
		m_cache.scheduleGC();
	}

	void compactAndCollect()
	{
		for ( int j = 0; j < getSheetCount(); j++ )
		{
			DrawingContext zk = sheets.get(j);
			zk.m_rowInfo.resetDefaults();
			zk.m_colInfo.resetDefaults();
		}

		shrink();
		gc( true, true );
	}

	void clearFormatFlags()
	{
		int nLimit = getFormatCount();
		while (nLimit-- > 0)
		{
			FormatAttributes gc = getFormat( nLimit );
			gc.clearFlags();
		}
	}

	void markFormatsUsed()
	{
		int nLimit = getFormatCount();
		while (nLimit-- > 0)
		{
			FormatAttributes gc = getFormat( nLimit );
			gc.markFlags();
		}
	}

	void addFormulaHolder(FormulaHolder fl)
	{
		if (formulaHolders == null)
			formulaHolders = new Vector<>();
		formulaHolders.addElement(fl);
	}

	void removeFormulaHolder(FormulaHolder fl)
	{
		formulaHolders.removeElement(fl);
	}

	/**
	* Visit all active formula in the book.
	*
	* @param bReindex Are we reindexing prior to compact operations?
	* @param bChain .
	* @param zs Specific sheet if not whole book
	* @param allCaches .
	* @param allHolders .
	* @param bSort .
	* @param nActionType .
	*
	* @exception InterruptedException If the thread was interrupted
	*/
	public void visitAllFormulas(boolean bReindex, boolean bChain, DrawingContext zs, boolean allCaches, boolean allHolders, boolean bSort, short nActionType) throws InterruptedException
	{
		if (allCaches)
		{
			if (bReindex)
			{
				// Names with a formula or the parameter flag are kept; the rest are marked unused
				// for compaction.
				for (int i = 0; i < getDefinedNameCount(); i++)
				{
					DefinedName dn = getDefinedName(i);
					if (dn.getFormula() != null || dn.isParameter())
						dn.setUsedIndexFlag();
					else
						dn.setUnusedIndexFlag();
				}
			}

			int i = cacheSheets.getSize();
			while (i-->0)
				getCacheSheet(i).getSheet().visitFormulas(bReindex, bChain, bSort, nActionType);

			i = getSheetCount();
			while (i-->0)
				sheets.get(i).visitFormulas(bReindex, bChain, bSort, nActionType);
		}
		else if (zs != null)
		{
			zs.visitFormulas(bReindex, bChain, bSort, nActionType);
		}

		if (hasPivotGroup())
			getPivotGroupImpl().visitAllFormulas( bReindex, bChain, allHolders, bSort, nActionType);

		if (allHolders && formulaHolders != null)
		{
			int i = formulaHolders.size();
			while (i --> 0)
				((FormulaHolder)formulaHolders.elementAt(i)).visitAllFormulas(bReindex, bChain, bSort, nActionType);
		}

		// Defined name and validation rule formulas are marked used only when reindexing the whole
		// book.
		if (zs == null && bReindex)
		{
			int i = getDefinedNameCount();
			while (i --> 0)
			{
				FormulaRef dn = getDefinedName(i).getFormula();
				if (dn != null)
					dn.setUsed();
			}

			i = getValidationRuleCount();
			while (i --> 0)
			{
				FormulaRef dn = getValidationRule(i).m_formula;
				if (dn != null)
					dn.setUsed();
			}
		}

		// In tabbed text mode names are neither compacted nor sorted, and the sort runs only for
		// action type 1. New indexes are reset to identity in every case.
		if(!tabbedTextMode )
		{
			if (allCaches)
				definedNames.compact( 0 );

			if(nActionType == 1)
				definedNames.sort(new BookNameComparator(group));
		}

		definedNames.setNewIndexToIdentity();
	}

	/**
	* Mark the used entries of the book collections and compact them
	*/
	void compactStorage()
	{
		viewInfos.pruneUnused();

		this.cacheSheets.prepareNewIndex(0);
		// The counts 21 and 5 here and below match the styles and fonts that onNewBook creates.
		m_formats.prepareNewIndex(21);
		m_fonts.prepareNewIndex(5);
		m_validationRules.prepareNewIndex(0);

		if (hasPivotGroup())
		{
			getPivotGroupImpl().prepareForCompact();
		}

		int sc = getSheetCount();
		while (sc-- > 0)
			sheets.get(sc).setUsed();

		sc = cacheSheets.getSize();
		while (sc-- > 0)
		{
			DrawingContext.CacheSheet cacheSheet = getCacheSheet(sc);
			if (cacheSheet.isUsedIndexFlag())
				cacheSheet.getSheet().setUsed();
		}

		// The parents of used formats are used as well
		for (int i = 0; i < getFormatCount(); i++)
		{
			FormatAttributes cf = getFormat( i );
			if (cf.isUsedIndexFlag())
			{
				// The walk stops at the first parent already marked, because this loop walks the
				// chain of every marked format anyway. It must run before m_formats is compacted.
				while ((cf = cf.m_parent) != null && cf.isUnusedIndexFlag())
				{
					cf.setUsed();
				}
			}
		}

		cacheSheets.compact(0);

		if (m_formats.needsCompacting(21))
			m_formats.compact(21);

		// Fonts and validation rules are marked from the formats that survived compaction, so one
		// used only by a dropped format is dropped as well.
		for (int i = 0; i < getFormatCount(); i++)
		{
			FormatAttributes as = getFormat( i );

			as.getFont().setUsed();
			as.getValidationRule().setUsed();
		}

		if (m_fonts.needsCompacting(5))
			m_fonts.compact(5);
		m_validationRules.compact( 0 );

		if (hasPivotGroup())
		{
			getPivotGroupImpl().compact();
		}
	}

	public void propagateViewInfo(BookViewInfo hz)
	{
		Workbook zs = hz.getBook();
		// A view from another book needs a cross-book copy context.
		SheetCopyContext ld = (zs != this) ?
				new SheetCopyContext(this, zs) : new SheetCopyContext();

		int k = viewInfos.getSize();
		while (k-- > 0)
		{
			BookViewInfo node = viewInfos.viewInfoAt( k );
			if (node != hz)
			{
				ld.beginIteration();
				node.copy(hz, ld);
				ld.endIteration();
			}
		}

		for (int j = getSheetCount(); --j >= 0;)
		{
			getSheetImpl(j).copyViewInfo(hz.getSheetViewInfo(j), ld);
		}
	}

	@Override
	protected void dispatchStrategy(CopyTarget target, CopyContext si, CopyStrategy xi)
	{
		if (xi.isNewInstance())
			return;

		// partialCopy is true when the context has no subset, and then every part is copied. With
		// the drawing subset, only the palette, drawing groups, view infos, sheets and working
		// file follow.
		boolean partialCopy = si.getSubset() == null;
		boolean drawingContext = partialCopy || si.getSubset() == DrawingGroup.COPY_SUBSET;

		// Once set by an undo save, tabbedTextMode stays set. It stops view pruning and
		// defined-name compaction.
		tabbedTextMode |= si.isUndoSave();

		Workbook scr = (Workbook)target;

		if (!(si instanceof SheetCopyContext))
			si = new SheetCopyContext(si);
		((SheetCopyContext)si).setBooks(this, scr);

		CopyStrategy.CopyMethod copy = xi.peculiar();

		if (partialCopy)
		{
			copy.copy(scr.m_relatedBooks, m_relatedBooks, si);
			copy.copy(scr.m_cache, m_cache, si);
			copy.copy(scr.group, group, si);
			copy.copy(scr.autoFiller, autoFiller, si);
			copy.copy(scr.groupClient, groupClient, si);
		}

		copy = xi.identity(si);
		copy.copy(scr.viewInfos, viewInfos, si);

		copy = xi.full();

		if (drawingContext || partialCopy)
		{
			if (si.isUndoSave())
			{
				// An undo save gets its own palette clone; other copies write into the existing
				// palette.
				palette = (Palette)copy.clone(scr.getPalette(), palette, si);
			}
			else
				copy.copy(scr.getPalette(), getPalette(), si);
		}

		if (partialCopy)
		{
			copy.copy(scr.m_fonts, m_fonts, si);
			copy.copy(scr.m_valFormats, m_valFormats, si);
			copy.copy(scr.m_validationRules, m_validationRules, si);
			copy.copy(scr.m_formats, m_formats, si);
			copy.copy(scr.definedNames, definedNames, si);
		}

		if (drawingContext)
		{
			copy.copy(scr.drawingGroupHolder, drawingGroupHolder, si);
			copy.copy(scr.hfGroupHolder, hfGroupHolder, si);
		}

		if (partialCopy)
		{
			copy.copy(scr.pivotGroupHolder, pivotGroupHolder, si);
		}

		copy.copy(scr.sheets, sheets, si);

		workingFile = (FileLocation)copy.assign(scr.workingFile, workingFile, si);

		if (partialCopy)
		{
			copy.copy(scr.cacheSheets, cacheSheets, si);

			protectedFlag = copy.assign(scr.protectedFlag, protectedFlag, si);
			protectionFlags = copy.assign(scr.protectionFlags, protectionFlags, si);
			bookName = (String)copy.assign(scr.bookName, bookName, si);
			codeName = (String)copy.assign(scr.codeName, codeName, si);
			excelTemplate = (FileLocation)copy.assign(scr.excelTemplate, excelTemplate, si);
			m_nMaxChange = copy.assign(scr.m_nMaxChange, m_nMaxChange, si);
			autoRecalcOn = copy.assign(scr.autoRecalcOn, autoRecalcOn, si);
			m_bPrecisionAsDisplayed = copy.assign(scr.m_bPrecisionAsDisplayed, m_bPrecisionAsDisplayed, si);
			recalcPending = copy.assign(scr.recalcPending, recalcPending, si);
			m_bIteration = copy.assign(scr.m_bIteration, m_bIteration, si);
			gcPending = copy.assign(scr.gcPending, gcPending, si);
			colWidthInTwips = copy.assign(scr.colWidthInTwips, colWidthInTwips, si);
			m_nMaxIterations = copy.assign(scr.m_nMaxIterations, m_nMaxIterations, si);
			loadedOnce = copy.assign(scr.loadedOnce, loadedOnce, si);
			hasStyles = copy.assign(scr.hasStyles, hasStyles, si);
			hasTheme = copy.assign(scr.hasTheme, hasTheme, si);
			hasCustomViews = copy.assign(scr.hasCustomViews, hasCustomViews, si);
			hasPrintSettings = copy.assign(scr.hasPrintSettings, hasPrintSettings, si);
			hasExternalLinks = copy.assign(scr.hasExternalLinks, hasExternalLinks, si);
			hasVbaProject = copy.assign(scr.hasVbaProject, hasVbaProject, si);
			hasPivots = copy.assign(scr.hasPivots, hasPivots, si);
			hasProtectedRanges = copy.assign(scr.hasProtectedRanges, hasProtectedRanges, si);
		}

		super.dispatchStrategy(target, si, xi);

		xi.borrowed();

		if (xi.isCopy())
		{
			notifyInitialized();

			invalidateSupBooks();
		}
	}

	public DrawingGroupClient makeDrawingClipboardInstance(DrawingImpl y_, CopyContext ycs)
	{
		// The drawing is copied into the first sheet of a new book in the same group, and that
		// book's group client is returned.
		Workbook cbcc = new Workbook(y_.m_dgg.getGroup());
		cbcc.initBook();

		DrawingContext cbs = cbcc.sheets.get(0);

		cbs.copyDrawingFrom(DrawingContext.fromDrawingClient(y_.getClient()), ycs);

		return cbcc.groupClient;
	}

	public UndoClient getUndoClient( UndoContext nb )
	{
		return new UndoClient(nb);
	}

	/** Copy the full state of another book into this one.
	*/
	public void copy(Workbook undoRef) throws XmlParseException
	{
		// The source is compacted first, so unused entries are not carried over. The headless view
		// is copied last and pushed to every other view.
		undoRef.compactStorage();

		SheetCopyContext ld = new SheetCopyContext();
		ld.setCopyEntireBook();

		copy(undoRef, ld);

		headlessViewInfo.copy(undoRef.headlessViewInfo);

		propagateViewInfo(headlessViewInfo);
	}

	/**
	* Remove the defined name of a specific index.
	*
	* @param nIndex
	*/
	public void deleteDefinedName( int nIndex ) throws XmlParseException
	{
		// The entry stays in the array; only its parameter and hidden flags are cleared. Only a
		// name that had a formula triggers invalidation, a modified mark and garbage collection.
		// visitAllFormulas with reindex later marks a name with neither formula nor parameter flag
		// as unused.
		DefinedName dn = getDefinedName( nIndex );

		dn.parameter = false;
		dn.hidden = false;

		if (dn.m_formula != null)
		{
			dn.clearFormula();

			invalidateSupBooks();
			invalidateOrder();

			modified(true);

			// Formulas using a local name are fixed up as well.
			if (dn.m_sheet != null)
			{
				getCalcEngine().fixupRefsTo(dn);
			}
			scheduleGc();
		}
	}

	/**
	* Insert one or more sheets.
	* @param index position of the first inserted sheet.
	* @param numSheets number of sheets to be inserted.
	*/
	public void insertSheets(int index, int numSheets) throws XmlParseException
	{
		insertSheetsEx(index, numSheets);
	}

	/**
	* Insert sheets.
	* @param nAfterSheet position of the first inserted sheet.
	* @param nNumSheets number of sheets to be inserted.
	* @throws FormulaException Thrown if the arguments are out of range.
	*/
	public void insertSheetsEx(int nAfterSheet, int nNumSheets) throws FormulaException
	{
		int start = nAfterSheet;
		int end = start + nNumSheets - 1;
		// start may equal the sheet count, which appends. The last new index must be at most 32767
		// and the total at most 32768. Example: with 32767 sheets one more can be added, two
		// cannot.
		if (start < 0 || start > getSheetCount() || nNumSheets < 1 || end > 32767
			 || getSheetCount() + nNumSheets > 32768)
		{
			throw new FormulaException(ErrorCode.eGeneric);
		}

		CalcEngine calcEngine = getCalcEngine();
		// External book references are brought up to date before the array changes.
		calcEngine.checkSupBooks();

		sheets.insert(nAfterSheet, nNumSheets);

		for (int k = start; k <= end; k++)
		{
			DrawingContext zk = newSheet(k);
			sheets.setObject(k, zk);
		}

		// Raised until after notifyAppend, so the notifications from initNew and notifyAppend do
		// not cancel the pending calculation.
		suspendNotifications();

		for (int i = start; i <= end; i++)
		{
			((DrawingContext)getSheet(i)).initNew();
		}

		updateBookViewInfos();

		// Views are refreshed before the calc engine shifts sheet references by nNumSheets.
		calcEngine.fixupSheets(this, start, end, nNumSheets);

		notifyAppend(512);
		resumeNotifications();
	}

	/**
	* Insert sheets at the selection of a view.
	* @param az select sheet list of a BookViewInfo.
	*/
	public void insertSheet(DuplicateNameException az) throws SheetErrorTypes, ErrorCode, ProtectionException
	{
		BookViewInfo hz = BookViewInfo.fromAPI(az);
		if (hz.getBook() != this)
		{
			throwBadArgument();
		}

		checkProhibited(Integer.MIN_VALUE);

		if ( !hz.hasAdjacentSelection() )
		{
			throw new SheetErrorTypes(SheetErrorTypes.eSheetsMustBeAdjacent);
		}
		try
		{
			// As many blank sheets as are selected are inserted at the active sheet, which then
			// points at the first new one. The selection must be one unbroken run.
			int nInsertPos = hz.getActiveSheetIndex();
			insertSheetsEx(nInsertPos, hz.getSelectedSheetCount());
			hz.setActiveSheet(nInsertPos);
		}
		catch (FormulaException za)
		{
			throw new WrappedException(za);
		}
	}

	/**
	* Insert a copy of selected sheets.
	* @param nInsertPos position of the first copied sheet.
	* @param az select sheet list of a BookViewInfo.
	*/
	public void copySheet(int nInsertPos, DuplicateNameException az) throws ErrorCode
	{
		BookViewInfo hz = BookViewInfo.fromAPI(az);
		if (hz.getBook() != this)
		{
			throwBadArgument();
		}

		if (nInsertPos < 0 || nInsertPos > 32767)
		{
			throwBadArgument();
		}
		checkProhibited(Integer.MIN_VALUE);
		nInsertPos = Math.min(nInsertPos, getSheetCount());
		DrawingContext[] zks = new DrawingContext[hz.countSheetsSelected()];
		int m = 0;
		for (int j = 0; j < getSheetCount(); j++)
		{
			if (hz.isSheetSelected(j))
			{
				zks[m++] = getSheetImpl(j);
			}
		}
		DrawingContext zsActive = hz.getActiveSheet();
		for (int j = 0; j < zks.length; j++)
		{
			DrawingContext zk = zks[j];
			final int nIdx = nInsertPos + j;
			// Each copy goes to nInsertPos + j. Inserting shifts the originals at or after that
			// point, so zk.sheetIndex is read only after the insert.
			insertCopyOfSheet(nIdx, zk, false);
			hz.setSheetSelected(nIdx, true);
			if (zk == zsActive)
			{
				hz.setActiveSheet(nIdx);
			}
			hz.setSheetSelected(zk.m_nSheetIndex, false, false);
		}
		getCalcEngine().checkSupBooks();
		// tmp maps each original's current sheet number to its copy for fixupCopySheets. Entries
		// for sheets not copied stay null.
		DrawingContext[] tmp = new DrawingContext[getSheetCount()];
		for (int i = 0; i < zks.length; i++)
		{
			tmp[zks[i].getSheetNumber()] = getSheetImpl(nInsertPos + i);
		}
		getCalcEngine().fixupCopySheets(this, this, tmp);
	}

	/**
	 * Insert a copy of a sheet group.
	 *
	 * @param  nInsertPos Insert position
	 * @param  me Sheets to be copied
	 */
	public void copySheet(int nInsertPos, SheetGroupHandle me) throws ErrorCode
	{
		SheetGroup ye = SheetGroup.fromAPI(me);
		if (nInsertPos < 0 || nInsertPos > 32767)
		{
			throwBadArgument();
		}
		checkProhibited(Integer.MIN_VALUE);
		nInsertPos = Math.min(nInsertPos, getSheetCount());
		DrawingContext[] zks = new DrawingContext[ye.getSheetCount()];
		for (int j = 0; j < ye.getSheetCount(); j++)
		{
			zks[j] = ye.getSheet(j);
		}
		CopyUtil.sort(zks, CellRefs.getSheetIndexComparator());
		for (int j = 0; j < zks.length; j++)
		{
			insertCopyOfSheet(nInsertPos + j, zks[j], false);
		}
		getCalcEngine().checkSupBooks();
		// The map is sized by the source book, which may be this one or another.
		DrawingContext[] tmp = new DrawingContext[zks[0].m_book.getSheetCount()];
		for (int i = 0; i < zks.length; i++)
		{
			tmp[zks[i].getSheetNumber()] = getSheetImpl(nInsertPos + i);
		}
		getCalcEngine().fixupCopySheets(zks[0].m_book, this, tmp);
	}

	/**
	 * Insert a copy of a sheet under a unique name, numbered like "Name (2)".
	 *
	 * @param nLoc Insert position
	 * @param zk Sheet to be copied
	 * @param isLocalCopy
	 *
	 * @return The newly inserted sheet
	 */
	private DrawingContext insertCopyOfSheet(final int nLoc,
											 final DrawingContext zk, final boolean isLocalCopy)
		throws FormulaException
	{
		// A new name is made only when the source name is already taken in this book. A sheet
		// copied from another book keeps its name if that name is free here.
		final String sName = zk.getName();
		String sCopyName = sName;
		if (findSheet(sName) != null)
		{
			String sBaseName = sName;
			String sSeparator = " (";
			String sNum;
			int nNum = 2;

			// A trailing "(n)" is treated as a counter only when n round-trips through
			// Integer.toString. "Data (2)" continues with "Data (3)" and "Data(5)" with "Data(6)",
			// while "Data (02)" becomes "Data (02) (2)".
			if (sBaseName.charAt(sBaseName.length() - 1) == ')')
			{
				final int nIndex = sBaseName.lastIndexOf('(');
				if (nIndex > 0)
				{
					final String sMayBeNum = sBaseName.substring(nIndex + 1, sBaseName.length() - 1);
					try
					{
						final int nMayBeNum = (Integer.decode(sMayBeNum)).intValue();
						if (Integer.toString(nMayBeNum).equals(sMayBeNum))
						{
							// The space before "(" stays part of the separator only when text
							// comes before it.
							if (nIndex > 1 && sBaseName.charAt(nIndex - 1) == ' ')
							{
								sBaseName = sBaseName.substring(0, nIndex - 1);
							}
							else
							{
								sBaseName = sBaseName.substring(0, nIndex);
								sSeparator = "(";
							}
							nNum = nMayBeNum + 1;
						}
					}
					catch (final Throwable te) { }
				}
			}

			nextNumber:
			while (true)
			{
				sNum = Integer.toString(nNum++);
				while (true)
				{
					sCopyName = sBaseName + sSeparator + sNum + ')';
					// Names stay under 32 characters, so at most 31. A candidate that is too long
					// loses the last character of its base and the same number is tried again. One
					// that fits but is taken moves on to the next number. Example: a 29-character
					// base with " (2)" gives 33, so the base is cut to 27.
					if (sCopyName.length() < 32)
					{
						if (findSheet(sCopyName) == null)
						{
							break nextNumber;
						}
						break;
					}
					// shorten the base name until the name fits
					sBaseName = sBaseName.substring(0, sBaseName.length() - 1);
				}
			}
		}
		insertSheetsEx(nLoc, 1);
		final DrawingContext zkNew = sheets.get(nLoc);
		try
		{
			zkNew.setName(sCopyName);
		}
		catch (final Exception old)
		{
			throw new WrappedException(old);
		}
		zkNew.copySheetContents(zk, isLocalCopy);
		// The names local to zk, the print area and titles among them, get copies local to the
		// copy; fixupCopySheets points their formulas at the copies.
		for (int i = 0, n = zk.m_book.getDefinedNameCount(); i < n; i++)
		{
			if (zk.m_book.getDefinedName(i).m_sheet == zk)
			{
				DefinedName dn = new DefinedName(this);
				dn.sharedCopy(zk.m_book.getDefinedName(i), getNullCopyInfo());
				dn.m_sheet = zkNew;
				definedNames.add(dn);
			}
		}

		// The copy starts unselected in every view; copySheet selects it again where needed.
		for (int nV = 0; nV < viewInfos.getSize(); nV++)
		{
			viewInfos.viewInfoAt(nV).setSheetSelected(nLoc, false, false);
		}

		return zkNew;
	}

	/**
	 * @return Whether column widths are in twips.
	 */
	public boolean isColWidthInTwips()
	{
		return colWidthInTwips;
	}

	/**
	 * Set a color value for a specific palette entry.
	 *
	 * @param nInd Palette entry index
	 * @param nR Red component
	 * @param nG Green component
	 * @param nB Blue component
	 */
	public void setPaletteEntry(int nInd, int nR, int nG, int nB)
	{
		getPalette().setRGB(nInd, nR, nG, nB);
		invalidate(656);
	}

	@Override
	public void shrink()
	{
		for (int i = 0; i < getSheetCount(); i++)
		{
			sheets.get(i).shrink();
		}
		definedNames.shrink();
		cacheSheets.shrink();
		m_fonts.shrink();
		m_valFormats.shrink();
		m_validationRules.shrink();
		m_formats.shrink();
		super.shrink();
	}

	public void transactDelete()
	{
		// Unlinks the head of the pending chain and drops its group reference.
		Workbook yi = pendingTransaction;
		pendingTransaction = yi.pendingTransaction;
		yi.pendingTransaction = null;
		yi.releaseGroupRef();
	}

	boolean isWritable()
	{
		return true;
	}

	/**
	 * Get a text layout from the first book listener that supplies one.
	 * @return TextLayout instance or <CODE>null</CODE>
	 */
	public TextLayout getTextLayout()
	{
		// Returns the first non-null layout offered by a listener, or null.
		TextLayout item = null;

		for (int i = 0; i < bookListenerCount; i++)
		{
			item = bookListeners[i].createTextLayout();
			if (item != null)
			{
				break;
			}
		}
		return item;
	}

	public FormatAttributes getDefaultFormat()
	{
		return m_formats.getScratchStyle();
	}

	public Font getDefaultFont()
	{
		return getFont(0);
	}

	public ValueFormat getDefaultValueFormat()
	{
		return getValueFormat(0);
	}

	public FormulaCompiler getDefaultValidationRule()
	{
		return getValidationRule(0);
	}

	public void checkSheets( int nSheet1, int nSheet2) throws XmlParseException
	{
		// nSheet1 to nSheet2 must be an ascending range of existing sheets, e.g. 0 to 2 with three
		// sheets.
		if ( nSheet1 < 0 || nSheet2 >= getSheetCount() || nSheet1 > nSheet2 )
		{
			throwBadArgument();
		}
	}

	protected DrawingContext ensureSheet( int nSheet, ImportContext exporter )
	{
		// sheets are added as they are required
		while ( getSheetCount() <= nSheet )
		{
			addDefaultSheet();
		}

		return sheets.get( nSheet );
	}

	/**
	 * Converts column widths between character units and screen units.
	 *
	 * @param  nAmmount Value to convert
	 * @param  toGlobal direction of the conversion
	 * @return converted value
	 */
	public int convertColWidth(final int nAmmount, boolean toGlobal)
	{
		// The width of '0' in the default font is measured once and cached. Without a text layout
		// it is estimated as height * 0.035, rounded; a height of 200 gives 7.
		if (cachedCharWidth == -1)
		{
			Font defaultFont = getDefaultFont();
			TextLayout tlLayout = getTextLayout();

			if (tlLayout != null)
			{
				tlLayout.setFont(defaultFont, getGroup(), 100);
				cachedCharWidth = tlLayout.width('0');
				tlLayout.releaseFont();
			}
			else
			{
				cachedCharWidth = (int)((defaultFont.getHeight() * 0.035) + 0.5);
			}
		}

		// Example: with a width of 7 at 96 dpi, 256 converts to 105 with toGlobal, and 105
		// converts back to 256.
		return toGlobal
			   ? (int)(cachedCharWidth / 256.0 / (screenDpiY() / 1440.0) * nAmmount + 0.5)
			   : (int)(screenDpiY() / 1440.0 / (cachedCharWidth / 256.0) * nAmmount + 0.5);
	}

	int screenDpiX() { return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionX();}

	int screenDpiY() { return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionY();}

	public void setHyperlinkBase(String hyperlinkBase)
	{
		// Empty text is stored as null.
		this.hyperlinkBase = (hyperlinkBase == null || hyperlinkBase.length() <= 0) ? null : hyperlinkBase;
	}

	public String getHyperlinkBase()
	{
		return hyperlinkBase;
	}

	/**
	 * Suspend (increment the suspendCount) notifications for the workbook.
	 */
	void suspendNotifications()
	{
		suspendCount++;
	}

	/**
	 * Resume notifications for the workbook.
	 */
	void resumeNotifications()
	{
		suspendCount--;
	}

	public boolean contains(DrawingContext sheet)
	{
		int j = getSheetCount();
		while (j-- > 0)
			if (sheets.get(j) == sheet)
				return true;
		return false;
	}

	public boolean contains(DefinedName name)
	{
		int j = getDefinedNameCount();
		while (j-- > 0)
			if (definedNames.getObject(j) == name)
				return true;
		return false;
	}

	public void setProtection(boolean protect, String password, int options) throws ProtectionException, FormulaException
	{
		short pwdHash = 0;

		if (password != null && password.length()>0)
		{
			TextConverter tEdcGroupncoder = LocaleDefaults.getTextConverter(getGroup());
			BiffString fsPasswordParser = new BiffString(password);
			byte[] ab = new byte[password.length()*2];
			pwdHash = PasswordCipher.encryptPassword(ab, tEdcGroupncoder.fromUnicode(ab, fsPasswordParser, 0, fsPasswordParser.m_nLength), false);
		}

		// A previous password must match
		if (protectedFlag)
		{
			// The stored hash must equal the hash of the given password, also when unprotecting.
			// An empty password hashes to 0, so it only passes on a book protected without a
			// password.
			if (protectionPassword!=0 && protectionPassword!=pwdHash)
				throw new ProtectionException(ProtectionException.eInvalidPassword);
		}

		protectedFlag = protect;

		if (protectedFlag)
		{
			// Only the top two bits may be set; any of the low 30 bits rejects the call. init
			// starts with Integer.MIN_VALUE, the top bit. When unprotecting, the flags are kept
			// but isProhibited ignores them.
			if ((options & 0x3fffffff) != 0)
				throw new FormulaException(ErrorCode.eGeneric);
			protectionFlags = options;
		}

		if (protectedFlag)
		{
			protectionPassword = pwdHash;
		}
		else
		{
			protectionPassword = 0;
		}
		modified(true);

		invalidate(131072);
	}

	public boolean isProtected() { return protectedFlag; }

	/**
	 * Check if a book is password protected.
	 */
	public boolean isPasswordProtected() { return protectedFlag && protectionPassword!=0; }

	public int getProtectionFlags() { return protectionFlags; }

	/**
	* Check if the book is protected for the given features.
	*
	* @param prohibited features to check for
	* @return <CODE>true</CODE> if access to the features is prohibited.
	*/
	public boolean isProhibited(int prohibited)
	{
		int notAllowed = 0;

		if (protectedFlag)
			notAllowed |= getProtectionFlags();

		return (notAllowed & prohibited) != 0;
	}

	/**
	 * Throw if the book is protected for the given features.
	 *
	 * @param prohibited features to check for
	 *
	 * @throws ProtectionException Thrown if a protection violation occurs
	 */
	public void checkProhibited(int prohibited) throws ProtectionException
	{
		if (isProhibited(prohibited))
		{
			throw new ProtectionException(ProtectionException.eBookIsProtected);
		}
	}

	boolean isTabbedTextMode()
	{
		return tabbedTextMode;
	}

	/**
	 * Create a new view instance with the layout copied from the headless view.
	 *
	 * @param listener To be associated with this view
	 * @return Workbook view that was created
	 */
	public BookViewInfo createBookViewInfo(BookListener listener)
	{
		final BookViewInfo zv = new BookViewInfo(this, listener);
		if (headlessViewInfo != null)
		{
			zv.copy(headlessViewInfo);
		}
		return viewInfos.addViewInfo(zv);
	}

	int getBookViewInfoCount()
	{
		return viewInfos.getSize();
	}

	BookViewInfo bookViewInfoAt(int idx)
	{
		return viewInfos.viewInfoAt(idx);
	}

	SheetViewInfo sheetViewInfo(BookViewInfo vi, int sheet)
	{
		return getSheetImpl(sheet).getViewInfo(vi);
	}

	void updateBookViewInfos()
	{
		int k = viewInfos.getSize();
		while (k-- > 0)
		{
			BookViewInfo vi = viewInfos.viewInfoAt(k);
			if (vi != null)
				vi.refreshSheetViews();
		}
	}

	int nextElementId()
	{
		// Ids start at 0 and count up per book.
		return elementIds++;
	}

	UndoableObject getGroupClient()
	{
		return groupClient;
	}

	public PivotCache makePivotCache()
	{
		return getPivotGroupImpl().addCache();
	}

	public PivotCache getPivotCache(int n)
	{
		return getPivotGroupImpl().getRWPivotCache(n);
	}

	public void removePivotCache( PivotCache c )
	{
		getPivotGroupImpl().remove( c );
	}

	/**
	* Get number of pivot caches.
	*/
	public int getPivotCacheCount()
	{
		return hasPivotGroup() ?
					getPivotGroupImpl().getCacheCount() : 0;
	}

	public void setThemeContent( String sContent )
	{
		themeContent = sContent;
	}

	public String getThemeContent()
	{
		return themeContent;
	}

	public void setCustomWorkbookViews( String sValue )
	{
		customWorkbookViews = sValue;
	}

	public String getCustomWorkbookViews()
	{
		return customWorkbookViews;
	}

	public ArrayList getPreserveRelTarget()
	{
		if (preserveRelTargets == null)
			preserveRelTargets = new ArrayList<>();

		return preserveRelTargets;
	}

	public FileVersion getFileVersion()
	{
		if (fileVersion == null)
			fileVersion = new FileVersion();

		return fileVersion;
	}

	public CalcPr getCalcPr()
	{
		if (calcPr == null)
			calcPr = new CalcPr();

		return calcPr;
	}

	public DocumentProperties getBuiltInDocumentProperties()
	{
		if (builtInDocumentProperties == null)
			builtInDocumentProperties = new DocumentProperties();

		return builtInDocumentProperties;
	}

	public CustomDocumentProperties getCustomDocumentProperties()
	{
		if (customDocumentProperties == null)
			customDocumentProperties = new CustomDocumentProperties();

		return customDocumentProperties;
	}

	public ArrayList getTableNamesList()
	{
		if (tableNamesList == null)
			tableNamesList = new ArrayList<>();
		return tableNamesList;
	}

	private class BookViewInfoArray extends ObjectList
	{
		private BookViewInfo[] viewInfoArray;

		// Release the views no longer in use
		void pruneUnused()
		{
			// Nothing is released in tabbed text mode.
			if (!Workbook.this.tabbedTextMode )
			{
				BookViewInfo v;
				int k = this.getSize();
				while (k-- > 0)
				{
					v = this.viewInfoAt(k);
					if (v != null && !v.isUsed())
					{
						v.release();
						this.setObject(k, null);
					}
				}
			}
		}

		@Override
		public int add(Object item)
		{
			throw new UnsupportedOperationException();
		}

		/** Add a new view instance for this book, reusing a free slot */
		BookViewInfo addViewInfo(BookViewInfo zv)
		{
			// Pruning first frees the slots of unused views. The highest free slot is reused, else
			// the view is appended. Every view learns its slot through setIndex, which is why
			// plain add is refused.
			pruneUnused();

			int k = this.getSize();
			while (k-- > 0)
			{
				if (this.viewInfoAt(k) == null)
				{
					this.setObject(k, zv);
					zv.setIndex(k);
					return zv;
				}
			}

			zv.setIndex(super.add(zv));
			return zv;
		}

		@Override
		protected void setArray(Object[] valArray)
		{
			super.setArray(valArray);
			viewInfoArray = (BookViewInfo[])valArray;
		}

		BookViewInfo viewInfoAt(int index)
		{
			// Indexes past the end give null.
			return index < getSize() ? viewInfoArray[index] : null;
		}

		BookViewInfoArray()
		{
			super(BookViewInfo.class);

			// The headless view is created by a field initializer declared above viewInfos, so it
			// already exists when this constructor runs. Moving that field below viewInfos would
			// pass null to addViewInfo. It is the first view ever added.
			Workbook.this.headlessViewInfo.init();
			addViewInfo(Workbook.this.headlessViewInfo);
		}
	}

	private class GroupClientImpl extends AdapterSupport.InnerAdapter implements DrawingGroupClient, UndoableObject
	{
		@Override
		protected Object fromOuter(Object outer)
		{
			return ((Workbook)outer).groupClient;
		}

		public UndoableObject getUndoableObject()
		{
			return this;
		}

		Workbook getWorkbook()
		{
			return Workbook.this;
		}

		public DrawingGroup getDrawingGroup()
		{
			return Workbook.this.getDrawingGroupImpl();
		}

		public EngineContext getGroup()
		{
			return Workbook.this.getGroup();
		}

		public Palette getPalette()
		{
			return Workbook.this.getPalette();
		}

		public DrawingGroupClient makeDrawingClipboardInstance(DrawingImpl y_, CopyContext ycs)
		{
			return Workbook.this.makeDrawingClipboardInstance(y_, ycs);
		}

		public UndoClient getUndoClient(UndoContext nb)
		{
			return Workbook.this.getUndoClient(nb);
		}

		@Override
		public void dispose()
		{
			Workbook.this.dispose();
		}

		private GroupClientImpl()
		{
			super();
		}
	}
}
