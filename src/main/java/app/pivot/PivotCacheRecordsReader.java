/*
 * Fills the fields of an already defined pivot cache with its records, from either the xml or the
 * binary form of the records part. Both paths first mark which fields have shared items, then hand
 * each value to its field's add or put method, checking item indexes against the field's item
 * count. Both end with finish, which sets the record count and lets each field close its data
 * read. The first constructor serves readRecords and the second serves read; error values in the
 * xml form go through xmlReader, which only the first constructor sets.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;
import app.packaging.PackageArchive;
import app.packaging.XmlUtil;
import app.sheet.BinaryBookReader;
import app.sheet.RecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the records part of a pivot cache into the cache's fields, as PivotCacheWriter2 writes
 * it: a pivotCacheRecords element of r elements (xlsx), or records 193, 33 and 194 (xlsb). A
 * field with shared items takes each record as the index of one; any other field takes the value
 * itself. Calculated fields have no values in the records; an r element may also hold the
 * values of the source fields alone.
 */
public class PivotCacheRecordsReader
{
	private final PivotCacheReader xmlReader;
	private final BinaryBookReader bookReader;

	// A reader of the xlsx records part of the cache xmlReader reads.
	public PivotCacheRecordsReader (PivotCacheReader xmlReader)
	{
		this.xmlReader = xmlReader;
		this.bookReader = null;
	}

	// A reader of the xlsb records part of the cache cacheReader reads.
	public PivotCacheRecordsReader (PivotCacheReader2 cacheReader, BinaryBookReader bookReader)
	{
		this.xmlReader = null;
		this.bookReader = bookReader;
	}

	// Fields that had shared items in the cache definition take item indexes.
	private static boolean[] sharedFields (PivotCache cache)
	{
		// Computed once, before any value is added, so each field keeps one reading rule for the
		// whole part: a field with items in the definition reads indexes, any other field reads
		// plain values.
		boolean[] shared = new boolean[cache.getFieldCount ()];
		for (int i = 0; i < shared.length; ++i)
			shared[i] = cache.getField (i).getItemCountInternal () > 0;
		return shared;
	}

	private static void finish (PivotCache cache, int records)
	{
		// Both paths call this only after the last record, so when a record throws, neither the
		// count nor finishDataRead is applied.
		cache.setRecordCount (records);
		for (int i = 0; i < cache.getFieldCount (); ++i)
			cache.getField (i).finishDataRead ();
	}

	// xlsx

	public void readRecords (PivotCache cache, Element root) throws XmlParseException
	{
		boolean[] shared = sharedFields (cache);
		NodeList rows = XmlUtil.getChildNodesByTagName (root, "r");
		int count = rows.getLength ();
		// The row count is known before any row is read, so each field can size its storage once.
		for (int f = 0; f < shared.length; ++f)
			cache.getField (f).setPreAllocCount (count);

		// a row holds the values of every field, of all but the calculated ones (as the writer
		// writes it), or of the source fields alone (as spreadsheet applications write it)
		boolean[] calculated = new boolean[shared.length];
		boolean[] source = new boolean[shared.length];
		int notCalculated = 0;
		int sourceCount = 0;
		for (int f = 0; f < shared.length; ++f)
		{
			calculated[f] = cache.getField (f).isCalculatedField ();
			source[f] = f < cache.getFindCount () && !calculated[f];
			if (!calculated[f])
				notCalculated++;
			if (source[f])
				sourceCount++;
		}

		for (int r = 0; r < count; ++r)
		{
			Element row = (Element) rows.item (r);
			java.util.ArrayList values = new java.util.ArrayList ();
			for (Node node = row.getFirstChild (); node != null; node = node.getNextSibling ())
				if (node instanceof Element)
					values.add (node);
			int n = values.size ();
			// Any other count fits no layout, so the row is rejected rather than its values being
			// shifted onto the wrong fields.
			if (n != shared.length && n != notCalculated && n != sourceCount)
				throw new CorruptDataException ();
			int v = 0;
			for (int field = 0; field < shared.length; ++field)
			{
				// Example: five fields, field 2 calculated, getFindCount 4 gives notCalculated 4
				// and sourceCount 3, so a row of 5 fills all fields, a row of 4 skips field 2, and
				// a row of 3 fills fields 0, 1 and 3. When two counts are equal, the notCalculated
				// layout wins.
				boolean hasValue = n == shared.length || (n == notCalculated ? !calculated[field] : source[field]);
				if (hasValue)
					readValue (cache.getField (field), shared[field], (Element) values.get (v++));
			}
		}
		finish (cache, count);
	}

	private void readValue (PivotField2 field, boolean shared, Element value) throws XmlParseException
	{
		String type = value.getNodeName ();
		if (type.equals ("x"))
		{
			int index = XmlUtil.getAttributeAsInt (value, "v");
			// An index outside the field's items points at no item, so it counts as corrupt data.
			if (index < 0 || index >= field.getItemCountInternal ())
				throw new CorruptDataException ();
			field.addItemAt (index);
		}
		else if (type.equals ("n"))
			field.addNumberItem (XmlUtil.getAttributeAsDouble (value, "v"), true);
		else if (type.equals ("s"))
			field.putString (new BiffString (XmlUtil.getAttribute (value, "v")), true);
		else if (type.equals ("d"))
		{
			Calendar date = XmlUtil.getAttributeAsDate (value, "v");
			if (date == null)
				throw new CorruptDataException ();
			// Calendar counts months from zero, hence the +1; a null date has already been
			// rejected above.
			field.addDateItem (date.get (Calendar.YEAR), date.get (Calendar.MONTH) + 1,
				date.get (Calendar.DAY_OF_MONTH), date.get (Calendar.HOUR_OF_DAY),
				date.get (Calendar.MINUTE), date.get (Calendar.SECOND), true);
		}
		else if (type.equals ("b"))
			field.addBooleanItem (XmlUtil.getAttributeAsBoolean (value, "v"), true);
		else if (type.equals ("m"))
			field.addBlankItem (true);
		else if (type.equals ("e"))
			field.addErrorItem (xmlReader.getSheetErrorValue (errorName (XmlUtil.getAttribute (value, "v"))),
				false, true);
		else
			throw new CorruptDataException ();
	}

	// The bare name of an error value: "#DIV/0!" gives "DIV0", "#N/A" gives "NA".
	private static String errorName (String text)
	{
		// A missing attribute passes null on to getSheetErrorValue.
		if (text == null)
			return null;
		StringBuilder name = new StringBuilder ();
		for (int i = 0; i < text.length (); ++i)
			if (Character.isLetterOrDigit (text.charAt (i)))
				name.append (text.charAt (i));
		return name.toString ();
	}

	// xlsb

	public void read (PivotCache cache, PackageArchive archive, String partName)
		throws XmlParseException, IOException
	{
		InputStream input = archive.GetPart (partName);
		RecordReader reader = new RecordReader (cache.getWorkbook (), bookReader);
		// The reader must be initialised with the stream before the first readRecord.
		reader.init (input);
		boolean[] shared = sharedFields (cache);
		int records = 0;
		try
		{
			while (true)
			{
				int id = reader.readRecord ();
				// -1 ends the stream and 194 ends the records; ids other than 193 and 33 are
				// skipped.
				if (id == -1 || id == 194)
					break;
				if (id == 193)
				{
					// This count only sizes storage; the record count set at the end comes from
					// the records 33 actually read.
					int count = reader.getInt ();
					for (int f = 0; f < shared.length; ++f)
						cache.getField (f).setPreAllocCount (count);
				}
				else if (id == 33)
				{
					// the source fields only: calculated fields and fields grouping another hold no values
					for (int f = 0; f < shared.length; ++f)
						if (f < cache.getFindCount () && !cache.getField (f).isCalculatedField ())
							readBinaryValue (cache.getField (f), shared[f], reader);
					records++;
				}
			}
		}
		finally
		{
			// The stream is closed even when a record throws, though finish then never runs.
			input.close ();
		}
		finish (cache, records);
	}

	/**
	 * One value of a record 33: an item index for a field with shared items, else the value in
	 * the form the field's values take.
	 */
	private static void readBinaryValue (PivotField2 field, boolean shared, RecordReader reader)
		throws XmlParseException, IOException
	{
		if (shared)
		{
			// This branch is checked first, so a shared field reads an index even if it also holds
			// strings or dates.
			int index = reader.getInt ();
			if (index < 0 || index >= field.getItemCountInternal ())
				throw new CorruptDataException ();
			field.addItemAt (index);
		}
		else if (field.hasStrings ())
			field.putString (new BiffString (reader.readXLWideString ()), true);
		else if (field.containsDate ())
		{
			// Date layout: year and month as two-byte values, then day, hour, minute and second as
			// single bytes.
			int year = reader.getShort ();
			// The record counts months from zero, as Calendar does in the xml path.
			int month = reader.getShort () + 1;
			int day = reader.getByte ();
			int hour = reader.getByte ();
			int minute = reader.getByte ();
			int second = reader.getByte ();
			field.addDateItem (year, month, day, hour, minute, second, true);
		}
		else
			field.addNumberItem (reader.getDouble (), true);
	}
} // PivotCacheRecordsReader
