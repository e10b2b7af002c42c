/*
 * Maps property names to one int v covering both OLE property sets. getBuiltInProperty looks a
 * value up, and getPropertyId turns it back into the ID within its set.
 */
package document;

/**
 * The built-in document properties of the two OLE property sets. Properties of the summary
 * information set keep their property ID; those of the document summary information set get
 * their property ID plus 998, so that they start at 1000.
 */
public enum BuiltInProperty {
	Title(2),
	Subject(3),
	Author(4),
	Keywords(5),
	Comments(6),
	Template(7),
	LastAuthor(8),
	RevisionNumber(9),
	EditTime(10),
	LastPrinted(11),
	CreationDate(12),
	LastSaveDate(13),
	PageCount(14),
	WordCount(15),
	CharCount(16),
	Thumbnail(17),
	ApplicationName(18),
	Security(19),

	Category(1000),
	PresentationTarget(1001),
	ByteCount(1002),
	LineCount(1003),
	ParagraphCount(1004),
	SlideCount(1005),
	NoteCount(1006),
	HiddenCount(1007),
	MultimediaClipCount(1008),
	ScaleCrop(1009),
	HeadingPairs(1010),
	TitlesOfParts(1011),
	Manager(1012),
	Company(1013),
	LinksUpToDate(1014),
	CharCountWithSpaces(1015),
	SharedDoc(1017),
	HyperlinksChanged(1020),
	AppVersion(1021);

	public final int v;

	BuiltInProperty(int v) {
		this.v = v;
	}

	/**
	 * The property with the value v, or null.
	 */
	public static BuiltInProperty getBuiltInProperty(int v) {
		// A linear scan of values(); a value with no constant, such as 1016 or 1018, gives null.
		for (BuiltInProperty p : values()) {
			if (p.v == v)
				return p;
		}
		return null;
	}

	/**
	 * The property ID within its property set.
	 */
	int getPropertyId() {
		// Category 1000 gives 2, and Title also gives 2, so the ID alone does not tell which set a
		// property belongs to.
		return v >= 1000 ? v - 998 : v;
	}
}
