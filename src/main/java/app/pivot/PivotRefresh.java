/*
 * The object is used once. create binds a range and a book, update lays the range out, and finish
 * marks the book modified and drops both references. Any call after finish does nothing.
 */
package app.pivot;

import app.collation.XmlParseException;
import app.sheet.Workbook;

/**
 * Brackets a change to the fields of one pivot range made through its public view: update lays
 * the range out at once, while the book is still locked, and finish ends the change.
 */
public final class PivotRefresh
{
	private PivotRangeImpl range;
	private Workbook book;

	private PivotRefresh (PivotRangeImpl range, Workbook book)
	{
		this.range = range;
		this.book = book;
	}

	public static PivotRefresh create (PivotRangeImpl range, Workbook book)
	{
		return new PivotRefresh (range, book);
	}

	/**
	 * Lays out the range after the change, so its errors reach the caller.
	 */
	public void update () throws XmlParseException
	{
		if (range != null)
			range.validate ();
	}

	/**
	 * Ends the change and marks the book modified when a range was laid out.
	 */
	public void finish ()
	{
		// The book is marked modified only while both are still bound, so a second finish changes
		// nothing.
		if (range != null && book != null)
			book.modified (true);
		range = null;
		book = null;
	}
} // PivotRefresh
