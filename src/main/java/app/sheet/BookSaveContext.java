package app.sheet;

/**
 * BookSaveContext holds the context used while saving a Workbook.
 */
public class BookSaveContext
{
////////////////////////////////////////////////////////////////////////////////
//
// Members
//
////////////////////////////////////////////////////////////////////////////////

	private Workbook book;

	/*
	 * file format of the read results.
	 */
	private FileFormat fileFormat;

	/*
	 * save options taken from the read results.
	 */
	private SaveOptions saveOptions;
////////////////////////////////////////////////////////////////////////////////
//
// Constructors
//
////////////////////////////////////////////////////////////////////////////////

	/**
	 * constructs the context for a workbook.
	 */
	BookSaveContext(Workbook book)
	{
		this.book = book;
		// The read results are read under the book's lock.
		book.getLock();
		fileFormat = FileFormat.I(book.getReadResults().getFileType());
		// The open password from the read results is carried into the save options.
		saveOptions = new SaveOptions(book.getReadResults(),book.getReadResults().getOpenPassword(),null);
		book.releaseLock();
	}

////////////////////////////////////////////////////////////////////////////////
//
// Accessor Methods
//
////////////////////////////////////////////////////////////////////////////////

	/*
	 * retrieve reference to the document being
	 * saved.
	 * @return A Handle to the document.
	 */
	public BookHandle getBook()
	{
		return book;
	}

	/*
	 * retrieve the options used for saving.
	 * @return a new copy of the save options.
	 */
	public SaveOptions getDocumentSaveOptions()
	{
		// A fresh copy is returned on every call, so changes a caller makes never affect the
		// stored options.
		// They follow the read results as they are now: a file read after the context was made
		// keeps its password and cipher.
		saveOptions = new SaveOptions(book.getReadResults(),book.getReadResults().getOpenPassword(),null);
		return new SaveOptions(book.getGroup(),
			saveOptions);
	}

}// BookSaveContext
