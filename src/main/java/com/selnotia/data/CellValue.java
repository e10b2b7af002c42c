/*
 * Keeps one database field value as a type code plus a boxed Java object. The static
 * resetCacheValue helpers reuse an existing instance instead of allocating one per row. compare
 * orders first by type code, then by the held object's compareTo. The copy methods let the
 * collation framework clone a value, sharing the held object.
 */
package com.selnotia.data;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * One field value of a database row: SQL NULL or a typed Java value. Values of one type order by
 * their natural order; values of different types order by type, with NULL first.
 */
public class CellValue extends ApiBase {

	/**
	 * These codes double as the cross-type order in compare: a lower code sorts first, so eNull
	 * sorts before every value and eTimestamp after all the others.
	 */
	public static final int eNull = 0;
	public static final int eBoolean = 1;
	public static final int eByte = 2;
	public static final int eShort = 3;
	public static final int eInt = 4;
	public static final int eLong = 5;
	public static final int eDecimal = 6;
	public static final int eFloat = 7;
	public static final int eDouble = 8;
	public static final int eString = 9;
	public static final int eDate = 10;
	public static final int eTime = 11;
	public static final int eTimestamp = 12;

	public CellValue() {
	}

	protected CellValue(CellValue t, CopyContext cc) {
		super(t, cc);
	}

	/**
	 * A new value holding SQL NULL.
	 */
	public static CellValue createCacheValue() {
		return new CellValue();
	}

	// Each resetCacheValue stores v in value, creating the value when it is null, and returns it.

	public static CellValue resetCacheValue(CellValue value, byte v) {
		return reset(value, eByte, Byte.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, short v) {
		return reset(value, eShort, Short.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, int v) {
		return reset(value, eInt, Integer.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, long v) {
		return reset(value, eLong, Long.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, BigDecimal v) {
		// The reference-type overloads map null to eNull, so a null BigDecimal, String, Date, Time
		// or Timestamp is stored as SQL NULL. The primitive overloads never produce eNull.
		return reset(value, v == null ? eNull : eDecimal, v);
	}

	public static CellValue resetCacheValue(CellValue value, float v) {
		return reset(value, eFloat, Float.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, double v) {
		return reset(value, eDouble, Double.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, boolean v) {
		return reset(value, eBoolean, Boolean.valueOf(v));
	}

	public static CellValue resetCacheValue(CellValue value, String v) {
		return reset(value, v == null ? eNull : eString, v);
	}

	public static CellValue resetCacheValue(CellValue value, Date v) {
		return reset(value, v == null ? eNull : eDate, v);
	}

	public static CellValue resetCacheValue(CellValue value, Time v) {
		return reset(value, v == null ? eNull : eTime, v);
	}

	public static CellValue resetCacheValue(CellValue value, Timestamp v) {
		return reset(value, v == null ? eNull : eTimestamp, v);
	}

	private static CellValue reset(CellValue value, int type, Object v) {
		if (value == null) {
			// A null argument makes a new instance, so the caller must keep the returned value
			// rather than the one passed in.
			value = new CellValue();
		}
		value.type = type;
		value.value = v;
		return value;
	}

	/**
	 * The held Java value (Boolean, Byte, Short, Integer, Long, BigDecimal, Float, Double, String,
	 * Date, Time or Timestamp), or null for SQL NULL.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Negative, zero or positive as this value orders before, equal to or after other.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(CellValue other) {
		// other must not be null. Values of different types never reach compareTo: for example,
		// eInt 5 against eLong 3 gives -1, because code 4 is below 5, whatever the numbers are.
		if (type != other.type) {
			return type < other.type ? -1 : 1;
		}
		if (type == eNull) {
			return 0;
		}
		// The same type code means the same Java class, so compareTo always receives an argument
		// of its own class.
		int result = ((Comparable)value).compareTo(other.value);
		// compareTo may return any magnitude, so it is folded to -1, 0 or 1. For example, String
		// compareTo of "a" and "c" gives -2, returned here as -1.
		return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}

	@Override
	public int compare(CopyTarget t) {
		// The cast throws ClassCastException when t is not a CellValue.
		return compare((CellValue)t);
	}

	@Override
	public ContextInstance newInstance(CopyContext cc) {
		return new CellValue(this, cc);
	}

	/**
	 * The held objects are immutable, or treated so, and are shared with the source.
	 */
	@Override
	public void copy(CopyTarget t, CopyContext cc) {
		CellValue other = (CellValue)t;
		this.type = other.type;
		this.value = other.value;
		super.copy(t, cc);
	}

	@Override
	public String toString() {
		// SQL NULL gives an empty result rather than the text null.
		return value == null ? "" : value.toString();
	}

	/**
	 * These defaults make a fresh instance hold SQL NULL, which createCacheValue relies on.
	 */
	private int type = eNull;
	private Object value;

}
