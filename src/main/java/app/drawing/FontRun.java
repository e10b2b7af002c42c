/*
 * Pairs a Font with an int position. When a copy context is present, copying maps the font through
 * the context; otherwise the run shares the source's font.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;

public class FontRun extends ApiBase {

	public Font	m_font;

	public int	m_iPos;

	public FontRun() {
	}

	protected FontRun(FontRun source, CopyContext copyContext) {
		super(source, copyContext);
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new FontRun(this, copyContext);
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		// With a copy context the font is looked up through CopyUtil.getDstCopy; without one the
		// run shares the source's Font.
		FontRun source = (FontRun)copyTarget;
		if (copyContext != null) {
			this.m_font = (Font)CopyUtil.getDstCopy(source.m_font, copyContext);
		} else {
			this.m_font = source.m_font;
		}
		this.m_iPos = source.m_iPos;
	}

	public boolean equals(FontRun other) {
		// An overload, not an override of Object.equals, so it runs only when the argument's
		// static type is FontRun. Fonts match by identity or Font.equals, and positions must be
		// equal.
		return this == other || ( (this.m_font == other.m_font || this.m_font.equals(other.m_font)) && this.m_iPos == other.m_iPos);
	}

	@Override
	public String toString() {
		String results = super.toString();
		return results;
	}
}
