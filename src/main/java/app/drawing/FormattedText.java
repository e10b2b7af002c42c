/*
 * Declares how drawing text is reached: a character buffer that readers fill in place, optional
 * font runs, and the font for a run index.
 */
package app.drawing;

import app.collation.BiffString;

/**
 * A text with font runs, as a text box or a comment holds it.
 */
public interface FormattedText {

	/** The characters of the text; the buffer is changed in place by readers. */
	BiffString getCharBuffer();

	void setCharBuffer(BiffString text);

	/** The font runs of the text, or null when it uses one font. */
	TextRuns getRuns();

	void setRuns(TextRuns runs);

	/** The font of run index. */
	Font getFont(int index);
}
