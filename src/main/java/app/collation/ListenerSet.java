/*
 * Wraps a ListenerListBase whose delivery calls each ElementListener's changed with the event's
 * source.
 */
package app.collation;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The listeners of one element. changed tells each of them that the element has changed.
 */
public class ListenerSet
{
	/**
	 * source is the element the listeners are told about when changed has no other source.
	 */
	public ListenerSet (
			Object source )
	{
		this.source = source;
	}

	public void addListener (
			ElementListener listener )
	{
		listeners.addListener( listener );
	}

	public void removeListener (
			ElementListener listener )
	{
		listeners.removeListener( listener );
	}

	public void changed (
			Object changedSource )
			throws XmlParseException
	{
		// A null changedSource falls back to the set's source. If both are null, EventObject
		// rejects the null source with IllegalArgumentException.
		listeners.notifyAll( new EventObject( changedSource != null ? changedSource : source ) );
	}

	private final Object source;
	/**
	 * Delivery follows the order of adding, and each listener receives the source alone, not the
	 * event.
	 */
	private final ListenerListBase listeners = new ListenerListBase() {
		protected void notifyListener (EventListener listener, EventObject event) {
			((ElementListener) listener).changed( event.getSource() );
		}
	};
}
