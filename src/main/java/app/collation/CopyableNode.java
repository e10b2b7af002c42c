/*
 * Hands every copy step to a per-instance DstCopyManager, together with a shared static callback
 * through which the manager reaches the node's protected hooks: sharedNewInstance, preCopy,
 * sharedCopy, setDstCopy, dispose and matches. The public CopyTarget and CopyClient methods are
 * thin forwards to the manager, and CopyUtil uses lookupDstCopy and disposeInstance for lookups
 * and disposal. Separately, each node carries a legacy new index and a used or unused flag for
 * compacting.
 */
package app.collation;

/**
 * Base of the copyable model objects. Each instance records its copy in the copy context through
 * its DstCopyManager, so references between copied objects can be mapped to the copies.
 * Subclasses make their copies in sharedNewInstance, usually through a constructor taking the
 * source and the context, and take over their state in sharedCopy.
 */
public abstract class CopyableNode
		implements CopyHandle
{
	protected CopyableNode ()
	{
		copyManager = new DstCopyManager();
	}

	protected CopyableNode (
			CopyableNode src,
			CopyContext context )
	{
		// The copy's manager is built from the source's manager, so src must not be null.
		copyManager = new DstCopyManager( src.copyManager, context );
	}

	//-----------------------------------------------------------------------
	// CopyTarget implementation

	/**
	 * Makes the copy through sharedNewInstance and registers it as this instance's copy. Under
	 * undo rollback the saved original comes back instead.
	 */
	public ContextInstance newInstance (
			CopyContext context )
	{
		// The manager receives the shared callback, through which it reaches this node's
		// sharedNewInstance.
		return copyManager.newInstance( this, context, callback );
	}

	/**
	 * Registers this instance as the copy of from unless a copy is already registered, then takes
	 * over from's state through sharedCopy.
	 */
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		CopyableNode src = (CopyableNode) from;

		// from must be a CopyableNode, or the cast fails.
		copyManager.copy( src, this, src.copyManager, context, callback );
	}

	/**
	 * Instances of the same class compare equal here; subclasses compare their own state.
	 */
	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		// A null other, or one of a different class, gives 1, never a negative value.
		return (other != null && other.getClass() == getClass()) ? 0 : 1;
	}

	/**
	 * The order used by sorted lists. The base keeps the present order.
	 */
	public int compare (
			CopyTarget other,
			SortOptions options )
	{
		return 0;
	}

	public void clear ()
	{
	}

	//-----------------------------------------------------------------------
	// CopyClient implementation

	/**
	 * Under undo each instance stands as its own copy, as getDstCopy gives it.
	 */
	public boolean hasDstCopy (
			CopyContext context )
	{
		// A null context means there is no copy; under undo the answer is always true, without
		// asking the manager.
		return context != null && (context.isUndo() || copyManager.hasDstCopy( this, context, callback ));
	}

	/**
	 * Returns the copy registered for this instance in the context, making one when the instance
	 * matches the context; null when there is none.
	 */
	public CopyClient getDstCopy (
			CopyContext context )
	{
		// Goes through CopyUtil so that the null-context and undo rules apply; it ends at
		// lookupDstCopy.
		return CopyUtil.getDstCopy( this, context );
	}

	/**
	 * Records dst as this instance's copy; setDstCopy (dst, context, true) then links the parts.
	 */
	public void setDstCopy (
			CopyClient dst,
			CopyContext context )
	{
		// dst must be a CopyHandle, or the cast fails.
		copyManager.setDstCopy( this, (CopyHandle) dst, context, true, callback );
	}

	//-----------------------------------------------------------------------
	// overridables

	/**
	 * The base calls the constructor taking the source and the context, or else the one without
	 * arguments.
	 */
	protected ContextInstance sharedNewInstance (
			CopyContext context )
	{
		return CopyUtil.construct( this, context );
	}

	/**
	 * Takes over from's state. Called on the copy.
	 */
	protected void sharedCopy (
			CopyTarget from,
			CopyContext context )
	{
	}

	/**
	 * Runs on an existing instance when it first becomes the copy of from, before sharedCopy.
	 */
	protected void preCopy (
			CopyTarget from,
			CopyContext context )
	{
	}

	/**
	 * Called on the source once dst is recorded as its copy. partial is true when only the link
	 * was set, without copying, so the parts are to be linked too.
	 */
	protected void setDstCopy (
			CopyClient dst,
			CopyContext context,
			boolean partial )
	{
	}

	/**
	 * Releases what the instance holds. The base holds nothing.
	 */
	protected void dispose ()
	{
	}

	/**
	 * True when a copy of this instance is to be made on demand in the context.
	 */
	protected boolean matches (
			CopyContext context )
	{
		// The base never copies on demand.
		return false;
	}

	//-----------------------------------------------------------------------
	// legacy new index: the position given to the instance when its list is compacted or
	// written, and the flag marking it unused until something refers to it

	public int getLegacyNewIndex ()
	{
		return legacyNewIndex;
	}

	public void setLegacyNewIndex (
			int index )
	{
		// Giving an index also marks the instance as used.
		legacyNewIndex = index;
		unusedIndex = false;
	}

	public boolean isLegacyNewIndexDefined ()
	{
		// -1, the starting value, means that no index is set.
		return legacyNewIndex >= 0;
	}

	public boolean isUnusedIndexFlag ()
	{
		return unusedIndex;
	}

	public boolean isUsedIndexFlag ()
	{
		return !unusedIndex;
	}

	public void setUnusedIndexFlag ()
	{
		unusedIndex = true;
	}

	public void setUsedIndexFlag ()
	{
		unusedIndex = false;
	}

	/**
	 * Marks the instance as used, so compacting keeps it. Subclasses mark what they refer to as
	 * well.
	 */
	public void setUsed ()
	{
		setUsedIndexFlag();
	}

	/**
	 * Marks the instance as used or as not used.
	 */
	public void setUsed (
			boolean used )
	{
		// true goes through setUsed() so that overrides marking referenced objects also run; false
		// only sets the flag.
		if (used)
			setUsed();
		else
			setUnusedIndexFlag();
	}

	//-----------------------------------------------------------------------
	// used by CopyUtil

	final CopyClient lookupDstCopy (
			CopyContext context )
	{
		return copyManager.getDstCopy( this, context, callback );
	}

	final void disposeInstance ()
	{
		copyManager.dispose( this, callback );
	}

	//-----------------------------------------------------------------------

	private final DstCopyManager copyManager;
	private int legacyNewIndex = -1;
	/**
	 * Starts false, so new instances count as used until they are marked otherwise.
	 */
	private boolean unusedIndex;

	/**
	 * Every node shares this callback; it forwards to the node's own overridables.
	 */
	private static final DstCopyManager.Callback callback = new DstCopyManager.Callback() {

		// Every callback method casts its argument back to CopyableNode, so the manager must pass
		// only nodes.
		public DstCopyManager getHelper (CopyHandle src) {
			return ((CopyableNode) src).copyManager;
		}

		// The permanent flag arrives at the node's setDstCopy as partial.
		public void onSetDstCopy (CopyClient src, CopyHandle dst, CopyContext context, boolean permanent) {
			((CopyableNode) src).setDstCopy( dst, context, permanent );
		}

		public ContextInstance sharedNewInstance (CopyClient src, CopyContext context) {
			return ((CopyableNode) src).sharedNewInstance( context );
		}

		public void precopy (CopyTarget src, CopyHandle dst, CopyContext context) {
			((CopyableNode) dst).preCopy( src, context );
		}

		public void sharedCopy (CopyTarget src, CopyHandle dst, CopyContext context) {
			((CopyableNode) dst).sharedCopy( src, context );
		}

		public void sharedDispose (CopyClient src) {
			((CopyableNode) src).dispose();
		}

		public boolean hasDstCopyOnDemand (CopyClient src, CopyContext context) {
			// On-demand copies are made exactly when the node's matches returns true.
			return ((CopyableNode) src).matches( context );
		}

		// The copy is made and filled here; newInstance has already registered it.
		public CopyHandle makeDstCopy (CopyClient src, CopyContext context) {
			// Same order as CopyUtil.clone; a null from newInstance skips copy and is returned as
			// it is.
			CopyHandle dst = (CopyHandle) src.newInstance( context );

			if (dst != null)
				dst.copy( src, context );
			return dst;
		}

		public CopyClient getBorrowingClient (CopyClient src) {
			// Nodes borrow for themselves, so the borrowing client is the node itself.
			return src;
		}
	};
}
