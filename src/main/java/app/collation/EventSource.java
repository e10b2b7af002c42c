/*
 * Lets a copyable object hand out the listener list that others register with.
 */
package app.collation;

/**
 * A copyable object that others can listen to.
 */
public interface EventSource
		extends CopyClient
{
	EventListenerList getListenerList ();
}
