/*
 * Tests whether a region of several areas fits inside this rectangle, checking each area in turn
 * with the inherited range test.
 */
package app.sheet;

/**
 * A rectangle of cells that a region of several areas can be tested against.
 */
public class CellRegion extends CellRange2
{
	public CellRegion()
	{
	}

	/**
	 * True when every area of the region lies inside this rectangle; an empty region is not
	 * contained.
	 */
	public boolean contains(RegionRef region)
	{
		if (region == null || region.getAreaCount() == 0)
			return false;
		// Stops at the first area that lies outside.
		for (int i = 0; i < region.getAreaCount(); i++) {
			if (!contains(region.getArea(i)))
				return false;
		}
		return true;
	}
}
