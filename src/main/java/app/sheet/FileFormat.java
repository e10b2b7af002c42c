/*
 * A fixed set of save formats, each made of a type code and two flags: whether it is a spreadsheet
 * format and whether it can carry a password. The private constructor means the constants declared
 * here are the only instances, so formats can be compared with ==. Lookup scans FORMATS in order
 * and returns the first entry whose code matches.
 */
package app.sheet;

/**
 * A file format the book can be saved in, known by its file type code (WorkbookFileInfo
 * .getFileType). I and forFileType are one lookup from code to format; a code that names no
 * format gives null.
 */
public final class FileFormat
{
	/**
	 * Codes are distinct but not contiguous: 0 to 2 and 7 to 10 belong to no format, so
	 * forFileType((short)7) returns null.
	 */
	public static final FileFormat TABBED_TEXT = new FileFormat((short)3, false, false);
	public static final FileFormat EXCEL_5_WORKBOOK = new FileFormat((short)4, true, false);
	public static final FileFormat EXCEL_95_WORKBOOK = new FileFormat((short)5, true, false);
	public static final FileFormat TABBED_TEXT_VALUES_ONLY = new FileFormat((short)6, false, false);
	public static final FileFormat EXCEL_97_WORKBOOK = new FileFormat((short)11, true, true);
	public static final FileFormat HTML = new FileFormat((short)12, false, false);
	public static final FileFormat HTML_DATA_ONLY = new FileFormat((short)13, false, false);
	public static final FileFormat CSV = new FileFormat((short)14, false, false);
	public static final FileFormat UNICODE_TEXT = new FileFormat((short)15, false, false);
	public static final FileFormat UNICODE_TEXT_VALUES_ONLY = new FileFormat((short)16, false, false);
	public static final FileFormat EXCEL_97_TEMPLATE = new FileFormat((short)17, true, true);
	public static final FileFormat EXCEL_2007_WORKBOOK = new FileFormat((short)18, true, true);

	/**
	 * The table that forFileType searches; a new constant is found by lookup only if it is also
	 * added here.
	 */
	private static final FileFormat[] FORMATS = {
		TABBED_TEXT, EXCEL_5_WORKBOOK, EXCEL_95_WORKBOOK, TABBED_TEXT_VALUES_ONLY,
		EXCEL_97_WORKBOOK, HTML, HTML_DATA_ONLY, CSV, UNICODE_TEXT, UNICODE_TEXT_VALUES_ONLY,
		EXCEL_97_TEMPLATE, EXCEL_2007_WORKBOOK
	};

	private final short fileType;
	private final boolean excelSpreadsheet;
	private final boolean passwordProtection;

	private FileFormat(short fileType, boolean excelSpreadsheet, boolean passwordProtection)
	{
		this.fileType = fileType;
		this.excelSpreadsheet = excelSpreadsheet;
		this.passwordProtection = passwordProtection;
	}

	/**
	 * The format of a file type code, or null.
	 */
	public static FileFormat forFileType(short fileType)
	{
		// A linear scan over twelve entries. For example, code 11 returns EXCEL_97_WORKBOOK, whose
		// supportsPasswordProtection is true.
		for (int i = 0; i < FORMATS.length; i++)
		{
			if (FORMATS[i].fileType == fileType)
				return FORMATS[i];
		}
		return null;
	}

	/**
	 * Same as forFileType.
	 */
	public static FileFormat I(short fileType)
	{
		return forFileType(fileType);
	}

	public short getFileType()
	{
		return fileType;
	}

	/**
	 * True for the spreadsheet formats, which are written by the book writer rather than as text.
	 */
	public boolean isExcelSpreadsheet()
	{
		return excelSpreadsheet;
	}

	/**
	 * True when files of this format can carry an open or modify password.
	 */
	public boolean supportsPasswordProtection()
	{
		return passwordProtection;
	}

	@Override
	public String toString()
	{
		// Prints only the code, for example "FileFormat 14" for CSV.
		return "FileFormat " + fileType;
	}
}
