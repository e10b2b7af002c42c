/*
 * Null-tolerant helpers that drive the copy contract. Cloning runs newInstance and then copy,
 * disposing dispatches on the runtime type, and getDstCopy maps a client to the copy recorded for
 * it. The array helpers build results with the source array's own component type, so the cast to
 * T[] holds at run time. construct is the reflective fallback behind the default newInstance and
 * sharedNewInstance.
 */
package app.collation;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helpers of the copy framework: cloning, disposing and mapping references to the copies
 * recorded in a copy context. Null sources and targets are accepted everywhere.
 */
public class CopyUtil
{
	protected CopyUtil ()
	{
	}

	//-----------------------------------------------------------------------
	// cloning

	public static int[] clone (
			int[] src )
	{
		return (src != null) ? src.clone() : null;
	}

	/**
	 * A new array holding the same elements.
	 */
	public static <T> T[] clone (
			T[] src )
	{
		return (src != null) ? src.clone() : null;
	}

	/**
	 * A new instance made by src.newInstance and filled by copy.
	 */
	public static CopyTarget clone (
			CopyTarget src,
			CopyContext context )
	{
		if (src == null) return null;

		ContextInstance dst = src.newInstance( context );

		// A null from newInstance is returned as it is, without calling copy.
		if (dst != null)
			dst.copy( src, context );
		return dst;
	}

	/**
	 * A new array of the same element type holding a clone of each element.
	 */
	public static <T extends CopyTarget> T[] clone (
			T[] srcs,
			CopyContext context )
	{
		if (srcs == null) return null;

		// Null elements clone to null, since the single-object clone returns null for them.
		T[] dsts = newArray( srcs, srcs.length );

		for (int i = 0; i < srcs.length; ++i)
			dsts[i] = (T) clone( srcs[i], context );
		return dsts;
	}

	public static ContextInstance newInstance (
			ContextInstance src,
			CopyContext context )
	{
		return (src != null) ? src.newInstance( context ) : null;
	}

	/**
	 * Clones src and disposes dst unless it is the clone itself.
	 */
	public static CopyHandle makeCloneAndDispose (
			CopyHandle src,
			CopyHandle dst,
			CopyContext context )
	{
		CopyHandle result = (CopyHandle) clone( src, context );

		// When the clone is dst itself, as when newInstance hands back an existing object, dst is
		// kept and not disposed.
		if (dst != result)
			dispose( dst, context );
		return result;
	}

	/**
	 * Clones every source element into a new array, then disposes the old elements that are not
	 * shared with the source.
	 */
	public static CopyTarget[] cloneAndDispose (
			CopyTarget[] srcs,
			CopyTarget[] dsts,
			CopyContext context )
	{
		CopyTarget[] result = clone( srcs, context );

		// Example: srcs [a, b] and dsts [a, c, d] dispose c and d, and a is kept because it is the
		// same object at the same index. With srcs null, every old element is disposed.
		if (dsts != null)
			for (int i = 0; i < dsts.length; ++i)
				if (srcs == null || i >= srcs.length || dsts[i] != srcs[i])
					dispose( dsts[i], context );
		return result;
	}

	/**
	 * A new array of the same element type in which each copy client is replaced by its copy in
	 * the context; clients without a copy and other elements are kept.
	 */
	public static <T> T[] shallowClone (
			T[] srcs,
			CopyContext context )
	{
		if (srcs == null) return null;

		T[] dsts = newArray( srcs, srcs.length );

		for (int i = 0; i < srcs.length; ++i) {
			// Non-client elements, and clients with no copy in the context, keep the source
			// object, so the result may share elements with srcs.
			Object copy = (srcs[i] instanceof CopyClient) ? getDstCopy( (CopyClient) srcs[i], context ) : null;

			dsts[i] = (copy != null) ? (T) copy : srcs[i];
		}
		return dsts;
	}

	//-----------------------------------------------------------------------
	// copy records

	/**
	 * Records dst as src's copy.
	 */
	public static void setDstCopy (
			CopyClient src,
			CopyClient dst,
			CopyContext context )
	{
		if (src != null)
			src.setDstCopy( dst, context );
	}

	/**
	 * Links each element of src with the element of dst at the same index.
	 */
	public static void setDstCopy (
			BorrowedValue src,
			BorrowedValue dst,
			CopyContext context )
	{
		if (src != null && dst != null)
			src.setDstCopy( dst, context );
	}

	/**
	 * The copy recorded for src in the context, or null when there is none. Without a context
	 * src stands for itself, and so it does under undo.
	 */
	public static CopyClient getDstCopy (
			CopyClient src,
			CopyContext context )
	{
		if (src == null) return null;
		// Only CopyableNode looks its copy up; any other client gets null outside undo.
		if (context == null || context.isUndo()) return src;
		if (src instanceof CopyableNode)
			return ((CopyableNode) src).lookupDstCopy( context );

		return null;
	}

	//-----------------------------------------------------------------------
	// disposing

	/**
	 * Releases what dst holds: a copyable node through its copy record, and other values through
	 * their own dispose.
	 */
	public static void dispose (
			CopyTarget dst,
			CopyContext context )
	{
		if (dst == null) return;

		// The first matching type wins, so a node that is also an ApiBase or a ContextInstance is
		// disposed only through its copy record. Targets of none of these types are left
		// untouched.
		if (dst instanceof CopyableNode)
			((CopyableNode) dst).disposeInstance();
		else if (dst instanceof ApiBase)
			((ApiBase) dst).dispose();
		else if (dst instanceof CopyableResource)
			((CopyableResource) dst).dispose();
		else if (dst instanceof ObjectArray)
			((ObjectArray) dst).dispose();
		else if (dst instanceof LazyObjectHolder)
			((LazyObjectHolder) dst).dropObject( context );
		else if (dst instanceof ContextInstance)
			((ContextInstance) dst).clear();
	}

	public static void dispose (
			CopyTarget[] dsts,
			CopyContext context )
	{
		if (dsts != null)
			for (int i = 0; i < dsts.length; ++i)
				dispose( dsts[i], context );
	}

	//-----------------------------------------------------------------------
	// sorting

	public static void sort (
			Object[] items,
			Comparator comparator )
	{
		// Arrays.sort on objects is stable, so items the comparator calls equal keep their order.
		Arrays.sort( items, comparator );
	}

	/**
	 * Compares two elements of a sorted list with the list's options.
	 */
	static int compare (
			Object item,
			Object other,
			SortOptions options )
	{
		// other is cast to CopyTarget for nodes and for ApiBase, so it must be one. Items that are
		// neither of these nor Comparable compare as 0.
		if (item instanceof CopyableNode)
			return ((CopyableNode) item).compare( (CopyTarget) other, options );
		if (item instanceof ApiBase)
			return ((ApiBase) item).compare( (CopyTarget) other, options );
		if (item instanceof Comparable)
			return ((Comparable) item).compareTo( other );

		return 0;
	}

	//-----------------------------------------------------------------------
	// helpers

	static <T> T[] newArray (
			T[] like,
			int length )
	{
		// The component type comes from like's runtime class and not from T, so a String[] source
		// gives a String[].
		return (T[]) Array.newInstance( like.getClass().getComponentType(), length );
	}

	/**
	 * Makes a new instance of src's class through the constructor taking a source and a copy
	 * context, or else through the one without arguments.
	 */
	static ContextInstance construct (
			Object src,
			CopyContext context )
	{
		Class cls = src.getClass();
		Constructor plain = null;

		try {
			// getDeclaredConstructors returns constructors in no set order, so when several
			// two-argument constructors fit, which one runs is not fixed. A fitting one is used at
			// once, while a no-argument one is only remembered.
			for (Constructor ctor : cls.getDeclaredConstructors()) {
				Class[] params = ctor.getParameterTypes();

				// The second parameter must be a CopyContext type; with a null context any such
				// type fits, otherwise it must accept this context's class.
				if (params.length == 2 && params[0].isInstance( src )
						&& CopyContext.class.isAssignableFrom( params[1] )
						&& (context == null || params[1].isInstance( context ))) {
					ctor.setAccessible( true );
					return (ContextInstance) ctor.newInstance( src, context );
				}
				if (params.length == 0)
					plain = ctor;
			}

			// The no-argument constructor is used only for top-level or static nested classes;
			// setAccessible lets private constructors be called as well.
			if (plain != null && (cls.getEnclosingClass() == null || Modifier.isStatic( cls.getModifiers() ))) {
				plain.setAccessible( true );
				return (ContextInstance) plain.newInstance();
			}
		} catch (InvocationTargetException e) {
			// Unchecked exceptions thrown by the constructor itself surface unwrapped; checked
			// ones are wrapped in IllegalStateException.
			Throwable cause = e.getCause();

			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException( cause );
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException( e );
		}

		// Reached when neither constructor shape exists.
		throw new IllegalStateException( "no copy constructor in " + cls.getName() );
	}
}
