package app.collation;

/**
 * One slot of an engine context's per-context storage. Each holder takes its own token, which is
 * the slot's index in the context's slot array.
 */
public class SlotHolder
{
	public SlotHolder (
			EngineContext context )
	{
		this.context = context;
		token = EngineContext.nextToken();
	}

	private final EngineContext context;
	private final int token;
}
