/*
 * Collects ranges as CellArea copies in a list typed for CellArea, and computes their bounding box
 * on demand.
 */
package app.sheet;

/**
 * The ranges of one conditional format or validation, as read from a file, with their bounding
 * box.
 */
public class CellRangeList
{
	private final CellRange2.Array m_areas = new CellRange2.Array(CellArea.class);

	public CellRangeList()
	{
	}

	public void add(CellRange2 range)
	{
		// Stores a copy, so later changes to range do not reach the list.
		m_areas.add(new CellArea(range));
	}

	/** The areas; toArray gives them as a CellArea[]. */
	public CellRange2.Array getAreas()
	{
		return m_areas;
	}

	/** The smallest area covering all ranges, or an empty area at 0,0 when there is none. */
	public CellArea getBounds()
	{
		CellArea bounds = new CellArea();
		// Example: the areas (1,1)-(2,2) and (0,4)-(0,4) give rows 0 to 2 by columns 1 to 4.
		for (int i = 0; i < m_areas.getSize(); i++) {
			if (i == 0)
				bounds.copy(m_areas.get(0));
			else
				bounds.union(bounds, m_areas.get(i));
		}
		return bounds;
	}
}
