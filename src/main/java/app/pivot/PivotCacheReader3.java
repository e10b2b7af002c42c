package app.pivot;

import app.sheet.CalcReader;
import app.sheet.CellFormatRecord;
import app.sheet.CellRange2;
import app.sheet.DataInputRecord;
import app.sheet.DefinedName;
import app.sheet.DrawingContext;
import app.sheet.FormulaException;
import app.sheet.FormulaRef;
import app.sheet.Workbook;

import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.LocaleFormatSpec;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;

import app.drawing.BorderSet;
import app.drawing.ColorValue;

import app.io.ByteArrayStream;
import app.io.OleStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.IntFunction;

/**
 * Reads the pivot caches and pivot views of a binary (BIFF8) book, as PivotCacheWriter3 writes
 * them. The globals give each cache its stream (SXSTREAMID), source kind (SXVS) and source range
 * or name (DCONREF, DCONNAME); the cache's stream of the _SX_DB_CUR storage gives its fields, their
 * items and its records. A sheet gives each view as SXVIEW followed by its fields (SXVD, SXVI,
 * SXVDEX), the fields of its areas (SXIVD, SXPI, SXDI), its lines (SXLI), its options (SXEX,
 * SXVIEWEX9) and its format rules (SXFORMAT, SXRULE, SXFILT, SXITM, SXDXF).
 */
public class PivotCacheReader3 {

	// globals
	private static final int SXSTREAMID = 0x00D5;
	private static final int SXVS = 0x00E3;
	private static final int DCONREF = 0x0051;
	private static final int DCONNAME = 0x0052;

	// cache streams
	private static final int SXDB = 0x00C6;
	private static final int SXFDB = 0x00C7;
	private static final int SXDBB = 0x00C8;
	private static final int SXNUM = 0x00C9;
	private static final int SXBOOL = 0x00CA;
	private static final int SXERR = 0x00CB;
	private static final int SXINT = 0x00CC;
	private static final int SXSTRING = 0x00CD;
	private static final int SXDTR = 0x00CE;
	private static final int SXNIL = 0x00CF;
	private static final int SXRANGE = 0x00D8;
	private static final int SXNAME = 0x00F6;
	private static final int SXFMLA = 0x00F9;
	private static final int SXDBEX = 0x0122;
	private static final int EOF = 0x000A;

	// sheets
	private static final int SXVIEW = 0x00B0;
	private static final int SXVD = 0x00B1;
	private static final int SXVI = 0x00B2;
	private static final int SXIVD = 0x00B4;
	private static final int SXLI = 0x00B5;
	private static final int SXPI = 0x00B6;
	private static final int SXDI = 0x00C5;
	private static final int SXVDEX = 0x0100;
	private static final int SXRULE = 0x00F0;
	private static final int SXEX = 0x00F1;
	private static final int SXFILT = 0x00F2;
	private static final int SXDXF = 0x00F4;
	private static final int SXITM = 0x00F5;
	private static final int SXFORMAT = 0x00FB;
	private static final int QSISXTAG = 0x0802;
	private static final int SXVIEWEX9 = 0x0810;
	private static final int SXADDL = 0x0864;
	private static final int CONTINUE = 0x003C;

	// SXFDB flags
	private static final int ALL_ATOMS = 0x0001;
	private static final int HAS_PARENT = 0x0008;
	private static final int NUM_MIN_MAX_VALID = 0x0100;
	private static final int SHORT_ITEMS = 0x0200;
	private static final int CALC_FIELD = 0x8000;

	private final Workbook book;
	private final IntFunction<ValueFormat> formats;

	// The sources the globals give, one per cache stream, and the caches read from them, null
	// where a cache could not be read; a view names its cache by this position.
	private final ArrayList sources = new ArrayList();
	private final ArrayList caches = new ArrayList();

	// The view being read and the state its records carry from one to the next.
	private PivotRangeImpl view;
	private int fieldCount;
	private int rowFieldCount;
	private int columnFieldCount;
	private int rowLineCount;
	private int axisRecords;
	private int lineRecords;
	private PivotField field;
	private int fieldAxis;
	private int fieldItems;
	private PivotArea area;
	private PivotReference reference;

	/**
	 * formats gives the book's number format of a format index of the file.
	 */
	public PivotCacheReader3(final Workbook book, final IntFunction<ValueFormat> formats) {
		this.book = book;
		this.formats = formats;
	}

	/**
	 * True for the records of the globals that give the pivot caches and their sources.
	 */
	public static boolean isCacheSourceRecord(final int id) {
		return id == SXSTREAMID || id == SXVS || id == DCONREF || id == DCONNAME;
	}

	// *********************************************************************************************
	// Globals

	/**
	 * Reads a record of the globals for which isCacheSourceRecord holds. A source record without
	 * an SXSTREAMID before it belongs to no cache and is skipped.
	 */
	public void readSourceRecord(final int id, final DataInputRecord in) throws CorruptDataException {
		if (id == SXSTREAMID) {
			final CacheSource source = new CacheSource();
			source.stream = in.getShort() & 0xffff;
			sources.add(source);
			return;
		}
		if (sources.isEmpty())
			return;
		final CacheSource source = (CacheSource) sources.get(sources.size() - 1);
		switch (id) {
			case SXVS:
				source.type = in.getShort() & 0xffff;
				break;
			case DCONREF: {
				final int r1 = in.getShort() & 0xffff;
				final int r2 = in.getShort() & 0xffff;
				final int c1 = in.getByte() & 0xff;
				final int c2 = in.getByte() & 0xff;
				final int cch = in.getShort() & 0xffff;
				source.range = new CellRange2(r1, c1, r2, c2);
				source.sheet = cch > 0 ? sheetOfPath(in.readStringBody(cch).toString()) : null;
				break;
			}
			case DCONNAME: {
				source.name = in.readString(true).toString();
				final int cch = in.bytesLeft() >= 2 ? in.getShort() & 0xffff : 0;
				source.sheet = cch > 0 ? sheetOfPath(in.readStringBody(cch).toString()) : null;
				break;
			}
		}
	}

	/**
	 * The sheet a virtual path names: a sheet of this book is the character 2 followed by its
	 * name; a bare name is taken as it is.
	 */
	private static String sheetOfPath(final String path) {
		if (path.length() > 0 && path.charAt(0) == '\u0002')
			return path.substring(1);
		return path;
	}

	/**
	 * Reads the cache of each SXSTREAMID of the globals from its stream of the _SX_DB_CUR storage
	 * of root. A cache whose source or stream cannot be read is removed from the book again, and
	 * the views on it are not read.
	 */
	public void readCaches(final OleStorage root) throws XmlParseException, IOException {
		if (sources.isEmpty())
			return;
		OleStorage storage;
		try {
			storage = root.openStorage("_SX_DB_CUR", 16);
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			for (int i = 0; i < sources.size(); i++) {
				final CacheSource source = (CacheSource) sources.get(i);
				byte[] data;
				try {
					final ByteArrayStream stream = storage.openStream(String.format("%04X", source.stream), 16);
					data = stream.toByteArray();
					stream.release();
				} catch (FileNotFoundException e) {
					data = null;
				}
				PivotCache cache = book.makePivotCache();
				if (data == null || !readCache(cache, source, new DataInputRecord(data, data.length))) {
					book.removePivotCache(cache);
					cache = null;
				}
				caches.add(cache);
			}
		} finally {
			storage.release();
		}
	}

	/**
	 * Fills cache from its source and its stream: SXDB and SXDBEX, each field as SXFDB and
	 * SXFDBTYPE followed by its items (a range group by SXRANGE, its range and its group items; a
	 * calculated field by its formula as SXFMLA, then as many SXNAME as the SXFMLA counts, each the
	 * index of a field it names), then the records as SXDBB (an item index for every source field
	 * that lists all its items, in one byte or two) each followed by the values of the source
	 * fields that list none. Returns false when the source cannot be set.
	 */
	private boolean readCache(final PivotCache cache, final CacheSource source, final DataInputRecord in)
			throws XmlParseException, IOException {
		int records = 0;
		final ArrayList fieldFlags = new ArrayList();
		final ArrayList fieldItemCounts = new ArrayList();
		PivotField2 field = null;
		boolean calculatedSeen = false;
		boolean inRecords = false;
		int readRecords = 0;
		// the fields whose values follow the current SXDBB, and the next of them
		final ArrayList inlineFields = new ArrayList();
		int nextInline = 0;
		// the formula of the calculated field being read, its names and the count still to come
		FormulaRef formula = null;
		final ArrayList names = new ArrayList();
		int namesLeft = 0;
		// the parent and the base of the field being read, for its group
		int parent = -1;
		int base = -1;

		reading:
		for (;;) {
			final int id = in.readRecord();
			switch (id) {
				case -1:
				case EOF:
					break reading;
				case SXDB: {
					records = in.getInt();
					in.getShort();
					final int flags = in.getShort() & 0xffff;
					in.skip(10);
					final String user = in.readString(true).toString();
					cache.setSaveData((flags & 0x0001) != 0);
					cache.setEnableRefresh((flags & 0x0020) != 0);
					cache.setRefreshedBy(user);
					cache.setRecordCount(records);
					break;
				}
				case SXDBEX:
					cache.setRefreshedDate(in.getDouble());
					break;
				case SXFDB: {
					if (inRecords)
						throw new CorruptDataException();
					finishField(field, fieldFlags, fieldItemCounts);
					final int flags = in.getShort() & 0xffff;
					final int parentIndex = in.getShort();
					parent = (flags & HAS_PARENT) != 0 ? parentIndex : -1;
					base = in.getShort();
					in.skip(6);
					final int items = in.getShort() & 0xffff;
					final String name = in.readString(true).toString();
					final boolean calculated = (flags & CALC_FIELD) != 0;
					// the source fields come first; they are counted until the first other one, a
					// calculated field or one grouping another field
					if (calculated || base != fieldFlags.size())
						calculatedSeen = true;
					else if (!calculatedSeen)
						cache.setFindCount(fieldFlags.size() + 1);
					field = cache.makeField(name, calculated);
					fieldFlags.add(Integer.valueOf(flags));
					fieldItemCounts.add(Integer.valueOf(items));
					break;
				}
				case SXDBB: {
					if (!inRecords) {
						finishField(field, fieldFlags, fieldItemCounts);
						field = null;
						inRecords = true;
						for (int f = 0; f < cache.getFieldCount(); f++)
							cache.getField(f).setPreAllocCount(records);
					}
					if (nextInline < inlineFields.size())
						throw new CorruptDataException();
					inlineFields.clear();
					nextInline = 0;
					for (int f = 0; f < cache.getFieldCount(); f++) {
						final int flags = ((Integer) fieldFlags.get(f)).intValue();
						final PivotField2 recordField = cache.getField(f);
						if ((flags & CALC_FIELD) != 0 || f >= cache.getFindCount())
							continue;
						if ((flags & ALL_ATOMS) == 0) {
							inlineFields.add(recordField);
							continue;
						}
						final int index = (flags & SHORT_ITEMS) != 0 ? in.getShort() & 0xffff : in.getByte() & 0xff;
						if (index >= recordField.getItemCountInternal())
							throw new CorruptDataException();
						recordField.addItemAt(index);
					}
					readRecords++;
					break;
				}
				case SXRANGE: {
					// the range group of the field, once its items are read: its automatic start
					// and end and its unit, then its start, end and step as SXNUM; its group items
					// follow
					finishField(field, fieldFlags, fieldItemCounts);
					final int range = in.getShort();
					field.setRangeGroup(true);
					field.makeGroup(parent, base);
					final RangeGroup group = (RangeGroup) field.getDataObject();
					group.setUseDefaultInitialValue((range & 0x0001) != 0);
					group.setUseDefaultFinalValue((range & 0x0002) != 0);
					if (group instanceof DateGroup)
						((DateGroup) group).setGroupBy(range >> 2 & 0x0007);
					in.readRecord();
					group.setInitialValue(in.getDouble());
					in.readRecord();
					group.setFinalValue(in.getDouble());
					in.readRecord();
					group.setIncrement(in.getDouble());
					break;
				}
				case SXFMLA: {
					final byte[] body = in.getRemaining();
					final CalcReader reader = book.getCalcEngine().getReader(book, (short) 5, false);
					formula = reader.readFormula(body, 2, (body[0] & 0xff) | (body[1] & 0xff) << 8, body.length - 2, null, 0, 0, 0);
					final int end = reader.getEndPos();
					namesLeft = (body[end] & 0xff) | (body[end + 1] & 0xff) << 8;
					names.clear();
					if (namesLeft == 0)
						setFormula(field, formula, names);
					break;
				}
				case SXNAME: {
					in.getShort();
					final GroupItem name = new GroupItem();
					name.setIndex(in.getShort());
					names.add(name);
					if (--namesLeft == 0)
						setFormula(field, formula, names);
					break;
				}
				case SXNUM:
				case SXBOOL:
				case SXERR:
				case SXINT:
				case SXSTRING:
				case SXDTR:
				case SXNIL:
					if (inRecords) {
						if (nextInline >= inlineFields.size())
							throw new CorruptDataException();
						readRecordValue((PivotField2) inlineFields.get(nextInline++), id, in);
					} else if (field != null)
						readItem(field, id, in);
					break;
				default:
					break;
			}
		}
		if (!inRecords)
			finishField(field, fieldFlags, fieldItemCounts);
		if (nextInline < inlineFields.size())
			throw new CorruptDataException();

		if (!readSource(cache, source))
			return false;

		// a cache saved without its records keeps the count SXDB gives
		if (inRecords) {
			cache.setRecordCount(readRecords);
			for (int f = 0; f < cache.getFieldCount(); f++)
				cache.getField(f).finishDataRead();
		}
		cache.unlinkFields();
		return true;
	}

	// A calculated field takes its formula once the names it uses are read.
	private static void setFormula(final PivotField2 field, final FormulaRef formula, final ArrayList names)
			throws CorruptDataException {
		if (field == null || !field.isCalculatedField())
			return;
		try {
			field.setFormula((app.biff.Formula) formula, names);
		} catch (FormulaException e) {
			throw new CorruptDataException(e);
		}
	}

	/**
	 * The source of a cache: a range of a sheet of the book, or a defined name. External data
	 * gets a placeholder range on the first sheet, as the .xlsx reader gives it.
	 */
	private boolean readSource(final PivotCache cache, final CacheSource source) throws XmlParseException {
		cache.setConnectionID(null);
		if (source.name != null) {
			final DefinedName name = book.findDefinedName(source.name);
			if (name == null) {
				cache.setSheetSource(source.sheet != null ? source.sheet : book.getSheet(0).getName(), new CellRange2(0, 0, 1, 1));
				cache.setUnparsedName(source.name);
				return true;
			}
			final String formula = name.getFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo());
			if (formula == null)
				return false;
			// a plain "Sheet!Area" also gives the sheet and area
			final int bang = formula.indexOf('!');
			if (bang != -1 && formula.indexOf('(') == -1)
				cache.setSheetSource(formula.substring(0, bang), new CellRefParser().getArea(formula.substring(bang + 1)));
			cache.setSheetSource(name);
			return true;
		}
		if (source.range != null && source.sheet != null) {
			if (book.findSheet(source.sheet) == null)
				return false;
			try {
				cache.setSheetSource(source.sheet, source.range);
			} catch (XmlParseException e) {
				throw new CorruptDataException();
			}
			return true;
		}
		if (source.type == SourceKinds.EType.eSXExternalData.getValue()) {
			cache.setSheetSource(book.getSheet(0).getName(), new CellRange2(0, 1, 0, 1));
			return true;
		}
		return false;
	}

	/**
	 * Ends the items of field: their count must be the one its SXFDB gives; the kinds of value it
	 * holds are worked out from them, and its lowest and highest number when the file keeps them.
	 */
	private void finishField(final PivotField2 field, final ArrayList fieldFlags, final ArrayList fieldItemCounts)
			throws CorruptDataException {
		if (field == null)
			return;
		final int last = fieldFlags.size() - 1;
		final int flags = ((Integer) fieldFlags.get(last)).intValue();
		final int items = ((Integer) fieldItemCounts.get(last)).intValue();
		final int count = field.getItemCountInternal();
		if (count != items)
			throw new CorruptDataException();
		if (count > 0) {
			field.finishItems();
			field.checkItems();
		}
		if ((flags & NUM_MIN_MAX_VALID) != 0) {
			double min = Double.NaN;
			double max = Double.NaN;
			for (int i = 0; i < count; i++) {
				final Item item = field.itemAt(i);
				if (!(item instanceof NumberItem) && !(item instanceof DateItem))
					continue;
				final double d = item.computeNumber();
				if (Double.isNaN(min) || d < min)
					min = d;
				if (Double.isNaN(max) || d > max)
					max = d;
			}
			if (!Double.isNaN(min)) {
				field.setMinValue(min);
				field.setMaxValue(max);
			}
		}
	}

	// An item of a field: SXNUM, SXINT, SXBOOL, SXERR, SXSTRING, SXDTR or SXNIL.
	private void readItem(final PivotField2 field, final int id, final DataInputRecord in) throws CorruptDataException {
		switch (id) {
			case SXNUM:
				field.makeNumber(in.getDouble());
				break;
			case SXINT:
				field.makeNumber(in.getShort());
				break;
			case SXBOOL:
				field.makeBoolean(in.getShort() != 0);
				break;
			case SXERR:
				field.makeError(in.getShort());
				break;
			case SXSTRING:
				field.makeString(in.readString(true).toString());
				break;
			case SXDTR: {
				final Calendar date = Calendar.getInstance();
				date.clear();
				final int year = in.getShort();
				final int month = in.getShort();
				final int day = in.getByte();
				final int hour = in.getByte();
				final int minute = in.getByte();
				final int second = in.getByte();
				date.set(year, month - 1, day, hour, minute, second);
				field.makeDate(date);
				break;
			}
			default:
				field.makeBlank();
				break;
		}
	}

	// The value of a record for a field that lists none of its items.
	private void readRecordValue(final PivotField2 field, final int id, final DataInputRecord in) throws CorruptDataException {
		switch (id) {
			case SXNUM:
				field.addNumberItem(in.getDouble(), true);
				break;
			case SXINT:
				field.addNumberItem(in.getShort(), true);
				break;
			case SXBOOL:
				field.addBooleanItem(in.getShort() != 0, true);
				break;
			case SXERR:
				field.addErrorItem(in.getShort(), false, true);
				break;
			case SXSTRING:
				field.putString(in.readString(true), true);
				break;
			case SXDTR: {
				final int year = in.getShort();
				final int month = in.getShort();
				final int day = in.getByte();
				final int hour = in.getByte();
				final int minute = in.getByte();
				final int second = in.getByte();
				field.addDateItem(year, month, day, hour, minute, second, true);
				break;
			}
			default:
				field.addBlankItem(true);
				break;
		}
	}

	// *********************************************************************************************
	// Views

	/**
	 * Reads a record of a sheet when it belongs to a pivot view and returns true; returns false
	 * for any other record. The end of the sheet (EOF, or -1 at the end of the stream) finishes the
	 * view read last and returns false, so the sheet's reader ends the sheet as well.
	 */
	public boolean readViewRecord(final int id, final DataInputRecord in, final DrawingContext sheet)
			throws XmlParseException, IOException {
		switch (id) {
			case -1:
			case EOF:
				finishView();
				return false;
			case SXVIEW:
				finishView();
				startView(in, sheet);
				return true;
			case SXVD:
			case SXVI:
			case SXVDEX:
			case SXIVD:
			case SXPI:
			case SXDI:
			case SXLI:
			case SXEX:
			case SXFORMAT:
			case SXRULE:
			case SXFILT:
			case SXITM:
			case SXDXF:
			case QSISXTAG:
			case SXVIEWEX9:
			case SXADDL:
				// the records of a view that could not be read are skipped
				if (view != null)
					readViewPart(id, in);
				return true;
			default:
				return false;
		}
	}

	private void readViewPart(final int id, final DataInputRecord in) throws XmlParseException, IOException {
		switch (id) {
			case SXVD:
				readField(in);
				break;
			case SXVI:
				readFieldItem(in);
				break;
			case SXVDEX:
				readFieldOptions(in);
				break;
			case SXIVD:
				readAxisFields(in);
				break;
			case SXPI:
				readPageFields(in);
				break;
			case SXDI:
				readDataField(in);
				break;
			case SXLI:
				readLines(in);
				break;
			case SXEX:
				readViewOptions(in);
				break;
			case SXFORMAT:
				area = view.makePivotArea();
				reference = null;
				break;
			case SXRULE:
				readRule(in);
				break;
			case SXFILT:
				readRuleFilter(in);
				break;
			case SXITM:
				while (in.bytesLeft() >= 2 && reference != null)
					reference.setCacheIndex(in.getShort());
				break;
			case SXDXF:
				if (area != null)
					view.createFormatRule(readDifferentialFormat(in), area);
				area = null;
				reference = null;
				break;
			case SXVIEWEX9:
				readBookOptions(in);
				break;
			default:
				// QSISXTAG and SXADDL repeat the name and flags SXVIEW gives
				break;
		}
	}

	/**
	 * SXVIEW: the location, the cache, where the data field stands, the counts of the fields of
	 * each area, the grand totals and apply flags, the name. A view whose cache was not read is
	 * left out.
	 */
	private void startView(final DataInputRecord in, final DrawingContext sheet) throws XmlParseException {
		final int r1 = in.getShort() & 0xffff;
		final int r2 = in.getShort() & 0xffff;
		final int c1 = in.getShort() & 0xffff;
		final int c2 = in.getShort() & 0xffff;
		final int headerRow = in.getShort() & 0xffff;
		final int dataRow = in.getShort() & 0xffff;
		final int dataCol = in.getShort() & 0xffff;
		final int cacheIndex = in.getShort() & 0xffff;
		in.getShort();
		final int dataAxis = in.getShort() & 0xffff;
		final int dataPosition = in.getShort();
		fieldCount = in.getShort() & 0xffff;
		rowFieldCount = in.getShort() & 0xffff;
		columnFieldCount = in.getShort() & 0xffff;
		in.getShort();
		in.getShort();
		rowLineCount = in.getShort() & 0xffff;
		in.getShort();
		final int flags = in.getShort() & 0xffff;
		in.getShort();
		final int cchName = in.getShort() & 0xffff;
		final int cchData = in.getShort() & 0xffff;
		final String name = in.readStringBody(cchName).toString();
		// the name of the first data field, which SXDI gives again
		in.readStringBody(cchData);

		axisRecords = 0;
		lineRecords = 0;
		field = null;
		area = null;
		reference = null;
		final PivotCache cache = cacheIndex < caches.size() ? (PivotCache) caches.get(cacheIndex) : null;
		if (cache == null)
			return;

		view = sheet.makePivotRange();
		applyDefaults(view);
		view.setName(name);
		view.setCache(cache);
		view.setLocation(new CellRange2(r1, c1, r2, c2));
		view.setHeaderRow(headerRow);
		view.setDataRow(dataRow);
		view.setDataCol(dataCol);
		view.setIsDataOnRows(dataAxis == 1);
		view.setDataPosition(dataPosition);

		view.setHasRowGrandTotal((flags & 0x0001) != 0);
		view.setHasColumnGrandTotal((flags & 0x0002) != 0);
		view.setAutoFormatOn((flags & 0x0008) != 0);
		view.setAxisFlag((flags & 0x0010) != 0);
		view.setBasicLocaleFlag((flags & 0x0020) != 0);
		view.setBookFlag((flags & 0x0040) != 0);
		view.setBoundsFlag((flags & 0x0080) != 0);
		view.setCacheFlag((flags & 0x0100) != 0);
		view.setCacheIndexFlag((flags & 0x0200) != 0);
	}

	// The settings the binary records do not keep, as the .xlsx reader takes them by default.
	private static void applyDefaults(final PivotRangeImpl view) {
		view.setUseErrorCaption(false);
		view.setUseMissingCaption(true);
		view.setShowItems(true);
		view.setShowMemberPropertyTips(true);
		view.setShowDataTips(true);
		view.setEnableWizard(true);
		view.setPageOverThenDown(false);
		view.setSubtotalHiddenItems(false);
		view.setWantMergedItems(false);
		view.setWantCompact(true);
		view.setWantOutlineData(false);
		view.setWantCompactData(true);
		view.setIsPublished(false);
		view.setWantInGridDropZones(false);
		view.setAllowMultipleFieldFilters(true);
		view.setIsFieldListSortAscending(false);
	}

	/**
	 * Ends the view read last: it takes the indexes of its fields and is laid over its cells as the
	 * file gives them. A view whose fields do not match SXVIEW is dropped.
	 */
	private void finishView() throws XmlParseException {
		final PivotRangeImpl done = view;
		view = null;
		field = null;
		area = null;
		reference = null;
		if (done == null)
			return;
		if (done.getItemZoneCount() != fieldCount) {
			done.getSheet().removePivotRange(done);
			throw new CorruptDataException();
		}
		done.finishRead();
	}

	/**
	 * SXVD: a field of the view, for the next field of the cache: its axis, its subtotals, the
	 * count of its SXVI items, its name.
	 */
	private void readField(final DataInputRecord in) throws XmlParseException {
		checkItemCount();
		final int axis = in.getShort() & 0xffff;
		in.getShort();
		final int subtotals = in.getShort() & 0xffff;
		fieldItems = in.getShort() & 0xffff;
		final int cchName = in.getShort() & 0xffff;
		final BiffString name = cchName != 0xffff ? in.readStringBody(cchName) : null;

		if (view.getItemZoneCount() >= view.getCache().getFieldCount())
			throw new CorruptDataException();
		field = view.makeField();
		fieldAxis = axis;
		field.setWantCompact(true);
		if (name != null)
			field.setName(name);
		field.setAxis(axisOf(axis));
		field.setIsInDataArea((axis & 0x0008) != 0);

		// 1 is the automatic subtotal; the others are a bit each, from sum (0x0002) to varp
		field.setWantDefaultSubtotal((subtotals & 0x0001) != 0);
		for (int i = 0; i < PivotCacheWriter3.convertFieldSubtotalIndexToBit.length; i++)
			if ((subtotals & PivotCacheWriter3.convertFieldSubtotalIndexToBit[i]) != 0)
				setSubtotal(field, i);
	}

	// The first axis of a set of axis bits: 1 rows, 2 columns, 4 pages, 8 values, else 0.
	private static short axisOf(final int flags) {
		if ((flags & 0x0001) != 0)
			return 1;
		if ((flags & 0x0002) != 0)
			return 2;
		if ((flags & 0x0004) != 0)
			return 4;
		if ((flags & 0x0008) != 0)
			return 8;
		return 0;
	}

	// Switches on the custom subtotal i (0 sum .. 10 varp) of field.
	private static void setSubtotal(final PivotField field, final int i) {
		switch (i) {
			case 0: field.setWantSumSubtotal(true); break;
			case 1: field.setWantCountASubtotal(true); break;
			case 2: field.setWantAverageSubtotal(true); break;
			case 3: field.setWantMaxSubtotal(true); break;
			case 4: field.setWantMinSubtotal(true); break;
			case 5: field.setWantProductSubtotal(true); break;
			case 6: field.setWantCountSubtotal(true); break;
			case 7: field.setWantStdDevSubtotal(true); break;
			case 8: field.setWantStdDevPSubtotal(true); break;
			case 9: field.setWantVarSubtotal(true); break;
			default: field.setWantVarPSubtotal(true); break;
		}
	}

	// The field read last must have as many items as its SXVD said.
	private void checkItemCount() throws CorruptDataException {
		if (field != null && field.getItemTotal() != fieldItems)
			throw new CorruptDataException();
	}

	/**
	 * SXVI: an item of the field read last: its type (0 an item of the cache, 1 the automatic
	 * subtotal, 2.. a custom subtotal), its states, the cache item it shows, its caption.
	 */
	private void readFieldItem(final DataInputRecord in) throws XmlParseException {
		final int type = in.getShort();
		final int flags = in.getShort() & 0xffff;
		final int cacheItem = in.getShort();
		final int cchName = in.getShort() & 0xffff;
		final BiffString name = cchName != 0xffff ? in.readStringBody(cchName) : null;
		if (field == null)
			throw new CorruptDataException();
		if (cacheItem >= field.getSourceField().getBaseItemCount())
			throw new CorruptDataException();

		final PivotItem item = field.makeItem(type, cacheItem);
		item.setName(name);
		item.setIsHidden((flags & 0x0001) != 0);
		item.setIsShowingDetail((flags & 0x0002) == 0);
		item.setIsCalculated((flags & 0x0008) != 0);
	}

	/**
	 * SXVDEX: the options of the field read last: which areas it may go to, how it sorts and
	 * shows its top items, its layout, the data fields it sorts and ranks by, its number format.
	 */
	private void readFieldOptions(final DataInputRecord in) throws XmlParseException {
		final int flags = in.getShort() & 0xffff;
		final int layout = in.getByte() & 0xff;
		final int pageLimit = in.getByte() & 0xff;
		final int sortBy = in.getShort();
		final int rankBy = in.getShort();
		in.getShort();
		final int cchFormat = in.getShort();
		in.getDouble();
		final String format = cchFormat >= 0 ? in.readStringBody(cchFormat).toString() : null;
		if (field == null)
			throw new CorruptDataException();
		checkItemCount();

		field.setWantAllItemsShown((flags & 0x0001) != 0);
		field.setAllowDragToRow((flags & 0x0002) != 0);
		field.setAllowDragToColumn((flags & 0x0004) != 0);
		field.setAllowDragToPage((flags & 0x0008) != 0);
		field.setAllowDragOff((flags & 0x0010) != 0);
		field.setAutoSort((flags & 0x0200) != 0);
		field.setSortAscending((flags & 0x0400) != 0);
		field.setAutoShowEnabled((flags & 0x0800) != 0);
		field.setTopAutoShow((flags & 0x1000) != 0);
		field.setCalculatedField((flags & 0x2000) != 0);
		// repeated labels are kept by the axis the field is on
		if ((fieldAxis & 0x0002) != 0)
			field.setRepeatColumnLabels((flags & 0x4000) != 0);
		else
			field.setRepeatRowLabels((flags & 0x4000) != 0);

		field.setWantOutline((layout & 0x20) != 0);
		field.setWantBlankRows((layout & 0x40) != 0);
		field.setWantTopSubtotals((layout & 0x80) != 0);
		field.setItemPageCount(pageLimit);
		field.setCalcSourceIndex(sortBy);
		field.setCacheSourceIndex(rankBy);
		if (format != null)
			field.setValueFormat(parseFormat(format));
	}

	// The book's number format of a format code.
	private ValueFormat parseFormat(final String code) throws XmlParseException {
		final ValueFormat vf = new ValueFormat(0, false);
		final LocaleFormatSpec lfs = book.getGroup().getBasicLocaleInfo(1073741825);
		vf.parse(book.getGroup(), new StringParser(book.getGroup(), new BiffString(code)), null, lfs);
		return book.newValueFormat(vf);
	}

	/**
	 * SXIVD: the fields of the row area, then in a second record those of the column area; an
	 * area without fields has no record. -2 stands for the data field.
	 */
	private void readAxisFields(final DataInputRecord in) throws XmlParseException {
		final boolean rows = axisRecords == 0 && rowFieldCount > 0;
		final AxisFieldList axis = rows ? view.getRowArea() : view.getColumnArea();
		final int count = rows ? rowFieldCount : columnFieldCount;
		axisRecords++;
		for (int i = 0; i < count; i++) {
			final int index = in.getShort();
			if (index != -2 && (index < 0 || index >= view.getItemZoneCount()))
				throw new CorruptDataException();
			final FieldRef ref = view.getFieldAt(index);
			if (ref == null)
				throw new CorruptDataException();
			if (ref instanceof PivotField)
				((PivotField) ref).getSourceField().setUsed(true);
			axis.add(ref);
		}
		if (!rows)
			axisRecords = 2;
	}

	/**
	 * SXPI: the page fields, each as its selected item (32765 for all), the field and its dropdown
	 * object.
	 */
	private void readPageFields(final DataInputRecord in) throws XmlParseException {
		final PageFieldList pages = view.getPageArea();
		while (in.bytesLeft() >= 6) {
			final int item = in.getShort() & 0xffff;
			final int index = in.getShort();
			in.getShort();
			if (index < 0 || index >= view.getItemZoneCount())
				throw new CorruptDataException();
			final PivotField page = view.getPivotField(index);
			pages.add(page);
			if (item != 32765 && item >= page.getItemTotal())
				throw new CorruptDataException();
			page.setLegacyItemIndex(item);
		}
	}

	/**
	 * SXDI: a data field: the field it sums up, its function, how it shows its values and
	 * against which field and item, its number format, its caption.
	 */
	private void readDataField(final DataInputRecord in) throws XmlParseException {
		final int index = in.getShort();
		final int function = in.getShort();
		final int showDataAs = in.getShort();
		final int baseField = in.getShort();
		final int baseItem = in.getShort() & 0xffff;
		final int format = in.getShort() & 0xffff;
		final int cchName = in.getShort() & 0xffff;
		final BiffString name = cchName != 0xffff ? in.readStringBody(cchName) : null;
		if (index < 0 || index >= view.getItemZoneCount())
			throw new CorruptDataException();

		final PivotSummaryItem summary = view.getDataArea().addSummary(view.getFieldAt(index));
		summary.getPivotField().getSourceField().setUsed(true);
		summary.setSubtotal(function);
		if (showDataAs != 0) {
			summary.setShowDataAs(showDataAs);
			if (baseField >= 0 && baseField < view.getItemZoneCount())
				summary.setBaseField(baseField);
			// 0x7FFB is the previous item, 0x7FFC the next one
			summary.setBaseItem(baseItem == 0x7ffb ? -1 : baseItem == 0x7ffc ? -2 : baseItem);
		}
		if (format > 0)
			summary.setFormatString(formats.apply(format));
		if (name != null)
			summary.setName(name);
	}

	/**
	 * SXLI: the lines of the row area, then in a second record those of the column area. A line
	 * is the count of leading positions it shares with the line before, its type, isxviMac, its
	 * flags (the data field it shows in bits 1 to 8), then item indexes; 0x7FFF repeats the line
	 * before, and an index equal to the field's item count marks a position without an item.
	 * PivotCacheWriter3 writes isxviMac as the count of the line's positions, each with its index;
	 * other writers give an index for every field of the area, isxviMac being the last one used.
	 * The record tells which: only one of them takes up its length.
	 */
	private void readLines(final DataInputRecord in) throws XmlParseException {
		final boolean rows = lineRecords == 0 && rowLineCount != 0;
		final AxisFieldList axis = rows ? view.getRowArea() : view.getColumnArea();
		lineRecords = rows ? 1 : 2;
		byte[] body = in.getRemaining();
		while (in.peekNextId() == CONTINUE) {
			in.readRecord();
			final byte[] more = in.getRemaining();
			final byte[] all = new byte[body.length + more.length];
			System.arraycopy(body, 0, all, 0, body.length);
			System.arraycopy(more, 0, all, body.length, more.length);
			body = all;
		}
		final int fields = rows ? rowFieldCount : columnFieldCount;
		final boolean counted = fitsLines(body, -1);
		if (!counted && !fitsLines(body, fields))
			throw new CorruptDataException();

		int p = 0;
		while (p < body.length) {
			final int repeated = u16(body, p);
			final short type = (short) u16(body, p + 2);
			final int last = u16(body, p + 4);
			final int flags = u16(body, p + 6);
			final int values = counted ? last : fields;
			final int used = counted ? last : Math.min(last + 1, fields);
			p += 8;
			final LineItem line = axis.makeLineItem(type);
			line.setRepeatedItemsCount(repeated);
			line.setDataFieldIndex((flags >> 1) & 0xff);
			for (int position = 0; position < values; position++, p += 2) {
				int index = (short) u16(body, p);
				// the leading positions repeat the line before, as the other readers leave them
				if (position >= used || position < repeated || index == 0x7fff)
					continue;
				final FieldRef ref = axis.getField2(position);
				if (ref instanceof PivotField && index == ((PivotField) ref).getItemCount())
					index = -1;
				line.setElement(position, index, ref);
			}
		}
	}

	// True when the lines take up body exactly, each with its isxviMac values (perLine -1) or
	// with perLine values.
	private static boolean fitsLines(final byte[] body, final int perLine) {
		int p = 0;
		while (p + 8 <= body.length)
			p += 8 + 2 * (perLine >= 0 ? perLine : u16(body, p + 4));
		return p == body.length;
	}

	private static int u16(final byte[] b, final int i) {
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}

	/**
	 * SXEX: the captions of the row, column and data headers, of errors and empty cells, the
	 * page style, the page layout, the layout form and the view's options.
	 */
	private void readViewOptions(final DataInputRecord in) throws XmlParseException {
		in.getShort();
		final int cchRow = in.getShort() & 0xffff;
		final int cchColumn = in.getShort() & 0xffff;
		final int cchData = in.getShort() & 0xffff;
		in.getShort();
		final int rowPages = in.getShort() & 0xffff;
		final int columnPages = in.getShort() & 0xffff;
		final int layout = in.getShort() & 0xffff;
		final int options = in.getShort() & 0xffff;
		final int cchError = in.getShort() & 0xffff;
		final int cchMissing = in.getShort() & 0xffff;
		final int cchPage = in.getShort() & 0xffff;

		// the strings follow in the order of their counts; 0xFFFF has none
		if (cchRow != 0xffff)
			view.setRowHeaderCaption(in.readStringBody(cchRow).toString());
		if (cchColumn != 0xffff)
			view.setColumnHeaderCaption(in.readStringBody(cchColumn).toString());
		if (cchData != 0xffff)
			view.setDataCaption(in.readStringBody(cchData).toString());
		if (cchError != 0xffff)
			view.setErrorCaption(in.readStringBody(cchError).toString());
		if (cchMissing != 0xffff)
			view.setMissingCaption(in.readStringBody(cchMissing).toString());
		if (cchPage != 0xffff)
			view.setPageStyle(in.readStringBody(cchPage).toString());

		view.setRowPageCount(rowPages);
		view.setColumnPageCount(columnPages);
		// tabular is neither compact nor outline
		if ((layout & 0x0200) != 0)
			view.setWantCompact(false);
		view.setWantOutline((layout & 0x0400) != 0);

		view.setPreserveFormatting((options & 0x0002) != 0);
		view.setShowHeaders((options & 0x0004) != 0);
		// showing the drill buttons also enables drilling, so drilling is set after it
		view.setShowDrill((options & 0x0008) != 0);
		view.setWantShowMultipleLabel((options & 0x0010) != 0);
		view.setIsDrillingEnabled((options & 0x0020) != 0);
		view.setIsFieldListDisabled((options & 0x0040) == 0);
	}

	/**
	 * SXVIEWEX9: the print titles and the auto format: 1 for the classic one, else its index
	 * (counted from 0 for the none format, from 1 for the others) tagged with 0x1000; the style.
	 */
	private void readBookOptions(final DataInputRecord in) throws CorruptDataException {
		in.skip(6);
		final int flags = in.getShort() & 0xffff;
		in.getShort();
		final int autoFormat = in.getShort() & 0xffff;
		final String style = in.bytesLeft() > 0 ? in.readString(true).toString() : "";

		final AutoFormatSettings settings = view.getAutoFormatSettings();
		if (autoFormat == 1)
			settings.setAutoFormat(AutoFormatSettings.eClassic);
		else if ((autoFormat & 0x1000) != 0) {
			final int index = autoFormat & 0x0fff;
			settings.setAutoFormat((short) (index == AutoFormatSettings.eNone ? index : index + 1));
		}
		settings.setFieldPrintTitles((flags & 0x0002) != 0);
		settings.setItemPrintTitles((flags & 0x0020) != 0);
		if (style.length() > 0)
			view.setTableStyle(new BiffString(style));
	}

	/**
	 * SXRULE: the area of a format rule: the field position on its axis, its axis and type, which
	 * of labels, data and grand totals it takes, the count of its filters.
	 */
	private void readRule(final DataInputRecord in) throws CorruptDataException {
		final int positions = in.getShort() & 0xffff;
		final int flags = in.getShort() & 0xffff;
		if (area == null)
			return;
		final int axis = flags & 0x0f;
		final int position = axis == 1 ? positions & 0xff : axis == 2 ? positions >> 8 : 0xff;
		area.setAxis(axis);
		area.setType((flags >> 4) & 0x0f);
		if (position != 0xff)
			area.setFieldPosition(position);
		area.setIsDataOnly((flags & 0x0100) != 0);
		area.setIsLabelOnly((flags & 0x0200) != 0);
		area.setIsRowGrandTotal((flags & 0x0400) != 0);
		area.setIsColumnGrandTotal((flags & 0x0800) != 0);
		area.setIsOutline((flags & 0x2000) != 0);
		area.setCollapsedLevelsAreSubtotals((flags & 0x4000) != 0);
	}

	/**
	 * SXFILT: a filter of the rule's area: whether its items are selected, its field (-2 the data
	 * field), its subtotals, the count of the items SXITM lists.
	 */
	private void readRuleFilter(final DataInputRecord in) throws CorruptDataException {
		final int flags = in.getShort() & 0xffff;
		final int index = in.getShort();
		final int subtotals = in.getShort() & 0xffff;
		final int count = in.getShort() & 0xffff;
		if (area == null)
			return;
		reference = area.addReference(index, (flags & 0x10) != 0);
		reference.setApplyFlags(subtotals);
		reference.setItemIndexCount(count);
	}

	/**
	 * SXDXF: the format of the rule, a DXFN: which parts of the cells it leaves alone, then the
	 * number format, font, alignment, border, fill and protection blocks of those it gives.
	 */
	private CellFormatRecord readDifferentialFormat(final DataInputRecord in) throws XmlParseException {
		final CellFormatRecord format = new CellFormatRecord(view.getSheet());
		final int keep = in.getInt();
		final int flags = in.getShort() & 0xffff;

		if ((keep & 0x02000000) != 0) {
			ValueFormat vf;
			if ((flags & 0x0001) != 0) {
				in.getShort();
				final int cch = in.getShort() & 0xffff;
				vf = parseFormat(in.readStringBody(cch).toString());
			} else {
				in.getByte();
				vf = formats.apply(in.getByte() & 0xff);
			}
			format.setIsValueFormatDefined(true);
			format.setIsCustomValueFormat((flags & 0x0001) != 0);
			format.setValueFormat(vf);
		}
		if ((keep & 0x04000000) != 0)
			readFontBlock(in, format);
		if ((keep & 0x08000000) != 0) {
			final int alignment = in.getInt();
			in.getInt();
			format.setIsAlignDefined(true);
			format.setIsHAlignDefined((keep & 0x000001) == 0);
			format.setIsVAlignDefined((keep & 0x000002) == 0);
			format.setIsWrapDefined((keep & 0x000004) == 0);
			format.setIsRotateDefined((keep & 0x000008) == 0);
			format.setIsJustifyDefined((keep & 0x000010) == 0);
			format.setIsIndentDefined((keep & 0x000020) == 0);
			format.setIsShrinkToFitDefined((keep & 0x000040) == 0);
			format.setIsReadingOrderDefined((keep & 0x80000000) == 0);
			format.setHAlignment(alignment & 0x07);
			format.setIsWrap((alignment & 0x08) != 0);
			format.setVAlignment((alignment >> 4) & 0x07);
			format.setRotation((alignment >> 8) & 0xff);
			format.setIndent((alignment >> 16) & 0x0f);
			format.setIsShrinkToFit((alignment & 0x100000) != 0);
			format.setReadingOrder((alignment >> 22) & 0x03);
		}
		if ((keep & 0x10000000) != 0) {
			final int b1 = in.getInt();
			final int b2 = in.getInt();
			final BorderSet border = format.getBorder();
			format.setIsBorderDefined(true);
			format.setIsLeftBorderDefined((keep & 0x000400) == 0);
			format.setIsRightBorderDefined((keep & 0x000800) == 0);
			format.setIsTopBorderDefined((keep & 0x001000) == 0);
			format.setIsBottomBorderDefined((keep & 0x002000) == 0);
			border.m_nLeftStyle = (byte) (b1 & 0x0f);
			border.m_nRightStyle = (byte) ((b1 >> 4) & 0x0f);
			border.m_nTopStyle = (byte) ((b1 >> 8) & 0x0f);
			border.m_nBottomStyle = (byte) ((b1 >> 12) & 0x0f);
			border.m_nLeftColor = colorOf((b1 >> 16) & 0x7f);
			border.m_nRightColor = colorOf((b1 >> 23) & 0x7f);
			border.m_bDiagonalDown = (b1 & 0x40000000) != 0;
			border.m_bDiagonalUp = (b1 & 0x80000000) != 0;
			border.m_nTopColor = colorOf(b2 & 0x7f);
			border.m_nBottomColor = colorOf((b2 >> 7) & 0x7f);
			border.m_nDiagonalColor = colorOf((b2 >> 14) & 0x7f);
			border.m_nDiagonalStyle = (byte) ((b2 >> 21) & 0x0f);
		}
		if ((keep & 0x20000000) != 0) {
			final int pattern = in.getShort() & 0xffff;
			final int colors = in.getShort() & 0xffff;
			format.setIsPatternDefined(true);
			format.setIsFillPatternDefined((keep & 0x010000) == 0);
			format.setIsPatternFGDefined((keep & 0x020000) == 0);
			format.setIsPatternBGDefined((keep & 0x040000) == 0);
			format.setFillPattern((byte) ((pattern >> 10) & 0x3f));
			format.setFGColor(colorOf(colors & 0x7f));
			format.setBGColor(colorOf((colors >> 7) & 0x7f));
		}
		if ((keep & 0x40000000) != 0) {
			final int protection = in.getShort() & 0xffff;
			format.setIsProtectDefined(true);
			format.setIsLockedDefined((keep & 0x000100) == 0);
			format.setIsHiddenDefined((keep & 0x000200) == 0);
			format.setIsLocked((protection & 0x01) != 0);
			format.setIsHidden((protection & 0x02) != 0);
		}
		return format;
	}

	/**
	 * The 118-byte font block of a DXFN: the height (-1 when not set), italic and strikeout,
	 * weight, underline, colour (-1 when not set), then which of them are left alone.
	 */
	private void readFontBlock(final DataInputRecord in, final CellFormatRecord format) throws CorruptDataException {
		in.skip(64);
		final int height = in.getInt();
		final int style = in.getInt();
		final int weight = in.getShort() & 0xffff;
		in.getShort();
		final int underline = in.getByte() & 0xff;
		in.skip(3);
		final int color = in.getInt();
		in.getInt();
		final int styleKept = in.getInt();
		in.getInt();
		final int underlineKept = in.getInt();
		final int weightKept = in.getInt();
		in.skip(14);

		format.setIsFontDefined(true);
		if (height != -1) {
			format.setIsFontSizeDefined(true);
			format.setFontSizeTwips(height);
		}
		if ((styleKept & 0x02) == 0) {
			format.setIsFontStyleDefined(true);
			format.setIsFontItalicDefined(true);
			format.setIsFontItalic((style & 0x02) != 0);
		}
		if (weightKept == 0) {
			format.setIsFontStyleDefined(true);
			format.setIsFontBoldDefined(true);
			format.setIsFontBold(weight >= 700);
		}
		if ((styleKept & 0x80) == 0) {
			format.setIsFontStrikeoutDefined(true);
			format.setIsFontStrikeout((style & 0x80) != 0);
		}
		if (underlineKept == 0) {
			format.setIsFontUnderlineDefined(true);
			format.setFontUnderline((short) underline);
		}
		if (color != -1) {
			format.setIsFontColorDefined(true);
			format.setFontColor(colorOf(color));
		}
	}

	// The colour of a palette index of the file: 64 and up are the automatic ones.
	private ColorValue colorOf(final int icv) {
		if (icv < 0 || icv >= 64)
			return new ColorValue(true);
		return new ColorValue(book.getPalette().getRGB(icv), icv);
	}

	/**
	 * Where the records of a cache come from, as the globals give it.
	 */
	private static final class CacheSource {
		int stream;
		int type;
		CellRange2 range;
		String sheet;
		String name;
	}
}
