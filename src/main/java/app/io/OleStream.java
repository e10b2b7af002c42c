package app.io;

import java.io.IOException;

/**
 * A destination of bytes: a file, a caller's output stream, a memory buffer or a stream inside an
 * OLE2 compound file.
 */
public interface OleStream {
	/**
	 * Writes len bytes of b, starting at off, at the current position.
	 */
	void write(byte[] b, int off, int len) throws IOException;

	/**
	 * Pushes any buffered bytes on to the destination.
	 */
	void flush() throws IOException;

	/**
	 * Finishes with the destination. Bytes still held are handed on first.
	 */
	void release() throws IOException;
}
