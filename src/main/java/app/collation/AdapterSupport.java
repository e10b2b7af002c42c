/*
 * Lets an adapter that is an inner class of a copyable object be copied by finding its enclosing
 * object through reflection. It then looks up that object's copy in the copy context and asks
 * fromOuter for the matching adapter.
 */
package app.collation;

import java.lang.reflect.Field;

/**
 * Support for adapters that are inner classes of a copyable model object.
 */
public final class AdapterSupport
{
	/**
	 * Holds only the nested class; it is never instantiated.
	 */
	private AdapterSupport ()
	{
	}

	/**
	 * An inner adapter belongs to its outer object: the copy of an adapter is the adapter of the
	 * outer object's copy, which fromOuter returns.
	 */
	public abstract static class InnerAdapter
			extends AbstractFilterRecord
	{
		protected InnerAdapter ()
		{
		}

		/**
		 * Returns the adapter of outer that stands where this adapter stands in its own outer
		 * object.
		 */
		protected abstract Object fromOuter (
				Object outer );

		/**
		 * The adapter of the outer object's copy.
		 */
		@Override
		protected ContextInstance sharedNewInstance (
				CopyContext context )
		{
			// The enclosing object must already have a copy recorded in the context, so the outer
			// object has to be copied before its adapters.
			Object outer = getOuter();
			Object outerCopy = (outer instanceof CopyClient)
					? CopyUtil.getDstCopy( (CopyClient) outer, context )
					: null;

			// Three cases fail here: no enclosing field was found, the enclosing object is not a
			// CopyClient, or it has no copy yet.
			if (outerCopy == null)
				throw new IllegalStateException( "the outer object of the adapter has no copy" );
			return (ContextInstance) fromOuter( outerCopy );
		}

		/**
		 * The enclosing instance, which the compiler keeps in a synthetic field of the inner
		 * class.
		 */
		private Object getOuter ()
		{
			// Walks from the runtime class up to, but not including, InnerAdapter and returns the
			// first this$ field found, so the nearest enclosing instance wins. A static nested
			// subclass has no such field and gives null.
			for (Class cls = getClass(); cls != InnerAdapter.class; cls = cls.getSuperclass())
				for (Field field : cls.getDeclaredFields())
					if (field.isSynthetic() && field.getName().startsWith( "this$" ))
						try {
							// The synthetic field is not public, so reflection has to be allowed
							// to read it.
							field.setAccessible( true );
							return field.get( this );
						} catch (IllegalAccessException e) {
							throw new IllegalStateException( e );
						}
			return null;
		}
	}
}
