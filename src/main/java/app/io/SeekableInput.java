package app.io;

import java.io.IOException;

/**
 * A source of bytes that is read in order and, where the source allows it, repositioned.
 */
public interface SeekableInput {
	/**
	 * Reads up to len bytes into b at off. Fewer bytes come back only at the end of the source;
	 * -1 means nothing was left to read.
	 */
	int read(byte[] b, int off, int len) throws IOException;

	/**
	 * Tells whether seek may move backwards. A source that can't seek only skips forward.
	 */
	boolean isSeekable();

	/**
	 * Moves the read position to pos, counted from the start of the source.
	 */
	void seek(long pos) throws IOException;

	/**
	 * The total number of bytes in the source, or -1 when it is not known.
	 */
	long length() throws IOException;

	/**
	 * Lets go of the source. Nothing may be read afterwards.
	 */
	void release() throws IOException;
}
