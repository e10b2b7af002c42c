/*
 * A copy target that can also be emptied; clone runs newInstance and then copy through CopyUtil
 * and casts the result back.
 */
package app.collation;

/**
 * A copy target that lives inside a copy context and can be reset to its empty state.
 */
public interface ContextInstance
		extends CopyTarget
{
	/**
	 * Drops the state, as when a copy is made from a null source.
	 */
	void clear ();

	/**
	 * A new instance with this one's state.
	 */
	default ContextInstance clone (
			CopyContext context )
	{
		return (ContextInstance) CopyUtil.clone( this, context );
	}
}
