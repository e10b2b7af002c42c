/*
 * A static lookup that never returns null: it prefers a context from EngineContext.findAvailable
 * and otherwise falls back to one lazily created shared context.
 */
package app.collation;

/**
 * Finds the engine context for code that has none at hand, such as a number format asked for its
 * format text.
 */
public final class Environment
{
	private Environment ()
	{
	}

	/**
	 * The context locked by the calling thread, else a free one, else the shared default context.
	 */
	public static EngineContext getGroup ()
	{
		EngineContext context = EngineContext.findAvailable( false );

		if (context != null)
			return context;

		// Locking the class makes racing threads create one default and share it.
		synchronized (Environment.class) {
			if (defaultContext == null)
				defaultContext = new EngineContext();
			return defaultContext;
		}
	}

	private static EngineContext defaultContext;
}
