/*
 * Passes its EngineContext to ContextObject and adds an API class bound to each instance.
 */
package app.collation;

/**
 * A context object whose API calls run under the context's lock.
 */
public class LockedBase
		extends ContextObject
{
	protected LockedBase (
			EngineContext context )
	{
		super( context );
	}

	public class API
			extends ContextObject.API
	{
	}
}
