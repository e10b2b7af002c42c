/*
 * Gives model-object lists two constructors: one open to any EventListener and one fixed to a
 * class.
 */
package app.collation;

/**
 * An event listener list of the model objects; without a listener class any EventListener is
 * accepted.
 */
public abstract class ListenerList
		extends EventListenerList
{
	protected ListenerList ()
	{
		super( null );
	}

	protected ListenerList (
			Class listenerClass )
	{
		super( listenerClass );
	}
}
