/*
 * Holds the settings of one write and merges them into the save options taken from the book, or
 * into new ones when there is no book. A nonzero code page replaces the base one, and a non-null
 * password replaces the base password; otherwise a known format without password protection drops
 * it.
 */
package app.sheet;

/**
 * The settings of one write: the file type code of the format to write, the code page of
 * text output and, if given, the password to open the file with. Otherwise passwords and
 * encryption come from the book's save options (BookSaveContext).
 */
public class WriteOptions
{
	/**
	 * File type code of the format to write (FileFormat); Excel 97 unless given.
	 */
	public short format;

	/**
	 * Zero means not set, so getSaveOptions keeps the code page of the base options.
	 */
	private int codePage;

	// the open password of this write; null keeps the book's own
	private String openPassword;

	public WriteOptions()
	{
		this(FileFormat.EXCEL_97_WORKBOOK.getFileType());
	}

	public WriteOptions(short format)
	{
		this.format = format;
	}

	/**
	 * Sets the code page of text output; 0 takes the default. Returns this for chaining.
	 */
	public WriteOptions setCodePage(int codePage)
	{
		this.codePage = codePage;
		return this;
	}

	/**
	 * Sets the password needed to open the written file; an empty one writes the file without
	 * a password, null keeps the password of the file the book was read from. Returns this for
	 * chaining.
	 */
	public WriteOptions setOpenPassword(String password)
	{
		this.openPassword = password;
		return this;
	}

	/**
	 * The format of the file type code, or null for a code that names no format.
	 */
	public FileFormat getFileFormat()
	{
		return FileFormat.forFileType(format);
	}

	/**
	 * The save options of the document with this write's code page and password.
	 */
	public SaveOptions getSaveOptions(BookSaveContext document)
	{
		// A null document starts from default save options, so only this write's settings apply.
		SaveOptions options = (document != null) ? document.getDocumentSaveOptions() : new SaveOptions();
		if (codePage != 0)
			options.setCodePage(codePage);
		FileFormat fileFormat = getFileFormat();
		// A given password, even an empty one, is set whatever the format; an unknown format code
		// keeps the base password.
		if (openPassword != null)
			options.getSecurity().setOpenPassword(openPassword);
		else if (fileFormat != null && !fileFormat.supportsPasswordProtection())
			// text keeps no password: the one of the file read is left out, not refused
			options.getSecurity().setOpenPassword(null);
		return options;
	}
}
