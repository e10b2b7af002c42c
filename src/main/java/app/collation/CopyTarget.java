/*
 * Contract of the copy framework: newInstance makes a blank object of the same kind, copy fills it
 * from a source, and compare checks whether two hold the same state. CopyUtil.clone calls
 * newInstance and then copy, in that order.
 */
package app.collation;

/**
 * Something a copy context can copy: it makes a blank instance of its own kind, fills an
 * instance from a source of the same kind, and compares itself with one.
 */
public interface CopyTarget
{
	/**
	 * Returns a new instance of the same kind; copy fills it afterwards. The base calls the
	 * constructor taking the source and the context, or else the one without arguments.
	 */
	default ContextInstance newInstance (
			CopyContext context )
	{
		return CopyUtil.construct( this, context );
	}

	void copy (
			CopyTarget from,
			CopyContext context );

	/**
	 * Returns 0 when other holds the same state, otherwise a non-zero value.
	 */
	int compare (
			CopyTarget other,
			CopyContext context );
}
