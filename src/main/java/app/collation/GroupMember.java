package app.collation;

/**
 * A member of an engine context's lock group. The context tells the member which group it is in.
 */
public interface GroupMember
{
	/**
	 * Called by EngineContext.add with the context, and by remove with null.
	 */
	void setGroup (
			EngineContext group );
}
