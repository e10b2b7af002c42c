package app.sheet;

/**
 * The settings of one write: the file type code of the format to write and the code page of
 * text output. Passwords and encryption come from the book's save options (BookSaveContext).
 */
public class WriteOptions
{
	/**
	 * File type code of the format to write (FileFormat); Excel 97 unless given.
	 */
	public short format;

	private int codePage;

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
	 * The format of the file type code, or null for a code that names no format.
	 */
	public FileFormat getFileFormat()
	{
		return FileFormat.forFileType(format);
	}

	/**
	 * The save options of the document with this write's code page.
	 */
	public SaveOptions getSaveOptions(BookSaveContext document)
	{
		SaveOptions options = (document != null) ? document.getDocumentSaveOptions() : new SaveOptions();
		if (codePage != 0)
			options.setCodePage(codePage);
		return options;
	}
}
