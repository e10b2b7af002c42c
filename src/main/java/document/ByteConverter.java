/*
 * Converts int and long values to and from little-endian byte arrays, least significant byte
 * first, so GetBytes and ToInt32/ToInt64 round-trip.
 */
package document;

public class ByteConverter {
	public static byte[] GetBytes(int value) {
		byte[] b = new byte[4];
		// Example: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; each byte cast keeps the low eight
		// bits.
		b[0] = (byte) value;
		b[1] = (byte) (value >> 8);
		b[2] = (byte) (value >> 16);
		b[3] = (byte) (value >> 24);
		return b;
	}

	public static byte[] GetBytes(long value) {
		byte[] b = new byte[8];
		b[0] = (byte) value;
		b[1] = (byte) (value >> 8);
		b[2] = (byte) (value >> 16);
		b[3] = (byte) (value >> 24);
		b[4] = (byte) (value >> 32);
		b[5] = (byte) (value >> 40);
		b[6] = (byte) (value >> 48);
		b[7] = (byte) (value >> 56);
		return b;
	}

	static public int ToInt32(byte[] value, int startIndex) {
		// Needs startIndex+3 inside the array; the top byte needs no mask, since shifting by 24
		// pushes its sign bits out.
		return (value[startIndex] & 0xFF) | (value[startIndex+1] & 0xFF) << 8
				| (value[startIndex+2] & 0xFF) << 16 | (value[startIndex+3]) << 24;
	}
	
	static public long ToInt64(byte[] bytes, int offset) {
		// Masking before widening stops a byte such as 0x80 from sign-extending and setting every
		// higher bit.
		long value = (long) ( 0xFF & bytes[offset])	<< 0 |
					 (long) ( 0xFF & bytes[offset+1]) 	<< 8 | 
					 (long) ( 0xFF & bytes[offset+2]) 	<< 16 |  
					 (long) ( 0xFF & bytes[offset+3])	<< 24 |  
					 (long) ( 0xFF & bytes[offset+4])	<< 32 |  
					 (long) ( 0xFF & bytes[offset+5])	<< 40 |  
					 (long) ( 0xFF & bytes[offset+6])	<< 48 |  
					 (long) ( 0xFF & bytes[offset+7])	<< 56;  
		return value;
	}


}
