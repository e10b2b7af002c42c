/*
 * Anchors a block of merged cells, from its first to its last row and column, on a sheet; a copy
 * keeps the same corners, and any partial change to the block is refused.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;

/**
 * Anchor for a range of merged cells.
 **/
public class MergedCell extends AnchorBase {
	public MergedCell(DrawingContext sheet, int r1, int c1, int r2, int c2) {
		super(sheet, r1, c1, r2, c2, eMergedCell, 60);
	}
/////////////////////////////////////////////////////////
//
//	Methods
//
/////////////////////////////////////////////////////////
	@Override
	public ContextInstance newInstance(CopyContext copyInfo) {
		/* When copying between sheets the copy goes on the destination sheet. */
		SheetCopyContext newCopy = (SheetCopyContext)copyInfo;
		DrawingContext sheet = newCopy.isCopyBetweenSheets() ? newCopy.getDstSheet() : getAnchorSheet();
		return new MergedCell(sheet, getRow1(), getCol1(), getRow2(), getCol2());
	}
	@Override
	public boolean copiesWithCells(short visitType) {
		// Both the base class and bit 4 of the visit type must allow it; e.g. a visit type of 5
		// passes the bit test, while 2 fails it.
		return super.copiesWithCells(visitType) && (visitType & 4) != 0;
	}
	@Override
	public boolean diesWithCells(short visitType) {
		// Same rule as copying, but on bit 1, so a visit type of 4 keeps the merge alive.
		return super.diesWithCells(visitType) && (visitType & 1) != 0;
	}
	@Override
	public void checkPartialChange(AnchorInterface.Params coords) throws SheetException {
		throw new SheetException(SheetException.ePartialMergedCell);
	}
}
