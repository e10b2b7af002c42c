/*
 * Orders defined names by passing them to the group's string comparator with case ignored; nulls
 * come before any name.
 */
package app.collation;

/**
 * The order of a book's defined names: by name, in the group's collation, ignoring case.
 */
public class BookNameComparator
		implements SortOptions
{
	public BookNameComparator (
			EngineContext group )
	{
		this.group = group;
	}

	/**
	 * Compares two names in the group's collation, ignoring case; a null name comes first.
	 */
	public int compare (
			String name1,
			String name2 )
	{
		if (name1 == null || name2 == null)
			return (name1 == null) ? ((name2 == null) ? 0 : -1) : 1;

		// Uses the group's comparator directly, with no ordinal fallback like
		// BiffString.compare's, so the group must have one.
		return group.getStringComparator().compare( name1.toCharArray(), name1.length(),
				name2.toCharArray(), name2.length(), true );
	}

	private final EngineContext group;
}
