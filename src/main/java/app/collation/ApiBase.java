/*
 * Gives ContextInstance the defaults for plain values. Copying and clearing do nothing, and
 * isEmpty is false. All comparison variants go through compare(CopyTarget), so a subclass that
 * overrides that one method changes them all, including equals.
 */
package app.collation;

/**
 * Base of the small copyable values and API objects whose copies are not recorded in the copy
 * context: newInstance makes a blank instance and copy fills it.
 */
public abstract class ApiBase
		implements ContextInstance
{
	protected ApiBase ()
	{
	}

	protected ApiBase (
			ApiBase src,
			CopyContext context )
	{
	}

	public void copy (
			CopyTarget from,
			CopyContext context )
	{
	}

	/**
	 * Objects of the same class compare equal here (0); anything else gives 1.
	 */
	public int compare (
			CopyTarget other )
	{
		// Checks the exact runtime class rather than instanceof, so a subclass instance never
		// compares equal to a base instance.
		return (other != null && other.getClass() == getClass()) ? 0 : 1;
	}

	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		return compare( other );
	}

	/**
	 * The order used by sorted lists and item lists; the base uses compare.
	 */
	public int compare (
			CopyTarget other,
			SortOptions options )
	{
		return compare( other );
	}

	/**
	 * The comparison an ItemList uses to find a value; the base uses compare.
	 */
	public int compare (
			CopyTarget other,
			AutoFiller options )
	{
		return compare( other );
	}

	public boolean equals (
			CopyTarget other )
	{
		// Equality follows compare, so it changes with a subclass's compare.
		return compare( other ) == 0;
	}

	public void clear ()
	{
	}

	/**
	 * True when the object holds nothing. The base always holds something.
	 */
	public boolean isEmpty ()
	{
		return false;
	}

	/**
	 * Releases what the object holds. The base holds nothing.
	 */
	public void dispose ()
	{
	}

	/**
	 * Sets count bytes from start to zero.
	 */
	public static void memzero (
			byte[] buffer,
			int start,
			int count )
	{
		// Arrays.fill treats a count of 0 as a no-op; a negative count, or a range past the
		// buffer, throws.
		java.util.Arrays.fill( buffer, start, start + count, (byte) 0 );
	}
}
