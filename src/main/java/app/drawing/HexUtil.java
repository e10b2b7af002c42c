package app.drawing;

public class HexUtil {
	static public String toHexString8(int in) {
		long l = in & 0x00FFFFFFFFL; // toss out sign extension bits
		// Forces nine hex digits so substring(1) keeps eight: 0xAB gives "000000AB".
		l += 0x100000000L; // add to put in the next byte
		String s = Long.toHexString(l).substring(1).toUpperCase();
		return s;
	}
}
