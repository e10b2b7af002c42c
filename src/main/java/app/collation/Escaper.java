/*
 * Converts text to and from the _xHHHH_ escaped form. escapeString and unescapeString return the
 * input String itself when nothing changes, while unescapeCharBuffer rewrites a BiffString's array
 * in place. All three recognise an escape through isEscapeAt: underscore, x, four hex digits,
 * underscore.
 */
package app.collation;

/**
 * The character escapes of Office Open XML strings: a character that XML cannot carry is written
 * as _xHHHH_ (its code in four hex digits), and text that already looks like such an escape gets
 * its underscore written as _x005F_.
 */
public class Escaper {

    public Escaper() {
    }

    /**
     * Escapes the characters XML cannot carry; with escapeUnderscores, also the underscore of
     * text that would read as an escape.
     */
    public static String escapeString(String text, boolean escapeUnderscores) {
        if (text == null)
            return null;
        StringBuilder sb = null;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            String rep = null;
            // Control characters other than tab, newline and carriage return, and U+FFFE and
            // U+FFFF, are replaced; U+0001 becomes _x0001_.
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xFFFE || c == 0xFFFF)
                rep = hex(c);
            else if (c == '_' && escapeUnderscores && isEscapeAt(text, i))
                rep = "_x005F_";
            // A replaced underscore: with escapeUnderscores, "_x0041_" becomes "_x005F_x0041_",
            // which unescapes back to "_x0041_" rather than "A".
            if (rep != null) {
                if (sb == null) {
                    sb = new StringBuilder(len + 16);
                    // The builder is made on the first replacement and takes the untouched prefix,
                    // so unchanged text costs no copy.
                    sb.append(text, 0, i);
                }
                sb.append(rep);
            } else if (sb != null)
                sb.append(c);
        }
        return sb != null ? sb.toString() : text;
    }

    /**
     * Replaces each _xHHHH_ by its character.
     */
    public static String unescapeString(String text) {
        if (text == null || text.indexOf("_x") < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '_' && isEscapeAt(text, i)) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                // With the loop's own increment this skips all seven characters of the escape.
                i += 6;
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces each _xHHHH_ in the buffer by its character.
     */
    public void unescapeCharBuffer(BiffString text) {
        // Compacts in place: j never passes i, so no write overtakes a read. Slots past the new
        // length keep their old contents.
        int j = 0;
        int len = text.m_nLength;
        char[] chars = text.m_chars;
        for (int i = 0; i < len; i++) {
            if (chars[i] == '_' && isEscapeAt(chars, i, len)) {
                chars[j++] = (char) ((Character.digit(chars[i + 2], 16) << 12) | (Character.digit(chars[i + 3], 16) << 8)
                        | (Character.digit(chars[i + 4], 16) << 4) | Character.digit(chars[i + 5], 16));
                i += 6;
            } else
                chars[j++] = chars[i];
        }
        text.m_nLength = j;
    }

    private static String hex(char c) {
        // Pads to four digits: 0x1F gives "1F", then _x001F_.
        String h = Integer.toHexString(c).toUpperCase();
        return "_x" + "0000".substring(h.length()) + h + "_";
    }

    private static boolean isEscapeAt(String s, int i) {
        // Positions i to i+6 must exist; for "_x0041_" at i 0 the length is 7, so the check
        // passes.
        if (i + 6 >= s.length())
            return false;
        if (s.charAt(i + 1) != 'x' || s.charAt(i + 6) != '_')
            return false;
        for (int k = i + 2; k < i + 6; k++)
            if (Character.digit(s.charAt(k), 16) < 0)
                return false;
        return true;
    }

    private static boolean isEscapeAt(char[] s, int i, int len) {
        // Bounded by len, not the array length, so data past the logical end is ignored.
        if (i + 6 >= len)
            return false;
        if (s[i + 1] != 'x' || s[i + 6] != '_')
            return false;
        for (int k = i + 2; k < i + 6; k++)
            if (Character.digit(s[k], 16) < 0)
                return false;
        return true;
    }
}
