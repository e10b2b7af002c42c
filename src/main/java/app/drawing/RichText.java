/*
 * Keeps a character buffer and an optional TextRuns, and answers font queries with a default face
 * when no runs are set.
 */
package app.drawing;

import app.collation.BiffString;

/**
 * The formatted text of a drawing object: the characters and their font runs.
 */
public class RichText implements FormattedText {

	private BiffString	text	= new BiffString();

	private TextRuns	runs;

	public RichText() {
	}

	public BiffString getCharBuffer() {
		return this.text;
	}

	public void setCharBuffer(BiffString text) {
		this.text = text;
	}

	public TextRuns getRuns() {
		return this.runs;
	}

	public void setRuns(TextRuns runs) {
		this.runs = runs;
	}

	/**
	 * The font of run index; text without runs is in the default 10 point sans-serif face.
	 */
	public Font getFont(int index) {
		// With no runs the index is ignored; otherwise an index past the last run throws from the
		// list.
		return (this.runs == null || this.runs.getNumFonts() == 0) ? Font.getLocalSansSerif(null, 200, false, false) : this.runs.getFont(index);
	}
}
