/*
 * Builds rows of cell values one field at a time and lets rows share equal values. Each set call
 * on a Factory goes through that field's ValueArray. The ValueArray looks the value up among
 * recently seen values of the field and returns the stored instance, so a value repeated in a
 * column points to one CellValue. The factory writes into one pending CachedRow until getRow hands
 * it out. ExpandableFactory also grows the field count when a set call names a field past the end.
 */
package com.selnotia.data;

import app.collation.AbstractFilterRecord;
import app.collation.ApiBase;
import app.collation.AutoFiller;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.ItemList;

public class CachedRow extends AbstractFilterRecord implements Row {

	/**
	 * Holds the pending row and one ValueArray per field, with both indexed by field ID. In this
	 * base class a fieldID at or past fieldCount fails with ArrayIndexOutOfBoundsException on the
	 * row's cell array.
	 */
	public static class Factory {
		private CachedRow cachedRow = null;
		protected CellValue defaultValue = CellValue.createCacheValue();
		protected int fieldCount = 0;

		protected ValueArray[] arrays;
		protected int bufferSize;
		/**
		 * Set by getRow(false), when the caller holds the same object the factory keeps writing
		 * into.
		 */
		private boolean rowShared = false;		
		private RowMetaData metaData;
		
		/**
		 * Returns the row being filled, creating it or resetting it
		 * to default values when needed.
		 * @return The current row, never null.
		 */
		protected CachedRow ensureRow(int fieldID) {
			if (cachedRow == null) {
				cachedRow = new CachedRow(metaData, fieldCount);
				cachedRow.fillCacheValues(defaultValue);
			}
			// After getRow(false) the pending row is the object already handed out, so this refill
			// to defaultValue acts on that same object before the next value is written.
			if (rowShared) {
				cachedRow.fillCacheValues(defaultValue);
				rowShared = false;
			}
			return cachedRow;
		}

		public void setNull(int fieldID) {
			CachedRow curRow = ensureRow(fieldID);
			// A null gets a fresh CellValue from createCacheValue; it bypasses the field's
			// ValueArray and does not use defaultValue.
			curRow.cacheValues[fieldID] = CellValue.createCacheValue();
		}

		public void setShort(int fieldID, short value) {
			CachedRow curRow = ensureRow(fieldID);
			// Each typed setter stores the instance the field's ValueArray returns, so equal
			// values in one field across rows share one CellValue object.
			curRow.cacheValues[fieldID] = arrays[fieldID].addShort(value);
		}

		public void setInt(int fieldID, int value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addInt(value);
		}

		public void setLong(int fieldID, long value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addLong(value);
		}

		public void setDecimal(int fieldID, java.math.BigDecimal value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addDecimal(value);
		}

		public void setFloat(int fieldID, float value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addFloat(value);
		}

		public void setDouble(int fieldID, double value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addDouble(value);
		}

		public void setBoolean(int fieldID, boolean value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addBoolean(value);
		}
		
		public void setString(int fieldID, String value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addString(value);
		}

		public void setDate(int fieldID, java.sql.Date value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addDate(value);
		}

		public void setTime(int fieldID, java.sql.Time value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] = arrays[fieldID].addTime(value);
		}

		public void setTimestamp(int fieldID, java.sql.Timestamp value) {
			CachedRow curRow = ensureRow(fieldID);
			curRow.cacheValues[fieldID] =  arrays[fieldID].lookupTimestamp(value);
		}

		/**
		 * Returns the pending row, or null if no set call happened since the last reset. With
		 * reuseRow true the factory forgets the row, so the next set call builds a new one and the
		 * factory no longer writes into the returned object; with false it keeps writing into it.
		 */
		public CachedRow getRow(boolean reuseRow) {
			CachedRow curRow = cachedRow;
			if (reuseRow) {
				reset();
			} else {
				rowShared = true;
			}
			return curRow;
		}
		
		public CachedRow getRow() {
			return getRow(true);
		}

		public void reset() {
			cachedRow = null;
			rowShared = false;
		}

		private Factory(
			RowMetaData metaData,int bufferSize, CellValue defaultValue) {
			
			this.metaData = metaData;
			// Without metadata the factory starts with one field, and createFactory picks
			// ExpandableFactory whenever metaData is null.
			this.fieldCount = metaData == null ? 1 : metaData.getFieldCount();
			this.bufferSize = bufferSize;
			this.arrays = new ValueArray[fieldCount];
			
			for (int i = 0; i < arrays.length; i++) {
				arrays[i] = new ValueArray(this.bufferSize);
			}
			
			this.defaultValue = defaultValue;

		}

	}
	
	/**
	 * Lets set calls name any non-negative field: a fieldID past the end grows both the row and
	 * the arrays to fieldID + 1 slots.
	 */
	public static class ExpandableFactory
			extends Factory {
		
		private void expandArrays(int newFieldCount) {
			ValueArray[] newArrays = new ValueArray[newFieldCount];
			
			for (int i = 0; i < newArrays.length; i++) {
				// Existing arrays keep their cached values; only the new fields get an empty
				// ValueArray.
				if (i < arrays.length) {
					newArrays[i] = arrays[i];
				} else {
					newArrays[i] = new ValueArray(this.bufferSize);
				}
			}
			arrays = newArrays;
		}
		
		protected CachedRow ensureRow(int fieldID) {
			CachedRow curRow = super.ensureRow(fieldID);
			// super.ensureRow runs first, so a new row is built at the old size and then resized.
			// Example: with fieldCount 1, setInt(3, v) makes fieldCount 4. Slots 1 to 3 of the row
			// take defaultValue, and three new ValueArrays exist before the setter indexes
			// arrays[3].
			if (fieldID >= fieldCount) {
				fieldCount = fieldID + 1;
				curRow.resizeCache(fieldCount, defaultValue);
				expandArrays(fieldCount);
			}
			return curRow;
		}

		private ExpandableFactory(
				RowMetaData metaData, 
				int bufferSize, 
				CellValue defaultValue) {
			super(metaData, bufferSize, defaultValue);
		}
		
	}
	
	public static Factory createFactory(
			RowMetaData metaData, 
			CellValue defaultValue, 
			boolean dynamicExpand) {
		
		if (metaData == null || dynamicExpand) {
			// Each factory built here caches up to 50 distinct values per field before it evicts.
			return new ExpandableFactory(metaData, 50, defaultValue);
		} else {
			return new Factory(metaData, 50, defaultValue);
		}
		
	}
	
	public static Factory createFactory(RowMetaData metaData) {
		return createFactory(metaData, CellValue.createCacheValue(), false);
	}
	

	/**
	 * Per-field value cache: an ItemList of Value entries, searched through the shared probe and
	 * bounded by maxSize with least-recently-stamped eviction.
	 */
	private static class ValueArray extends ItemList {

		private ValueArray(int initialLimit) {
			super(Value.class);
			this.initialLimit = initialLimit;
			this.maxSize = initialLimit;
		}		
		
		private Value valueAt(int index) {
			return (Value)getObjectFast(index);
		}		

		/**
		 * On a hit the stored entry gets a new stamp and the limit returns to initialLimit. On a
		 * miss a clone of the probe's value is added, evicting the entry with the smallest stamp
		 * when the list is full. The clone is needed because compare is the probe's own value,
		 * which the next add call resets in place.
		 */
		private CellValue insertOrReuse(CellValue compare) {
			probe.setCompare(compare);
			int index = findItem(probe);
			final Value item;
			if (index < 0) {
				missCount++;
				if (maxSize > 0 && getSize() >= maxSize) {
					int useIndex = 0;
					// Finds the oldest stamp: it starts from entry 0 and walks from the end down
					// to 1, keeping the smallest stamp seen. Example: stamps 5, 2, 9 pick index 1.
					int maxStamp = valueAt(0).getAccessOrder();
					for (int i = getSize()-1; i >= 1; i--) {
						Value curValue = valueAt(i);
						int curStamp = curValue.getAccessOrder();
						if (curStamp < maxStamp) {
							useIndex = i;
							maxStamp = curStamp;
						}
					}
					item = valueAt(useIndex);
					// The evicted Value object is reused for the new entry, so a full list
					// allocates only the cloned CellValue.
					delete(useIndex, 1);
					item.setCompare((CellValue)compare.clone(null));
					item.setAccessOrder(nextStamp++);
				} else {
					item = new Value((CellValue)compare.clone(null),nextStamp++);
				}
				addItem(item);
				
				// after more consecutive misses than the limit,
				// shrink the cache to a single entry
				
				if (maxSize > 1 && missCount > maxSize) {
					maxSize = 1;
					setSize(1,true);
				}
			} else {
				item = valueAt(index);
				item.setAccessOrder(nextStamp++);
				missCount = 0;
				maxSize = initialLimit;
			}		
			return item.compare();
		}	
		

		private CellValue addByte(byte v) {
			// Each add method writes the value into the probe's CellValue through resetCacheValue
			// and then looks it up, so the probe is state shared by every lookup on this
			// ValueArray.
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addShort(short v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addInt(int v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addLong(long v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addDecimal(java.math.BigDecimal v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addFloat(float v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addDouble(double v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addBoolean(boolean v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addString(String v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addDate(java.sql.Date v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue addTime(java.sql.Time v) {
			return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private CellValue lookupTimestamp(java.sql.Timestamp v) {
		    return insertOrReuse(CellValue.resetCacheValue(probe.compare(),v));
		}

		private final Value probe = new Value(null, 0);

		private int maxSize;
		private final int initialLimit;
		/**
		 * Stamps rise by one per hit or insert, starting at Integer.MIN_VALUE, which gives the
		 * full int range before the counter wraps.
		 */
		private int nextStamp = Integer.MIN_VALUE;
		/**
		 * Misses since the last hit; each hit sets it back to 0.
		 */
		private int missCount = 0;

		public ContextInstance newInstance(CopyContext cc) {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Cache entry: the stored CellValue plus the stamp of its last hit or insert. Entries are
	 * ordered by CellValue.compare on their stored values.
	 */
	private static class Value extends ApiBase {
		private CellValue compare; // used for comparison
		private int accessOrder; // last access order

		private Value(CellValue compare, int accessOrderID) {
			this.compare = compare;
			this.accessOrder = accessOrderID;
		}

		private void setCompare(CellValue compare) {
			this.compare = compare;
		}

		private CellValue compare() {
			return compare;
		}

		public int compare(CopyTarget t, AutoFiller af) {
			return compare.compare(((Value)t).compare());
		}

		private int getAccessOrder() {
			return accessOrder;
		}

		private void setAccessOrder(int order) {
			this.accessOrder = order;
		}

		public void copy(CopyTarget t, CopyContext cc) {
			super.copy(t, cc);
		}
		
	}

	protected CachedRow(CachedRow t, CopyContext cc) {
		super(t, cc);
		this.metaData = 
				(RowMetaData) CopyUtil.getDstCopy(t.metaData, cc);
	}

	private CachedRow(RowMetaData metaData, int fieldCount) {
		this.cacheValues = new CellValue[fieldCount];
		this.metaData = metaData;
	}

	public ContextInstance sharedNewInstance(CopyContext cc) {
		return new CachedRow(this,cc);
	}

	public void sharedCopy(CopyTarget t,CopyContext cc) {
		CachedRow target = (CachedRow)t;		
		this.cacheValues = (CellValue[])CopyUtil.clone(target.cacheValues,cc);
		super.sharedCopy(t,cc);
	}

	private void fillCacheValues(CellValue defaultValue) {
		for (int i = 0; i < cacheValues.length; i++) {
			cacheValues[i] = defaultValue;
		}
	}

	public final CellValue getCacheValue(int fieldID) {
		// Field IDs at or past the row width fail with AssertionError; negative IDs fail on the
		// array access instead.
		if (fieldID >= cacheValues.length) {
			throw new AssertionError();
		}
		return cacheValues[fieldID];
	}

	public final CellValue getFieldValue(int fieldID) {
		return getCacheValue(fieldID);
	}

	public RowMetaData getMetaData() {
		return this.metaData;
	}

	public Row getRow() {
		return this;
	}
	
	/**
	 * Keeps the first min(old, new) cells and fills any added slots with defaultValue.
	 */
	private void resizeCache(int newFieldCount,CellValue defaultValue) {

		CellValue[] newCacheValues = new CellValue[newFieldCount];

		for (int i = 0; i < newCacheValues.length; i++) {
			if (i < cacheValues.length) {
				newCacheValues[i] = cacheValues[i];
			} else {
				newCacheValues[i] = defaultValue;
			}
		}

		cacheValues = newCacheValues;

	}

	private CellValue[] cacheValues;
	private final RowMetaData metaData;

}
