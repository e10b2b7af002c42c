/*
 * Holds one static size helper for padding messages before digesting.
 */
package document;

/**
 * Array sizes for the digests of this package.
 */
public class ArrayUtil {
	/**
	 * The length a buffer of n message bytes has once it is padded for MD5 or SHA-1: the message,
	 * the 0x80 marker and the 8-byte bit count, rounded up to whole 64-byte blocks. For example, 9
	 * gives 64 and 336 gives 384.
	 */
	public static int getArrayLen(int n) {
		// At the boundary, 55 bytes still fit in 64, while 56 need 128.
		return ((n + 8) / 64 + 1) * 64;
	}
}
