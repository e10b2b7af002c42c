/*
 * Keeps listeners in an array that is replaced on every add and remove, which lets notifyAll read
 * a snapshot without copying. Subclasses decide delivery through notifyListener and what an entry
 * stands for through listenerOf.
 */
package app.collation;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A list of listeners. notifyAll hands the event to notifyListener once for each listener, in the
 * order they were added; a listener added or removed meanwhile does not change the round in
 * progress. An exception from a listener ends the round and goes to the caller.
 */
public abstract class ListenerListBase
{
	protected ListenerListBase ()
	{
	}

	/**
	 * Delivers the event to one listener, usually by calling the listener method the event stands
	 * for.
	 */
	protected abstract void notifyListener (
			EventListener listener,
			EventObject event );

	/**
	 * Adds listener unless it is already in the list.
	 */
	public void addListener (
			EventListener listener )
	{
		addEntry( listener );
	}

	public void removeListener (
			EventListener listener )
	{
		removeEntry( listener );
	}

	public void notifyAll (
			EventObject event )
	{
		// Taking the array and the count together fixes the round. Later adds and removes build
		// new arrays that this loop never sees.
		Object[] round = entries;
		int count = size;

		for (int i = 0; i < count; ++i)
			notifyListener( listenerOf( round[i] ), event );
	}

	public int size ()
	{
		return size;
	}

	public void clear ()
	{
		// A round in progress keeps iterating the old array.
		entries = EMPTY;
		size = 0;
	}

	//-----------------------------------------------------------------------
	// entries; the array is replaced, never changed, while a round may be using it

	/**
	 * The listener an entry stands for; the base stores listeners themselves.
	 */
	EventListener listenerOf (
			Object entry )
	{
		return (EventListener) entry;
	}

	final void addEntry (
			Object entry )
	{
		// Null and any entry already present, by identity, are ignored; two equal but distinct
		// listeners are both kept.
		if (entry == null || indexOf( entry ) >= 0) return;

		Object[] newEntries = new Object[size + 1];

		System.arraycopy( entries, 0, newEntries, 0, size );
		newEntries[size] = entry;
		entries = newEntries;
		++size;
	}

	final void removeEntry (
			Object entry )
	{
		int index = indexOf( entry );

		if (index < 0) return;

		// Removing b from [a, b, c] copies [a], then copies [c] into index 1, giving [a, c].
		Object[] newEntries = new Object[size - 1];

		System.arraycopy( entries, 0, newEntries, 0, index );
		System.arraycopy( entries, index + 1, newEntries, index, size - index - 1 );
		entries = newEntries;
		--size;
	}

	final int indexOf (
			Object entry )
	{
		for (int i = 0; i < size; ++i)
			if (entries[i] == entry)
				return i;
		return -1;
	}

	final Object[] getEntries ()
	{
		return entries;
	}

	final void setEntries (
			Object[] newEntries,
			int count )
	{
		// The array is kept as given, so its owner must not change it afterwards.
		entries = newEntries;
		size = count;
	}

	private static final Object[] EMPTY = new Object[0];

	private Object[] entries = EMPTY;
	private int size;
}
