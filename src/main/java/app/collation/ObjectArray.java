/*
 * Stores elements in an array whose runtime type is elementClass[], with size counting the slots
 * in use; every new backing array passes through setArray so subclasses can keep a typed
 * reference. find matches by identity, while findEqual also accepts an element of the same class
 * whose compare gives 0, which lets makeNew and makeNewIndex share equal elements. The new-index
 * methods flag CopyableNode elements as used or unused, and compact then drops the unused and null
 * ones. The copy methods rebuild the contents from a source array through dispatchStrategy and
 * resizeFor.
 */
package app.collation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable array of objects of one class, used for the book's fonts, formats, names and the
 * pivot fields and items. The backing array has the element class as its type, so subclasses may
 * keep a typed view of it (setArray). The elements' legacy new indexes are managed here for
 * compacting and writing.
 *
 * Copying: copy copies the elements deeply, shallowCopy maps them to their copies in the context,
 * directCopy shares them, and setDstCopy links each element with the one at the same index of the
 * destination.
 */
public class ObjectArray
		implements BorrowedValue
{
	public ObjectArray (
			Class elementClass )
	{
		this( elementClass, 0 );
	}

	/**
	 * initialSize is the room allocated up front.
	 */
	public ObjectArray (
			Class elementClass,
			int initialSize )
	{
		// A null class becomes Object.class and a negative initial size becomes 0, so newElements
		// always gets a valid class and length.
		this.elementClass = (elementClass != null) ? elementClass : Object.class;
		setArray( newElements( Math.max( initialSize, 0 ) ) );
	}

	/**
	 * An empty array of the same element class as src.
	 */
	protected ObjectArray (
			ObjectArray src,
			CopyContext context )
	{
		// The source's elements are not taken here, and context is not used.
		this( src.elementClass, 0 );
	}

	//-----------------------------------------------------------------------
	// backing array

	/**
	 * Called whenever the backing array is replaced; subclasses keep a typed view of it.
	 */
	protected void setArray (
			Object[] array )
	{
		// Every replacement of the backing array, including those from ensureCapacity and shrink,
		// passes here; an override that never reaches setElements leaves the elements field on the
		// old array.
		setElements( array );
	}

	/**
	 * Stores the backing array. Subclasses that watch the array override this or setArray.
	 */
	protected void setElements (
			Object[] array )
	{
		elements = array;
	}

	/**
	 * How many slots to add when the array is full. The base grows by the current size, at least
	 * by 4.
	 */
	public int getGrowSize ()
	{
		// Example: a size of 2 grows by 4 and a size of 10 by 10, so a full array roughly doubles.
		return Math.max( 4, size );
	}

	private Object[] newElements (
			int length )
	{
		// Array.newInstance gives an array typed by elementClass, so storing an object of another
		// class throws ArrayStoreException.
		return (Object[]) java.lang.reflect.Array.newInstance( elementClass, length );
	}

	/**
	 * Makes room for capacity elements without changing the size.
	 */
	protected final void ensureCapacity (
			int capacity )
	{
		if (capacity > elements.length) {
			// At least one slot is added even if getGrowSize is overridden to return 0 or less.
			// Example: length 4, size 4 and capacity 5 give max(5, 4 + 4) = 8.
			int newLength = Math.max( capacity, elements.length + Math.max( 1, getGrowSize() ) );
			Object[] newArray = newElements( newLength );

			// Only the first size slots are copied; the rest of the new array starts null.
			System.arraycopy( elements, 0, newArray, 0, size );
			setArray( newArray );
		}
	}

	//-----------------------------------------------------------------------
	// access

	public int getSize ()
	{
		return size;
	}

	public Class getElementClass ()
	{
		return elementClass;
	}

	/**
	 * The element at index, or null for an index outside the array.
	 */
	public Object getObject (
			int index )
	{
		// A null result can also mean an empty slot inside the array.
		return (index >= 0 && index < size) ? elements[index] : null;
	}

	/**
	 * The element at index, without a range check.
	 */
	public final Object getObjectFast (
			int index )
	{
		// An index past the backing array's length throws ArrayIndexOutOfBoundsException, so
		// callers keep the index below getSize().
		return elements[index];
	}

	/**
	 * Stores obj at index, growing the array when index is past its end.
	 */
	public void setObject (
			int index,
			Object obj )
	{
		// Example: with size 2, setObject(5, x) raises the size to 6 and leaves slots 2 to 4 null.
		// A negative index throws.
		if (index >= size)
			growSize( index + 1 );
		elements[index] = obj;
	}

	/**
	 * Appends obj and returns its index.
	 */
	public int add (
			Object obj )
	{
		ensureCapacity( size + 1 );
		elements[size] = obj;
		// Returns the index before the increment, so the first add returns 0.
		return size++;
	}

	/**
	 * Makes the array at least size long; new slots are null.
	 */
	public void growSize (
			int newSize )
	{
		// A smaller newSize changes nothing; this method never shrinks the array.
		if (newSize > size) {
			ensureCapacity( newSize );
			size = newSize;
		}
	}

	/**
	 * Removes count elements from index on; later elements move down.
	 */
	public void delete (
			int index,
			int count )
	{
		if (count <= 0) return;

		// There is no range check. Example: size 5 and delete(1, 2) move elements 3 and 4 to slots
		// 1 and 2, null slots 3 and 4 and leave size 3; the nulling keeps slots past size empty
		// and drops their references.
		System.arraycopy( elements, index + count, elements, index, size - index - count );
		java.util.Arrays.fill( elements, size - count, size, null );
		size -= count;
	}

	/**
	 * Removes obj and returns its former index, or -1 when it is not in the array.
	 */
	public int remove (
			Object obj )
	{
		int index = find( obj );

		if (index >= 0)
			delete( index, 1 );
		return index;
	}

	/**
	 * Empties the slot at index; the other elements keep their indexes. An index of -1 does
	 * nothing.
	 */
	public void clear (
			int index )
	{
		// The size stays the same, so the emptied slot still counts until compact drops it when it
		// lies past keepCount.
		if (index >= 0 && index < size)
			elements[index] = null;
	}

	/**
	 * Removes every element.
	 */
	public void clear ()
	{
		java.util.Arrays.fill( elements, 0, size, null );
		size = 0;
	}

	/**
	 * Drops the room past the last element.
	 */
	public void shrink ()
	{
		if (elements.length != size) {
			Object[] newArray = newElements( size );

			System.arraycopy( elements, 0, newArray, 0, size );
			setArray( newArray );
		}
	}

	/**
	 * The index of obj itself, or -1.
	 */
	public int find (
			Object obj )
	{
		// Identity, not equals, decides a match; a null obj finds the first empty slot.
		for (int i = 0; i < size; ++i)
			if (elements[i] == obj)
				return i;
		return -1;
	}

	/**
	 * The index of the first element that compares equal to obj, or -1.
	 */
	protected int findEqual (
			Object obj )
	{
		int index = find( obj );

		// An identical element wins at once; an object that is not a CopyTarget can only match by
		// identity.
		if (index >= 0 || !(obj instanceof CopyTarget)) return index;

		for (int i = 0; i < size; ++i) {
			Object item = elements[i];

			// Only elements of exactly obj's class are compared, and the compare gets a null
			// context.
			if (item instanceof CopyTarget && item.getClass() == obj.getClass()
					&& ((CopyTarget) item).compare( (CopyTarget) obj, null ) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the element equal to obj, adding obj when there is none.
	 */
	public Object makeNew (
			Object obj )
	{
		// The result may be an earlier equal element rather than obj, so callers use the returned
		// element in place of obj.
		int index = findEqual( obj );

		// add may grow the backing array, so the array is read after it
		if (index < 0)
			index = add( obj );
		return elements[index];
	}

	/**
	 * Returns the index of the element equal to obj, adding obj when there is none.
	 */
	public int makeNewIndex (
			Object obj )
	{
		int index = findEqual( obj );

		return (index >= 0) ? index : add( obj );
	}

	/**
	 * Returns the copy of obj made in the context, making it and adding it here when there is
	 * none yet.
	 */
	public Object makeCopy (
			CopyTarget obj,
			CopyContext context )
	{
		// A copy recorded in the context is reused only when it is already an element here;
		// otherwise a fresh clone is made and appended, even when a copy exists elsewhere.
		if (obj instanceof CopyClient && ((CopyClient) obj).hasDstCopy( context )) {
			CopyClient copy = CopyUtil.getDstCopy( (CopyClient) obj, context );

			if (copy != null && find( copy ) >= 0)
				return copy;
		}

		CopyTarget copy = CopyUtil.clone( obj, context );

		add( copy );
		return copy;
	}

	public Iterator iterator ()
	{
		// The iterator reads the live size and array without any change check, and keeps the
		// default remove, which throws UnsupportedOperationException.
		return new Iterator() {
			private int next;

			public boolean hasNext () {
				return next < size;
			}

			public Object next () {
				if (next >= size) throw new NoSuchElementException();
				return elements[next++];
			}
		};
	}

	/**
	 * Sorts the elements by their compare with the options.
	 */
	public void sort (
			final SortOptions options )
	{
		java.util.Arrays.sort( elements, 0, size, new java.util.Comparator() {
			public int compare (Object a, Object b) {
				// Nulls sort after every element: a null a against a non-null b gives 1.
				if (a == null || b == null)
					return (a == null) ? ((b == null) ? 0 : 1) : -1;
				return CopyUtil.compare( a, b, options );
			}
		} );
	}

	//-----------------------------------------------------------------------
	// legacy new indexes, for compacting and writing

	/**
	 * Each element's new index becomes its position.
	 */
	public void setNewIndexToIdentity ()
	{
		// Elements that are not CopyableNode are left alone.
		for (int i = 0; i < size; ++i)
			if (elements[i] instanceof CopyableNode)
				((CopyableNode) elements[i]).setLegacyNewIndex( i );
	}

	/**
	 * Marks every element as not used, so it gets a new index when it is first written. This
	 * begins a pass that maps the elements; the size at its start is kept (getPassStart).
	 */
	public void setNewIndexToUnused ()
	{
		for (int i = 0; i < size; ++i)
			if (elements[i] instanceof CopyableNode)
				((CopyableNode) elements[i]).setUnusedIndexFlag();
		passStart = size;
	}

	/**
	 * The size when setNewIndexToUnused last ran, so the elements from there on were added by the
	 * pass it began; -1 before any pass.
	 */
	public int getPassStart ()
	{
		return passStart;
	}

	/**
	 * Before compacting: the first keepCount elements count as used, the others as unused until
	 * setUsed marks them.
	 */
	public void prepareNewIndex (
			int keepCount )
	{
		// Example: size 5 and keepCount 2 mark elements 0 and 1 as used and elements 2 to 4 as
		// unused.
		for (int i = 0; i < size; ++i)
			if (elements[i] instanceof CopyableNode) {
				if (i < keepCount)
					((CopyableNode) elements[i]).setUsedIndexFlag();
				else
					((CopyableNode) elements[i]).setUnusedIndexFlag();
			}
	}

	private boolean isDropped (
			Object item )
	{
		// An element that is not a CopyableNode is dropped only when it is null.
		return item == null || (item instanceof CopyableNode && ((CopyableNode) item).isUnusedIndexFlag());
	}

	/**
	 * True when an element past the first keepCount is empty or not used.
	 */
	public boolean needsCompacting (
			int keepCount )
	{
		// Elements before keepCount are never checked, matching compact, which keeps them even
		// when they are null.
		for (int i = keepCount; i < size; ++i)
			if (isDropped( elements[i] ))
				return true;
		return false;
	}

	/**
	 * Removes the empty and unused elements past the first keepCount; the others move down in
	 * order.
	 */
	public void compact (
			int keepCount )
	{
		// min stops a keepCount larger than size from reading past the elements. Example:
		// keepCount 1 with [A, null, B unused, C] leaves [A, C] and size 2.
		int to = Math.min( keepCount, size );

		for (int from = to; from < size; ++from) {
			Object item = elements[from];

			if (!isDropped( item ))
				elements[to++] = item;
		}
		// The slots freed at the end are nulled so that no moved element appears twice.
		java.util.Arrays.fill( elements, to, size, null );
		size = to;
	}

	//-----------------------------------------------------------------------
	// copying

	/**
	 * An empty array of the same kind. The base goes to createInstance.
	 */
	public ContextInstance newInstance (
			CopyContext context )
	{
		// newInstance, createInstance and newInstanceBase form a chain that a subclass can
		// override at any step; the result is an empty array, not a copy.
		return createInstance( context );
	}

	/**
	 * The base goes to newInstanceBase.
	 */
	protected ContextInstance createInstance (
			CopyContext context )
	{
		return newInstanceBase( context );
	}

	/**
	 * The base calls the constructor taking the source and the context, or else the one without
	 * arguments.
	 */
	protected ContextInstance newInstanceBase (
			CopyContext context )
	{
		return CopyUtil.construct( this, context );
	}

	/**
	 * Copies from's elements deeply through dispatchStrategy.
	 */
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		dispatchStrategy( from, context, true );
	}

	/**
	 * The step that takes over from's elements; the base goes to copyContent.
	 */
	protected void dispatchStrategy (
			CopyTarget from,
			CopyContext context,
			boolean deepCopy )
	{
		copyContent( from, context, deepCopy );
	}

	/**
	 * Takes over from's elements. Deeply, an element of the same class already at an index is
	 * copied in place and any other is replaced by a clone of the source element; otherwise each
	 * copy client is replaced by its copy in the context when there is one.
	 */
	protected void copyContent (
			CopyTarget from,
			CopyContext context,
			boolean deepCopy )
	{
		ObjectArray src = (ObjectArray) from;

		if (!deepCopy) {
			// The shallow path sizes with resize, which nulls dropped slots without disposing
			// their elements; elements overwritten below are not disposed either.
			resize( src.size );
			for (int i = 0; i < size; ++i) {
				Object s = src.elements[i];
				CopyClient copy = (s instanceof CopyClient) ? CopyUtil.getDstCopy( (CopyClient) s, context ) : null;

				// An element that is not a CopyClient, or has no copy in the context, is shared as
				// it is.
				elements[i] = (copy != null) ? copy : s;
			}
			return;
		}

		resizeFor( src, context );
		for (int i = 0; i < size; ++i) {
			Object s = src.elements[i];
			Object d = elements[i];

			// An element that is already identical is skipped, so copying an array onto itself
			// changes nothing.
			if (s == d) continue;
			if (s instanceof CopyTarget) {
				// Reusing the same-class element keeps outside references to it valid across the
				// copy.
				if (d != null && d.getClass() == s.getClass() && d instanceof CopyTarget)
					((CopyTarget) d).copy( (CopyTarget) s, context );
				else {
					elements[i] = CopyUtil.clone( (CopyTarget) s, context );
					// The old element is disposed only after it has left the array.
					disposeElement( d, context );
				}
			} else {
				// Elements that are not CopyTarget are shared, not copied.
				elements[i] = s;
				disposeElement( d, context );
			}
		}
	}

	/**
	 * Makes the size match src; elements past src's size are disposed.
	 */
	private void resizeFor (
			ObjectArray src,
			CopyContext context )
	{
		// Dropped elements are disposed before their slots are nulled; slots added by
		// ensureCapacity start null, so the copy loop clones or stores into them.
		for (int i = src.size; i < size; ++i)
			disposeElement( elements[i], context );
		if (src.size < size)
			java.util.Arrays.fill( elements, src.size, size, null );
		ensureCapacity( src.size );
		size = src.size;
	}

	private static void disposeElement (
			Object item,
			CopyContext context )
	{
		// Only CopyTarget elements are disposed; any other element is just dropped.
		if (item instanceof CopyTarget)
			CopyUtil.dispose( (CopyTarget) item, context );
	}

	/**
	 * Gives each source element a new instance at the same index, keeping elements of the right
	 * class that are already there.
	 */
	public void preallocateForCopy (
			CopyValue from,
			CopyContext context )
	{
		ObjectArray src = (ObjectArray) from;

		resizeFor( src, context );
		for (int i = 0; i < size; ++i) {
			Object s = src.elements[i];
			Object d = elements[i];

			if (s instanceof CopyTarget) {
				// A same-class element is kept without copying, so copyContent later copies into
				// it in place instead of cloning.
				if (d == null || d.getClass() != s.getClass()) {
					elements[i] = ((CopyTarget) s).newInstance( context );
					disposeElement( d, context );
				}
			} else if (s != d) {
				elements[i] = s;
				disposeElement( d, context );
			}
		}
	}

	/**
	 * Takes src's elements, each copy client replaced by its copy in the context when there is
	 * one, through dispatchStrategy.
	 */
	public void shallowCopy (
			CopyValue from,
			CopyContext context )
	{
		dispatchStrategy( from, context, false );
	}

	/**
	 * Takes src's elements themselves.
	 */
	public void directCopy (
			CopyValue from,
			CopyContext context )
	{
		// Neither the context nor disposal is involved; both arrays end up holding the same
		// objects, nulls included.
		ObjectArray src = (ObjectArray) from;

		resize( src.size );
		System.arraycopy( src.elements, 0, elements, 0, size );
	}

	private void resize (
			int newSize )
	{
		// Dropped slots are nulled, but their elements are not disposed.
		if (newSize < size)
			java.util.Arrays.fill( elements, newSize, size, null );
		ensureCapacity( newSize );
		size = newSize;
	}

	/**
	 * Links each copy client here with the element at the same index of dst.
	 */
	public void setDstCopy (
			BorrowedValue to,
			CopyContext context )
	{
		ObjectArray dst = (ObjectArray) to;
		// Extra elements on either side are left unlinked, and a pair is linked only when both
		// elements are CopyClient.
		int count = Math.min( size, dst.size );

		for (int i = 0; i < count; ++i)
			if (elements[i] instanceof CopyClient && dst.elements[i] instanceof CopyClient)
				((CopyClient) elements[i]).setDstCopy( (CopyClient) dst.elements[i], context );
	}

	/**
	 * Same class, same size and elements that compare equal give 0.
	 */
	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		if (other == this) return 0;
		// A subclass instance and its base never compare equal, because the classes must match
		// exactly.
		if (other == null || other.getClass() != getClass()) return 1;

		ObjectArray o = (ObjectArray) other;

		if (o.size != size) return 1;
		for (int i = 0; i < size; ++i) {
			Object a = elements[i];
			Object b = o.elements[i];

			// Identical elements, two nulls included, match without a call.
			if (a == b) continue;
			if (a instanceof CopyTarget && b instanceof CopyTarget) {
				if (((CopyTarget) a).compare( (CopyTarget) b, context ) != 0) return 1;
			} else if (a == null || !a.equals( b ))
				return 1;
		}
		return 0;
	}

	/**
	 * This overload takes a CopyTarget, so it does not override Object.equals, and hash-based
	 * collections still use identity.
	 */
	public boolean equals (
			CopyTarget other )
	{
		return compare( other, null ) == 0;
	}

	public boolean equals (
			CopyTarget other,
			CopyContext context )
	{
		return compare( other, context ) == 0;
	}

	/**
	 * Disposes every element, then empties the array.
	 */
	public void dispose ()
	{
		// Elements are disposed with a null context before clear drops them.
		for (int i = 0; i < size; ++i)
			disposeElement( elements[i], null );
		clear();
	}

	//-----------------------------------------------------------------------

	private final Class elementClass;
	/**
	 * Slots from size to the end of the array are null after every shown method that lowers size.
	 */
	private Object[] elements;
	/**
	 * The number of slots in use, which may be less than elements.length.
	 */
	private int size;
	/**
	 * -1 until setNewIndexToUnused first runs.
	 */
	private int passStart = -1;
}
