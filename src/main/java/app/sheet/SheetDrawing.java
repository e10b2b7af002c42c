/*
 * A drawing tied to a sheet. It makes pictures, charts, comment shapes and combo-box hosts from
 * Placement anchors and adds them to itself, and it overrides two DrawingImpl hooks. getRCSize
 * reports cell sizes in twips from pixel sizes, and convertShapeOffsetsFromEmus scales EMU offsets
 * to anchor units. Both use the sheet's column and row info and pass any anchor that is not a
 * RangeArea to the base class or leave it alone. The drawing group comes from the sheet's book, or
 * is null when there is no book.
 */
package app.sheet;

import app.collation.ObjectOwner;
import app.collation.OperationException;
import app.drawing.EdgeRect;
import app.drawing.LongRect;
import app.shapes.CommentShape;
import app.shapes.DrawingClient;
import app.shapes.DrawingImpl;
import app.shapes.PictureShape;
import app.shapes.Shape;
import app.shapes.ShapeAnchor;

/**
 * The drawing of a sheet. It knows the sizes of the sheet's rows and columns, so it turns
 * offsets read from files into anchor offsets, and it makes the objects added to the sheet. The
 * sheet is the drawing's client.
 */
public class SheetDrawing extends DrawingImpl implements DrawingContainer, ObjectOwner
{
	/** The sheet the drawing belongs to. */
	public final Worksheet sheet;

	/** EMUs per pixel at 96 dots per inch. */
	private static final double EMUS_PER_PIXEL = 9525.0;

	public SheetDrawing(DrawingContext sheet)
	{
		// The sheet must also be a DrawingClient, or this cast fails.
		super((DrawingClient) sheet, sheet.m_book != null ? sheet.m_book.getDrawingGroupImpl() : null);
		this.sheet = sheet;
	}

	/**
	 * Makes a drawing object of a kind and places it at fractional cell positions: kind 7 is a
	 * picture, kind 5 a chart, other kinds are shapes with a text box.
	 */
	public DrawingObject addGRObject(short type, double left, double top, double right, double bottom)
	{
		AnchoredRange anchor = new Placement(left, top, right, bottom).toAnchor();
		Shape shape;
		if (type == Shape.ePicture)
			shape = new PictureShape(this, anchor);
		else if (type == 5) {
			// A chart gets its defaults before it is added, as in addChart.
			shape = new ChartObject((DrawingContext) sheet, anchor);
			((ChartObject) shape).setDefaults();
		}
		else
			shape = new CommentShape(this, anchor, type);
		addShape(shape);
		// Each call returns a new wrapper around the shape just added.
		return new DrawingObject(shape);
	}

	/** The first object of the drawing, or null when there is none. */
	public DrawingObject getFirstGRObject()
	{
		// Each call makes a new wrapper, so two calls give different DrawingObject instances for
		// the same shape.
		return getShapeCount() > 0 ? new DrawingObject(getShapeImpl(0)) : null;
	}

	public void removeGRObject(DrawingObject object)
	{
		if (object != null)
			removeShape(object.getShapeImpl());
	}

	/** Adds a chart or a combo box placed as given. */
	public Shape addFormControl(FormControl fc, Placement pl) throws OperationException
	{
		if (fc == null)
			throw new OperationException();
		Shape shape;
		// Code 5 goes to addChart, which adds the chart itself, so it returns early. Code 20
		// builds a ControlHost that is added below, and every other code throws.
		switch (fc.getCode()) {
		case 5:
			return addChart(pl);
		case 20:
			shape = new ControlHost((DrawingContext) sheet, pl.toAnchor());
			break;
		default:
			throw new OperationException();
		}
		addShape(shape);
		return shape;
	}

	/** Adds a new chart, with default settings, placed as given. */
	public ChartObject addChart(Placement pl) throws OperationException
	{
		ChartObject chart = new ChartObject((DrawingContext) sheet, pl.toAnchor());
		chart.setDefaults();
		addShape(chart);
		return chart;
	}

	/**
	 * The sizes, in twips, of the first and last column (left, right) and of the first and last
	 * row (top, bottom) of the anchor.
	 */
	@Override
	public void getRCSize(ShapeAnchor shapeAnchor, LongRect pos)
	{
		// Other anchor kinds keep the sizes the base class gives.
		if (!(shapeAnchor instanceof RangeArea)) {
			super.getRCSize(shapeAnchor, pos);
			return;
		}
		RangeArea anchor = (RangeArea) shapeAnchor;
		// Pixels times 15 give twips at 96 dpi: a 64-pixel column reports 960.
		pos.left = colWidthPixels(anchor.getCol1()) * 15L;
		pos.right = colWidthPixels(anchor.getCol2()) * 15L;
		pos.top = rowHeightPixels(anchor.getRow1()) * 15L;
		pos.bottom = rowHeightPixels(anchor.getRow2()) * 15L;
	}

	/**
	 * Turns the offsets in EMUs of a DrawingML anchor (left and top in the first cell, right and
	 * bottom in the last) into the anchor's offsets: 1/1024 of the column width and 1/256 of the
	 * row height. An offset past the cell's end is kept at the end.
	 */
	@Override
	public void convertShapeOffsetsFromEmus(ShapeAnchor shapeAnchor, EdgeRect offsets)
	{
		if (!(shapeAnchor instanceof RangeArea))
			return;
		RangeArea anchor = (RangeArea) shapeAnchor;
		// At 9525 EMUs per pixel, a left offset of 152400 EMUs is 16 pixels, which is 16*1024/64 =
		// 256 in a 64-pixel column.
		anchor.m_nC1 = toOffset(offsets.left, colWidthPixels(anchor.getCol1()), 1024);
		anchor.m_nR1 = toOffset(offsets.top, rowHeightPixels(anchor.getRow1()), 256);
		anchor.m_nC2 = toOffset(offsets.right, colWidthPixels(anchor.getCol2()), 1024);
		anchor.m_nR2 = toOffset(offsets.bottom, rowHeightPixels(anchor.getRow2()), 256);
	}

	private static short toOffset(int emus, int cellPixels, int scale)
	{
		if (cellPixels <= 0 || emus <= 0)
			return 0;
		// Divides in double and rounds, unlike the integer division of the VML pixel reader; the
		// cap keeps the offset inside the cell.
		long offset = Math.round(emus / EMUS_PER_PIXEL * scale / cellPixels);
		return (short) Math.min(offset, scale);
	}

	private int colWidthPixels(int col)
	{
		// The width is the gap between this column's left edge and the next column's.
		return sheet.m_colInfo.getLPosPixels(col + 1, 0) - sheet.m_colInfo.getLPosPixels(col, 0);
	}

	private int rowHeightPixels(int row)
	{
		return sheet.m_rowInfo.getLPosPixels(row + 1, 0) - sheet.m_rowInfo.getLPosPixels(row, 0);
	}
}
