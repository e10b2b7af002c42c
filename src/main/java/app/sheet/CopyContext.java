/*
 * Records the source and destination of a copy at book, sheet and cell level, together with undo
 * flags in copyType. setCells calls setSheets, which calls setBooks, so setting a narrower level
 * also sets the wider ones. Each level registers this context on the source book or sheet through
 * setDstCopy when the two sides differ. The isCopyBetween queries report a difference only while
 * copyType is zero.
 */
package app.sheet;


public abstract class CopyContext extends app.collation.CopyContext {
	private CellValueCell srcCell;
	private CellValueCell dstCell;
	private Worksheet srcSheet;
	private Worksheet dstSheet;

	private Workbook srcBook;
	private Workbook dstBook;
	private int copyBetweenCells;
	/**
	 * These flags are 0 when source and destination differ and 1 when they match; copyBetweenCells
	 * starts at 0.
	 */
	private int copyBetweenSheets = 1;
	private int copyBetweenBooks = 1;
	private short copyType;

    public CopyContext()
	{
	   this(null);
	}

	protected CopyContext(app.collation.CopyContext si) {
		super(si);
		if (si != null) {
			// Carries the wrapped context's undo state into copyType: 0x8000 for save, otherwise
			// 0x4000 for rollback.
			if (si.isUndoSave())
				copyType |= 0x8000;
			else if (si.isUndoRollback())
				copyType |= 0x4000;
		}
	}

    public CopyContext(Workbook dstBook, Workbook srcBook)
	{
		this();
		setBooks(dstBook,srcBook);
    }

    public CopyContext(Worksheet dstSheet, Worksheet srcSheet)
	{
		this();
		setSheets(dstSheet, srcSheet);
    }

	public boolean isCopyBetweenBooks()
	{
		return (copyType == 0) && (copyBetweenBooks == 0);
	}

	public boolean isCopyBetweenSheets()
	{
		return (copyType == 0) && (copyBetweenSheets == 0);
	}

	public boolean isCopyBetweenCells()
	{
		return (copyType ==0) && (copyBetweenCells == 0);
	}

	public final boolean isNullCopyInfo() {
		return (dstBook == null);
	}

	protected void setBooks(Workbook dstBook, Workbook srcBook) {
		this.srcBook = srcBook;
		this.dstBook = dstBook;

		copyBetweenBooks = (srcBook != dstBook) ? 0 : 1;
		// Marked as different here; setSheets sets it back to 1 when both sheets are the same.
		copyBetweenSheets = 0;

		if (srcBook != dstBook)
			srcBook.setDstCopy(dstBook, this);
	}

	protected void setSheets(Worksheet dstSheet, Worksheet srcSheet) {
		setBooks(dstSheet.m_book, srcSheet.m_book);
		this.srcSheet = srcSheet;
		this.dstSheet = dstSheet;
		if (srcSheet == dstSheet) {
			this.copyBetweenSheets = 1;
		} else {
			srcSheet.setDstCopy(dstSheet, this);
		}
	}

	protected void setCells(CellValueCell dstCell, CellValueCell srcCell) {
		setSheets(dstCell.m_sheet, srcCell.m_sheet);
		this.srcCell = srcCell;
		this.dstCell = dstCell;
		copyBetweenCells = (srcCell != dstCell) ? 0 : 1;
	}

	/**
	 * Clears only the cell level; the books and sheets set earlier stay in place.
	 */
	protected void reset() {
		dstCell = null;
		srcCell = null;
		copyBetweenCells = 1;
	}

	protected short getCopyType() {
		return copyType;
	}

	public void setCopyType(short copyType) {
		this.copyType = copyType;
	}

	@Override
	public boolean isUndoSave() {
		// copyType is a short, so bit 15 widens into a negative int that the mask catches; only a
		// set bit 15 makes this true.
		return (copyType & ~0x7fff) != 0;
	}

	@Override
	public boolean isUndoRollback() {
		return (copyType & 0x4000) != 0;
	}

	public DrawingContext getDstSheet() {
		return (DrawingContext) dstSheet;
	}

	public DrawingContext getSrcSheet() {
		return (DrawingContext) srcSheet;
	}

	public Workbook getSrcBook() {
		return srcBook;
	}
	
	public Workbook getDstBook() {
		return dstBook;
	}

}
