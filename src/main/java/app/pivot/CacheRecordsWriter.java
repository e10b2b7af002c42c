/*
 * Serializes a PivotCache into one stream of an OLE storage, in the record order the class comment
 * lists. Every record is built in body between start and finish. finish then appends its id, its
 * length and the body to out, so a record must be started before anything is put into it. Nothing
 * reaches the storage until writeRecords has built the whole stream; it then creates the stream
 * and writes out in one piece. Items are counted and renumbered before the first record, since
 * every field and record index written comes from getLegacyNewIndex.
 */
package app.pivot;

import app.collation.BiffString;
import app.io.ByteArrayStream;
import app.io.OleStorage;
import app.sheet.FormulaWriter;
import app.sheet.RecordStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Writes a pivot cache as a stream of the _SX_DB_CUR storage of a binary (BIFF8) book, named by
 * the cache's number in four hex digits: SXDB and SXDBEX with the cache's counts and source,
 * each field as SXFDB and SXFDBTYPE followed by its items (a range group by SXRANGE, its range and
 * its group items; a calculated field by its formula as SXFMLA and SXNAME), each record as SXDBB
 * with the index of its item in every source field, and EOF.
 */
public class CacheRecordsWriter
{
	private static final int SXDB = 0x00C6;
	private static final int SXFDB = 0x00C7;
	private static final int SXDBB = 0x00C8;
	private static final int SXNUM = 0x00C9;
	private static final int SXBOOL = 0x00CA;
	private static final int SXERR = 0x00CB;
	private static final int SXSTRING = 0x00CD;
	private static final int SXDTR = 0x00CE;
	private static final int SXNIL = 0x00CF;
	private static final int SXRANGE = 0x00D8;
	private static final int SXNAME = 0x00F6;
	private static final int SXFMLA = 0x00F9;
	private static final int SXFDBTYPE = 0x01BB;
	private static final int SXDBEX = 0x0122;
	private static final int EOF = 0x000A;

	private final OleStorage storage;
	private final RecordStream book;
	private final PivotCache cache;
	/**
	 * The whole stream, record after record, each as a two-byte id, a two-byte length and the
	 * body, all little-endian.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream ();
	/**
	 * The body of the one record being built. start empties it and finish copies it to out.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream ();
	/**
	 * Created at the end of writeRecords, and null before that and after close.
	 */
	private ByteArrayStream target;

	public CacheRecordsWriter (OleStorage storage, RecordStream book, PivotCache cache)
	{
		this.storage = storage;
		this.book = book;
		this.cache = cache;
	}

	/**
	 * The source type code of a cache source type: 1 for a range of a sheet, 2 for external
	 * data.
	 */
	public static int sourceTypeCode (short sourceType)
	{
		// Only source type 3 maps to the external-data code; every other value, 0 included, gives
		// the list code.
		return sourceType == 3 ? SourceKinds.EType.eSXExternalData.getValue ()
			: SourceKinds.EType.eList.getValue ();
	}

	public void writeRecords () throws IOException
	{
		int fieldCount = cache.getFieldCount ();
		int records = cache.getRecordCount ();
		// Calculated fields are not counted as source fields, since their values come from a
		// formula and not from the records.
		int sourceFields = 0;
		for (int f = 0; f < fieldCount; ++f)
			if (!cache.getField (f).isCalculatedField ())
				sourceFields++;

		// A field without shared items keeps its values per record until its items are counted:
		// counting them makes the items, and numbering them again gives each one its index.
		for (int f = 0; f < fieldCount; ++f)
			cache.getField (f).getItemCountInternal ();
		cache.resetFieldIndexes ();

		String user = cache.getRefreshedBy ();
		start ();
		putInt (records);
		// The cache's number is its index plus one; the same number names the stream at the end.
		putShort (cache.getLegacyNewIndex () + 1);
		putShort (0x0001 | 0x0020);
		// The record count is written twice: in full in the four-byte slot, and clipped for the
		// two-byte slot. 70000 records give 70000 and 65535.
		putShort (Math.min (records, 0xffff));
		putShort (sourceFields);
		putShort (fieldCount);
		putShort (0);
		putShort (sourceTypeCode ((short) cache.getSourceType ()));
		// A missing refresh user is written as empty text: a length of 0 and the flag byte.
		putString (user != null ? user : "");
		finish (SXDB);

		start ();
		// The refresh date goes in as the eight bytes of its double, low word first, through two
		// putInt calls.
		long bits = Double.doubleToLongBits (cache.getRefreshedDate ());
		putInt ((int) bits);
		putInt ((int) (bits >>> 32));
		putInt (cache.getCalcFieldCount ());
		finish (SXDBEX);

		for (int f = 0; f < fieldCount; ++f)
			writeField (cache.getField (f));

		// One SXDBB per record. Each database field adds one byte, or two bytes once the field has
		// more than 255 items; the same limit sets 0x0200 in the field's SXFDB.
		for (int r = 0; r < records; ++r)
		{
			start ();
			for (int f = 0; f < fieldCount; ++f)
			{
				PivotField2 field = cache.getField (f);
				// a field grouping another has no values in the records
				if (!field.isDatabaseField ())
					continue;
				Item item = field.recordAt (r);
				// A record with no item in this field is written as index 0.
				int index = item != null ? item.getLegacyNewIndex () : 0;
				if (field.getItemCountInternal () > 0xff)
					putShort (index);
				else
					body.write (index);
			}
			finish (SXDBB);
		}

		start ();
		finish (EOF);

		// The stream is named by the cache number in four upper-case hex digits: cache index 9
		// gives number 10, written as 000A.
		target = storage.createStream (String.format ("%04X", cache.getLegacyNewIndex () + 1), 18);
		byte[] data = out.toByteArray ();
		target.write (data, 0, data.length);
	}

	// A field: its flags, group links and counts, its name, and its items.
	private void writeField (PivotField2 field) throws IOException
	{
		int items = field.getItemCountInternal ();
		int flags = 0x0001 | 0x0004;
		if (field.hasData () && field.getDataObject ().getParentField () != null)
			flags |= 0x0008;
		if (field.isRangeGroup ())
			flags |= 0x0010;
		if (field.isNumericOnly ())
			flags |= 0x0020;
		if (field.isUsedMinMaxValue ())
			flags |= 0x0100;
		if (items > 0xff)
			flags |= 0x0200;
		if (field.containsDate ())
			flags |= 0x0800;
		// a calculated field has no values in the records
		if (field.isCalculatedField ())
			flags |= 0x8000;

		// With no group, the parent is written as 0 and the field names itself as its base;
		// otherwise both links are the new indexes of the group's fields.
		FieldGroup group = field.getDataObject ();
		PivotField2 parent = group != null ? group.getParentField () : null;
		PivotField2 base = group != null ? group.getBaseField () : null;

		start ();
		putShort (flags);
		putShort (parent != null ? parent.getLegacyNewIndex () : 0);
		putShort (base != null ? base.getLegacyNewIndex () : field.getLegacyNewIndex ());
		// The item count is written twice, around the group's derived item count (0 without a
		// group).
		putShort (items);
		putShort (group != null ? group.getNumDerivedItems () : 0);
		putShort (0);
		putShort (items);
		BiffString name = field.getName ();
		putString (name != null ? name.toString () : "");
		finish (SXFDB);

		start ();
		putShort (0);
		finish (SXFDBTYPE);

		// The items come right after SXFDBTYPE. A range group's data and a calculated field's
		// formula follow them.
		for (int i = 0; i < items; ++i)
			writeItem (field.itemAt (i));
		if (field.isRangeGroup ())
			writeRange ((RangeGroup) group);
		if (field.isCalculatedField ())
			writeFormula (field);
	}

	// A range group: SXRANGE with its automatic start and end and its unit (0 for numbers), its
	// start, end and step as SXNUM, and its group items.
	private void writeRange (RangeGroup range) throws IOException
	{
		start ();
		// Bit 0 marks an automatic start and bit 1 an automatic end. A DateGroup adds its group-by
		// unit shifted left by two: unit 3 with both ends automatic gives 1 | 2 | 12 = 15.
		putShort ((range.useDefaultInitialValue () ? 0x0001 : 0) | (range.useDefaultFinalValue () ? 0x0002 : 0)
			| (range instanceof DateGroup ? ((DateGroup) range).getGroupBy () << 2 : 0));
		finish (SXRANGE);
		// Start, end and step are wrapped in new NumberItem objects, so writeItem gives each one
		// an SXNUM record.
		writeItem (new NumberItem (range.getInitialValue ()));
		writeItem (new NumberItem (range.getFinalValue ()));
		writeItem (new NumberItem (range.getIncrement ()));
		for (int i = 0; i < range.getNumDerivedItems (); ++i)
			writeItem (range.getDerivedItem (i));
	}

	// The formula of a calculated field: its tokens and the count of the names they use, then
	// each name with the index of the field it names (-1 for none).
	private void writeFormula (PivotField2 field)
	{
		FormulaWriter writer = book.getFormulaWriter ();
		// The writer's buffer is filled here and read right after, so nothing may use the book's
		// formula writer in between.
		writer.prepareFormula (field.getCalcFormula (), 0, 0, 0, 0);
		GroupItem.Array names = field.getPTNameArray ();
		start ();
		// The size written is the postfix size, while the bytes copied run up to the total size.
		// Whatever the writer keeps after the postfix therefore follows it inside the same record.
		putShort (writer.getPostfixSize ());
		body.write (writer.getPostfix (), 0, writer.getTotalSize ());
		putShort (names.getSize ());
		finish (SXFMLA);
		for (int i = 0; i < names.getSize (); ++i)
		{
			GroupItem name = names.get (i);
			start ();
			putShort (0);
			// A name gives its field's new index only when it names a whole field (a field and no
			// item). A name of an item, or of no field, gives -1, which writeShort turns into FF
			// FF.
			putShort (name.getField () != null && name.getItem () == null ? name.getField ().getLegacyNewIndex () : -1);
			putShort (0);
			putShort (0);
			finish (SXNAME);
		}
	}

	private void writeItem (Item item) throws IOException
	{
		start ();
		// The item's class picks the record. Any item that is not a number, logical, error, date
		// or blank item is written as SXSTRING from its text in the cache's engine context.
		if (item instanceof NumberItem)
		{
			// The number goes in as the eight bytes of its double, low word first.
			long bits = Double.doubleToLongBits (item.computeNumber ());
			putInt ((int) bits);
			putInt ((int) (bits >>> 32));
			finish (SXNUM);
		}
		else if (item instanceof BooleanItem)
		{
			putShort (((BooleanItem) item).getValue () ? 1 : 0);
			finish (SXBOOL);
		}
		else if (item instanceof ErrorItem)
		{
			putShort (((ErrorItem) item).getErrorCode ());
			finish (SXERR);
		}
		else if (item instanceof DateItem)
		{
			// The year and month go in as two-byte values, then day, hour, minute and second as
			// single bytes. Calendar counts months from 0, so March reads 2 and is written as 3.
			Calendar date = ((DateItem) item).toCalendar ();
			putShort (date.get (Calendar.YEAR));
			putShort (date.get (Calendar.MONTH) + 1);
			body.write (date.get (Calendar.DAY_OF_MONTH));
			body.write (date.get (Calendar.HOUR_OF_DAY));
			body.write (date.get (Calendar.MINUTE));
			body.write (date.get (Calendar.SECOND));
			finish (SXDTR);
		}
		else if (item instanceof BlankItem)
			finish (SXNIL);
		else
		{
			BiffString text = item.getValueAsCharBuffer (cache.getEngineContext ());
			putString (text != null ? text.toString () : "");
			finish (SXSTRING);
		}
	}

	// Record bodies

	private void start ()
	{
		// Without this a record would carry the bytes of the one before it.
		body.reset ();
	}

	private void finish (int id)
	{
		// An empty body, as for EOF, gives a length of 0 and no further bytes.
		byte[] data = body.toByteArray ();
		writeShort (out, id);
		writeShort (out, data.length);
		out.write (data, 0, data.length);
	}

	private void putShort (int value)
	{
		writeShort (body, value);
	}

	private void putInt (int value)
	{
		// Four bytes, low half first: 0x00012345 gives 45 23 01 00.
		writeShort (body, value);
		writeShort (body, value >>> 16);
	}

	// A string as the format keeps it: its length, a flag byte of 1 (two-byte characters), the
	// characters.
	private void putString (String text)
	{
		// Each character goes in as two bytes, low byte first, so "Ab" gives 02 00 01 41 00 62 00.
		putShort (text.length ());
		body.write (1);
		for (int i = 0; i < text.length (); ++i)
			putShort (text.charAt (i));
	}

	private static void writeShort (ByteArrayOutputStream stream, int value)
	{
		// Only the low 16 bits are kept: -1 gives FF FF, and 0x12345 gives 45 23.
		stream.write (value & 0xff);
		stream.write ((value >>> 8) & 0xff);
	}

	/**
	 * Lets the stream go into the storage.
	 */
	public void close () throws IOException
	{
		// Calling it again, or before writeRecords, does nothing, since target is then null.
		if (target != null)
			target.release ();
		target = null;
	}
} // CacheRecordsWriter
