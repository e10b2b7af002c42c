/*
 * Pairs a locale character with the parse weight looked up for it once, at construction, in that
 * locale's weight table. Equality and hashing use both the character and the weight, so the same
 * character with different weights counts as different.
 */
package app.collation;

/**
 * One separator or marker character of a locale, such as the decimal point or the list separator,
 * with its weight in the locale's character table.
 */
public class DecimalSeparator {

    public final char m_char;
    public final short m_nWeight;

    public DecimalSeparator(EngineContext context, int lcid, char c) {
        m_char = c;
        m_nWeight = WeightTable.getWeightTable(context, lcid).getParseWeight(c);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof DecimalSeparator))
            return false;
        DecimalSeparator that = (DecimalSeparator) o;
        return m_char == that.m_char && m_nWeight == that.m_nWeight;
    }

    public int hashCode() {
        // The character fills the low bits and the weight is shifted above it, so equal objects
        // hash alike.
        return m_char ^ (m_nWeight << 16);
    }

    public String toString() {
        return String.valueOf(m_char);
    }
}
