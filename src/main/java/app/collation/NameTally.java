/*
 * Maps each name to a count in a HashMap; add raises the count and count reads it, giving 0 for
 * names never seen.
 */
package app.collation;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each name has been added. Without duplicates allowed a name counts once
 * however often it is added.
 */
public class NameTally
{
	public NameTally ()
	{
	}

	public void setAllowDuplicates (
			boolean allowDuplicates )
	{
		this.allowDuplicates = allowDuplicates;
	}

	public void add (
			String name )
	{
		Integer count = counts.get( name );

		// With duplicates off a name stays at 1; turning the setting off later leaves counts
		// already above 1 as they are.
		if (count == null)
			counts.put( name, 1 );
		else if (allowDuplicates)
			counts.put( name, count + 1 );
	}

	/**
	 * How often name was added; 0 for a name never added.
	 */
	public int count (
			String name )
	{
		Integer count = counts.get( name );

		return (count != null) ? count : 0;
	}

	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private boolean allowDuplicates = true;
}
