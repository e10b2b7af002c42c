/*
 * Lazily creates and caches one value per engine context, with weak keys so that an entry goes
 * away once its context is no longer strongly reachable.
 */
package app.collation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds one value per engine context, made by initialValue on the first get for a context.
 */
public class ContextLocal
{
	public ContextLocal ()
	{
	}

	/**
	 * Makes the value for a context; the base gives null.
	 */
	protected Object initialValue (
			EngineContext context )
	{
		return null;
	}

	public synchronized Object get (
			EngineContext context )
	{
		// Testing containsKey instead of null means a null from initialValue is stored and not
		// recomputed on later calls.
		if (values.containsKey( context ))
			return values.get( context );

		Object value = initialValue( context );

		values.put( context, value );
		return value;
	}

	private final Map<EngineContext, Object> values = new WeakHashMap<EngineContext, Object>();
}
