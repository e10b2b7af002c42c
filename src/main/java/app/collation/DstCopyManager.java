/*
 * Records, for one object, the handle of its destination copy inside a copy context, so that
 * repeated requests during one copy pass resolve to a single destination. The Callback supplies
 * each type-specific step (building the instance, copying fields, reacting when a mapping is
 * recorded, disposing), and the manager decides when each step runs. During an undo the context's
 * hint replaces the stored handle instead of registering a new mapping. On undo rollback,
 * newInstance returns the saved undoRef rather than building a new instance.
 */
package app.collation;

public class DstCopyManager extends CopyState {
	static public abstract class Callback {
		public abstract DstCopyManager getHelper (CopyHandle src);
		public abstract void onSetDstCopy (CopyClient src, CopyHandle dst, CopyContext context, boolean permanent);
		public abstract ContextInstance	sharedNewInstance (CopyClient src, CopyContext context);
		public abstract void precopy (CopyTarget src, CopyHandle dst, CopyContext context);
		public abstract void sharedCopy (CopyTarget src, CopyHandle dst, CopyContext context);
		public abstract void sharedDispose (CopyClient src);
		public abstract boolean		hasDstCopyOnDemand (CopyClient src, CopyContext context);
		public abstract CopyHandle	makeDstCopy (CopyClient src, CopyContext context);
		public abstract CopyClient getBorrowingClient (CopyClient src);
	}
	
	/**
	 * Handle into the context's destination table; it means something only while
	 * context.isValidCopyHandle accepts it.
	 */
	private long					dstCopyHandle;
	/**
	 * Set on a new instance's helper during undo save to the client it came from; newInstance
	 * returns it on rollback, and dispose skips sharedDispose while it is non-null.
	 */
	private CopyHandle				undoRef;
	
	public DstCopyManager () {
	}
	
	protected DstCopyManager (DstCopyManager src, CopyContext context) {
		super (src, context);
	}
	
	protected final CopyHandle getHelperHandle () {
		return undoRef;
	}
	
	/**
	 * Only asks; it does not create the on-demand copy.
	 */
	public final boolean hasDstCopy (CopyHandle src, CopyContext context, Callback callback) {
		return context.isValidCopyHandle (dstCopyHandle) || callback.hasDstCopyOnDemand (src, context);
	}
	
	public final CopyClient getDstCopy (CopyHandle src, CopyContext context, Callback callback) {
		// Creates the destination lazily; if makeDstCopy returns null, no mapping is recorded and
		// the lookup below uses the existing handle.
		if (!context.isValidCopyHandle (dstCopyHandle) && callback.hasDstCopyOnDemand (src, context)) {
			CopyHandle	newDst = callback.makeDstCopy (src, context);
			
			if (newDst != null)
				setDstCopy (src, newDst, context, false, callback);
		}
		
		return context.getDstCopy (dstCopyHandle, src);
	}
	
	public final CopyClient makeDstCopyForClient (CopyHandle src, CopyClient client, CopyContext context, Callback callback) {
		// In an undo the source stands as its own destination.
		if (context.isUndo())
			return src;
		
		if (context.isValidCopyHandle (dstCopyHandle))
			return context.getDstCopy (dstCopyHandle, src);

		// Unlike getDstCopy, this returns the handle it made directly, which is null when
		// makeDstCopy fails.
		CopyHandle	newDst = callback.makeDstCopy (src, context);
		
		if (newDst != null)
			setDstCopy (src, newDst, context, false, callback);
			
		return newDst;
	}
	
	/**
	 * In an undo the handle comes from the hint, and the callback fires only when the handle
	 * changes. Otherwise a mapping is registered once per context, and never from an object to
	 * itself.
	 */
	public final void setDstCopy (CopyHandle src, CopyHandle dst, CopyContext context, boolean permanent, Callback callback) {
		if (context.isUndo()) {
			if (dstCopyHandle != context.getHint()) {
				dstCopyHandle = context.getHint();
				callback.onSetDstCopy (src, dst, context, permanent);
			}
		} else if (src != dst && !context.isValidCopyHandle (dstCopyHandle)) {
			dstCopyHandle = context.addDstCopy (src, dst);
			callback.onSetDstCopy (src, dst, context, permanent);
		}
	}

	public final CopyHandle newInstance (CopyHandle client, CopyContext context, Callback callback) {
		CopyHandle	theInstance = null;

		// A null context counts as not being a rollback, so a fresh instance is built.
		if (context == null || !context.isUndoRollback()) {
			theInstance = (CopyHandle) callback.sharedNewInstance (client, context);
			if (context != null) {
				if (context.isUndoSave()) {
					dstCopyHandle = context.getHint();
					// Stores the source on the new instance's helper so that a later rollback can
					// return it.
					callback.getHelper (theInstance).undoRef = client;
				} else if (!context.isValidCopyHandle (dstCopyHandle))
					dstCopyHandle = context.addDstCopy (client, theInstance);
			}
		} else {
			dstCopyHandle = context.getHint();
			theInstance = undoRef;
		}
	  
		// Runs on every path, including rollback.
		callback.onSetDstCopy (client, theInstance, context, false);
		return theInstance;
	}
    
    /**
     * The mapping is stored in dcm, not in this manager. precopy runs only when a mapping is newly
     * set, while sharedCopy runs on every call.
     */
    public final void copy (CopyHandle src, CopyHandle dst, DstCopyManager dcm, CopyContext context, Callback callback) {
		if (context != null) {
			if (context.isUndo()) {
				if (dcm.dstCopyHandle != context.getHint()) {
					dcm.dstCopyHandle = context.getHint();
					callback.onSetDstCopy (src, dst, context, false);
					callback.precopy (src, dst, context);
				}
			} else if (!context.isValidCopyHandle (dcm.dstCopyHandle)) {
				dcm.dstCopyHandle = context.addDstCopy (src, dst);
				callback.onSetDstCopy (src, dst, context, false);
				callback.precopy (src, dst, context);
			}
		}
		
		callback.sharedCopy (src, dst, context);
	}
	
	public final void dispose (CopyClient client, Callback callback) {
		if (undoRef == null)
			callback.sharedDispose (client);
	}
	
	public static Class [] s_sharedNewInstanceArgs = { CopyContext.class };
	public static Class [] s_sharedCopyArgs = { CopyTarget.class, CopyContext.class };
	public static Class [] s_makeDstCopyArgs = { CopyContext.class };

	/**
	 * Always throws; instances come from the Callback-driven newInstance instead.
	 */
	public ContextInstance newInstance (CopyContext context) {
		throw new UnsupportedOperationException ();
	}
	
	public void copy (CopyTarget _src, CopyContext context) {
		super.copy (_src, context);
	}
	
	public final CopyHandle getUndoRef (CopyContext context) {
		return undoRef;
	}
}
