/*
 * Reads Agile encryption info, checks a password against it, and decrypts the package with the
 * recovered key. ParseInfo must run first, filling the keyData and password encryptedKey
 * parameters. CheckPassword must then succeed, since it is what sets m_key. DecryptPackage comes
 * last. Every cipher here is AES in CBC or CFB8 mode without padding, and the hash named in the
 * XML drives both the password spinning and the initial vectors.
 */
package document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Decrypts an ECMA-376 Agile encrypted package (encryption info version 4.4, described in XML):
 * the password key decrypts the package's secret key, which decrypts the package in segments of
 * 4096 bytes.
 */
public class DocumentDecryptor extends StandardDocumentDecryptor {
	/**
	 * The encryption kinds told apart by the EncryptionInfo version: Excel2007 is Standard
	 * encryption, Excel2010 Agile encryption.
	 */
	public enum ExcelVersion {
		Excel2007,
		Excel2010
	}

	private static final String PasswordKeyEncryptor = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";
	/**
	 * Three fixed block keys, one per encrypted value, each mixed into the password hash by
	 * passwordKey to give that value its own key.
	 */
	private static final byte[] VerifierHashInputBlock = { (byte) 0xfe, (byte) 0xa7, (byte) 0xd2, (byte) 0x76,
			(byte) 0x3b, (byte) 0x4b, (byte) 0x9e, (byte) 0x79 };
	private static final byte[] VerifierHashValueBlock = { (byte) 0xd7, (byte) 0xaa, (byte) 0x0f, (byte) 0x6d,
			(byte) 0x30, (byte) 0x61, (byte) 0x34, (byte) 0x4e };
	private static final byte[] KeyValueBlock = { (byte) 0x14, (byte) 0x6e, (byte) 0x0b, (byte) 0xe7,
			(byte) 0xab, (byte) 0xac, (byte) 0xd0, (byte) 0xd6 };
	/**
	 * DecryptPackage restarts its cipher with a new initial vector every 4096 bytes.
	 */
	private static final int SegmentLength = 4096;

	// keyData: how the package itself is encrypted
	private KeyParams m_keyData;
	// the password's encryptedKey
	private KeyParams m_passwordKey;
	private int m_iSpinCount;
	private byte[] m_encryptedVerifierHashInput;
	private byte[] m_encryptedVerifierHashValue;
	private byte[] m_encryptedKeyValue;

	public DocumentDecryptor() {
	}

	protected void ParseInfo(byte[] data) throws IOException {
		// The first 32-bit value must pass this check. The XML starts after the 8-byte header, and
		// shorter data is rejected before parsing.
		if (data.length < 8 || ByteConverter.ToInt32(data, 0) != 0x00040004)
			throw new IOException("not an agile encryption info");
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because elements are later found by local name under a
			// wildcard namespace.
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			// With this feature, a DOCTYPE in the XML makes parsing fail; that failure, or a
			// parser lacking the feature, ends in the IOException below.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = f.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(data, 8, data.length - 8));
		} catch (Exception e) {
			throw new IOException("bad agile encryption info", e);
		}

		Element keyData = firstElement(doc, "keyData");
		if (keyData == null)
			throw new IOException("agile encryption info has no keyData");
		m_keyData = new KeyParams(keyData);

		Element passwordKey = null;
		NodeList encryptors = doc.getElementsByTagNameNS("*", "keyEncryptor");
		// The loop stops at the first password keyEncryptor that has an encryptedKey; other
		// encryptors are skipped.
		for (int i = 0; i < encryptors.getLength() && passwordKey == null; i++) {
			Element e = (Element) encryptors.item(i);
			if (PasswordKeyEncryptor.equals(e.getAttribute("uri")))
				passwordKey = firstElement(e, "encryptedKey");
		}
		if (passwordKey == null)
			throw new IOException("agile encryption info has no password key");
		m_passwordKey = new KeyParams(passwordKey);
		m_iSpinCount = Integer.parseInt(passwordKey.getAttribute("spinCount"));
		// The three encrypted values are kept as they are and decrypted only once a password is
		// given.
		m_encryptedVerifierHashInput = base64(passwordKey, "encryptedVerifierHashInput");
		m_encryptedVerifierHashValue = base64(passwordKey, "encryptedVerifierHashValue");
		m_encryptedKeyValue = base64(passwordKey, "encryptedKeyValue");
	}

	public boolean CheckPassword(String password) {
		try {
			KeyParams p = m_passwordKey;
			MessageDigest md = HashUtil.getDigest(p.hashAlgorithm);
			// The spin count comes from the XML, not from CryptoHelper's fixed SpinCount used by
			// Standard encryption.
			byte[] hash = CryptoHelper.HashPassword(md, password, p.salt, m_iSpinCount);
			// The salt, fitted to the block size, is the initial vector for all three values; a
			// 16-byte salt with block size 16 is used unchanged.
			byte[] iv = fit(p.salt, p.blockSize);

			// The same password hash combined with a different block key gives each value its own
			// key.
			byte[] hashInput = decrypt(p, passwordKey(md, hash, VerifierHashInputBlock, p), iv,
					m_encryptedVerifierHashInput);
			byte[] hashValue = decrypt(p, passwordKey(md, hash, VerifierHashValueBlock, p), iv,
					m_encryptedVerifierHashValue);
			md.reset();
			// The verifier input is cut to the salt length, dropping block padding. The password
			// is right when its hash matches the start of the decrypted hash value.
			byte[] expected = md.digest(Arrays.copyOf(hashInput, p.salt.length));
			for (int i = 0; i < expected.length; i++) {
				// A decrypted hash value shorter than the digest counts as a mismatch rather than
				// throwing.
				if (i >= hashValue.length || hashValue[i] != expected[i])
					return false;
			}

			byte[] keyValue = decrypt(p, passwordKey(md, hash, KeyValueBlock, p), iv, m_encryptedKeyValue);
			// Only keyBits / 8 bytes are kept from keyData, for example 32 for 256 bits, dropping
			// block padding.
			m_key = Arrays.copyOf(keyValue, m_keyData.keyBits / 8);
			return true;
		} catch (GeneralSecurityException e) {
			// Any crypto failure, such as a non-AES cipher or a value that is not whole blocks,
			// reads as a wrong password.
			return false;
		}
	}

	/**
	 * Each segment of 4096 bytes has its own initial vector: the hash of the key data salt and
	 * the segment number.
	 */
	protected byte[] DecryptPackage(byte[] data, int offset) throws IOException {
		KeyParams k = m_keyData;
		MessageDigest md = HashUtil.getDigest(k.hashAlgorithm);
		// Trailing bytes short of a block are dropped: with 5003 bytes of data and offset 8, the
		// length 4995 is cut to 4992.
		int length = data.length - offset;
		length -= length % k.blockSize;
		byte[] result = new byte[length];
		byte[] index = new byte[4];
		try {
			// For that length of 4992, segment 0 covers bytes 0..4095, and segment 1 covers the
			// remaining 896.
			for (int segment = 0, pos = 0; pos < length; segment++, pos += SegmentLength) {
				int n = Math.min(SegmentLength, length - pos);
				// The segment number is hashed little-endian after the salt, so segment 1 uses
				// H(salt + 01 00 00 00), fitted to the block size.
				index[0] = (byte) segment;
				index[1] = (byte) (segment >> 8);
				index[2] = (byte) (segment >> 16);
				index[3] = (byte) (segment >> 24);
				md.reset();
				md.update(k.salt);
				byte[] iv = fit(md.digest(index), k.blockSize);
				// A fresh cipher per segment restarts the chain, so each segment decrypts on its
				// own.
				Cipher c = cipher(k, m_key, iv);
				// offset marks where the encrypted bytes start in data; the result is filled from
				// position 0.
				c.doFinal(data, offset + pos, n, result, pos);
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("agile package decryption failed", e);
		}
		return result;
	}

	// The password key for one block key: the hash of the password hash and the block key, cut
	// or padded to the key length.
	private static byte[] passwordKey(MessageDigest md, byte[] hash, byte[] blockKey, KeyParams p) {
		md.reset();
		md.update(hash);
		md.update(blockKey);
		// A 20-byte SHA-1 digest with keyBits 256 gains twelve 0x36 bytes; with keyBits 128 it is
		// cut to 16.
		return fit(md.digest(), p.keyBits / 8);
	}

	private static byte[] decrypt(KeyParams p, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		// One doFinal over the whole array; with NoPadding, its length must be whole blocks or the
		// call throws.
		return cipher(p, key, iv).doFinal(data);
	}

	private static Cipher cipher(KeyParams p, byte[] key, byte[] iv) throws GeneralSecurityException {
		// Only AES is accepted. Any other name throws, which CheckPassword reports as a wrong
		// password and DecryptPackage as an IOException.
		if (!"AES".equalsIgnoreCase(p.cipherAlgorithm))
			throw new GeneralSecurityException("unsupported cipher " + p.cipherAlgorithm);
		// ChainingModeCFB selects 8-bit CFB; every other value, including a missing attribute,
		// falls back to CBC.
		String mode = "ChainingModeCFB".equals(p.cipherChaining) ? "AES/CFB8/NoPadding" : "AES/CBC/NoPadding";
		Cipher c = Cipher.getInstance(mode);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	// b cut to length, or padded with 0x36 up to it.
	private static byte[] fit(byte[] b, int length) {
		// Arrays.copyOf cuts or zero-fills, and the loop then replaces the zero fill with 0x36;
		// for example, 16 bytes fitted to 24 gain eight 0x36 bytes.
		byte[] r = Arrays.copyOf(b, length);
		for (int i = b.length; i < length; i++)
			r[i] = 0x36;
		return r;
	}

	private static Element firstElement(org.w3c.dom.Node parent, String localName) {
		// Searches all descendants, not only direct children, by local name in any namespace.
		NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
				: ((Element) parent).getElementsByTagNameNS("*", localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static byte[] base64(Element e, String attribute) throws IOException {
		try {
			// Surrounding whitespace is trimmed first. Malformed Base64 becomes an IOException
			// naming the attribute.
			return Base64.getDecoder().decode(e.getAttribute(attribute).trim());
		} catch (IllegalArgumentException ex) {
			throw new IOException("bad " + attribute, ex);
		}
	}

	/**
	 * The cipher and hash attributes shared by keyData and encryptedKey.
	 */
	private static class KeyParams {
		/**
		 * The keyData salt also seeds the segment vectors; the encryptedKey salt feeds the
		 * password hash and the verifier vector.
		 */
		byte[] salt;
		int blockSize;
		int keyBits;
		String cipherAlgorithm;
		String cipherChaining;
		String hashAlgorithm;

		KeyParams(Element e) throws IOException {
			try {
				salt = base64(e, "saltValue");
				blockSize = Integer.parseInt(e.getAttribute("blockSize"));
				keyBits = Integer.parseInt(e.getAttribute("keyBits"));
			} catch (NumberFormatException ex) {
				throw new IOException("bad agile encryption info", ex);
			}
			// These names are not checked here; cipher rejects a non-AES algorithm when it is
			// first used.
			cipherAlgorithm = e.getAttribute("cipherAlgorithm");
			cipherChaining = e.getAttribute("cipherChaining");
			hashAlgorithm = e.getAttribute("hashAlgorithm");
		}
	}
}
