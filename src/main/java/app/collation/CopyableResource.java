/*
 * Marks copyable context objects whose outside holdings must be released through dispose.
 */
package app.collation;

/**
 * A copyable object that holds on to something outside the copy, such as a listener registration,
 * and must be disposed to let go of it.
 */
public interface CopyableResource
		extends ContextInstance
{
	void dispose ();
}
