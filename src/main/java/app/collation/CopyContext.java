/*
 * Keeps, for one copy operation, an append-only table of destination copies addressed by handles,
 * plus the undo flags and a pool of reusable plain contexts. addDstCopy appends under the monitor
 * and returns a handle; getDstCopy checks that handle against the current hint and count and then
 * indexes the table. Contexts built from another share the same Records, so a reset through one
 * invalidates the handles held through all of them.
 */
package app.collation;

/**
 * The generic copy context. It records, for one copy operation, which instance was copied to
 * which, so that references between copied objects can be mapped to the copies. Undo contexts
 * override isUndoSave and isUndoRollback; the sheet context adds the books and sheets.
 *
 * A copy handle packs the context's hint into the high 32 bits and the record number into the
 * low ones, so handles from an earlier hint (before reset) are no longer valid.
 */
public class CopyContext
{
	public CopyContext ()
	{
		this( (Object) null );
	}

	/**
	 * The monitor guards the copy records; without one the context itself is used.
	 */
	public CopyContext (
			Object monitor )
	{
		this.monitor = (monitor != null) ? monitor : this;
		records = new Records();
	}

	/**
	 * A context made from another one shares its copy records and subset, so copies registered
	 * through either are found through both.
	 */
	protected CopyContext (
			CopyContext si )
	{
		if (si != null) {
			monitor = si.monitor;
			records = si.records;
			subset = si.subset;
		} else {
			monitor = this;
			records = new Records();
		}
	}

	//-----------------------------------------------------------------------
	// undo state

	public boolean isUndo ()
	{
		return isUndoSave() || isUndoRollback();
	}

	public boolean isUndoSave ()
	{
		return false;
	}

	public boolean isUndoRollback ()
	{
		return false;
	}

	/**
	 * Forgets every recorded copy and takes a new hint, so old handles stop being valid.
	 */
	protected void reset ()
	{
		synchronized (monitor) {
			records.reset();
		}
	}

	//-----------------------------------------------------------------------
	// copy records

	/**
	 * Non-zero and unique to this context until the next reset. Under undo it stands for the
	 * handle of every copied instance.
	 */
	public int getHint ()
	{
		return records.hint;
	}

	public boolean isValidCopyHandle (
			long handle )
	{
		int index = (int) handle;

		// Example: with hint 3 after two adds, handle (3<<32)|2 is valid at index 2, (3<<32)|3 is
		// not valid yet, and any handle from hint 2 fails the first test.
		return (int) (handle >>> 32) == records.hint && index > 0 && index <= records.count;
	}

	/**
	 * Registers dst as the copy of src and returns the handle to find it again.
	 */
	public long addDstCopy (
			CopyClient src,
			CopyClient dst )
	{
		synchronized (monitor) {
			return records.add( dst );
		}
	}

	/**
	 * Returns the copy the handle stands for. Under undo each instance is its own copy; a handle
	 * that is not valid here gives null.
	 */
	public CopyClient getDstCopy (
			long handle,
			CopyClient src )
	{
		if (isUndo()) return src;
		if (!isValidCopyHandle( handle )) return null;

		// Handles number records from 1, so record n sits in slot n-1.
		return records.dsts[(int) handle - 1];
	}

	/**
	 * The part of the source being copied, or null when the whole source is copied.
	 */
	public Object getSubset ()
	{
		return subset;
	}

	//-----------------------------------------------------------------------
	// pool of plain contexts

	/**
	 * Returns a plain context from the pool; give it back with release.
	 */
	public static CopyContext getCopyInfo ()
	{
		synchronized (poolLock) {
			CopyContext context = pool;

			if (context != null) {
				// Pops the head of a singly linked free list threaded through nextFree.
				pool = context.nextFree;
				context.nextFree = null;
				return context;
			}
		}

		return new CopyContext();
	}

	/**
	 * Resets the context and returns it to the pool.
	 */
	public void release ()
	{
		// Resetting before pooling drops the recorded copies and moves to a new hint, so a handle
		// kept from this use never matches for the next borrower.
		reset();
		synchronized (poolLock) {
			nextFree = pool;
			pool = this;
		}
	}

	//-----------------------------------------------------------------------

	private static final class Records
	{
		int hint = nextHint();
		int count;
		CopyClient[] dsts = new CopyClient[16];

		long add (
				CopyClient dst )
		{
			// When the array is full its capacity doubles (16, 32, 64 and so on), while count
			// stays the number of records.
			if (count == dsts.length) {
				CopyClient[] newDsts = new CopyClient[count * 2];

				System.arraycopy( dsts, 0, newDsts, 0, count );
				dsts = newDsts;
			}

			dsts[count] = dst;
			++count;

			// The count after incrementing is the 1-based record number in the low 32 bits.
			return ((long) hint << 32) | count;
		}

		void reset ()
		{
			// Only the used slots are nulled, so dropped copies can be collected while the grown
			// array is kept for reuse.
			java.util.Arrays.fill( dsts, 0, count, null );
			count = 0;
			hint = nextHint();
		}
	}

	/**
	 * Hints count up from 1 and skip 0, so a handle field that was never set is never valid.
	 */
	private static int nextHint ()
	{
		synchronized (poolLock) {
			// Skipping 0 also covers the wraparound after 2^32 hints.
			if (++lastHint == 0) ++lastHint;
			return lastHint;
		}
	}

	/**
	 * poolLock guards both the pool and lastHint.
	 */
	private static final Object poolLock = new Object();
	private static int lastHint;
	private static CopyContext pool;

	private final Object monitor;
	private final Records records;
	private Object subset;
	private CopyContext nextFree;
}
