package app.collation;

/**
 * A listener of a ListenerSet, told when the element it watches has changed.
 */
public interface Listener
		extends ElementListener
{
}
