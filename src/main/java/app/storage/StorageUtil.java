/*
 * Wraps OleStorage to detect, open and create OLE2 compound files. CheckSignature peeks at the
 * first eight bytes so a caller can test a source before opening it. openStorage and createStorage
 * pass the source or target and the mode straight through.
 */
package app.storage;

import app.io.OleStorage;
import app.io.OleStream;
import app.io.SeekableInput;
import app.ole.CompoundDocs;

import java.io.IOException;

/**
 * Opens and creates OLE2 compound files on the project's streams.
 */
public final class StorageUtil {
	private StorageUtil() {
	}

	/**
	 * Tells whether the source starts with the compound file signature. A seekable source is put
	 * back at its start afterwards.
	 */
	public static boolean CheckSignature(SeekableInput source) throws IOException {
		byte[] header = new byte[8];
		if (source.isSeekable())
			source.seek(0L);
		// A short read of fewer than eight bytes counts as no signature. On a source that cannot
		// seek, the bytes read here are consumed and not put back.
		int n = source.read(header, 0, 8);
		if (source.isSeekable())
			source.seek(0L);
		return n == 8 && CompoundDocs.isCompoundDoc(header, 8);
	}

	/**
	 * Opens the compound file held in source; mode as for OleStorage (16 reads).
	 */
	public static OleStorage openStorage(SeekableInput source, int mode) throws IOException {
		return OleStorage.open(source, mode);
	}

	/**
	 * Starts a new compound file that goes into target when the storage is released; mode as for
	 * OleStorage (18 creates).
	 */
	public static OleStorage createStorage(OleStream target, int mode) throws IOException {
		return OleStorage.create(target, mode);
	}
}
