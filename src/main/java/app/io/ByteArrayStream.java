/*
 * Keeps bytes in a growable array with a logical size and a position, serving reads, writes and
 * seeks in memory. Writes past the buffer grow it, writes past the size fill the gap with zeros,
 * and release hands the bytes to an optional target or just drops them. One constructor joins
 * header bytes that were already read with the rest of a source.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream held in memory. It can be read, written and repositioned like a file. A stream made
 * over a target OleStream hands all its bytes to that target when it is released.
 */
public class ByteArrayStream implements SeekableInput, OleStream {
	/**
	 * The capacity may exceed m_nSize; only the first m_nSize bytes belong to the stream.
	 */
	private byte[] m_buf;
	private int m_nSize;
	private int m_nPos;
	private OleStream m_target;

	/**
	 * An empty stream to write into.
	 */
	public ByteArrayStream() {
		m_buf = new byte[256];
	}

	/**
	 * A stream over data. The array is used as it is, not copied.
	 */
	public ByteArrayStream(byte[] data) {
		m_buf = data;
		m_nSize = data.length;
	}

	/**
	 * A stream holding everything that is left in input. The input is not closed.
	 */
	public ByteArrayStream(InputStream input) throws IOException {
		m_buf = input.readAllBytes();
		m_nSize = m_buf.length;
	}

	/**
	 * An empty stream to write into, whose bytes go to target on release.
	 */
	public ByteArrayStream(OleStream target) {
		this();
		m_target = target;
	}

	/**
	 * A stream of the first count bytes of head followed by everything left in rest. This lets a
	 * source that can't seek be read again from its start after its first bytes were looked at.
	 * rest is read to its end but not released.
	 */
	public ByteArrayStream(byte[] head, int count, SeekableInput rest) throws IOException {
		if (count < 0)
			count = 0;
		// Leaves 4096 bytes spare for the first read, and at least 256 in all.
		m_buf = new byte[Math.max(count + 4096, 256)];
		System.arraycopy(head, 0, m_buf, 0, count);
		m_nSize = count;
		int n;
		for (;;) {
			// When the buffer is full, grow at least doubles it, so reading a long source does not
			// copy on every step.
			if (m_nSize == m_buf.length)
				grow(m_nSize + 1);
			n = rest.read(m_buf, m_nSize, m_buf.length - m_nSize);
			if (n <= 0)
				break;
			m_nSize += n;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int n = Math.min(len, m_nSize - m_nPos);
		// At or past the end, including after a seek beyond the size, this reports end of stream.
		if (n <= 0)
			return -1;
		System.arraycopy(m_buf, m_nPos, b, off, n);
		m_nPos += n;
		return n;
	}

	public boolean isSeekable() {
		return true;
	}

	/**
	 * A position past the end is allowed; a write there fills the gap with zeros.
	 */
	public void seek(long pos) throws IOException {
		if (pos < 0 || pos > Integer.MAX_VALUE)
			throw new IOException("seek out of range: " + pos);
		m_nPos = (int) pos;
	}

	public long length() {
		return m_nSize;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		int end = m_nPos + len;
		if (end > m_buf.length)
			grow(end);
		// Zero-fills from the old size to the position, so the gap reads as zeros whatever the
		// buffer held there.
		if (m_nPos > m_nSize)
			java.util.Arrays.fill(m_buf, m_nSize, m_nPos, (byte) 0);
		System.arraycopy(b, off, m_buf, m_nPos, len);
		m_nPos = end;
		if (end > m_nSize)
			m_nSize = end;
	}

	/**
	 * Bytes stay in memory until release, so there is nothing to push here.
	 */
	public void flush() throws IOException {
	}

	/**
	 * Hands the bytes to the target, if there is one, and drops the buffer.
	 */
	public void release() throws IOException {
		if (m_target != null) {
			OleStream target = m_target;
			// The target is cleared before writing, so a second release does not write again; if
			// the write throws, the buffer is kept.
			m_target = null;
			target.write(m_buf, 0, m_nSize);
			target.flush();
		}
		m_buf = new byte[0];
		m_nSize = 0;
		m_nPos = 0;
	}

	/**
	 * A copy of all bytes of the stream.
	 */
	public byte[] toByteArray() {
		byte[] result = new byte[m_nSize];
		System.arraycopy(m_buf, 0, result, 0, m_nSize);
		return result;
	}

	/**
	 * The bytes of the stream: the buffer itself when it holds exactly them, else a copy.
	 */
	byte[] bytes() {
		// Sharing the exact-size buffer avoids a copy; the caller then holds the stream's own
		// array.
		return m_buf.length == m_nSize ? m_buf : toByteArray();
	}

	private void grow(int minSize) {
		// Grows to at least 1024 and otherwise doubles: 256 needing 300 gives 1024, 4096 needing
		// 5000 gives 8192; a doubling that overflows int is capped.
		int size = Math.max(minSize, m_buf.length < 1024 ? 1024 : m_buf.length * 2);
		if (size < 0)
			size = Integer.MAX_VALUE - 8;
		byte[] buf = new byte[size];
		System.arraycopy(m_buf, 0, buf, 0, m_nSize);
		m_buf = buf;
	}
}
