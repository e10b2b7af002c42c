package app.pivot;

/**
 * What an area of a pivot range lays its cells out with: the range and the cell formatter of the
 * layout in progress.
 */
public class LayoutContext
{
	private final PivotRangeImpl range;
	private final PivotCellFormatter formatter;

	public LayoutContext (PivotRangeImpl range, PivotCellFormatter formatter)
	{
		this.range = range;
		this.formatter = formatter;
	}

	public PivotRangeImpl getRange ()
	{
		return range;
	}

	public PivotCellFormatter getFormatter ()
	{
		return formatter;
	}
} // LayoutContext
