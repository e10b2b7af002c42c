/*
 * Fills a pivot cache from a query. refresh reads the column names from the query's metadata,
 * registers this object as the query's row listener and iterates the query. rowFetched and
 * rowsEnded then write through the CacheWriter that refresh stored. That writer is the state
 * shared with the callbacks: it is set before iterate and cleared in finally, so callbacks that
 * arrive outside a refresh are ignored. Each value goes to the cache as empty, boolean, number,
 * date-time or text, by its class.
 */
package app.pivot;

import app.collation.AbstractFilterRecord;
import app.collation.BiffString;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.DateTimeHelper;
import app.collation.XmlParseException;
import app.sheet.CacheWriter;
import app.sheet.Refreshable;

import com.selnotia.data.CellValue;
import com.selnotia.data.Row;
import com.selnotia.data.RowCursor;
import com.selnotia.data.RowListener;
import com.selnotia.data.RowMetaData;
import com.selnotia.data.SXQuery;

import java.util.Calendar;
import java.util.Date;

/**
 * The source of a pivot cache built from a database query: a refresh runs through the query's
 * rows and hands them to the cache, the column names first.
 */
public class QueryPivotCache extends AbstractFilterRecord implements Refreshable, RowListener
{
	private SXQuery query;
	private PivotCache cacheBuilder;
	/**
	 * Non-null only while refresh runs, and only until rowsEnded.
	 */
	private transient CacheWriter writer;
	private transient int fieldCount;
	private transient BiffString[] names;
	/**
	 * Makes the cache start once per refresh, whichever callback comes first.
	 */
	private transient boolean started;

	public QueryPivotCache (SXQuery query)
	{
		this.query = query;
	}

	protected QueryPivotCache (QueryPivotCache other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		// The copy shares the same query object, so compare treats the two as equal.
		query = ((QueryPivotCache) from).query;
		super.sharedCopy (from, context);
	}

	// The copies of one query compare equal.
	public int compare (QueryPivotCache other, CopyContext context)
	{
		// An identity test on the query: 0 when equal, and 1 for null or a different query, with
		// no ordering.
		return other != null && other.query == query ? 0 : 1;
	}

	public SXQuery getQuery ()
	{
		return query;
	}

	// The cache the query fills.
	public void setCacheBuilder (PivotCache cache)
	{
		cacheBuilder = cache;
	}

	public PivotCache getCacheBuilder ()
	{
		return cacheBuilder;
	}

	/**
	 * Hands the query's rows to context: the column names, then each row. The query's errors come
	 * back as an XmlParseException. The cache is started only when the query hands a row or its
	 * end, so a query whose rows were all read before leaves the cache as it is.
	 */
	public void refresh (CacheWriter context) throws XmlParseException
	{
		RowMetaData meta;
		try
		{
			meta = query.getMetaData ();
		}
		catch (Exception e)
		{
			// Any failure while reading the metadata becomes a generic PivotError before the cache
			// is touched.
			throw new PivotError (PivotError.eGeneric);
		}
		// Null metadata gives zero fields and an empty names array.
		fieldCount = meta != null ? meta.getFieldCount () : 0;
		names = new BiffString[fieldCount];
		for (int i = 0; i < fieldCount; ++i)
			names[i] = new BiffString (meta.getFieldName (i));

		// Set before the listener is added, so the callbacks made during iterate can see it.
		writer = context;
		started = false;
		query.addRowListener (this);
		try
		{
			query.iterate ();
		}
		catch (java.sql.SQLException e)
		{
			// An SQLException becomes a generic PivotError; the finally block clears the writer
			// either way.
			throw new PivotError (PivotError.eGeneric);
		}
		finally
		{
			writer = null;
		}
	}

	// Starts the cache on the first row or end the query hands.
	private void begin ()
	{
		if (!started)
			writer.start (names, null);
		started = true;
	}

	// The query has nothing to link after a file is read.
	public void finishRead ()
	{
	}

	public void rowFetched (RowCursor cursor, Row row) throws XmlParseException
	{
		// Rows that arrive outside a refresh are dropped.
		if (writer == null)
			return;
		begin ();
		writer.startRow ();
		// Exactly fieldCount values are read, as the metadata counted them.
		for (int field = 0; field < fieldCount; ++field)
			put (field, row.getFieldValue (field));
	}

	public void rowsEnded (RowCursor cursor) throws XmlParseException
	{
		if (writer != null)
		{
			// begin makes a query with no rows still start the cache with its names before done.
			begin ();
			writer.done (false);
		}
		// Cleared so that a second end signal does nothing.
		writer = null;
	}

	// Hands one value to the cache by its kind.
	private void put (int field, CellValue value)
	{
		// A null CellValue and a null value inside it both give an empty cell.
		Object v = value != null ? value.getValue () : null;
		if (v == null)
			writer.putEmpty (field);
		else if (v instanceof Boolean)
			writer.putBoolean (field, ((Boolean) v).booleanValue ());
		else if (v instanceof Number)
			writer.putDouble (field, ((Number) v).doubleValue ());
		else if (v instanceof Date)
		{
			// Calendar.getInstance uses the default time zone, so the date's fields are taken in
			// that zone.
			Calendar calendar = Calendar.getInstance ();
			calendar.setTime ((Date) v);
			writer.putDateTime (field, DateTimeHelper.getExcelTime (calendar));
		}
		else
			writer.putText (field, new BiffString (v.toString ()));
	}
} // QueryPivotCache
