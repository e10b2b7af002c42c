package app.collation;

/**
 * An instance whose copies are recorded in the copy context, so that objects referring to it can
 * find the copy made in the same context.
 */
public interface CopyClient
		extends ContextInstance
{
	/**
	 * True when a copy of this instance is registered in the context, or can be made on demand.
	 */
	boolean hasDstCopy (
			CopyContext context );

	/**
	 * Records dst as this instance's copy in the context.
	 */
	void setDstCopy (
			CopyClient dst,
			CopyContext context );
}
