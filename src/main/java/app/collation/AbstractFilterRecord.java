/*
 * Routes the two CopyableNode callbacks, dispose and setDstCopy, into the hooks disposeCaches and
 * copyCachesFrom. Subclasses override these hooks rather than the callbacks, and in this base both
 * hooks do nothing. The record also implements PoolObject.
 */
package app.collation;

/**
 * The common base of the copyable model records (ranges, caches, series, engine contexts). On top
 * of CopyableNode it lets a record release and link the parts it holds (disposeCaches,
 * copyCachesFrom), and it can be kept in a LazyObjectHolder.
 */
public abstract class AbstractFilterRecord
		extends CopyableNode
		implements PoolObject
{
	protected AbstractFilterRecord ()
	{
	}

	protected AbstractFilterRecord (
			AbstractFilterRecord src,
			CopyContext context )
	{
		super( src, context );
	}

	/**
	 * Passes on to disposeCaches, where records release what they hold.
	 */
	@Override
	protected void dispose ()
	{
		disposeCaches();
	}

	/**
	 * Releases the parts the record holds. The base holds none.
	 */
	protected void disposeCaches ()
	{
	}

	/**
	 * Passes the link on to copyCachesFrom, where records link their parts.
	 */
	@Override
	protected void setDstCopy (
			CopyClient dst,
			CopyContext context,
			boolean partial )
	{
		// Passes the partial flag through unchanged, so the hook sees exactly the arguments of the
		// copy callback.
		copyCachesFrom( dst, context, partial );
	}

	/**
	 * Called on the source once dst is recorded as its copy; records holding parts of their own
	 * link them to dst's here. The base holds none.
	 */
	protected void copyCachesFrom (
			CopyClient dst,
			CopyContext context,
			boolean partial )
	{
	}
}
