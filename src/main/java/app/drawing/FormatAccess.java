/*
 * Lets a caller reach the alignment, font and number parts of one format separately.
 */
package app.drawing;

import app.collation.CellNumberFormat;

/**
 * Access to the parts of a whole format.
 */
public interface FormatAccess {

	AlignFormat getAlignFormat();

	FontFormat getFontFormat();

	CellNumberFormat getNumberFormat();

	/** Whether the alignment part takes part in the format. */
	boolean isAlignmentUsed();
}
