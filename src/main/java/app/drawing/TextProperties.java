package app.drawing;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;

/**
 * A string that also carries the font runs of its text.
 */
public class TextProperties extends BiffString {

	/**
	 * The text runs; copied along with the string.
	 */
	public TextRuns m_textRuns;
	public TextProperties() {

	}

	protected TextProperties(TextProperties source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new TextProperties(this, copyContext);
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		TextProperties source = (TextProperties)copyTarget;
		// Runs go through CopyUtil.clone with the same context before super.copy handles the
		// string part.
		this.m_textRuns = (TextRuns)CopyUtil.clone(source.m_textRuns, copyContext);
		super.copy(copyTarget, copyContext);
	}

	public TextProperties(int chunkSize) {
		super(chunkSize);
	}

	public TextProperties(BiffString source, TextRuns textRuns) {
		super(source);
		// The run array is kept by reference.
		this.m_textRuns = textRuns;
	}

	@Override
	public boolean equals(BiffString rhs) {
		// pass through to BiffString
		return super.equals(rhs);
	}

	@Override
	public boolean equals(final Object rhs) {
		if (rhs instanceof TextProperties) {
			final TextProperties pRhsTP = (TextProperties)rhs;
			final TextRuns pRhsTR = pRhsTP.getTextRuns();
			// If rhs has runs, this needs equal runs; if rhs has none, this must have none or an
			// array with no fonts.
			if (pRhsTR != null) {
				if (this.m_textRuns == null) {
					return false;
				}
				if ( !this.m_textRuns.equals(pRhsTR)) {
					return false;
				}
			} else if (this.m_textRuns != null && this.m_textRuns.getNumFonts() != 0) {
				return false;
			}
			return super.equals(pRhsTP);
		}
		// A plain BiffString equals this only when this carries no fonts.
		if ( (this.m_textRuns != null) && (this.m_textRuns.getNumFonts() != 0)) {
			return false;
		}
		return super.equals(rhs);
	}

	/**
	 * Overload so that the call goes into BiffString's equals(String).
	 */
	@Override
	public boolean equals(String rhs) {
		return super.equals(rhs);
	}

	public TextRuns getTextRuns() {
		return this.m_textRuns;
	}

	public static TextRuns getTextRuns(BiffString rhs) {
		TextRuns pTextRuns = null;
		// Returns null for a plain BiffString and for null.
		if (rhs instanceof TextProperties) {
			TextProperties pTP = (TextProperties)rhs;
			pTextRuns = pTP.getTextRuns();
		}
		return pTextRuns;
	}

	/**
	 * Combines the string's hash code with the number of fonts in the text runs.
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The font count goes into the high byte, e.g. 2 fonts XOR 0x02000000; null runs and zero
		// fonts both add 0, as equals treats them alike.
		return super.hashCode() ^ ( (this.m_textRuns != null) ? (this.m_textRuns.getNumFonts() << 24) : 0x000);
	}

	public void setTextRuns(TextRuns textRuns) {
		this.m_textRuns = textRuns;
	}

}
