/*
 * Routes every copy step through copyFrom, with a strategy naming the step, so that a subclass
 * lists its members once. The final overrides of sharedNewInstance, preCopy, sharedCopy,
 * setDstCopy and dispose each pick a strategy. At the base, copyFrom forwards the copy,
 * set-dst-copy and dispose steps to the superclass versions and does nothing for the others.
 */
package app.collation;

/**
 * A record that copies itself through one method, copyFrom, driven by a CopyStrategy: the same
 * member list serves making a new instance, pre-copying, linking copies, copying and disposing.
 */
public abstract class CopyableBase
		extends AbstractFilterRecord
{
	protected CopyableBase ()
	{
	}

	protected CopyableBase (
			CopyableBase src,
			CopyContext context )
	{
		super( src, context );
	}

	/**
	 * Makes the blank copy; the base calls the constructor taking the source and the context.
	 */
	public ContextInstance newInstanceEx (
			CopyContext context )
	{
		return super.sharedNewInstance( context );
	}

	/**
	 * Takes over from's members under the strategy. Subclasses handle their own members and then
	 * call this.
	 */
	protected void copyFrom (
			CopyTarget from,
			CopyContext context,
			CopyStrategy strategy )
	{
		// These super calls reach the superclass methods and not this class's final overrides, so
		// the branches do not loop back into copyFrom.
		if (strategy.isCopy())
			super.sharedCopy( from, context );
		else if (strategy.isSetDstCopy())
			((CopyableBase) from).superSetDstCopy( this, context );
		else if (strategy.isDispose())
			super.dispose();
	}

	@Override
	protected final ContextInstance sharedNewInstance (
			CopyContext context )
	{
		CopyableBase dst = (CopyableBase) newInstanceEx( context );

		// The new dst, not this record, receives copyFrom, with this record as the source.
		dst.copyFrom( this, context, CopyStrategy.getNewInstanceMethodStrategy() );
		return dst;
	}

	@Override
	protected final void preCopy (
			CopyTarget from,
			CopyContext context )
	{
		copyFrom( from, context, CopyStrategy.getPreCopyMethodStrategy() );
	}

	@Override
	protected final void sharedCopy (
			CopyTarget from,
			CopyContext context )
	{
		copyFrom( from, context, CopyStrategy.getCopyMethodStrategy() );
	}

	/**
	 * With partial set, dst takes this record's members through the set-dst-copy strategy, which
	 * links them one by one.
	 */
	@Override
	protected final void setDstCopy (
			CopyClient dst,
			CopyContext context,
			boolean partial )
	{
		if (partial && dst != null)
			((CopyableBase) dst).copyFrom( this, context, CopyStrategy.getSetDstCopyMethodStrategy() );
		else
			super.setDstCopy( dst, context, partial );
	}

	@Override
	protected final void dispose ()
	{
		// Dispose has no caller's context, so it borrows one from the pool for the walk and
		// returns it afterwards.
		CopyContext context = CopyContext.getCopyInfo();

		copyFrom( this, context, CopyStrategy.getDisposeMethodStrategy() );
		context.release();
	}

	private void superSetDstCopy (
			CopyClient dst,
			CopyContext context )
	{
		// Lets the set-dst-copy branch call the superclass setDstCopy on from, which is a
		// different instance from this one.
		super.setDstCopy( dst, context, true );
	}
}
