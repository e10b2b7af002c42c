/*
 * Wraps one PoolObject behind getObject and takes part in the copy protocol for it. copy,
 * preallocateForCopy, shallowCopy, directCopy and setDstCopy each handle the empty case and the
 * made case separately. dropObject disposes through CopyUtil, while clear only forgets the object.
 */
package app.collation;

/**
 * Holds an object that is made by createObject on first use. When the owner is copied, the held
 * object is copied with it, and only if it has been made.
 */
public abstract class LazyObjectHolder
		implements BorrowedValue
{
	protected LazyObjectHolder ()
	{
	}

	protected abstract PoolObject createObject ();

	/**
	 * The held object, made now if there is none yet.
	 */
	public PoolObject getObject ()
	{
		// If createObject returns null, the next call tries again.
		if (object == null)
			object = createObject();
		return object;
	}

	public boolean hasObject ()
	{
		return object != null;
	}

	/**
	 * Drops the held object; the next getObject makes a new one.
	 */
	public void clear ()
	{
		object = null;
	}

	//-----------------------------------------------------------------------
	// copying

	/**
	 * The held object takes the source's object's state, or a clone of it when none was made.
	 */
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		LazyObjectHolder src = (LazyObjectHolder) from;

		// There are four cases. An empty source disposes ours. When both are made and distinct,
		// the source's state is copied into ours, which keeps its identity. The same object needs
		// nothing. An empty holder here takes a clone.
		if (src.object == null)
			dropObject( context );
		else if (object != null && object != src.object)
			object.copy( src.object, context );
		else if (object == null)
			object = (PoolObject) CopyUtil.clone( src.object, context );
	}

	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		if (other == null || other.getClass() != getClass()) return 1;

		PoolObject o = ((LazyObjectHolder) other).object;

		// Covers both holders being empty and both sharing one object.
		if (o == object) return 0;
		// When only one side has made its object, the result is 1.
		return (o != null && object != null) ? object.compare( o, context ) : 1;
	}

	/**
	 * Makes a new object for the source's one when there is none here.
	 */
	public void preallocateForCopy (
			CopyValue from,
			CopyContext context )
	{
		// Only allocates; the source's state is not taken here.
		PoolObject srcObject = ((LazyObjectHolder) from).object;

		if (srcObject == null)
			dropObject( context );
		else if (object == null)
			object = (PoolObject) srcObject.newInstance( context );
	}

	/**
	 * Holds the copy of the source's object, or the object itself when it has no copy.
	 */
	public void shallowCopy (
			CopyValue from,
			CopyContext context )
	{
		PoolObject srcObject = ((LazyObjectHolder) from).object;
		CopyClient copy = CopyUtil.getDstCopy( srcObject, context );

		// Falls back to sharing the source's object when no PoolObject copy has been recorded.
		object = (copy instanceof PoolObject) ? (PoolObject) copy : srcObject;
	}

	public void directCopy (
			CopyValue from,
			CopyContext context )
	{
		// Both holders then share one object, so changes to its state show in both.
		object = ((LazyObjectHolder) from).object;
	}

	/**
	 * Records dst's object as the copy of the object held here.
	 */
	public void setDstCopy (
			BorrowedValue dst,
			CopyContext context )
	{
		PoolObject dstObject = ((LazyObjectHolder) dst).object;

		if (object != null && dstObject != null)
			object.setDstCopy( dstObject, context );
	}

	void dropObject (
			CopyContext context )
	{
		if (object != null) {
			CopyUtil.dispose( object, context );
			object = null;
		}
	}

	private PoolObject object;
}
