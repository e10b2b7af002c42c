/*
 * Exposes the group's EngineContext and the lock calls that are passed on to it.
 */
package app.collation;

/**
 * An object that takes part in its group's lock: getLock and releaseLock go to the group's
 * EngineContext.
 */
public interface GroupParticipant
{
	EngineContext getGroup ();

	void getLock ();

	void releaseLock ();

	boolean hasLock ();
}
