/*
 * Lets format parts find the palette that their colour indexes point into.
 */
package app.drawing;

import app.collation.ObjectOwner;

/**
 * The owner of a format: it gives the palette that the format's colour indexes refer to.
 */
public interface FormatOwner extends ObjectOwner {

	Palette getPalette();
}
