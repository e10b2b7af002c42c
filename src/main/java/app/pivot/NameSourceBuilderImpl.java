/*
 * Forwards both calls to the range it was built for, so the sources it lends come from that
 * range's pool and go back to it.
 */
package app.pivot;

/**
 * The name source lender of a pivot range: it takes them from the range's pool.
 */
public class NameSourceBuilderImpl implements NameSourceBuilder
{
	private final PivotRangeImpl range;

	NameSourceBuilderImpl (PivotRangeImpl range)
	{
		this.range = range;
	}

	/**
	 * A name source for formulas (calcFormula) or for references by names.
	 */
	public NameSource getNameSource (boolean calcFormula)
	{
		return range.getPTNameSource (calcFormula);
	}

	public void release (NameSource source)
	{
		range.releaseNameSource (source);
	}
} // NameSourceBuilderImpl
