/*
 * Derives 16-bit password values and a 16-byte key stream from password bytes, using the fixed
 * tables below. encryptPassword works on its own, while getKey builds a key from the reversed
 * password and getKeyStream expands that key and the password into the stream. getKey and
 * getKeyStream always cap the password at 15 bytes; encryptPassword does so only when limitTo15 is
 * set.
 */
package app.sheet;

import app.collation.ApiBase;

public class PasswordCipher extends ApiBase {
	/* Initial key values, indexed by password length - 1. */
	private static short keyShorts[] = {
		(short)0xE1F0,
		0x1D0F,
		(short)0xCC9C,
		(short)0x84C0,
		(short)0x110C,
		0x0E10,
		(short)0xF1CE,
		0x313E,
		(short)0x1872,
		(short)0xE139,
		(short)0xD40F,
		(short)0x84F9,
		0x280C,
		(short)0xA96A,
		0x4EC3
	};
	/* Bit masks selecting which shifted password bytes are xored into the key. */
	private static int keyInts[] = {
		18352264,
		431524224,
		968130978,
		902865804,
		1378651394,
		759169548,
		1136397722,
		1054382622,
		1509433130,
		2051025742,
		1117277864,
		464037914,
		727194122,
		1534331876,
		2000741668
	};
	/* Padding appended to passwords shorter than 16 bytes. */
	private static byte padBytes[] = {
		(byte)0xBB,
		(byte)0xFF,
		(byte)0xFF,
		(byte)0xBA,
		(byte)0xFF,
		(byte)0xFF,
		(byte)0xB9,
		(byte)0x80,
		(byte)0x00,
		(byte)0xBE,
		(byte)0x0F,
		(byte)0x00,
		(byte)0xBF,
		(byte)0x0F,
		(byte)0x00	
	};

	/** Computes a 16-bit password hash; at most 15 bytes are used when limitTo15 is set. */
	public static short encryptPassword(byte[] pwBytes, int length,
		boolean limitTo15)
	{
		int nLen = length;
		if (limitTo15 && nLen > 15)
			nLen = 15;
		// Null bytes or a non-positive length hash to 0.
		if (pwBytes == null || nLen <= 0)
			return 0;
		short key = (short)0xCE4B;

		for (int nC = 0; nC < nLen; nC++)
		{
			int cLo = pwBytes[nC] & 0xFF;
			// Each byte is rotated left within 15 bits by its 1-based position, then xored with
			// position ^ (position - 1). Example: byte 0x41 at index 0 gives 0x82 ^ 1 = 0x83.
			key ^= rotateWithin(cLo, nC + 1, 15) ^ (nC + 1) ^ nC;
		}
		return key;
	}

	/**
	 * Derives the 16-bit key from the password bytes, read in reverse order.
	 */
	public static short getKey(byte[] bReversePasswd, int length)
	{
		int uintTmp;
		short uintKey;
		int uintArrayCounter, uintByteCounter, uintByte, uintBitsCounter;
		int passwdLength = length;
		
		if(passwdLength > 15)
			passwdLength = 15;
				
		// The length must be at least 1 to index the table.
		uintKey = keyShorts[passwdLength - 1];
		for(uintArrayCounter = 0; uintArrayCounter < passwdLength; uintArrayCounter++)
		{
			uintTmp = 0;
			for(uintBitsCounter = 0; uintBitsCounter < 31; uintBitsCounter++)
				if((keyInts[uintArrayCounter] & (1<<uintBitsCounter)) != 0)
				{
					// The byte used depends only on the position counter, so for each mask in
					// keyInts the same 7-bit byte is xored in at every set bit.
					uintByteCounter = passwdLength - uintArrayCounter - 1;
					uintByte = bReversePasswd[uintByteCounter];
					uintTmp ^= (uintByte & 0x7F ) << uintBitsCounter;
				}
			// Folds three bit fields into 16 bits: bits 24-30 move to 5-11, bits 11-15 move to
			// 0-4, and bits 7-10 move to 12-15.
			uintKey ^= ((uintTmp & 0x7F000000) >>> 19) | 
					   ((uintTmp & 0xF800)     >>> 11) | 
					   ((uintTmp & 0x0780)     << 5);
		}
		return uintKey;
	}
	
	/**
	 * Builds the 16-byte key stream from the key and the padded password.
	 */
	public static byte[] getKeyStream(short uintKey, byte[] strPasswd, int length)
	{
		short uintTmp;
		int uintInt;
		
		int passwdLength = length;
		
		if(passwdLength > 15)
			passwdLength = 15;
				
		byte[] bufShortKey = new byte[2];
		// Key bytes go low then high; even stream positions use the low byte and odd ones the high
		// byte.
		bufShortKey[0] = (byte)(uintKey & 0xFF);
		bufShortKey[1] = (byte)(uintKey >>> 8);

		byte[] passwdBuf = new byte[16];
		
		for(int uintCounter = 0; uintCounter < passwdLength; ++uintCounter)
		{
			passwdBuf[uintCounter] = strPasswd[uintCounter];
		}
		
		// Short passwords are filled to 16 bytes from the start of padBytes; a 15-byte password
		// gets one pad byte.
		for(int uintCounter = passwdLength; uintCounter < 16; ++uintCounter)
		{
			passwdBuf[uintCounter] = padBytes[uintCounter - passwdLength];
		}
		for(int uintCounter = 0; uintCounter < 16; ++uintCounter)
		{
			uintTmp = (short)((passwdBuf[uintCounter] ^ bufShortKey[uintCounter & 1]) & 0xFF);
			// Rotating 8 bits left by 7 is a right rotation by 1; for example, 0x01 becomes 0x80.
			uintInt =  rotateWithin(uintTmp, 7, 8);
			passwdBuf[uintCounter] = (byte)uintInt;
		}
		return passwdBuf;
	}

	// Rotates the low 'limit' bits of 'in' left by 'amount'.
	private static int rotateWithin(int in, int amount, int limit) {
		// The first term keeps the shifted bits inside the low 'limit' bits, and the second brings
		// the bits pushed past 'limit' back to the bottom. This expects 'in' to have no bits above
		// 'limit'.
		return ((in << amount) & (-1 >>> (32 - limit)))
			| (in >>> (limit - amount));
	}
}
