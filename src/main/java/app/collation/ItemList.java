/*
 * Finds items by linear search, comparing each non-null element to the probe until one gives 0.
 */
package app.collation;

/**
 * A list searched by value: findItem looks for an element that compares equal to a probe.
 */
public class ItemList
		extends ObjectList
{
	public ItemList (
			Class elementClass )
	{
		super( elementClass );
	}

	/**
	 * The index of the first element whose compare with probe gives 0, or -1.
	 */
	public int findItem (
			CopyTarget probe )
	{
		for (int i = 0; i < getSize(); ++i) {
			Object item = getObjectFast( i );

			if (item != null && compareItem( item, probe ) == 0)
				return i;
		}
		return -1;
	}

	private static int compareItem (
			Object item,
			CopyTarget probe )
	{
		// ApiBase items use their own compare with a null AutoFiller; anything else goes through
		// CopyUtil with no context.
		if (item instanceof ApiBase)
			return ((ApiBase) item).compare( probe, (AutoFiller) null );

		return CopyUtil.compare( item, probe, null );
	}

	/**
	 * Appends item and returns its index.
	 */
	public int addItem (
			CopyTarget item )
	{
		return add( item );
	}
}
