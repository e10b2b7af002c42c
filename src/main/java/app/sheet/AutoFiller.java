/*
 * The book's auto filler, which doubles as the book options for list compares.
 */
package app.sheet;

import app.collation.ApiBase;
import app.collation.CopyContext;

/**
 * The auto filler of a book: made once per book (Workbook.getAutoFiller), shared by the copies of
 * the book, and handed to the compare of list items as the options of the book
 * (app.collation.AutoFiller).
 */
public class AutoFiller extends ApiBase implements app.collation.AutoFiller
{
	private final Workbook m_book;

	public AutoFiller(Workbook book)
	{
		m_book = book;
	}

	/** A copy belongs to the same book as its source. */
	protected AutoFiller(AutoFiller src, CopyContext context)
	{
		super(src, context);
		// A copy keeps a reference to the same book rather than a copy of it.
		m_book = src.m_book;
	}
}
