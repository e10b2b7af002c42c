/*
 * Picks a charset once from a Windows code page number, then encodes a range of characters into a
 * caller's byte array and stops where the array ends.
 */
package app.collation;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts text between Unicode and the bytes of a Windows code page, as legacy file parts such
 * as password hashes need. Characters the code page lacks become '?'.
 */
public class TextConverter {

    private final Charset charset;

    TextConverter(int codePage) {
        Charset cs;
        try {
            // Code page 0 or below means 1252; a few numbers map to Java's own charset names, and
            // any other number n becomes "windows-n", so 1250 gives windows-1250.
            cs = Charset.forName(codePage == 1252 || codePage <= 0 ? "windows-1252" : (codePage == 932 ? "windows-31j"
                    : (codePage == 936 ? "GBK" : (codePage == 949 ? "x-windows-949" : (codePage == 950 ? "x-windows-950"
                    : (codePage == 874 ? "x-windows-874" : "windows-" + codePage))))));
        } catch (Exception e) {
            // An unknown or invalid charset name lands here, so an unsupported code page still
            // yields a working converter.
            cs = Charset.forName("ISO-8859-1");
        }
        charset = cs;
    }

    /**
     * Writes count characters of text from start as code page bytes into out, as many as fit,
     * and returns the number of bytes written.
     */
    public int fromUnicode(byte[] out, BiffString text, int start, int count) {
        CharsetEncoder encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.wrap(out);
        // When out fills up, the encoder stops and its overflow result is ignored, so the returned
        // position is just the part that fit.
        encoder.encode(CharBuffer.wrap(text.m_chars, start, count), bytes, true);
        encoder.flush(bytes);
        return bytes.position();
    }
}
