/*
 * Builds encryption keys from passwords and runs AES over whole buffers. CreateKey spins the
 * password through HashPassword, then stretches the result with expand. HashPassword and
 * UnicodeBytes are also used by the Agile decryptor. EncryptDecrypt feeds fixed-size blocks to an
 * AesCipher.
 */
package document;

import java.security.MessageDigest;

/**
 * Key derivation and block helpers of the ECMA-376 Standard encryption.
 */
public class CryptoHelper {
	// Rounds of hashing for the password key.
	static final int SpinCount = 50000;

	/**
	 * a followed by b in a new array.
	 */
	public static byte[] CombineArray(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Derives the keyLength-byte AES key of the ECMA-376 Standard encryption from the password and
	 * the salt: SHA-1 over the salt and the UTF-16 password, 50000 rounds with the round number in
	 * front, the block number 0 behind, then the 0x36 / 0x5C expansion.
	 */
	public static byte[] CreateKey(String password, byte[] salt, int keyLength) {
		MessageDigest sha1 = HashUtil.getDigest("SHA1");
		byte[] hash = HashPassword(sha1, password, salt, SpinCount);

		// The same digest object is reused, so it is reset before the final hash over the spun
		// hash and four zero bytes.
		sha1.reset();
		sha1.update(hash);
		sha1.update(new byte[4]);
		byte[] hFinal = sha1.digest();

		// Each expansion yields one 20-byte SHA-1 digest, so x3 holds 40 bytes. A keyLength above
		// 40 makes arraycopy throw, and a keyLength of 16 uses only the first 16 bytes of x1.
		byte[] x1 = expand(sha1, hFinal, (byte) 0x36);
		byte[] x2 = expand(sha1, hFinal, (byte) 0x5C);
		byte[] x3 = CombineArray(x1, x2);
		byte[] key = new byte[keyLength];
		System.arraycopy(x3, 0, key, 0, keyLength);
		return key;
	}

	/**
	 * The iterated password hash shared by Standard and Agile encryption: H0 = H(salt + password),
	 * then spinCount times H(round + previous), the round as a little-endian 32-bit number.
	 */
	static byte[] HashPassword(MessageDigest md, String password, byte[] salt, int spinCount) {
		// Resetting first discards anything a caller left in md.
		md.reset();
		md.update(salt);
		md.update(UnicodeBytes(password));
		byte[] hash = md.digest();
		byte[] round = new byte[4];
		for (int i = 0; i < spinCount; i++) {
			// The round counter is little-endian: round 300 is written 2C 01 00 00.
			round[0] = (byte) i;
			round[1] = (byte) (i >> 8);
			round[2] = (byte) (i >> 16);
			round[3] = (byte) (i >> 24);
			md.update(round);
			// The counter goes before the hash in each round; swapping the two update calls would
			// give a different key.
			md.update(hash);
			hash = md.digest();
		}
		return hash;
	}

	/**
	 * The password as little-endian UTF-16 without a terminator.
	 */
	static byte[] UnicodeBytes(String s) {
		byte[] b = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Low byte first, so 'A' (0x41) becomes 41 00. A surrogate pair yields two code units,
			// which is four bytes.
			b[i * 2] = (byte) c;
			b[i * 2 + 1] = (byte) (c >> 8);
		}
		return b;
	}

	// 64 bytes of the filler XOR the hash, hashed.
	private static byte[] expand(MessageDigest md, byte[] hash, byte filler) {
		// The 20 digest bytes XOR the filler fill the front of the buffer, and the other 44 bytes
		// are the filler itself.
		byte[] buf = new byte[64];
		for (int i = 0; i < 64; i++)
			buf[i] = i < hash.length ? (byte) (hash[i] ^ filler) : filler;
		md.reset();
		return md.digest(buf);
	}

	/**
	 * Encrypts or decrypts data in blocks of blockSize bytes with the cipher; data is a whole
	 * number of blocks. The result is a new array.
	 */
	public static byte[] EncryptDecrypt(byte[] data, boolean encrypt, int blockSize, AesCipher cipher) {
		byte[] result = new byte[data.length];
		// The in and out buffers are reused for every block, so a call allocates only three
		// arrays.
		byte[] in = new byte[blockSize];
		byte[] out = new byte[blockSize];
		// Only whole blocks are processed: a 40-byte input with blockSize 16 handles two blocks
		// and leaves the last 8 bytes of the result zero.
		for (int pos = 0; pos + blockSize <= data.length; pos += blockSize) {
			System.arraycopy(data, pos, in, 0, blockSize);
			if (encrypt)
				cipher.Cipher(in, out);
			else
				cipher.InvCipher(in, out);
			System.arraycopy(out, 0, result, pos, blockSize);
		}
		return result;
	}
}
