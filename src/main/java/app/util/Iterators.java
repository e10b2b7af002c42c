/*
 * Filters an iterator lazily. hasNext looks ahead through the source for the next element the
 * Selector accepts and holds it, and next hands that element out.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Helpers over iterators.
 */
public final class Iterators {

	private Iterators() {
	}

	/**
	 * Decides whether an element is taken.
	 */
	public interface Selector {

		boolean select(Object element);
	}

	/**
	 * Returns an iterator over the elements of source that selector takes, in source order. Removal
	 * goes to the source and removes the element last returned.
	 */
	public static Iterator select(final Iterator source, final Selector selector) {
		return new Iterator() {

			private Object	next;

			private boolean	hasNext;

			public boolean hasNext() {
				// Pulls from the source until one element is accepted or the source runs out.
				// While an element is already held, repeated hasNext calls take nothing more from
				// the source.
				while ( !this.hasNext && source.hasNext()) {
					Object candidate = source.next();
					if (selector.select(candidate)) {
						this.next = candidate;
						this.hasNext = true;
					}
				}
				return this.hasNext;
			}

			public Object next() {
				if ( !hasNext()) {
					throw new NoSuchElementException();
				}
				this.hasNext = false;
				Object result = this.next;
				// Drops the held reference so the iterator does not keep the returned element
				// alive.
				this.next = null;
				return result;
			}

			public void remove() {
				if (this.hasNext) {
					// the source has already moved past a later element
					throw new IllegalStateException();
				}
				source.remove();
			}
		};
	}
}
