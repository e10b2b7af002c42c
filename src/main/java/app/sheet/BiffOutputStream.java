package app.sheet;

import java.io.IOException;

/**
 * A destination of whole BIFF records.
 */
public interface BiffOutputStream
{
	/** Writes the record of type id whose body is the first len bytes of data. */
	public void writeRecord(int id, byte[] data, int len) throws IOException;
}
