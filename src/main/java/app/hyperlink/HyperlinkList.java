/*
 * Keeps hyperlinks in insertion order in an untyped list; add ignores null and does not check for
 * duplicates.
 */
package app.hyperlink;

import java.util.ArrayList;

/**
 * The hyperlinks of a sheet, in the order they were added.
 */
public class HyperlinkList
{
	private final ArrayList links = new ArrayList();

	public int getHyperlinkCount()
	{
		return links.size();
	}

	public Hyperlink getHyperlink(int index)
	{
		return (Hyperlink)links.get(index);
	}

	public void add(Hyperlink link)
	{
		if (link != null)
			links.add(link);
	}

	/**
	 * Removes the link; false when it is not in the list.
	 */
	public boolean remove(Hyperlink link)
	{
		// Uses equals, which Hyperlink does not override, so only the same object is matched, and
		// only its first occurrence is removed.
		return links.remove(link);
	}
}
