/*
 * Contract for container-like values that are copied element by element, with three ways to take
 * over the elements: fresh preallocated ones, the recorded copies, or the very same objects. The
 * default deepNewInstance and shallowClone both start from newInstance and then call one of these
 * on the new value, so newInstance must return a CopyValue.
 */
package app.collation;

/**
 * A value held by its owner, such as a list or an array, that is copied element by element. Each
 * copy method decides how the elements are taken over.
 */
public interface CopyValue
		extends ContextInstance
{
	/**
	 * A new instance prepared like preallocateForCopy, with the elements made but not yet copied.
	 */
	default ContextInstance deepNewInstance (
			CopyContext context )
	{
		CopyValue dst = (CopyValue) newInstance( context );

		dst.preallocateForCopy( this, context );
		return dst;
	}

	/**
	 * A new instance holding the same elements as this one.
	 */
	default ContextInstance shallowClone (
			CopyContext context )
	{
		CopyValue dst = (CopyValue) newInstance( context );

		dst.shallowCopy( this, context );
		return dst;
	}

	/**
	 * Makes this value match src in size, with a new element for each source element.
	 */
	void preallocateForCopy (
			CopyValue src,
			CopyContext context );

	/**
	 * Takes the source's elements, mapped to their registered copies.
	 */
	void shallowCopy (
			CopyValue src,
			CopyContext context );

	/**
	 * Takes the source's elements themselves, so both hold the same objects.
	 */
	void directCopy (
			CopyValue src,
			CopyContext context );
}
