/*
 * Reads a record stream in which each record is a variable-length id and a variable-length size,
 * followed by that many data bytes. The bytes are held in m_buf_seeJavaDoc, with m_nBuf_seeJavaDoc
 * as the read position and bufferEnd as the limit. readRecord loads the next record, and the typed
 * getters then consume its bytes little-endian. When a value runs past the end, they pull the rest
 * from the following record, which must have id 60. readString also builds font runs through the
 * given BinaryBookReader and Workbook. init must be called before the first read.
 */
package app.sheet;

import app.io.SeekableInput;
import app.io.InputStreamSource;
import app.util.DoubleCodec;

import app.drawing.Font;
import app.drawing.FontRun;
import app.drawing.TextProperties;
import app.drawing.TextRuns;

import app.collation.BiffString;
import app.collation.CorruptDataException;
import app.collation.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the records of a binary workbook stream.
 */
public class RecordReader {
	SeekableInput input;
	public byte[] m_buf_seeJavaDoc;
	private int bufferEnd;
	private int recordId;// current record id read
	private int prevId; // last record id that was not a continuation record
	public int m_nBuf_seeJavaDoc;
	byte[] scratch = new byte[8];
	boolean isLastRecord;
	public final TextProperties m_cb = new TextProperties();
	BinaryBookReader reader;
	byte[] header;
	int headerValue;


	Workbook workbook;
	public boolean m_BFRT;
	
	public RecordReader(Workbook book, BinaryBookReader reader) {
		this.workbook = book;
		// Starting capacity; readRecordData replaces it with a larger array when a record does not
		// fit.
		m_buf_seeJavaDoc = new byte[8228];
		isLastRecord = true;
		this.reader = reader;
		header = new byte[4];
	}

	public void init(InputStream stream) {
		input = new InputStreamSource(stream);
	}
	
	public final int bytesLeft() {return (bufferEnd - m_nBuf_seeJavaDoc);}

	public final int getRecordID() { return recordId; }
	/**
	 * Reads the next record into the buffer.
	 * Returns the record ID or -1 if no record is available.
	 * @exception CorruptDataException if the file is corrupt.
	 */
	public final int readRecord() throws CorruptDataException, IOException {
		byte[] buf = this.m_buf_seeJavaDoc;
		int bufPos = this.m_nBuf_seeJavaDoc;
		int bufEnd = this.bufferEnd;
		int id = this.recordId;
		int prevId = this.prevId;
		try {
			// 60: continuation record
			if (id != 60)
				prevId = id;
			id = readVarInt();
			// Packs the raw bytes of the id just read with the first byte lowest; bytes beyond the
			// id's length stay zero.
			headerValue = header[0] & 0xff | header[1] << 8 | header[2] << 16 | header[3] << 24;

			// At end of stream this returns -1, and the finally block still stores -1 as recordId.
			if (id == -1)
				return -1;
			int size = readVarInt();
			// The returned array may be a new, larger one; bufEnd then marks only this record's
			// bytes.
			buf = readRecordData(buf, size);
			bufEnd = size;
			bufPos = 0;
		} finally {
			// Written back in finally, so the fields keep whatever was read even when a read
			// throws.
			this.m_buf_seeJavaDoc = buf;
			this.m_nBuf_seeJavaDoc = bufPos;
			this.bufferEnd = bufEnd;
			this.recordId = id;
			this.prevId = prevId;
		}
		return recordId ;
	}

	// Reads 'size' bytes of record data, growing the buffer only as the data arrives.
	private byte[] readRecordData(byte[] buf, int size) throws IOException, CorruptDataException {
		// A record that fits is read with one call, which must return every byte or the file
		// counts as corrupt.
		if (size <= buf.length) {
			if (input.read(buf, 0, size) != size)
				throwCorruptFile();
			return buf;
		}
		byte[] data = buf;
		int pos = 0;
		while (pos < size) {
			if (pos == data.length)
				data = Arrays.copyOf(data, (int) Math.min(size, 2L * Math.max(data.length, 1)));
			int n = input.read(data, pos, data.length - pos);
			// End of input before size bytes arrive is treated as corruption.
			if (n <= 0)
				throwCorruptFile();
			pos += n;
		}
		return data;
	}
	
	public void dumpRecord(int recordID) {
		BiffString str = new BiffString();
		str.append("recordID:  (");
		// Prints only the low 16 bits, as four hex digits, to standard output.
		str.appendHex(recordID & 0xffff, 4);
		str.append(")");	//$NON-NLS-1$
		System.out.println(str);
	}
	
	public int readFRTRecord() throws IOException, CorruptDataException {
		// flags select which optional blocks follow
		int buf = getInt();
		int formatData = ((buf & 0x00000001) != 0)?1:0;
		int styleBinaryData = ((buf & 0x00000002) != 0)?1:0;
		int tableStyleData = ((buf & 0x00000004) != 0)?1:0;
		int tableStyleElementUnknownData = ((buf & 0x00000008) != 0)?1:0;
		if(formatData != 0) {
			// Every optional block is skipped by reading its ints and discarding them; the method
			// always returns 0.
			skipFormats(getInt());
		}
		if(styleBinaryData != 0) {
			getInt();
			skipRecordBlock();
		}
		if(tableStyleData != 0) {
			int tableStylesNumber = getInt();
			skipPairs(tableStylesNumber);
		}
		if(tableStyleElementUnknownData != 0) {
			int wchLen = getShort();
			// Reads wchLen*2 characters with no format flags and discards the result.
			readString(null, 0, wchLen * 2);
		}
		return 0;
	}
	
	private void skipFormats(int count) throws IOException, CorruptDataException {
		// One leading int, then four ints per format entry.
		getInt();
		for(int i = 0; i < count; i++) {
			getInt();
			getInt();
			getInt(); 
			getInt();
		}
	}
	
	private void skipPairs(int count) throws IOException, CorruptDataException {
		for(int i = 0; i < count; i++) {
			getInt();
			getInt();
		}
	}
	
	private void skipRecordBlock() throws IOException, CorruptDataException {
		// A count, one more int, then four ints per counted entry.
		int count = getInt();
		int recordSize = count + 1;
		getInt();
		for(int i = 0; i < count; i++) {
			getInt();
			getInt();
			getInt();
			getInt();
		}
	}

	// Reads a value of up to 4 bytes, 7 bits each; the high bit marks that another byte follows.
	private int readVarInt() throws IOException, CorruptDataException {
		// Cleared first so that headerValue never keeps bytes from a longer earlier value.
		for (int i = 0; i < 4; i++) header[i] = 0;
		int numBytes = 0, n = -1, cb;
		if ((cb = input.read(header, numBytes++, 1)) != 1) {
			// End of stream on the first byte is a normal end, reported as -1; a short read at any
			// later byte is corruption.
			if (cb == -1) return -1;
			throwCorruptFile();
		}
		// Example: bytes 0x81 0x01 give 1 | (1 << 7) = 129. At most four bytes are read, so values
		// fit in 28 bits, and the high bit of a fourth byte is ignored.
		n = header[0] & 0x7f;
		if ((header[0] & 0x80) != 0) {
			if (input.read(header, numBytes++, 1) != 1)
				throwCorruptFile();
			n |= (header[1] & 0x7f) << 7;
			if ((header[1] & 0x80) != 0) {
				if (input.read(header, numBytes++, 1) != 1)
					throwCorruptFile();
				n |= (header[2] & 0x7f) << 14;
				if ((header[2] & 0x80) != 0) {
					if (input.read(header, numBytes, 1) != 1)
						throwCorruptFile();
					n |= (header[3] & 0x7f) << 21;
				}
			}
		}
		return n;
	}
	
	public final int get() throws CorruptDataException, IOException {
		// Fast path inside the current record; otherwise get(byte[],int,int) moves on into the
		// continuation record.
		if (m_nBuf_seeJavaDoc < bufferEnd) {
			return m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] & 0xFF;
		}
		get(scratch,0,1);
		return scratch[0] & 0xFF;
	}
	public final byte getByte() throws CorruptDataException, IOException {
		return (byte)get();
	}
	
	public final double getDouble() throws CorruptDataException, IOException {
		if (m_nBuf_seeJavaDoc + 8 <= bufferEnd) {
			m_nBuf_seeJavaDoc += 8;
			return DoubleCodec.bytesToDouble(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc - 8);
		}
		get(scratch,0,8);
		return DoubleCodec.bytesToDouble(scratch,0);
    }

	public final byte[] getBuffer(int size) throws CorruptDataException, IOException {
		byte[] subBuf = new byte[size];
		get(subBuf,0,size);
		return subBuf;
	}

    public final int getInt() throws CorruptDataException, IOException {
		if (m_nBuf_seeJavaDoc + 4 <= bufferEnd) {
			m_nBuf_seeJavaDoc += 4;
			// Little-endian; the top byte is left unmasked because shifting it by 24 pushes any
			// sign bits out of the int.
			return
				(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-4] & 0xFF) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-3] & 0xFF) << 8 ) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-2] & 0xFF) << 16) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-1])        << 24);
		}
		get(scratch,0,4);
		return
			(scratch[0] & 0xFF) |
			((scratch[1] & 0xFF) << 8 ) |
			((scratch[2] & 0xFF) << 16) |
			((scratch[3])        << 24);
    }

	/**
	 * Reads an RK number: with bit 1 set the upper 30 bits are an integer,
	 * otherwise they are the high bits of a double; bit 0 divides by 100.
	 */
	public final double getRK() throws CorruptDataException, IOException {
		int rk;
		if (m_nBuf_seeJavaDoc + 4 <= bufferEnd) {
			rk =
				(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc] & 0xFF) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc+1] & 0xFF) << 8 ) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc+2] & 0xFF) << 16) |
				((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc+3])        << 24);
			m_nBuf_seeJavaDoc += 4;
		} else {
			rk = getInt();
		}
		double d;
		if ((rk & 2) != 0) {
			// The arithmetic shift keeps the sign of the 30-bit integer. Example: rk 6 gives 1.0,
			// and rk 7 gives 0.01.
			d = rk >> 2;
		} else {
			// The 30 bits become the top of a double whose low 34 bits are zero.
			d = Double.longBitsToDouble((rk & 0xfffffffcL) << 32);
		}
		if ((rk & 1) != 0) {
			d /= 100.0;
		}
		return d;
	}

	public final short getShort() throws CorruptDataException, IOException {
		if (m_nBuf_seeJavaDoc + 2 <= bufferEnd) {
			m_nBuf_seeJavaDoc += 2;
			return (short)(
				(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-2] & 0xFF) |
				(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc-1]         << 8 ));
		}
		get(scratch,0,2);
		return (short)(
			(scratch[0] & 0xFF) |
			(scratch[1]         << 8 ));
	}

	public final void skip(int nBytes) throws CorruptDataException, IOException {
		int i = nBytes;
		while (true) {
			// Consumes what remains of the current record. If more is needed, the one-byte get
			// loads the continuation record (id 60, else corruption) and takes its first byte.
			if (i > bytesLeft())
				i = bytesLeft();
			m_nBuf_seeJavaDoc += i;
			nBytes -= i;
			if (nBytes == 0)
				break;
			get(scratch,0,1);
			// The byte taken by get counts toward the skip, hence the decrement.
			i = --nBytes;
		}
	}
	
    /**
     * Reads a general XLUnicodeString
     */
    public final BiffString readString() throws CorruptDataException, IOException {
        // A flags byte comes first, then an int character count.
        return readString(null, getByte(), getInt());
    }

	/**
	 * Read a XLString, an XLUnicodeString with no byte in the
	 * header for flags
	 */
	public final BiffString readStringNoLen() throws CorruptDataException, IOException 
	{
		return readString(null, 0, getInt());
	}

    /**
     * Reads a string of 'nBytes' characters; if bit 0 of 'flags' is set,
     * formatting runs follow and are stored in the returned TextProperties.
     */
	public final BiffString readString(TextProperties stringInfo, int flags, int nBytes)
	throws CorruptDataException, IOException {
		// A count of 0 or -1 gives an empty string without touching the buffer.
		if (nBytes == 0 || nBytes == -1)
			return new BiffString();
		BiffString str = stringInfo;
		if (isLastRecord) {
				boolean bReadFormat = ((flags & 0x01) != 0);
				boolean bReadExtended = ((flags & 0x02) != 0);
				int i = 0;
				// Characters are two bytes each, little-endian, and only as many as fit in the
				// current record are read. Example: 10 characters with 12 bytes left reads 6.
				int n2 = nBytes - i;
				if (n2 > (bufferEnd - m_nBuf_seeJavaDoc) / 2)
					n2 = (bufferEnd - m_nBuf_seeJavaDoc) / 2;
				// A new TextProperties is made only when runs follow, so the run list can be
				// attached to it; a passed-in one is cleared and reused.
				if (stringInfo == null) {
					if (bReadFormat)
						str = stringInfo = new TextProperties(n2);
					else
						str = new BiffString(n2);
				} else {
					stringInfo.m_textRuns = null;
					stringInfo.clear();
					stringInfo.growSize(n2);
				}
				for (i = 0; i < n2; i++) {
					str.m_chars[str.m_nLength++] = (char) (
						(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc] & 0xFF) |
						(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc + 1] << 8 ));
					m_nBuf_seeJavaDoc += 2;
				}
				// A truncated string drops the rest of the current record rather than following it
				// into a continuation.
				if (i != nBytes)
					skip(bytesLeft());

				if (bReadFormat) {
					// Formatting runs follow
					int numCRFOrPhWrun = getInt();
					// At least one run must follow. Each run is a character position and a font
					// index, resolved through the reader's font table and copied into the
					// workbook.
					if (numCRFOrPhWrun <= 0)
						throwCorruptFile();
					short iCh = getShort();
					short ifnt = getShort();
					ArrayList runList = new ArrayList();
					int i2 = 0;
					while (true) {
						FontRun fontRun = new FontRun();
						runList.add(fontRun);
						Font font = reader.getFont(ifnt);
						fontRun.m_font = workbook.newFont(font);
						fontRun.m_iPos = iCh;
						// The first pair is read before the loop, so only later runs read another
						// pair.
						if (++i2 == numCRFOrPhWrun) break;
						iCh = getShort();
						ifnt = getShort();
					}
					FontRun[] fontRuns = (FontRun[]) runList.toArray(new FontRun[runList.size()]);
					stringInfo.m_textRuns = new TextRuns(fontRuns);
				}
		}
		return str;
	}

	public final void get(byte[] buffer, int bufferPos, int nBytes)
		throws CorruptDataException, IOException {
		int n, nb = nBytes;
		while (true) {
			n = nb;
			// Takes what is left of the current record; the destination offset comes from how much
			// has been copied so far.
			if (n > (bufferEnd - m_nBuf_seeJavaDoc))
				n = (bufferEnd - m_nBuf_seeJavaDoc);
			System.arraycopy(m_buf_seeJavaDoc,m_nBuf_seeJavaDoc,buffer,nBytes - nb,n);
			m_nBuf_seeJavaDoc += n;
			nb -= n;
			// When bytes remain, the next record must be a continuation (id 60) or the file is
			// corrupt; readRecord resets the position to that record's start.
			if (nb == 0)
				break;

			// the data must go on in a continuation record
			if (readRecord() != 60)
				throwCorruptFile();
		}
	}

	public static void throwCorruptFile() throws CorruptDataException {
		throw new CorruptDataException();
	}

	public String readXLWideString() throws XmlParseException, IOException {
		// A length-prefixed string with no flag byte, returned as a plain String.
		return readString(null, 0, getInt()).toString();
	}

	public ArrayList readUncheckedSqRfX() throws XmlParseException, IOException {
		ArrayList list = new ArrayList();
		// Each range is stored as first row, last row, first column, last column, and is reordered
		// into CellRange2's row, column, row, column arguments.
		int count = getInt();
		for(int i = 0; i < count; i++){
			int rwFirst = getInt();
			int rwLast = getInt();
			int colFirst = getInt();
			int colLast = getInt();
			list.add(new CellRange2(rwFirst, colFirst, rwLast, colLast));
		}
		return list;
	}
}
