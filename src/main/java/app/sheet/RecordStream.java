/*
 * Records are assembled in m_buf between start and write. write then cuts the body into pieces of
 * at most MAX_BODY bytes, each behind a type-and-length header, and puts them into m_data at
 * m_nPos. A seek followed by writes or dumpToStream overwrites bytes already in the stream, while
 * m_nSize keeps the furthest end reached. Encryption waits: setCipher only marks where it begins,
 * and toByteArray walks the headers from there, encrypting bodies in place. Strings and formulas
 * use a prepare-then-write pair, so a record can put a length ahead of the data that follows. The
 * subclass writes the sheets, charts and drawings.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.LocaleFormatSpec;
import app.collation.ValueFormat;
import app.drawing.BorderSet;
import app.drawing.ColorValue;
import app.io.OleStorage;
import app.util.DoubleCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds the BIFF8 records of a workbook stream in memory. start names a record, the put calls
 * add its body low byte first, and write puts it after its 4-byte header at the position of the
 * stream (its end, unless seek moved it); a body longer than a record can hold goes on in CONTINUE
 * records. With a cipher set, the bodies are encrypted by their position in the stream when the
 * stream is taken with toByteArray. The writer that owns the stream supplies the OLE storage of
 * the file and the sheet, chart and drawing records that charts embed.
 */
public abstract class RecordStream implements DataOutput, BiffOutputStream
{
	/** Largest body of one record. */
	static final int MAX_BODY = 8224;

	/** The last row and column a BIFF8 book holds. */
	static final int MAX_ROW = 0xffff;
	static final int MAX_COL = 0xff;

	/** Longest string a pivot record holds. */
	static final int MAX_PIVOT_STRING = 255;

	/** The book written. */
	public Workbook workbook;

	/** The save options of the write. */
	public SaveOptions options;

	/** Whether fill gradients are written as gel frame records. */
	public boolean writeGelFrames = true;

	// the stream: m_nSize bytes of m_data, the next bytes go at m_nPos
	private byte[] m_data = new byte[65536];
	/**
	 * m_nSize is the furthest byte ever written; a seek back lowers only m_nPos, so overwriting
	 * the middle never shortens the stream.
	 */
	private int m_nSize;
	private int m_nPos;
	/**
	 * The type given to start; when write splits a body, it is used only for the first piece.
	 */
	private int m_nRecordType;
	/**
	 * The body being built. It starts at MAX_BODY bytes and ensure grows it as needed; m_nBuf
	 * counts the bytes in use.
	 */
	private byte[] m_buf = new byte[MAX_BODY];
	private int m_nBuf;
	/**
	 * Holds the 8 bytes of a double before they are copied into the body.
	 */
	private final byte[] m_scratch = new byte[8];
	private WorkbookCipher m_cipher;
	/**
	 * The stream position when setCipher ran; encryptRecords starts its walk of the headers here.
	 */
	private int m_nCipherStart;
	/**
	 * Set by setLostData, for example when the formula writer reports a formula it could not write
	 * in full; it is read back only through hasLostData.
	 */
	private boolean m_bLostData;

	// the formula and string prepared last
	private byte[] m_postfix;
	private int m_nTotalLen;
	/**
	 * The characters from prepareString. Only the first m_nChars are written, and null means there
	 * is nothing to write.
	 */
	private char[] m_chars;
	private int m_nChars;

	/**
	 * Made on the first call to getFormulaWriter and reused for every formula of the write.
	 */
	private FormulaWriter m_formulaWriter;

	protected RecordStream(Workbook workbook, SaveOptions options)
	{
		this.workbook = workbook;
		this.options = options;
	}

	/**
	 * Encrypts the bodies of the records written from now on, once the stream is complete
	 * (toByteArray).
	 */
	public void setCipher(WorkbookCipher cipher)
	{
		m_cipher = cipher;
		// Records already in the stream stay plain; only those from the current position on are
		// encrypted, later, in toByteArray.
		m_nCipherStart = m_nPos;
	}

	/** The position in the stream where the next record goes: its end, unless seek moved it. */
	public int getStreamPos()
	{
		return m_nPos;
	}

	/** The position in the stream where the next record goes. */
	public int getPosition()
	{
		return m_nPos;
	}

	/** Moves the position where the next bytes go, to overwrite what was written there. */
	public void seek(int pos)
	{
		// A pos equal to m_nSize returns to the end of the stream; a pos past it or below 0
		// throws.
		if (pos < 0 || pos > m_nSize)
			throw new IllegalArgumentException("seek past the end of the stream: " + pos);
		m_nPos = pos;
	}

	/**
	 * Writes the bytes put since the last record as they are, with no header, at the position of
	 * the stream: so a field of a record written before can be filled in after a seek.
	 */
	public void dumpToStream()
	{
		// The buffered bytes go out without a header and the buffer is emptied, so the next start
		// begins a fresh body.
		writeBytes(m_buf, 0, m_nBuf);
		m_nBuf = 0;
	}

	/**
	 * The bytes of the stream. The stream is complete then: with a cipher set, the record bodies
	 * are encrypted now, and nothing more is written.
	 */
	public byte[] toByteArray()
	{
		if (m_cipher != null) {
			encryptRecords(m_nCipherStart, m_nSize);
			// Clearing the cipher after encrypting keeps a second call from encrypting the same
			// bodies again.
			m_cipher = null;
		}
		// Returns a copy of exactly m_nSize bytes; the spare room at the end of m_data is left
		// out.
		return Arrays.copyOf(m_data, m_nSize);
	}

	/** Overwrites 4 bytes at pos of the stream, as a BOUNDSHEET's offset once it is known. */
	public void patchInt(byte[] stream, int pos, int value)
	{
		// Little-endian: 0x12345678 becomes 78 56 34 12 at pos to pos+3. It writes into the array
		// passed in, such as the one toByteArray returned, not into this stream.
		stream[pos] = (byte)value;
		stream[pos + 1] = (byte)(value >> 8);
		stream[pos + 2] = (byte)(value >> 16);
		stream[pos + 3] = (byte)(value >> 24);
	}

	//
	// records
	//

	public void start(int recordType)
	{
		m_nRecordType = recordType;
		// Starting a record drops any body put since the last write or dumpToStream.
		m_nBuf = 0;
	}

	/** Starts a record whose body will take about len bytes. */
	public void start(int recordType, int len)
	{
		start(recordType);
		// Reserving the room up front avoids growing m_buf again and again while the body is put.
		ensure(len);
	}

	private void ensure(int n)
	{
		if (m_nBuf + n > m_buf.length) {
			// The buffer grows to at least double its size, or to exactly what is needed when that
			// is more: 8224 bytes with 8000 used and 1000 asked gives 16448.
			byte[] b = new byte[Math.max(m_buf.length * 2, m_nBuf + n)];
			System.arraycopy(m_buf, 0, b, 0, m_nBuf);
			m_buf = b;
		}
	}

	public int capacity()
	{
		// The size of one record body, not of m_buf, which may already be larger.
		return MAX_BODY;
	}

	public int position()
	{
		// The number of bytes put into the current body so far.
		return m_nBuf;
	}

	public void put(byte b)
	{
		ensure(1);
		m_buf[m_nBuf++] = b;
	}

	public void put(byte[] b)
	{
		put(b, 0, b.length);
	}

	public void put(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, m_buf, m_nBuf, len);
		m_nBuf += len;
	}

	public void putByte(byte b)
	{
		put(b);
	}

	public void putByte(boolean b)
	{
		put((byte)b2i(b));
	}

	public void putShort(short s)
	{
		ensure(2);
		// Low byte first: 0x1234 is put as 34 12.
		m_buf[m_nBuf++] = (byte)s;
		m_buf[m_nBuf++] = (byte)(s >> 8);
	}

	public void putShort(int s)
	{
		// Only the low 16 bits of s are kept.
		putShort((short)s);
	}

	public void putInt(int i)
	{
		ensure(4);
		m_buf[m_nBuf++] = (byte)i;
		m_buf[m_nBuf++] = (byte)(i >> 8);
		m_buf[m_nBuf++] = (byte)(i >> 16);
		m_buf[m_nBuf++] = (byte)(i >> 24);
	}

	public void putDouble(double d)
	{
		// The double is converted through m_scratch, then copied like any other bytes so that
		// ensure can grow the body.
		DoubleCodec.doubleToBytes(d, m_scratch, 0);
		put(m_scratch, 0, 8);
	}

	public void putZeros(int n)
	{
		ensure(n);
		for (int i = 0; i < n; i++)
			m_buf[m_nBuf++] = 0;
	}

	/** Moves n bytes of buffer into the record body. */
	public void writeByteBuffer(ByteBuffer buffer, int n)
	{
		ensure(n);
		// ByteBuffer.get copies n bytes and advances the buffer's position; it throws
		// BufferUnderflowException when fewer than n remain.
		buffer.get(m_buf, m_nBuf, n);
		m_nBuf += n;
	}

	/** Writes the record started last, splitting a long body into CONTINUE records. */
	public void write() throws IOException
	{
		write(true);
	}

	/**
	 * Writes the record started last. A body longer than a record goes on in CONTINUE records when
	 * bContinue is set, and in further records of the same type otherwise.
	 */
	public void write(boolean bContinue) throws IOException
	{
		int type = m_nRecordType;
		int pos = 0;
		// The do-while writes at least one record, so an empty body still gives a header with
		// length 0. A 20000-byte body goes out as pieces of 8224, 8224 and 3552 bytes, the last
		// two as CONTINUE when bContinue is set.
		do {
			int len = Math.min(m_nBuf - pos, MAX_BODY);
			writeRaw(type, m_buf, pos, len);
			pos += len;
			if (bContinue)
				type = DataInputRecord.CONTINUE;
		} while (pos < m_nBuf);
		// The body is used up, so calling write again without put gives an empty record.
		m_nBuf = 0;
	}

	public void writeRecord(int id, byte[] data, int len) throws IOException
	{
		// start clears the body, so any bytes put before this call are dropped.
		start(id, len);
		put(data, 0, len);
		write();
	}

	// One record: header, then the body.
	private void writeRaw(int type, byte[] data, int off, int len)
	{
		// Type and length are each 16-bit little-endian; len never exceeds MAX_BODY here, so it
		// fits.
		byte[] header = { (byte)type, (byte)(type >> 8), (byte)len, (byte)(len >> 8) };
		writeBytes(header, 0, 4);
		writeBytes(data, off, len);
	}

	// Bytes at the position of the stream, over what is there and past its end.
	private void writeBytes(byte[] b, int off, int len)
	{
		if (m_nPos + len > m_data.length)
			m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_nPos + len));
		System.arraycopy(b, off, m_data, m_nPos, len);
		m_nPos += len;
		// Only grows m_nSize; writing after a seek back leaves the bytes past m_nPos in place.
		if (m_nPos > m_nSize)
			m_nSize = m_nPos;
	}

	/**
	 * Encrypts the records from start to end in place, in stream order: the bodies, save those the
	 * format leaves plain (BOF, FILEPASS, INTERFACEHDR, the file-sharing and protection records) and
	 * the stream position at the head of a BOUNDSHEET.
	 */
	private void encryptRecords(int start, int end)
	{
		int pos = start;
		// A header cut short at the end stops the walk; the bytes after a complete header are
		// taken as that record's body.
		while (pos + 4 <= end) {
			// Type and length are read back from the headers, which are never encrypted.
			int type = (m_data[pos] & 0xff) | (m_data[pos + 1] & 0xff) << 8;
			int len = (m_data[pos + 2] & 0xff) | (m_data[pos + 3] & 0xff) << 8;
			int body = pos + 4;
			// Called for every record, even those left plain, so the cipher knows each record's
			// stream position and length.
			m_cipher.nextRecord(pos, len);
			if (len > 0) {
				switch (type) {
					case 0x809:
					case 0x2f:
					case 0xe1:
					case 0x194:
					case 0x195:
					case 0x138:
					case 0x196:
						// These bodies stay plain, but cycle(len) still moves the cipher on by
						// their length, so later bodies line up with their positions.
						m_cipher.cycle(len);
						break;
					case 0x85:
						// Here the first 4 bytes, the stream position, stay plain while the cipher
						// moves past them, and the rest is encrypted: with len 12, bytes body+4 to
						// body+12 are encrypted.
						m_cipher.cycle(Math.min(4, len));
						if (len > 4)
							m_cipher.encrypt(m_data, body + 4, body + len);
						break;
					default:
						m_cipher.encrypt(m_data, body, body + len);
						break;
				}
			}
			// Steps to the next header; every record advances the walk by 4 + len, including those
			// with len 0.
			pos = body + len;
		}
	}

	//
	// strings and formulas
	//

	/** A unicode string with a 16-bit character count. */
	public void writeString(String s)
	{
		// The count is the number of chars in s, set before putChars chooses 8-bit or 16-bit
		// storage.
		putShort((short)s.length());
		putChars(s.toCharArray(), 0, s.length());
	}

	/** A unicode string with an 8-bit character count. */
	public void writeShortString(String s)
	{
		// Longer strings are cut because the count is one byte: 300 characters write a count of
		// 255 and the first 255 characters.
		int n = Math.min(s.length(), 255);
		put((byte)n);
		putChars(s.toCharArray(), 0, n);
	}

	/** A unicode string whose count is in text. */
	public void writeString(BiffString text)
	{
		writeString(text.toString());
	}

	/**
	 * Keeps s, cut to max characters, for writeString() and returns its length; the caller puts
	 * the count in the form its record needs.
	 */
	public int prepareString(String s, int max)
	{
		// A null string is kept as empty, so writeString() then puts only the option byte 0.
		if (s == null)
			s = "";
		// The whole array is kept, but only m_nChars of it are written: with max 10 and 25
		// characters, 10 are written.
		m_nChars = Math.min(s.length(), max);
		m_chars = s.toCharArray();
		return m_nChars;
	}

	/** Keeps s, cut to the 255 characters of a pivot string, for writeString(). */
	public int prepareString(String s)
	{
		return prepareString(s, MAX_PIVOT_STRING);
	}

	public int prepareString(BiffString s)
	{
		return prepareString(s != null ? s.toString() : null, MAX_PIVOT_STRING);
	}

	/**
	 * Drops the string prepared last, whose length went into a record ahead of its characters:
	 * writeString() then writes nothing until the next prepareString.
	 */
	public void clearPrepareString()
	{
		m_chars = null;
		m_nChars = 0;
	}

	/** The option byte and the characters of the string prepared last. */
	public void writeString()
	{
		// Puts nothing when no string is prepared, or after clearPrepareString.
		if (m_chars != null)
			putChars(m_chars, 0, m_nChars);
	}

	// The option byte, then 8-bit characters when all fit, else 16-bit ones.
	private void putChars(char[] chars, int off, int n)
	{
		boolean wide = false;
		// A single character above 0xff makes the whole string 16-bit.
		for (int i = off; i < off + n; i++)
			if (chars[i] > 0xff)
				wide = true;
		// The option byte is 1 for 16-bit characters and 0 for 8-bit ones: "abc" gives 00 61 62
		// 63, and "aΩ" gives 01 61 00 A9 03.
		put((byte)(wide ? 1 : 0));
		ensure(wide ? 2 * n : n);
		for (int i = off; i < off + n; i++) {
			// An 8-bit character keeps only its low byte, which holds the whole value since none
			// is above 0xff.
			m_buf[m_nBuf++] = (byte)chars[i];
			if (wide)
				m_buf[m_nBuf++] = (byte)(chars[i] >> 8);
		}
	}

	/**
	 * Prepares the tokens of formula for the cell at row, col and returns their size; writeFormula
	 * then puts them, with their extra data. A null formula gives 0.
	 */
	public int prepareFormula(FormulaRef formula, int row, int col, int options)
	{
		// Reset first, so that writeFormula after a null formula puts nothing.
		m_nTotalLen = 0;
		if (formula == null)
			return 0;
		FormulaWriter fw = getFormulaWriter();
		// A result of 2 from the formula writer marks the book as having lost data; the tokens are
		// still kept and written.
		if (fw.prepareFormula(formula, row, col, options, 0) == 2)
			setLostData();
		m_postfix = fw.getPostfix();
		m_nTotalLen = fw.getTotalSize();
		// The returned size covers the tokens alone, while writeFormula puts m_nTotalLen bytes,
		// the tokens followed by their extra data; the caller writes this size into its record
		// before calling writeFormula.
		return fw.getPostfixSize();
	}

	public void writeFormula()
	{
		// A formula that produced no bytes puts nothing.
		if (m_nTotalLen > 0)
			put(m_postfix, 0, m_nTotalLen);
	}

	/** The book's BIFF8 formula writer, made on first use. */
	public FormulaWriter getFormulaWriter()
	{
		if (m_formulaWriter == null)
			m_formulaWriter = workbook.getCalcEngine().getWriter(workbook, (short)5, false);
		return m_formulaWriter;
	}

	/** Notes that something of the book could not be stored in the file. */
	public void setLostData()
	{
		m_bLostData = true;
	}

	public boolean hasLostData()
	{
		return m_bLostData;
	}

	/**
	 * The file's colour index of a palette index of the book (the colours of a chart are kept so):
	 * the same index, or def for none (negative, or past the automatic colour 0x7FFF).
	 */
	public int getPaletteIndex(int index, int def)
	{
		// For example, 10 gives 10, and -1 or 0x8000 gives def; 0x7FFF itself is returned
		// unchanged.
		if (index < 0 || index > 0x7fff)
			return def;
		return index;
	}

	/** The palette index nearest to rgb, or def for an automatic colour (-1). */
	public int getNearestPaletteIndex(int rgb, int def)
	{
		if (rgb == -1)
			return def;
		// Any other value, including other negative ones, goes to the book's palette for the
		// nearest entry.
		return workbook.getPalette().getNearestPaletteIndex(rgb, 8);
	}

	public static int b2i(boolean b)
	{
		return b ? 1 : 0;
	}

	//
	// rows, columns and pivot values
	//

	/** The book written. */
	public Workbook getBook()
	{
		return workbook;
	}

	/** The last row a BIFF8 sheet holds. */
	public int getMaxRow()
	{
		return MAX_ROW;
	}

	/** The last column a BIFF8 sheet holds. */
	public int getMaxCol()
	{
		return MAX_COL;
	}

	/** A row: two bytes in BIFF8. */
	public void writeRow(int row)
	{
		// Only the low 16 bits are written, which is enough for every row up to MAX_ROW.
		putShort((short)row);
	}

	/** A column in a pivot view: two bytes. */
	public void writeCol(int col)
	{
		putShort((short)col);
	}

	/** A count, index or set of flags of a pivot record: two bytes. */
	public void writeExcelShortOrSXInt(int value)
	{
		putShort((short)value);
	}

	/**
	 * A pivot item index that may lie outside two bytes: held to the range of a signed short, so
	 * a large index becomes 0x7FFF, the "same as the line before" of a line item.
	 */
	public void writeExcelShortOrSXIntWithMinMaxValues(int value)
	{
		// For example, 70000 becomes 32767 and -40000 becomes -32768; values in range pass
		// unchanged.
		putShort((short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
	}

	/** A one-byte count of a pivot record. */
	public void writeExcelByteOSXInt(byte value)
	{
		put(value);
	}

	/** The book's formula writer, as the pivot writers call it. */
	public FormulaWriter getCalcWriter()
	{
		return getFormulaWriter();
	}

	//
	// differential formats
	//

	/**
	 * The differential format of a pivot format rule, as the DXFN of an SXDXF record: the flags
	 * that say which parts are left alone and which blocks follow, then the number format, font,
	 * alignment, border, pattern and protection blocks of the parts it defines.
	 */
	public void writeCustomFormat(CellFormatRecord format)
	{
		// A number format counts only when one is actually present, not merely marked as defined.
		boolean bNum = format.isValueFormatDefined() && format.getValueFormat() != null;
		boolean bFont = format.isFontDefined();
		boolean bAlign = format.isAlignDefined();
		boolean bBorder = format.isBorderDefined();
		boolean bPattern = format.isPatternDefined();
		boolean bProtect = format.isProtectDefined();

		// the number format goes by index when the book's formats hold it under one byte
		ValueFormat vf = bNum ? format.getValueFormat() : null;
		int ifmt = vf != null && vf.isLegacyNewIndexDefined() ? vf.getLegacyNewIndex() : -1;
		// ifmt is -1 when there is no legacy index. A custom format, a missing index or an index
		// above 0xff is written out as its format code instead of by index.
		boolean bUserFormat = bNum && (format.isCustomValueFormat() || ifmt < 0 || ifmt > 0xff);

		// a bit set leaves that part of the cell alone
		int ninch = 0;
		// Each alignment bit is cleared only when the alignment block is written and that
		// attribute is defined, so a defined wrap without bAlign still leaves bit 0x4 set.
		ninch |= bAlign && format.isHAlignDefined() ? 0 : 0x000001;
		ninch |= bAlign && format.isVAlignDefined() ? 0 : 0x000002;
		ninch |= bAlign && format.isWrapDefined() ? 0 : 0x000004;
		ninch |= bAlign && format.isRotateDefined() ? 0 : 0x000008;
		ninch |= bAlign && format.isJustifyDefined() ? 0 : 0x000010;
		ninch |= bAlign && format.isIndentDefined() ? 0 : 0x000020;
		ninch |= bAlign && format.isShrinkToFitDefined() ? 0 : 0x000040;
		// 0x80 and 0x100000 are set whatever the format holds.
		ninch |= 0x000080;
		ninch |= bProtect && format.isLockedDefined() ? 0 : 0x000100;
		ninch |= bProtect && format.isHiddenDefined() ? 0 : 0x000200;
		// border is read even when bBorder is false; the && checks keep it from being used then.
		BorderSet border = format.getBorder();
		ninch |= bBorder && format.isLeftBorderDefined() ? 0 : 0x000400;
		ninch |= bBorder && format.isRightBorderDefined() ? 0 : 0x000800;
		ninch |= bBorder && format.isTopBorderDefined() ? 0 : 0x001000;
		ninch |= bBorder && format.isBottomBorderDefined() ? 0 : 0x002000;
		// The diagonals follow the border's own flags rather than defined markers.
		ninch |= bBorder && border.m_bDiagonalDown ? 0 : 0x004000;
		ninch |= bBorder && border.m_bDiagonalUp ? 0 : 0x008000;
		ninch |= bPattern && format.isFillPatternDefined() ? 0 : 0x010000;
		ninch |= bPattern && format.isPatternFGDefined() ? 0 : 0x020000;
		ninch |= bPattern && format.isPatternBGDefined() ? 0 : 0x040000;
		ninch |= bNum ? 0 : 0x080000;
		ninch |= 0x100000;
		// The high bits say which blocks follow, in the order they are written below. Bit 31 is
		// set when no reading order is defined, so font and pattern alone give 0x24000000 plus
		// 0x80000000.
		int blocks = (bNum ? 0x02000000 : 0) | (bFont ? 0x04000000 : 0) | (bAlign ? 0x08000000 : 0)
			| (bBorder ? 0x10000000 : 0) | (bPattern ? 0x20000000 : 0) | (bProtect ? 0x40000000 : 0)
			| (bAlign && format.isReadingOrderDefined() ? 0 : 0x80000000);
		putInt(ninch | blocks);
		// Bit 0 marks a number block that holds a format string; 0x8002 is always set.
		putShort((short)((bUserFormat ? 0x0001 : 0) | 0x8002));

		if (bNum) {
			if (bUserFormat) {
				BiffString code = new BiffString();
				LocaleFormatSpec lfs = workbook.getGroup().getBasicLocaleInfo(1073741825);
				vf.unparse(workbook.getGroup(), lfs, code);
				String text = code.toString();
				// The block size counts the size field, the 3 bytes of count and option, and 2
				// bytes per character: "0.0%" gives 2+3+8 = 13.
				putShort((short)(2 + 3 + text.length() * 2));
				putShort((short)text.length());
				// Option byte 1: the characters always follow as 16-bit values, whatever their
				// range.
				put((byte)1);
				for (int i = 0; i < text.length(); i++)
					putShort((short)text.charAt(i));
			} else {
				// The indexed form: a zero byte, then the one-byte index.
				put((byte)0);
				put((byte)ifmt);
			}
		}
		if (bFont)
			putFontBlock(format);
		if (bAlign) {
			// Bit layout: horizontal 0-2, wrap 3, vertical 4-6, rotation 8-15, indent 16-19,
			// shrink 20, reading order 22-23. Horizontal 2 with wrap and vertical 1 gives 0x1A.
			int alc = (format.getHAlignment() & 0x07) | (format.isWrap() ? 0x08 : 0)
				| (format.getVAlignment() & 0x07) << 4 | (format.getRotation() & 0xff) << 8
				| (format.getIndent() & 0x0f) << 16 | (format.isShrinkToFit() ? 0x100000 : 0)
				| (format.getReadingOrder() & 0x03) << 22;
			putInt(alc);
			// The indent is written again as a full 4-byte value after the packed word.
			putInt(format.getIndent());
		}
		if (bBorder) {
			// The styles take 4 bits each (left, right, top and bottom at bits 0, 4, 8 and 12),
			// the left and right colours take 7 bits each at 16 and 23, and the diagonal flags are
			// bits 30 and 31. An automatic colour is written as 64.
			putInt((border.m_nLeftStyle & 0x0f) | (border.m_nRightStyle & 0x0f) << 4
				| (border.m_nTopStyle & 0x0f) << 8 | (border.m_nBottomStyle & 0x0f) << 12
				| (colorIndex(border.m_nLeftColor, 64) & 0x7f) << 16
				| (colorIndex(border.m_nRightColor, 64) & 0x7f) << 23
				| (border.m_bDiagonalDown ? 0x40000000 : 0) | (border.m_bDiagonalUp ? 0x80000000 : 0));
			// The top, bottom and diagonal colours sit at bits 0, 7 and 14, and the diagonal style
			// at bit 21.
			putInt((colorIndex(border.m_nTopColor, 64) & 0x7f)
				| (colorIndex(border.m_nBottomColor, 64) & 0x7f) << 7
				| (colorIndex(border.m_nDiagonalColor, 64) & 0x7f) << 14
				| (border.m_nDiagonalStyle & 0x0f) << 21);
		}
		if (bPattern) {
			// The pattern sits in bits 10-15 of the first short.
			putShort((short)((format.getFillPattern() & 0x3f) << 10));
			// The foreground is in bits 0-6 and the background in bits 7-13; an automatic
			// background becomes 65, not 64.
			putShort((short)((colorIndex(format.getFGColor(), 64) & 0x7f)
				| (colorIndex(format.getBGColor(), 65) & 0x7f) << 7));
		}
		if (bProtect)
			putShort((short)((format.isLocked() ? 0x01 : 0) | (format.isHidden() ? 0x02 : 0)));
	}

	/**
	 * The 118-byte font block of a DXFN: no font name, the height (-1 when not set), the italic
	 * and strikeout bits, weight, escapement, underline, colour, then which of them are left alone
	 * (a set bit or a 1 leaves it).
	 */
	private void putFontBlock(CellFormatRecord format)
	{
		// Italic and bold count only when the style as a whole is defined.
		boolean bStyle = format.isFontDefined() && format.isFontStyleDefined();
		boolean bItalic = bStyle && format.isFontItalicDefined();
		boolean bBold = bStyle && format.isFontBoldDefined();
		boolean bStrike = format.isFontDefined() && format.isFontStrikeoutDefined();
		boolean bUnderline = format.isFontDefined() && format.isFontUnderlineDefined();
		boolean bColor = format.isFontDefined() && format.isFontColorDefined();

		// The 64 zero bytes leave the font name empty.
		putZeros(64);
		// The height in twips, or -1 to leave the size alone.
		putInt(format.isFontSizeDefined() ? format.getFontSizeTwips() : -1);
		// Style bits are 0x02 for italic and 0x80 for strikeout, each set only when it is defined
		// and on.
		putInt((bItalic && format.isFontItalic() ? 0x02 : 0) | (bStrike && format.isFontStrikeout() ? 0x80 : 0));
		// The weight is 700 when bold is defined and on, and 400 otherwise.
		putShort((short)(bBold && format.isFontBold() ? 700 : 400));
		putShort((short)0);
		put((byte)(bUnderline ? format.getFontUnderline() : 0));
		putZeros(3);
		// The colour index, 0x7FFF for an automatic colour, or -1 when no colour is defined.
		putInt(bColor ? colorIndex(format.getFontColor(), 0x7fff) : -1);
		putInt(0);
		// Here a set bit leaves italic or strikeout alone: with both undefined, the value is 0x82.
		putInt((bItalic ? 0 : 0x02) | (bStrike ? 0 : 0x80));
		putInt(1);
		// A 1 leaves underline, and on the next line weight, unchanged; a 0 applies the value
		// written above.
		putInt(bUnderline ? 0 : 1);
		putInt(bBold ? 0 : 1);
		putInt(0);
		// the run of characters: all of them, from the first
		putInt(0);
		putInt(0x7fffffff);
		putShort((short)1);
	}

	/** The palette index of a colour of the book, def for an automatic one or none. */
	private int colorIndex(ColorValue c, int def)
	{
		// An absent or automatic colour takes the caller's default, which is 64 for most colours
		// of the block.
		if (c == null || c.isAuto())
			return def;
		if (c.isIndexOnly())
			return c.getIndex() & 0xff;
		// Any other colour is matched by its low 24 RGB bits alone; the top byte is dropped.
		return getNearestPaletteIndex(c.getRGB() & 0xffffff, def);
	}

	//
	// records the owning writer supplies
	//

	/** The OLE2 storage the book is written into, for the streams and storages beside the book's. */
	public abstract OleStorage getRootStorage() throws IOException;

	/** Writes the records of a sheet; bChart for the sheet of a chart. */
	public abstract void writeSheetRecords(DrawingContext sheet, boolean bChart) throws Exception;

	/** Writes the records of a chart object. */
	public abstract void writeChartObject(Object chart) throws Exception;

	/** Writes the drawing records of a drawing. */
	public abstract void writeDrawing(Object drawing, Object parent, Object owner) throws Exception;

	/** Writes the client data of a shape into a drawing record. */
	public abstract void writeClientData(output.ByteOutput out, Object sheetObj, Object shape) throws Exception;

	/** Writes the client text box of a shape into a drawing record. */
	public abstract void writeClientTextbox(output.ByteOutput out, Object o, Object shape) throws Exception;
}
