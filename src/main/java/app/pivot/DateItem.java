/*
 * Holds one date and time of a pivot cache field as a single packed long and turns it into a
 * serial number for calculation and cell values, a Calendar, or m/d/yyyy text for labels. pack and
 * the get helpers are the two halves of one bit layout and must change together, because makeKey,
 * getKey and toBits all build keys through pack and the cache finds items by those keys. Equality,
 * hashing and both compare methods rest on the packed bits alone.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.DateTimeHelper;
import app.collation.EngineContext;

import java.util.Calendar;

/**
 * A date shared item of a pivot cache field. The date is packed in one long: second in bits 0-7,
 * minute 8-15, hour 16-23, day 24-31, month 32-47 and year from 48, so packed values order as
 * the dates do.
 */
public class DateItem extends Item
{
	private long bits;

	public DateItem (int year, int month, int day, int hour, int minute, int second)
	{
		bits = pack (year, month, day, hour, minute, second);
	}

	DateItem (DateItem other, CopyContext context)
	{
		super (other, context);
		bits = other.bits;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		bits = ((DateItem) from).bits;
		super.sharedCopy (from, context);
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		// This is an equality test for copying, not an order: it gives 0 when the packed bits
		// match and 1 for anything else, including other item kinds.
		return other instanceof DateItem && bits == ((DateItem) other).bits ? 0 : 1;
	}

	// Packs the parts as ValueRangeItem does.
	static long pack (int year, int month, int day, int hour, int minute, int second)
	{
		// Example: second 5, minute 3 and hour 1 give 5 + 768 + 65536 = 66309. Month and year are
		// joined as an int and cast to long before the 32-place shift, because Java shifts an int
		// by its count modulo 32.
		return second + (minute << 8) + (hour << 16) + ((long) day << 24)
			+ (((long) (month + (year << 16))) << 32);
	}

	public static Object makeKey (int year, int month, int day, int hour, int minute, int second)
	{
		// Builds the key getKey returns for an item with these parts, so a lookup needs no item.
		return Long.valueOf (pack (year, month, day, hour, minute, second));
	}

	// Unpacking helpers.
	static int getYear (long bits)
	{
		return (int) (bits >>> 48);
	}

	static int getMonth (long bits)
	{
		return (int) ((bits >>> 32) & 0xFFFF);
	}

	static int getDay (long bits)
	{
		return (int) ((bits >>> 24) & 0xFF);
	}

	static int getHour (long bits)
	{
		return (int) ((bits >>> 16) & 0xFF);
	}

	static int getMinute (long bits)
	{
		return (int) ((bits >>> 8) & 0xFF);
	}

	static int getSecond (long bits)
	{
		return (int) (bits & 0xFF);
	}

	/**
	 * The serial number (1900 date system) of packed date bits.
	 */
	public static double toDouble (long bits)
	{
		DateTimeHelper helper = new DateTimeHelper ();
		helper.m_nYear = getYear (bits);
		helper.m_nMonth = getMonth (bits);
		helper.m_nDay = getDay (bits);
		// A date the helper cannot turn into a number yields 0.0 rather than an exception.
		if (!helper.dateToNumber ()) return 0.0;
		// The time is added as a fraction of a day: hour 12, minute 0 and second 0 add 43200 /
		// 86400 = 0.5.
		return helper.m_nNumber
			+ (getHour (bits) * 3600.0 + getMinute (bits) * 60.0 + getSecond (bits)) / 86400.0;
	}

	/**
	 * Packs the date of a serial number; dateSystem 1 counts the serial from 1904.
	 */
	public static long toBits (int dateSystem, double serial)
	{
		if (dateSystem == 1) serial += 1462;
		DateTimeHelper helper = new DateTimeHelper ();
		helper.numberToDateTime (null, serial, 3);
		return pack (helper.m_nYear, helper.m_nMonth, helper.m_nDay,
			helper.m_nHour, helper.m_nMinute, helper.m_nSecond);
	}

	/**
	 * Packs the date of a serial number in the date system of the context's book.
	 */
	public static long toSerial (EngineContext context, double serial)
	{
		return toBits (0, serial);
	}

	public static Calendar toCalendar (long bits)
	{
		Calendar calendar = Calendar.getInstance ();
		// clear removes the current time that getInstance filled in, so milliseconds come out as
		// zero rather than now. Calendar months start at 0, hence the minus one below.
		calendar.clear ();
		calendar.set (getYear (bits), getMonth (bits) - 1, getDay (bits),
			getHour (bits), getMinute (bits), getSecond (bits));
		return calendar;
	}

	public Calendar toCalendar ()
	{
		return toCalendar (bits);
	}

	public long getValue ()
	{
		return bits;
	}

	@Override
	protected double computeNumber ()
	{
		return toDouble (bits);
	}

	@Override
	protected Object getKey ()
	{
		return Long.valueOf (bits);
	}

	// m/d/yyyy, with h:mm:ss when the time is not midnight.
	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		BiffString buffer = new BiffString ();
		buffer.append (getMonth (bits)).append ('/').append (getDay (bits)).append ('/')
			.append (getYear (bits));
		// The low 24 bits hold hour, minute and second, so zero means midnight and only the date
		// is written. Otherwise hour 9, minute 5, second 0 adds " 9:05:00", with the hour
		// unpadded.
		if ((bits & 0xFFFFFF) != 0)
		{
			buffer.append (' ').append (getHour (bits)).append (':');
			appendTwoDigits (buffer, getMinute (bits));
			buffer.append (':');
			appendTwoDigits (buffer, getSecond (bits));
		}
		return buffer;
	}

	private static void appendTwoDigits (BiffString buffer, int n)
	{
		if (n < 10) buffer.append ('0');
		buffer.append (n);
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.setValue (computeNumber ());
	}

	@Override
	protected int getSortingPriority ()
	{
		// Items of different kinds order by this number, so dates at 2 come before errors at 5.
		return 2;
	}

	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		// Two dates compare by packed bits, which follow calendar order; any other kind falls back
		// to the kind priorities.
		if (item instanceof DateItem)
			return Long.compare (bits, ((DateItem) item).bits);
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	@Override
	public int hashCode ()
	{
		return Long.hashCode (bits);
	}

	@Override
	public boolean equals (Object o)
	{
		return o instanceof DateItem && bits == ((DateItem) o).bits;
	}
} // DateItem
