/*
 * Holds a shape's placement style, one of three constants whose names are the DrawingML editAs
 * values that AnchorSerializer.getEditAs writes.
 */
package app.sheet;

/**
 * How a shape follows the cells under it: moving and sizing with them, moving only, or not at
 * all.
 */
public class AnchorPlacement
{
	/** A placement style. */
	public static final class EPlacement
	{
		private final String name;

		private EPlacement(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/** Moves and sizes with the cells (a two-cell anchor). */
	public static final EPlacement eMoveAndSize = new EPlacement("twoCell");

	/** Moves with the cells but keeps its size (a one-cell anchor). */
	public static final EPlacement eMove = new EPlacement("oneCell");

	/** Keeps its place and size whatever the cells do (an absolute anchor). */
	public static final EPlacement eFreeFloating = new EPlacement("absolute");

	/**
	 * A new placement moves and sizes with its cells.
	 */
	private EPlacement placementStyle = eMoveAndSize;

	public AnchorPlacement()
	{
	}

	public EPlacement getPlacementStyle()
	{
		return placementStyle;
	}

	public void setPlacementStyle(EPlacement placement)
	{
		// Null resets the style to eMoveAndSize, so getPlacementStyle never returns null.
		placementStyle = placement != null ? placement : eMoveAndSize;
	}
}
