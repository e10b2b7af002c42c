/*
 * Links weak references into a singly linked chain that compact prunes.
 */
package app.collation;

import java.lang.ref.WeakReference;

/**
 * A weak link in a chain of references, so an entry of the chain does not keep its object alive.
 */
public class ListenerRef
		extends WeakReference<Object>
{
	public ListenerRef (
			Object referent,
			ListenerRef next )
	{
		super( referent );
		m_next = next;
	}

	/**
	 * Drops the links whose object is gone and returns the new head.
	 */
	public static ListenerRef compact (
			ListenerRef head )
	{
		// Skips dead links at the front, then splices each live link past its dead successors.
		// Live A, dead B, live C becomes A linked to C.
		while (head != null && head.get() == null)
			head = head.m_next;

		for (ListenerRef ref = head; ref != null; ref = ref.m_next) {
			ListenerRef next = ref.m_next;

			while (next != null && next.get() == null)
				next = next.m_next;
			ref.m_next = next;
		}
		return head;
	}

	public ListenerRef m_next;
}
