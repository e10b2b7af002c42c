/*
 * Paints a caption string into a cell range of a sheet view. It shrinks a sans-serif font until
 * the text fits, and rotates the text when the range is tall and narrow. paintCell drives the
 * steps: it checks a sheet permission, measures the range through the view's painter, fits the
 * font, and draws only if the range meets the area being repainted. The bounds, text format and
 * font are fields reused across calls, so successive calls share that state.
 */
package app.pivot;

import app.drawing.ColorValue;
import app.drawing.EdgeRect;
import app.drawing.Font;
import app.drawing.GraphicsContext;
import app.drawing.TextFormat;

import app.collation.BiffString;

import app.sheet.CellPainter;
import app.sheet.CellRange;
import app.sheet.ShapeOwner;


public class PivotCellRenderer {
	private final SheetContext context;

	private final int painterIndex;

	private final EdgeRect cellBounds = new EdgeRect();

	private final EdgeRect textBounds = new EdgeRect();

	private final TextFormat textFormat = new TextFormat();

	private int fontSize;

	/**
	 * Kept between calls and rebuilt only when the needed height differs.
	 */
	private Font font;

	PivotCellRenderer(SheetContext context, int painterIndex) {
		this.context = context;
		this.painterIndex = painterIndex;
	}

	private ShapeOwner getSheetView() {
		return context.getShapeOwner();
	}

	private CellPainter painter() {
		return getSheetView().getPainter(painterIndex);
	}

	private void computeBounds(CellRange range, EdgeRect bounds) {
		// Passing row2+1 and col2+1 with zero offsets takes the far edge of the last row and last
		// column.
		painter().rangeToPos(range.getRow1(), (short) 0, range.getCol1(), (short) 0, range.getRow2() + 1, (short) 0, range.getCol2() + 1, (short) 0, bounds);
	}

	// Shrinks the font in steps until the text fits into the cell bounds
	private void fitText(GraphicsContext g, BiffString anchor) {
		// The first pass uses the full cell height converted to twips. Each later pass lowers the
		// height by 5 device units; for example, a height of 30 tries 30, 25, 20 and so on until
		// the text fits or the height reaches 5.
		boolean first = true;
		int height = cellBounds.getHeight();
		fontSize = g.device2TwipsY(height);
		if( font == null || font.getHeight() != fontSize ) {
			font = Font.getLocalSansSerif(g.getAdapter(), fontSize, true, false);
		}
		do {
			if( !first ) {
				height -= 5;
				fontSize = g.device2TwipsY(height);
				font = Font.getLocalSansSerif(g.getAdapter(), fontSize, true, false);
			} else {
				first = false;
			}
			textFormat.setFont(font);
			// textBounds is read after this call, so this drawing yields the text extent that the
			// loop test compares against cellBounds.
			g.drawText(anchor, textBounds, textFormat, 32768L);
		} while( height > 5 && (textBounds.getHeight() > cellBounds.getHeight() || textBounds.getWidth() > cellBounds.getWidth()) );
	}

	private static void transposeBounds(EdgeRect bounds) {
		// Passes top and left, and bottom and right, in swapped positions, so the horizontal and
		// vertical extents trade places.
		bounds.set(bounds.top, bounds.left, bounds.bottom, bounds.right);
	}

	private boolean prepareRotatedBounds(GraphicsContext g, CellRange range, BiffString anchor) {
		boolean rotated;
		cellBounds.set(0, 0, 0, 0);
		computeBounds(range, cellBounds);
		// Rotates when the height exceeds 1.25 times the width, using integer division. For
		// example, width 40 gives a limit of 50, so a height of 60 rotates.
		if( (rotated = cellBounds.getHeight() > 5 * cellBounds.getWidth() / 4) ) {
			transposeBounds(cellBounds);
		}
		fitText(g, anchor);
		// Fitting may have used the transposed rectangle, so the real bounds are measured again
		// for drawing.
		computeBounds(range, cellBounds);
		return rotated;
	}

	protected void paintCell(GraphicsContext g, int x, int y, int width, int height, CellRange range, BiffString anchor) {
		if( !getSheetView().getSheet().isAllowed(8192) ) {
			return;
		}
		short antialiasing = g.getAntialiasing();
		g.setAntialiasing((short) 1);
		textFormat.setOrientationType(0);
		textFormat.setHorizontalAlignment(2);
		textFormat.setVerticalAlignment(1);
		boolean rotated = prepareRotatedBounds(g, range, anchor);
		// Drawing is skipped when the range lies outside the area being repainted, but the font is
		// still fitted.
		if( cellBounds.intersects(x, y, x + width, y + height) ) {
			if( rotated ) {
				textFormat.setOrientationType(3);
			}
			g.setTextColor(66);
			font.setColor(new ColorValue(66));
			g.drawText(anchor, cellBounds, textFormat, 34L);
		}
		// Restores the caller's antialiasing; the early return above never changes it.
		g.setAntialiasing(antialiasing);
	}
}
