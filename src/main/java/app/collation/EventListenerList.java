/*
 * Extends the base list with a type check on plain listeners and with SourceListener entries that
 * are unwrapped only when notified. It also supplies the copy and compare of the context protocol.
 * Both kinds of entry live in the same entries array, so notification follows the order of adding
 * across both kinds.
 */
package app.collation;

import java.util.EventListener;

/**
 * The listener list of an event source. Besides plain listeners it holds SourceListener
 * registrations, which follow the source when it is copied. Copying the list carries the
 * registrations over only under undo; otherwise the listeners of the copy register themselves.
 */
public abstract class EventListenerList
		extends ListenerListBase
		implements ContextInstance
{
	/**
	 * listenerClass is the interface every listener of this list implements.
	 */
	protected EventListenerList (
			Class listenerClass )
	{
		// A null class accepts any EventListener.
		this.listenerClass = (listenerClass != null) ? listenerClass : EventListener.class;
	}

	@Override
	public void addListener (
			EventListener listener )
	{
		// Null is let through here; the base then ignores it.
		if (listener != null && !listenerClass.isInstance( listener ))
			throw new IllegalArgumentException( listener.getClass().getName() );
		super.addListener( listener );
	}

	/**
	 * Adds a registration; its listener is notified like a plain one.
	 */
	public void add (
			SourceListener registration )
	{
		addEntry( registration );
	}

	public void remove (
			SourceListener registration )
	{
		removeEntry( registration );
	}

	@Override
	EventListener listenerOf (
			Object entry )
	{
		// Because unwrapping happens at notify time, a registration's listener is looked up again
		// on every round.
		return (entry instanceof SourceListener)
				? ((SourceListener) entry).getListener()
				: (EventListener) entry;
	}

	//-----------------------------------------------------------------------
	// ContextInstance implementation

	/**
	 * Under undo the list takes the source's entries back; otherwise it keeps its own.
	 */
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		EventListenerList src = (EventListenerList) from;

		// The entries array is shared, not copied. This works because the base never changes an
		// array in place.
		if (context != null && context.isUndo())
			setEntries( src.getEntries(), src.size() );
	}

	/**
	 * Lists of the same class with the same entries give 0.
	 */
	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		// Any difference gives 1, so only 0 is meaningful. Entries are compared by identity and in
		// order.
		if (other == null || other.getClass() != getClass()) return 1;

		EventListenerList o = (EventListenerList) other;

		if (o.size() != size()) return 1;
		for (int i = 0; i < size(); ++i)
			if (getEntries()[i] != o.getEntries()[i]) return 1;
		return 0;
	}

	private final Class listenerClass;
}
