/*
 * Turns a string into per-character weights, taken from a character table or from
 * CharTable.foldedWeight when no table is given, and bases equality and hashing on those weights
 * only.
 */
package app.collation;

/**
 * A fixed piece of text with the weights of its characters in one character table, such as a
 * defined name, a function name or the TRUE and FALSE keywords. Two names are equal when their
 * weights are, so case does not count.
 */
public class LocalizedName {

    public final char[] m_chars;
    public final short[] m_weights;

    public LocalizedName(CharTable table, String value) {
        // A null value gives an empty name, equal to any other name with no characters.
        m_chars = value != null ? value.toCharArray() : new char[0];
        m_weights = new short[m_chars.length];
        for (int i = 0; i < m_chars.length; i++)
            m_weights[i] = table != null ? table.getParseWeight(m_chars[i]) : CharTable.foldedWeight(m_chars[i]);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof LocalizedName))
            return false;
        // The characters themselves are ignored here; only toString reads them.
        return java.util.Arrays.equals(m_weights, ((LocalizedName) o).m_weights);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(m_weights);
    }

    public String toString() {
        return new String(m_chars);
    }
}
