/*
 * Contract for a shape's cell anchor, which the shape also receives as its creation info.
 * prepareForFixup must run before rows or columns are resized and fixup after it. The crop,
 * addSize and union calls edit the cell range itself, and intersects and isContainedBy test it
 * against inclusive bounds.
 */
package app.shapes;

import app.shape.CreationInfo;
import app.sheet.DrawingContext;

/**
 * Where a shape sits on its sheet: a cell range with offsets inside the corner cells. An anchor is
 * also the creation info of a new shape placed there.
 */
public interface ShapeAnchor extends CreationInfo
{
	/** Stores the pixel geometry before row or column sizes change. */
	void prepareForFixup(DrawingContext drawingContext);

	/** Follows row and column size changes made since prepareForFixup. */
	void fixup(DrawingContext drawingContext);

	/** Grows this anchor to cover the other one too. */
	void union(ShapeAnchor other);

	/** Adds rows and columns to the bottom right corner. */
	void addSize(int rows, int cols);

	/**
	 * The crop methods each move one edge of the anchor to the given row or column.
	 */
	void cropTop(int top);

	void cropLeft(int left);

	void cropBottom(int bottom);

	void cropRight(int right);

	/** Whether the anchor overlaps the cells, given inclusive. */
	boolean intersects(int top, int left, int bottom, int right);

	/** Whether the anchor lies inside the cells, given inclusive. */
	boolean isContainedBy(int top, int left, int bottom, int right);
}
