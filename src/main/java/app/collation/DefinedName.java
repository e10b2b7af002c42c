package app.collation;

/**
 * A line format as the API sees it: a colour and a style, where the style can stand for no line.
 */
public interface DefinedName
{
	/**
	 * True when the format stands for no line at all.
	 */
	boolean isNull ();
}
