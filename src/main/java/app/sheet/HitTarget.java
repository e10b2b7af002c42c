/*
 * Describes an object that has a width and a height and can test whether a point hits it.
 */
package app.sheet;

import app.collation.ContextInstance;

public interface HitTarget extends ContextInstance
{
	int getWidth ();
	int getHeight ();
	boolean hit (int x, int y);
}
