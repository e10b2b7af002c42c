/*
 * Contract between a sheet and the objects anchored to its cells. It covers list membership,
 * copying, dying with the cells, and refusing edits by throwing SheetException. Params carries the
 * edited area and its kind to checkPartialChange and checkShear. The nextHit link lets a walk of
 * the sheet's lists chain the anchors it hits.
 */
package app.sheet;

import app.collation.CopyContext;

/**
 * An object anchored to a range of cells of a sheet (merged cells, a pivot table, an autofilter):
 * the sheet keeps it in its anchor lists and asks it about edits of the cells under it.
 */
public interface AnchorInterface
{
	/** The kind of an anchor. */
	final class EAnchorType
	{
		private final String name;

		/**
		 * The private constructor means the five constants below are the only kinds, so kinds can
		 * be compared by identity.
		 */
		private EAnchorType(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * The name of each kind is only what toString returns.
	 */
	EAnchorType eMergedCell = new EAnchorType("MergedCell");
	EAnchorType ePivotRange = new EAnchorType("PivotRange");
	EAnchorType ePivotRangeBody = new EAnchorType("PivotRangeBody");
	EAnchorType ePivotRangePage = new EAnchorType("PivotRangePage");
	EAnchorType eAutoFilter = new EAnchorType("AutoFilter");

	/**
	 * An edit of the cells that anchors are asked about: its area, its kind (type) and what it
	 * touches (what, a set of flags).
	 */
	class Params
	{
		private final int row1;
		private final int col1;
		private final int row2;
		private final int col2;
		private final int type;
		private final int what;

		public Params(int row1, int col1, int row2, int col2)
		{
			// Areas given without a kind pass 0 for both type and what.
			this(row1, col1, row2, col2, 0, 0);
		}

		public Params(int row1, int col1, int row2, int col2, int type, int what)
		{
			this.row1 = row1;
			this.col1 = col1;
			this.row2 = row2;
			this.col2 = col2;
			this.type = type;
			this.what = what;
		}

		public int getRow1()
		{
			return row1;
		}

		public int getCol1()
		{
			return col1;
		}

		public int getRow2()
		{
			return row2;
		}

		public int getCol2()
		{
			return col2;
		}

		public int getType()
		{
			return type;
		}

		public int getWhat()
		{
			return what;
		}
	}

	EAnchorType getType();

	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();

	/** Whether the anchor lies inside the cells, given inclusive. */
	boolean isContainedBy(int row1, int col1, int row2, int col2);

	/** The next anchor in a chain of hits built while walking a list. */
	AnchorInterface getNextHit();

	void setNextHit(AnchorInterface next);

	/** Puts the anchor into the sheet's lists. */
	void insertAnchor(Worksheet sheet, boolean bKeepPivot);

	/** Takes the anchor out of the sheet's lists; it is dead afterwards. */
	void deleteAnchor(Worksheet sheet, boolean bKeepPivot);

	/** The anchor that stands for this one where the context copies to. */
	AnchorInterface getClonedAnchor(CopyContext context);

	/** Whether the anchor is copied when the cells under it are; visitType tells the copy. */
	boolean copiesWithCells(short visitType);

	/** Whether the anchor dies when the cells under it are cleared or deleted. */
	boolean diesWithCells(short visitType);

	/** Refuses, by throwing, an edit that changes only part of the anchor's cells. */
	void checkPartialChange(Params params) throws SheetException;

	/** Refuses, by throwing, an edit that shifts only part of the anchor's cells. */
	void checkShear(Params params) throws SheetException;
}
