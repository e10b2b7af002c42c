package app.model;

import app.collation.CopyableNode;

/**
 * The base of the styles of a view: it belongs to a host and a context and keeps the style
 * elements applied last.
 */
public abstract class StyleBase extends CopyableNode {

	protected final Object	host;

	protected final Object	context;

	private StyleElement[]	styles	= new StyleElement[0];

	protected StyleBase(Object host, Object context) {
		this.host = host;
		this.context = context;
	}

	/**
	 * Applies the given elements; returns whether they differ from the ones applied before.
	 */
	protected boolean applyStyle(StyleElement[] styles) {
		StyleElement[] next = (styles == null) ? new StyleElement[0] : styles.clone();
		boolean changed = !java.util.Arrays.equals(this.styles, next);
		this.styles = next;
		return changed;
	}
}
