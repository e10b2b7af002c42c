/*
 * Exposes an int copy hint, and the setter also returns an int.
 */
package app.collation;

public interface CopyHinted
{
	int getCopyHint ();

	int setCopyHint (
			int value );
}
