package document;

/**
 * The built-in document properties that a workbook exposes, with the same values as
 * BuiltInProperty.
 */
public enum ExcelBuiltInProperty {
	Title(2),
	Subject(3),
	Author(4),
	Keywords(5),
	Comments(6),
	Template(7),
	LastAuthor(8),
	EditTime(10),
	LastPrinted(11),
	CreationDate(12),
	LastSaveDate(13),
	PageCount(14),
	WordCount(15),
	CharCount(16),
	ApplicationName(18),

	Category(1000),
	PresentationTarget(1001),
	ByteCount(1002),
	LineCount(1003),
	ParagraphCount(1004),
	SlideCount(1005),
	HiddenCount(1007),
	MultimediaClipCount(1008),
	Manager(1012),
	Company(1013);

	public final int v;

	ExcelBuiltInProperty(int v) {
		this.v = v;
	}

	/**
	 * The property with the value v, or null.
	 */
	public static ExcelBuiltInProperty getExcelBuiltInProperty(int v) {
		for (ExcelBuiltInProperty p : values()) {
			if (p.v == v)
				return p;
		}
		return null;
	}
}
