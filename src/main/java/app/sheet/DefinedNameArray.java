/*
 * Caps the number of DefinedName entries. Both ways the array can grow are checked against the
 * limit, and copies keep the same limit.
 */
package app.sheet;

import app.collation.CopyContext;
import app.collation.ObjectArray;

/**
 * The defined names of a book, in the order they are numbered in formulas. The array holds at
 * most the given number of names.
 */
public class DefinedNameArray extends ObjectArray
{
	private final int maxCount;

	public DefinedNameArray(int maxCount)
	{
		super(DefinedName.class);
		this.maxCount = maxCount;
	}

	protected DefinedNameArray(DefinedNameArray src, CopyContext context)
	{
		super(src, context);
		this.maxCount = src.maxCount;
	}

	/**
	 * Appends a name; a full array refuses it.
	 */
	@Override
	public int add(Object name)
	{
		// An array is full when its size equals maxCount: with a limit of 3 and 3 names stored,
		// the next add throws.
		if (getSize() >= maxCount)
			throw new IndexOutOfBoundsException("more than " + maxCount + " defined names");
		return super.add(name);
	}

	@Override
	public void growSize(int newSize)
	{
		// Growing to exactly maxCount is allowed, and one past it throws.
		if (newSize > maxCount)
			throw new IndexOutOfBoundsException("more than " + maxCount + " defined names");
		super.growSize(newSize);
	}
}
