/*
 * Stores doubles in a private backing array with a separate count. copy clones the source array
 * and count before the base copy runs. compare answers only 0 for equal or 1 for any difference,
 * checking the base first. clear resets the count but keeps the storage.
 */
package app.collation;

/**
 * A growable array of doubles.
 */
public class DoubleArray
		extends ApiBase
{
	public DoubleArray ()
	{
	}

	public int getSize ()
	{
		return size;
	}

	/**
	 * How many slots to add when the array is full. The base grows by the current size, at least
	 * by 16.
	 */
	public int getGrowSize ()
	{
		return Math.max( 16, size );
	}

	@Override
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		DoubleArray src = (DoubleArray) from;

		values = src.values.clone();
		size = src.size;
		super.copy( from, context );
	}

	@Override
	public int compare (
			CopyTarget other )
	{
		if (super.compare( other ) != 0) return 1;

		DoubleArray o = (DoubleArray) other;

		if (o.size != size) return 1;
		// Double.compare treats NaN as equal to NaN and 0.0 as unlike -0.0.
		for (int i = 0; i < size; ++i)
			if (Double.compare( values[i], o.values[i] ) != 0) return 1;
		return 0;
	}

	@Override
	public void clear ()
	{
		size = 0;
	}

	private double[] values = new double[0];
	private int size;
}
