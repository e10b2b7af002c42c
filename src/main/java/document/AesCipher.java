/*
 * Wraps two javax.crypto AES ciphers, one encrypting and one decrypting. Both are built once from
 * the key and reused for each single-block call.
 */
package document;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (ECB), as the ECMA-376 Standard encryption uses it.
 */
public class AesCipher {
	public static final int Bits128 = 128;

	public static final int BlockSize = 16;

	private Cipher m_encryptor;
	private Cipher m_decryptor;

	/**
	 * keySize is the key length in bits, 128 (Bits128), 192 or 256; the first keySize / 8 bytes
	 * of key are used.
	 */
	public AesCipher(int keySize, byte[] key) {
		// key must hold at least keySize / 8 bytes, or SecretKeySpec throws
		// IllegalArgumentException; 128 uses bytes 0..15.
		SecretKeySpec spec = new SecretKeySpec(key, 0, keySize / 8, "AES");
		try {
			// With NoPadding, doFinal needs whole blocks, which run supplies by always passing 16
			// bytes.
			m_encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			m_encryptor.init(Cipher.ENCRYPT_MODE, spec);
			m_decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			m_decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			// Setup failures are rethrown unchecked, so the constructor declares no checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the 16 bytes of input into output.
	 */
	public void Cipher(byte[] input, byte[] output) {
		run(m_encryptor, input, output);
	}

	/**
	 * Decrypts the 16 bytes of input into output.
	 */
	public void InvCipher(byte[] input, byte[] output) {
		run(m_decryptor, input, output);
	}

	private static void run(Cipher c, byte[] input, byte[] output) {
		try {
			// doFinal resets the cipher, so each block is processed independently of the one
			// before. Input and output each need at least 16 bytes.
			c.doFinal(input, 0, BlockSize, output, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
