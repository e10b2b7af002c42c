/*
 * Hands out a range's name sources to outside code; every source obtained through getNameSource is
 * to be passed back to release.
 */
package app.pivot;

/**
 * Lends the name sources of a pivot range to code outside the range, such as the engine
 * evaluating a reference to the range by names; each one taken is given back.
 */
public interface NameSourceBuilder
{
	public NameSource getNameSource (boolean calcFormula);

	public void release (NameSource source);
} // NameSourceBuilder
