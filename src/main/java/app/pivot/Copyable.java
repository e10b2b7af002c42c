/*
 * Declares one getter per option, so the code writing the auto-format record can read the options
 * of any range that implements it without knowing its class.
 */
package app.pivot;

/**
 * The view options of a pivot range that its binary record of the auto format (SXVIEWEX9) keeps:
 * print titles, repeated item labels, the auto format and the style.
 */
public interface Copyable
{
	public boolean isPrintTitles ();

	public boolean isRepeatItemLabels ();

	public boolean isClassic ();

	public int getAutoFormatIndex ();

	// The index is written as kept rather than less one.
	public boolean isZeroBasedFormatIndex ();

	public String getStyleName ();
} // Copyable
