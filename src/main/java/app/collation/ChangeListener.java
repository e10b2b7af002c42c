/*
 * Callback interface through which a change notifier passes each change event to its listeners.
 */
package app.collation;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Told by a ChangeNotifier that its source has changed.
 */
public interface ChangeListener
		extends EventListener
{
	void stateChanged (
			EventObject event );
}
