package app.collation;

import java.util.EventListener;

/**
 * Listens to the changes of a view element, such as the pivot field list settings.
 */
public interface ElementListener
		extends EventListener
{
	/**
	 * source is the changed element's API object.
	 */
	void changed (
			Object source );
}
