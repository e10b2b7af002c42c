/*
 * Packs and unpacks doubles in little-endian byte order by shifting bytes through a long, and
 * offers long max and min helpers that return a on ties.
 */
package app.util;

/**
 * Converts doubles to and from the eight little-endian IEEE 754 bytes that the file formats store,
 * and bounds long values.
 */
public final class DoubleCodec {
	private DoubleCodec() {
	}

	/**
	 * The double stored in the eight bytes of buffer at offset, lowest byte first.
	 */
	public static double bytesToDouble(byte[] buffer, int offset) {
		long bits = 0;
		// Walks from the highest byte at offset+7 down to offset, so earlier bytes end up in the
		// low bits. The & 0xFF stops negative bytes from sign-extending over the bits already
		// gathered.
		for (int i = 7; i >= 0; i--)
			bits = (bits << 8) | (buffer[offset + i] & 0xFF);
		return Double.longBitsToDouble(bits);
	}

	/**
	 * Stores value as eight bytes in buffer at offset, lowest byte first.
	 */
	public static void doubleToBytes(double value, byte[] buffer, int offset) {
		// Raw bits keep the exact NaN bit pattern. The unsigned shift below feeds zeros in, so the
		// sign bit does not smear into later bytes.
		long bits = Double.doubleToRawLongBits(value);
		for (int i = 0; i < 8; i++) {
			buffer[offset + i] = (byte) bits;
			bits >>>= 8;
		}
	}

	public static long max(long a, long b) {
		return a >= b ? a : b;
	}

	public static long min(long a, long b) {
		return a <= b ? a : b;
	}
}
