// Stand-in for the sheet renderer, which is not rebuilt: paints the cells of a sheet view.
package app.sheet;

import app.collation.BiffString;
import app.drawing.DeviceContext;
import app.drawing.EdgeRect;
import app.drawing.TextRuns;

/**
 * Paints cells at a zoom and resolution, on a screen or on a printed page. Stand-in: it paints
 * nothing, and places ranges at the default cell size (64 by 20 pixels at 100 percent).
 */
public class CellPainter {

	/** Zoom in percent. */
	public int zoom = 100;

	/** Dots per inch of the device. */
	public int dpi = 96;

	/** Paint in black and white. */
	public boolean noColor;

	public CellPainter() {
	}

	/**
	 * Sets bounds to the pixels covered from (row1, offset, col1, offset) to (row2, offset, col2,
	 * offset); offsets count 1/256 of a row and 1/1024 of a column.
	 */
	public void rangeToPos(int row1, short rowOffset1, int col1, short colOffset1, int row2, short rowOffset2,
			int col2, short colOffset2, EdgeRect bounds) {
		bounds.left = (col1 * 64 + colOffset1 * 64 / 1024) * zoom / 100;
		bounds.top = (row1 * 20 + rowOffset1 * 20 / 256) * zoom / 100;
		bounds.right = (col2 * 64 + colOffset2 * 64 / 1024) * zoom / 100;
		bounds.bottom = (row2 * 20 + rowOffset2 * 20 / 256) * zoom / 100;
	}

	/** Binds the device the painter paints on; null lets it go. Stand-in: paints on none. */
	public void setDevice(DeviceContext dc) {
	}

	/**
	 * Paints the cell of the sheet (its fill, borders and value) in bounds, in device units, with
	 * its grid lines when bGridLines is set. Stand-in: paints nothing.
	 */
	public void paintCell(Worksheet sheet, int row, int col, EdgeRect bounds, boolean bGridLines, int flags) {
	}

	/**
	 * Paints the heading of a row (its number) or of a column (its letters) in bounds. Stand-in:
	 * paints nothing.
	 */
	public void paintHeading(boolean bRow, int index, EdgeRect bounds) {
	}

	/**
	 * Draws text with its font runs in bounds; the flags align it (1 left, 2 centre, 4 right, 0x10
	 * top, 0x40 bottom). Stand-in: draws nothing.
	 */
	public void drawText(BiffString text, EdgeRect bounds, long flags, TextRuns runs) {
	}
}
