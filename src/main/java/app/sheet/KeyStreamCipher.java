/*
 * Keeps its own copy of the key and a position in it; encrypt and decrypt use one key byte per
 * data byte and move the position on, wrapping at the key length. Before a block that does not
 * follow the previous one, seek or cycle must set the position to that block's place in the
 * stream. decrypt undoes encrypt by xoring first and then rotating right by five.
 */
package app.sheet;

/**
 * The XOR obfuscation of Excel 97-2003 workbooks: a short key stream, built from the password,
 * used over and over by the position of each byte in the workbook stream. A byte is rotated left
 * by five bits and then xored with the key byte when encrypted, and the other way round when
 * decrypted.
 */
public class KeyStreamCipher implements document.StreamCipher
{
	private byte[] m_key;
	private int m_nKeyLen;
	// position in the key stream
	private int m_nPos;

	public KeyStreamCipher(byte[] key, int keyLength)
	{
		init(key, keyLength);
	}

	public void init(byte[] key, int keyLength)
	{
		m_key = new byte[keyLength];
		System.arraycopy(key, 0, m_key, 0, keyLength);
		m_nKeyLen = keyLength;
		m_nPos = 0;
	}

	public void cycle(int n)
	{
		// The sum is taken as a long so that a large n cannot overflow; e.g. key length 16,
		// position 10 and n 9 give 3.
		m_nPos = (int)(((long)m_nPos + n) % m_nKeyLen);
	}

	public void seek(int position)
	{
		// % keeps the sign of a negative position, so -1 with key length 16 gives -1, and the next
		// step moves it up to 15.
		m_nPos = position % m_nKeyLen;
		if (m_nPos < 0)
			m_nPos += m_nKeyLen;
	}

	public void encrypt(byte[] buf, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			int b = buf[i] & 0xFF;
			b = ((b << 5) | (b >>> 3)) & 0xFF;
			buf[i] = (byte)(b ^ (m_key[m_nPos] & 0xFF));
			m_nPos = (m_nPos + 1) % m_nKeyLen;
		}
	}

	public void decrypt(byte[] buf, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			int b = (buf[i] & 0xFF) ^ (m_key[m_nPos] & 0xFF);
			buf[i] = (byte)(((b >>> 5) | (b << 3)) & 0xFF);
			m_nPos = (m_nPos + 1) % m_nKeyLen;
		}
	}

	public Object clone()
	{
		KeyStreamCipher c = new KeyStreamCipher(m_key, m_nKeyLen);
		// The clone goes on from the same key position.
		c.m_nPos = m_nPos;
		return c;
	}
}
