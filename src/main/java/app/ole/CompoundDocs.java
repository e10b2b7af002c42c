package app.ole;

/**
 * Recognises OLE2 compound files by the eight bytes they start with.
 */
public final class CompoundDocs {
	private static final byte[] SIGNATURE = {
		(byte) 0xD0, (byte) 0xCF, (byte) 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, (byte) 0x1A, (byte) 0xE1
	};

	private CompoundDocs() {
	}

	/**
	 * Tells whether the first count bytes of header (at most eight are looked at) match the
	 * compound file signature. Fewer than six bytes are never enough.
	 */
	public static boolean isCompoundDoc(byte[] header, int count) {
		int n = Math.min(count, SIGNATURE.length);
		if (n < 6 || header == null || header.length < n)
			return false;
		for (int i = 0; i < n; i++) {
			if (header[i] != SIGNATURE[i])
				return false;
		}
		return true;
	}
}
