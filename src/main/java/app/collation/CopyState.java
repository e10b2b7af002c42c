/*
 * Empty base for state objects that travel with a copyable instance; copy and clear do nothing,
 * and compare looks only at the class.
 */
package app.collation;

/**
 * Base of the small state objects that travel with a copyable instance. The base holds no state
 * of its own, so copying and clearing it do nothing.
 */
public abstract class CopyState
		implements ContextInstance
{
	protected CopyState ()
	{
	}

	protected CopyState (
			CopyState src,
			CopyContext context )
	{
	}

	public void copy (
			CopyTarget from,
			CopyContext context )
	{
	}

	/**
	 * Two states of the same class compare equal here; subclasses compare their own fields.
	 */
	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		// A null other, or one of a different class, gives 1, never a negative value.
		return (other != null && other.getClass() == getClass()) ? 0 : 1;
	}

	public void clear ()
	{
	}
}
