/*
 * Builds the shared-string table for writing. add counts a use and returns an index, giving the
 * next free index the first time it sees a string. The list keeps the strings in the order first
 * added, and the map finds an index through equals and hashCode.
 */
package app.sheet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shared strings of a book being written, in order of first use, with the number of cells
 * that use them.
 */
class SharedStrings
{
	private final ArrayList m_strings = new ArrayList();
	private final HashMap m_index = new HashMap();
	private int m_nRefs;

	/** Counts one use of the string and returns its index, listing it at its first use. */
	int add(Object s)
	{
		m_nRefs++;
		Integer i = (Integer)m_index.get(s);
		if (i == null) {
			// The new index is the list size before the add: adding "a", "b", "a" gives 0, 1, 0,
			// with size 2 and a use count of 3.
			i = Integer.valueOf(m_strings.size());
			m_strings.add(s);
			m_index.put(s, i);
		}
		return i.intValue();
	}

	/** The index of a string already listed. */
	int indexOf(Object s)
	{
		// Precondition: s was passed to add before.
		return ((Integer)m_index.get(s)).intValue();
	}

	int size()
	{
		return m_strings.size();
	}

	Object get(int i)
	{
		return m_strings.get(i);
	}

	/** How many uses were counted. */
	int getRefCount()
	{
		return m_nRefs;
	}
}
