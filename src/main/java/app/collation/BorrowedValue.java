package app.collation;

/**
 * A copy value whose elements belong to someone else: copying it only links each source element
 * with the matching element of dst.
 */
public interface BorrowedValue
		extends CopyValue
{
	/**
	 * Records each element of dst as the copy of the element at the same index here.
	 */
	void setDstCopy (
			BorrowedValue dst,
			CopyContext context );
}
