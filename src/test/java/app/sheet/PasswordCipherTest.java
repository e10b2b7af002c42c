/*
 * Checks the 16-bit password hash against known verifier values, that an empty password hashes to
 * 0, and that with the limit flag set, bytes past the fifteenth are ignored.
 */
package app.sheet;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The 16-bit password hash of sheet and book protection.
 */
public class PasswordCipherTest {

	private static int hash(String password, boolean limitTo15) {
		// ISO-8859-1 gives one byte per character, so the length passed equals the character
		// count.
		byte[] bytes = password.getBytes(StandardCharsets.ISO_8859_1);
		// Only the low 16 bits are compared, so any higher bits of the int result are dropped.
		return PasswordCipher.encryptPassword(bytes, bytes.length, limitTo15) & 0xFFFF;
	}

	@Test
	public void hashIsTheSpreadsheetPasswordVerifier() {
		assertEquals(0x83AF, hash("password", true));
		assertEquals(0xCC1A, hash("abc", true));
		assertEquals(0, hash("", true));
	}

	@Test
	public void onlyTheFirstFifteenBytesCountWhenLimited() {
		assertEquals(hash("abcdefghijklmno", true), hash("abcdefghijklmnopqrs", true));
	}
}
