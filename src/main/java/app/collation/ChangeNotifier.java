/*
 * Broadcasts change events for one source object. changed builds a single EventObject and hands it
 * to the inherited notifyAll, and notifyListener is the per-listener hook that casts each listener
 * to ChangeListener.
 */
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
		this.source = source;
	}

	/**
	 * Notifies every listener that what changed was the given object of the notifier's source.
	 */
	public void changed (
			Object what )
			throws XmlParseException
	{
		// A null what reports the notifier's own source instead; if that is null too, the
		// EventObject constructor rejects it with IllegalArgumentException.
		notifyAll( new EventObject( what != null ? what : source ) );
	}

	@Override
	protected void notifyListener (
			EventListener listener,
			EventObject event )
	{
		((ChangeListener) listener).stateChanged( event );
	}

	private final Object source;
}
