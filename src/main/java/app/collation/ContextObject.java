/*
 * Ties an object to its engine context. The inner API class reaches the outer context to take and
 * release that context's lock, so callers must pair getLock with releaseLock.
 */
package app.collation;

/**
 * An object that belongs to one engine context, with an API object whose calls lock that context.
 */
public class ContextObject
{
	protected ContextObject (
			EngineContext context )
	{
		this.context = context;
	}

	/**
	 * The API of a context object: callers take the context's lock around each call.
	 */
	public class API
	{
		public void getLock ()
		{
			context.getLock();
		}

		public void releaseLock ()
		{
			context.releaseLock();
		}
	}

	private final EngineContext context;
}
