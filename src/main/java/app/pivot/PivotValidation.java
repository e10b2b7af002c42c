/*
 * begin captures a validator and a book. check lays out pending ranges at once: only the validator
 * itself when it is a range, otherwise every range of the book's pivot group. finish drops the
 * validator, the book and the record of checked ranges, after which check does nothing. Any
 * XmlParseException from a layout passes straight to the caller of check.
 */
package app.pivot;

import app.collation.ObjectList;
import app.collation.XmlParseException;
import app.sheet.Workbook;

/**
 * Brackets a change to the pivot tables of a book. A change only requests the layout of its
 * ranges, which otherwise runs when the book lock is let go; check lays them out at once, so the
 * errors and questions of the layout reach the caller of the change. Without a validator the
 * change is not tested: check then lays out nothing.
 */
public final class PivotValidation
{
	/**
	 * Answers the questions a layout asks and hears its errors and changes: the pivot cache
	 * manager of the book, or a pivot range for its own layout.
	 */
	public interface Validator
	{
		public boolean onPageItemRename (String oldName, String newName);

		public boolean onPivotRangeTooLarge ();

		public boolean onValueOverwrite ();

		public void onError (ErrorListener.EType error);

		public void onChanged (PivotRangeImpl pivotRange);
	}

	/**
	 * Null means the change is not tested.
	 */
	private Validator validator;
	private Workbook book;
	private final ObjectList checked = new ObjectList (PivotRangeImpl.class);

	private PivotValidation (Validator validator, Workbook book)
	{
		this.validator = validator;
		this.book = book;
	}

	/**
	 * Starts a change of the pivot tables of book, tested by validator, or not tested when
	 * validator is null.
	 */
	public static PivotValidation begin (Validator validator, Workbook book)
	{
		return new PivotValidation (validator, book);
	}

	/**
	 * Lays out every pivot range of the book whose layout is pending. A validator that is a
	 * single range lays out that range only.
	 */
	public void check () throws XmlParseException
	{
		if (validator == null || book == null)
			return;
		// A validator that is a range stands for its own layout only.
		if (validator instanceof PivotRangeImpl)
		{
			check ((PivotRangeImpl) validator);
			return;
		}
		ObjectList ranges = new ObjectList (PivotRangeImpl.class);
		// Every range of the book's pivot group is taken, and each range's validate runs here.
		book.getPivotGroupImpl ().getPivotRanges (ranges);
		for (int i = 0; i < ranges.getSize (); ++i)
			check ((PivotRangeImpl) ranges.getObject (i));
	}

	/**
	 * Lays out the given range now.
	 */
	public void check (PivotRangeImpl range) throws XmlParseException
	{
		if (range == null)
			return;
		// Validate runs on every call, even for a range that was checked before.
		range.validate ();
		// Each range is recorded once, however often it is laid out.
		if (checked.find (range) < 0)
			checked.add (range);
	}

	/**
	 * Ends the change. The layouts have told the book's pivot group of their changes already, so
	 * the checker only lets go of what it held.
	 */
	public void finish ()
	{
		// Once the fields are null, check returns at its first test.
		checked.clear ();
		validator = null;
		book = null;
	}
} // PivotValidation
