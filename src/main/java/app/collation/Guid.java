/*
 * Holds a GUID as two 64-bit halves, which equals, hashCode and toString all work from.
 */
package app.collation;

/**
 * A globally unique identifier such as D5CDD502-2E9C-101B-9397-08002B2CF9AE, read from its text
 * form with or without braces. Case does not count.
 */
public class Guid {

    private final long high;
    private final long low;

    public Guid(String text) {
        String s = text.trim();
        // Braces are removed only when both are present; a lone brace then fails the group check
        // below.
        if (s.startsWith("{") && s.endsWith("}"))
            s = s.substring(1, s.length() - 1);
        String[] parts = s.split("-");
        if (parts.length != 5 || parts[0].length() != 8 || parts[1].length() != 4 || parts[2].length() != 4
                || parts[3].length() != 4 || parts[4].length() != 12)
            throw new IllegalArgumentException("not a GUID: " + text);
        // The first three groups make the 16 hex digits of high and the last two those of low.
        // parseUnsignedLong keeps all 64 bits and throws NumberFormatException, an
        // IllegalArgumentException, on a non-hex digit.
        high = Long.parseUnsignedLong(parts[0] + parts[1] + parts[2], 16);
        low = Long.parseUnsignedLong(parts[3] + parts[4], 16);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Guid))
            return false;
        Guid g = (Guid) o;
        return high == g.high && low == g.low;
    }

    public int hashCode() {
        return Long.hashCode(high) * 31 + Long.hashCode(low);
    }

    /**
     * The text form in upper case with braces, such as {D5CDD502-2E9C-101B-9397-08002B2CF9AE}.
     */
    public String toString() {
        // Zero-padded upper-case hex is split 8-4-4 and 4-12, so lower-case input comes back in
        // upper case with braces.
        String h = String.format("%016X", high);
        String l = String.format("%016X", low);
        return "{" + h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12) + "-"
                + l.substring(0, 4) + "-" + l.substring(4) + "}";
    }
}
