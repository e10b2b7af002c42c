/*
 * Keeps a list of font runs sorted by start position, where each run's font holds until the next
 * run starts. findFontForPos finds the run that covers a character, and the setFont overloads
 * rewrite the runs in place. Setting a font over a range can leave runs at equal positions, or
 * neighbours with the same font, which cleanup then merges. copy duplicates the run objects and
 * keeps or maps their fonts.
 */
package app.drawing;

import java.util.ArrayList;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The font runs of a text: each run gives the font used from its character position up to the
 * position of the next run. Runs are kept in position order; the first run normally starts at 0.
 */
public class TextRuns extends ApiBase {

	/**
	 * Sorted by m_iPos; findFontForPos and setFont rely on that order.
	 */
	private final ArrayList<FontRun>	runs	= new ArrayList<FontRun>();

	public TextRuns() {
	}

	/**
	 * Takes over the given runs, which must be in position order.
	 */
	public TextRuns(FontRun[] fontRuns) {
		if (fontRuns != null) {
			for (FontRun run : fontRuns) {
				this.runs.add(run);
			}
		}
	}

	protected TextRuns(TextRuns source, CopyContext copyContext) {
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new TextRuns(this, copyContext);
	}

	/**
	 * Copies the runs of the source; with a copy context each font is mapped to its copy in the
	 * destination.
	 */
	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		TextRuns source = (TextRuns)copyTarget;
		this.runs.clear();
		for (FontRun run : source.runs) {
			FontRun copy = new FontRun();
			copy.copy(run, copyContext);
			this.runs.add(copy);
		}
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		// Only 0 or 1 comes back, from equals, which compares runs pairwise in order.
		return equals(copyTarget) ? 0 : 1;
	}

	/**
	 * Makes this a copy of source: new run objects that use the same fonts.
	 */
	public void copy(TextRuns source) {
		copy(source, null);
	}

	public int getNumFonts() {
		return this.runs.size();
	}

	/** True when the text has no runs. */
	public boolean isEmpty() {
		return this.runs.isEmpty();
	}

	public Font getFont(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getNumFonts() - 1, as
		// getFontPos does.
		return this.runs.get(index).m_font;
	}

	/** The character position where run index starts. */
	public int getFontPos(int index) {
		return this.runs.get(index).m_iPos;
	}

	/**
	 * Returns the index of the run that covers the character at pos: the last run starting at or
	 * before pos, or 0 when pos lies before the first run.
	 */
	public int findFontForPos(int pos) {
		// Scans until the first run that starts after pos: with runs at 0 and 5, pos 3 gives 0 and
		// pos 7 gives 1, and an empty list also gives 0.
		int found = 0;
		for (int i = 0; i < this.runs.size(); i++) {
			if (this.runs.get(i).m_iPos <= pos) {
				found = i;
			} else {
				break;
			}
		}
		return found;
	}

	/**
	 * Replaces all runs by one run of font from position 0.
	 */
	public void setFont(Font font) {
		this.runs.clear();
		this.runs.add(newRun(font, 0));
	}

	/**
	 * Replaces the font of run index.
	 */
	public void setFont(int index, Font font) {
		this.runs.get(index).m_font = font;
	}

	/**
	 * Gives the characters from start, count characters long, the font; the runs around the range
	 * keep their fonts. textLength is the length of the whole text: a range reaching it needs no
	 * run after it.
	 */
	public void setFont(Font font, int start, int count, int textLength) {
		if (count <= 0) {
			return;
		}
		int end = start + count;
		// The font that applies after the range, taken before the runs inside it are removed.
		Font after = this.runs.isEmpty() ? null : getFont(findFontForPos(end));
		// No trailing run is needed when the range reaches the end of the text or there were no
		// runs.
		boolean hasAfter = end < textLength && after != null;
		// Walking backwards keeps the indexes of runs not yet visited valid while removing.
		for (int i = this.runs.size(); --i >= 0;) {
			int pos = this.runs.get(i).m_iPos;
			if (pos >= start && pos <= end) {
				this.runs.remove(i);
			}
		}
		int insert = 0;
		while (insert < this.runs.size() && this.runs.get(insert).m_iPos < start) {
			insert++;
		}
		// Runs 0 A and 5 B with text length 10 and setFont(C, 2, 2, 10) end up as 0 A, 2 C, 4 A, 5
		// B.
		this.runs.add(insert, newRun(font, start));
		if (hasAfter) {
			this.runs.add(insert + 1, newRun(after, end));
		}
	}

	/**
	 * Drops runs that start at the same position as the next one and joins neighbouring runs of
	 * the same font.
	 */
	public void cleanup() {
		// Starts at the second-to-last run; a run is dropped when the next one starts at or before
		// it, so the later run wins.
		for (int i = this.runs.size() - 1; --i >= 0;) {
			if (this.runs.get(i).m_iPos >= this.runs.get(i + 1).m_iPos) {
				this.runs.remove(i);
			}
		}
		// Going from the end, a run whose font equals the one before it is removed, which extends
		// the earlier run over its text.
		for (int i = this.runs.size(); --i > 0;) {
			Font a = this.runs.get(i - 1).m_font;
			Font b = this.runs.get(i).m_font;
			if (a == b || (a != null && a.equals(b))) {
				this.runs.remove(i);
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if ( !(other instanceof TextRuns)) {
			return false;
		}
		TextRuns that = (TextRuns)other;
		if (that.runs.size() != this.runs.size()) {
			return false;
		}
		for (int i = 0; i < this.runs.size(); i++) {
			if ( !this.runs.get(i).equals(that.runs.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = this.runs.size();
		for (FontRun run : this.runs) {
			hash = hash * 31 + run.m_iPos;
		}
		return hash;
	}

	private static FontRun newRun(Font font, int pos) {
		FontRun run = new FontRun();
		run.m_font = font;
		run.m_iPos = pos;
		return run;
	}
}
