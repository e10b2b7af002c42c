/*
 * Extends RangeArea with two public flags, assigned directly, that say how an anchored object
 * follows its cells.
 */
package app.sheet;

/**
 * The anchor of an object as a file gives it: the cells and offsets, and whether the object
 * moves and sizes with its cells.
 */
public class RangeSource extends RangeArea
{
	/** The object does not move with its cells. */
	public boolean m_bDontMove;

	/** The object does not size with its cells. */
	public boolean m_bDontSize;

	public RangeSource()
	{
	}
}
