package app.collation;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Tells its ChangeListeners that the source has changed.
 */
public class ChangeNotifier
		extends ListenerListBase
{
	public ChangeNotifier (
			Object source )
	{
		event = new EventObject( source );
	}

	/**
	 * Notifies every listener with an event whose source is the notifier's source.
	 */
	public void fireChanged ()
	{
		notifyAll( event );
	}

	@Override
	protected void notifyListener (
			EventListener listener,
			EventObject event )
	{
		((ChangeListener) listener).stateChanged( event );
	}

	private final EventObject event;
}
