/*
 * A cell range on a sheet with an anchor kind and option bits. insertAnchor and deleteAnchor add
 * it to or remove it from the sheet's m_anchors list and track whether it is dead. deleteAnchor
 * fires onDeleted and then anchorDeleted, and init fires onBoundsChanged and then anchorChanged;
 * subclasses override these hooks. Copies go through newInstance, newInstanceBase and the copy
 * constructor, and getClonedAnchor then runs copy on the result. The nextHit field links anchors
 * into the chains that AnchorHits clears.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * An anchor over a range of cells of a sheet. The options say how it follows edits of its cells:
 * bit 4 copies it with the cells, bit 8 lets it die with them.
 */
public class AnchorBase extends CellRange2 implements AnchorInterface
{
	/** Option: the anchor is copied with its cells. */
	public static final int eCopiesWithCells = 4;

	/** Option: the anchor dies when its cells are cleared or deleted. */
	public static final int eDiesWithCells = 8;

	/**
	 * Set by the constructors and replaced by insertAnchorDirect with the sheet the anchor is
	 * inserted into.
	 */
	private Worksheet sheet;
	private EAnchorType type;
	private int options;
	/**
	 * Set by deleteAnchor and cleared by insertAnchor; deleteAnchorDirect alone leaves it
	 * unchanged.
	 */
	private boolean dead;
	/**
	 * Link to the next anchor in a hit chain; AnchorHits.clearAnchorHits resets it to null.
	 */
	private AnchorInterface nextHit;

	public AnchorBase(Worksheet sheet, int row1, int col1, int row2, int col2, EAnchorType type, int nOptions)
	{
		super(row1, col1, row2, col2);
		this.sheet = sheet;
		this.type = type;
		this.options = nOptions;
	}

	/** A copy of source, on the sheet the context copies to when it copies between sheets. */
	public AnchorBase(AnchorBase source, CopyContext context)
	{
		super(source);
		this.sheet = source.sheet;
		// The sheet changes only for a SheetCopyContext that copies between sheets; every other
		// copy stays on the source sheet.
		if (context instanceof SheetCopyContext && ((SheetCopyContext) context).isCopyBetweenSheets())
			this.sheet = ((SheetCopyContext) context).getDstSheet();
		this.type = source.type;
		this.options = source.options;
	}

	@Override
	public ContextInstance newInstance(CopyContext context)
	{
		// Routed through newInstanceBase, so a subclass can create its own type without overriding
		// newInstance.
		return (ContextInstance) newInstanceBase(context);
	}

	/** Makes the copy for newInstance. */
	protected CopyTarget newInstanceBase(CopyContext context)
	{
		return new AnchorBase(this, context);
	}

	/** Takes the cells, kind and options of another anchor. */
	@Override
	public void copy(CopyTarget from, CopyContext context)
	{
		super.copy(from, context);
		if (from instanceof AnchorBase) {
			AnchorBase src = (AnchorBase) from;
			type = src.type;
			options = src.options;
		}
	}

	public DrawingContext getAnchorSheet()
	{
		return (DrawingContext) sheet;
	}

	public EAnchorType getType()
	{
		return type;
	}

	public boolean isDead()
	{
		return dead;
	}

	public AnchorInterface getNextHit()
	{
		return nextHit;
	}

	public void setNextHit(AnchorInterface next)
	{
		nextHit = next;
	}

	/**
	 * Moves the anchor over the range and tells the subclass. Re-initialising an anchor that is
	 * in the sheet's lists keeps it there.
	 */
	public void init(CellRange2 range)
	{
		// Takes over the range's cells, then runs the bounds hook before the owner hook.
		super.copy(range);
		onBoundsChanged();
		anchorChanged();
	}

	/** Moves the anchor by rows and columns; the subclass is not told. */
	public void offset(int rows, int cols)
	{
		// Only shifts the cells. No hook runs and the anchor's place in the sheet's list is not
		// updated.
		add(rows, cols);
	}

	public void insertAnchor(Worksheet sheetDest, boolean bKeepPivot)
	{
		insertAnchorDirect(sheetDest);
		// dead is cleared after the insert, so a deleted anchor that is inserted again can be
		// deleted again.
		dead = false;
	}

	/** Takes the anchor out of the sheet's lists and tells the subclass that it died. */
	public void deleteAnchor(Worksheet sheetDest, boolean bKeepPivot)
	{
		// A second delete returns here, so the list removal and both hooks run at most once.
		if (dead)
			return;
		deleteAnchorDirect(sheetDest);
		dead = true;
		onDeleted();
		anchorDeleted();
	}

	/** Puts the anchor into the sheet's anchor list, without any other work. */
	public void insertAnchorDirect(Worksheet sheetDest)
	{
		// The anchor moves to the destination sheet before it enters that sheet's list.
		sheet = sheetDest;
		sheetDest.m_anchors.insert(this);
	}

	/** Takes the anchor out of the sheet's anchor list, without any other work. */
	public void deleteAnchorDirect(Worksheet sheetDest)
	{
		sheetDest.m_anchors.delete(this);
	}

	/** Whether the anchor lies inside the cells, given inclusive. */
	public boolean isContainedBy(int row1, int col1, int row2, int col2)
	{
		// All four bounds are inclusive. For example, rows 2 to 4 and columns 1 to 1 lie within
		// rows 1 to 5 and columns 0 to 3, giving true.
		return getRow1() >= row1 && getCol1() >= col1 && getRow2() <= row2 && getCol2() <= col2;
	}

	/** The anchor for a copy: a new anchor over the same cells, on the sheet copied to. */
	public AnchorInterface getClonedAnchor(CopyContext context)
	{
		// The copy constructor already takes type and options; the copy call repeats that and also
		// takes the cells.
		AnchorBase copy = (AnchorBase) newInstance(context);
		copy.copy(this, context);
		return copy;
	}

	public boolean copiesWithCells(short visitType)
	{
		// visitType is ignored; only the option bit decides. For example, options 12 sets both
		// this bit (4) and eDiesWithCells (8).
		return (options & eCopiesWithCells) != 0;
	}

	public boolean diesWithCells(short visitType)
	{
		return (options & eDiesWithCells) != 0;
	}

	/** Partial changes are allowed unless the subclass refuses them. */
	public void checkPartialChange(AnchorInterface.Params params) throws SheetException
	{
	}

	/** Shears are allowed unless the subclass refuses them. */
	public void checkShear(AnchorInterface.Params params) throws SheetException
	{
	}

	/** Called when the anchor has been moved over other cells. */
	protected void onBoundsChanged()
	{
	}

	/** Called after onBoundsChanged, for owners that follow the anchor's cells. */
	protected void anchorChanged()
	{
	}

	/** Called when the anchor has been deleted. */
	protected void onDeleted()
	{
	}

	/** Called after onDeleted, for owners that clean up after the anchor. */
	protected void anchorDeleted()
	{
	}
}
