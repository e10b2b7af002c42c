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
	 * The font of run index, or null when the text has no runs.
	 */
	public Font getFont(int index) {
		return (this.runs == null || this.runs.getNumFonts() == 0) ? null : this.runs.getFont(index);
	}
}
