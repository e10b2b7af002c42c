package app.io;

/**
 * One write of a book into a destination: write does the work and close frees what it held.
 */
public interface WriteTask {
	/**
	 * Writes the book and reports whether the write completed.
	 */
	boolean write() throws Exception;

	/**
	 * Frees the destination and anything else the task held.
	 */
	void close() throws Exception;
}
