/*
 * Keeps text in a char array that is reused and grown, plus a length. Everything that reads the
 * text, such as compare, equals, hashCode and toString, looks only at the first m_nLength
 * characters. The init methods reset the length and then append, and the append methods all go
 * through growSize before writing. It also copies through a CopyContext, compares under the
 * context's collation, and doubles apostrophes in the sheet names of 3-d references.
 */
package app.collation;

/**
 * A growable character buffer, the engine's working string. m_chars may be longer than the text;
 * only the first m_nLength characters count. Copies made through a copy context get their own
 * characters.
 */
public class BiffString extends ApiBase {

    /**
     * Public and read directly by callers; positions at or after m_nLength hold leftover
     * characters.
     */
    public char[] m_chars;
    public int m_nLength;

    /**
     * One shared empty array. It is never written to, because growSize replaces it before the
     * first character is stored.
     */
    private static final char[] NO_CHARS = new char[0];

    public BiffString() {
        m_chars = NO_CHARS;
    }

    /**
     * An empty buffer with room for capacity characters.
     */
    public BiffString(int capacity) {
        m_chars = capacity > 0 ? new char[capacity] : NO_CHARS;
    }

    public BiffString(String text) {
        this();
        init(text);
    }

    public BiffString(BiffString text) {
        this();
        init(text);
    }

    public BiffString(char[] chars, int start, int count) {
        this();
        init(chars, start, count);
    }

    /**
     * m_chars has no initializer, so it is set here before init. init then allocates a fresh
     * array, and the copy never shares characters with the source.
     */
    protected BiffString(BiffString source, CopyContext context) {
        super(source, context);
        m_chars = NO_CHARS;
        init(source);
    }

    @Override
    public ContextInstance newInstance(CopyContext context) {
        return new BiffString(this, context);
    }

    @Override
    public void copy(CopyTarget source, CopyContext context) {
        // The source must be a BiffString; any other type throws ClassCastException.
        init((BiffString) source);
    }

    /**
     * 0 when the other is a buffer with the same characters, else 1.
     */
    @Override
    public int compare(CopyTarget other) {
        return other instanceof BiffString && equals((BiffString) other) ? 0 : 1;
    }

    //// Setting the whole text

    public void clear() {
        m_nLength = 0;
    }

    public void init(String text) {
        m_nLength = 0;
        if (text != null)
            append(text);
    }

    public void init(BiffString text) {
        // Without this check, resetting the length first would empty the source itself before it
        // is appended.
        if (text == this)
            return;
        m_nLength = 0;
        if (text != null)
            append(text);
    }

    public void init(char[] chars, int start, int count) {
        m_nLength = 0;
        append(chars, start, count);
    }

    /**
     * Takes count bytes as 8-bit characters, as BIFF stores the compressed strings of formulas
     * (BiffWriter.readString).
     */
    public void init(byte[] bytes, int start, int count) {
        m_nLength = 0;
        // The length is set to 0 beforehand, so growSize copies nothing it will not keep.
        growSize(count);
        for (int i = 0; i < count; i++) {
            // Masking keeps the bytes from 128 to 255 positive. For example, byte -23 becomes
            // character 233, not a negative value.
            m_chars[i] = (char) (bytes[start + i] & 0xFF);
        }
        m_nLength = count;
    }

    public void copy(BiffString src) {
        init(src);
    }

    /**
     * Makes room for at least size characters; the text is kept.
     */
    public void growSize(int size) {
        // m_chars is public and may have been set to null; this restores the empty state before
        // sizing.
        if (m_chars == null) {
            m_chars = NO_CHARS;
            m_nLength = 0;
        }
        if (size > m_chars.length) {
            // The size at least doubles. For example, a 10-character array that needs 11 grows to
            // max(11, 28) = 28, so repeated appends seldom reallocate.
            int newSize = Math.max(size, m_chars.length * 2 + 8);
            char[] chars = new char[newSize];
            // Copies only the text, not the leftovers beyond it.
            System.arraycopy(m_chars, 0, chars, 0, m_nLength);
            m_chars = chars;
        }
    }

    //// Appending

    public BiffString append(char c) {
        growSize(m_nLength + 1);
        m_chars[m_nLength++] = c;
        return this;
    }

    public BiffString append(String text) {
        // Null appends the four characters "null", in the same way StringBuilder does.
        if (text == null)
            text = "null";
        int n = text.length();
        growSize(m_nLength + n);
        text.getChars(0, n, m_chars, m_nLength);
        m_nLength += n;
        return this;
    }

    public BiffString append(BiffString text) {
        if (text == null)
            return append("null");
        return append(text.m_chars, 0, text.m_nLength);
    }

    public BiffString append(LocalizedName name) {
        if (name == null)
            return append("null");
        // Appends the whole array of the name, since the name has no separate length.
        return append(name.m_chars, 0, name.m_chars.length);
    }

    public BiffString append(char[] chars, int start, int count) {
        // A count of 0 or less adds nothing, even with a null array. A bad range makes
        // System.arraycopy throw.
        if (count <= 0)
            return this;
        growSize(m_nLength + count);
        System.arraycopy(chars, start, m_chars, m_nLength, count);
        m_nLength += count;
        return this;
    }

    public BiffString append(int value) {
        return append(Integer.toString(value));
    }

    /**
     * Appends the value in upper-case hex, padded with zeros to at least digits characters.
     */
    public BiffString appendHex(int value, int digits) {
        // A negative value gives all eight hex digits, for example -1 gives FFFFFFFF. A value
        // longer than digits is neither cut nor padded.
        String hex = Integer.toHexString(value).toUpperCase();
        for (int i = hex.length(); i < digits; i++)
            append('0');
        return append(hex);
    }

    /**
     * Appends the sheet name of a 3-d reference. Inside quotes each character the table weighs as
     * an apostrophe is doubled, so that the parser reads it back as part of the name; the quotes
     * and the '!' are the caller's.
     */
    public BiffString concat3dPart(WeightTable table, String sheetName, boolean quoted) {
        int n = sheetName.length();
        // Sizes the buffer for the undoubled name; each doubled apostrophe grows it further
        // through append.
        growSize(m_nLength + n);
        for (int i = 0; i < n; i++) {
            char c = sheetName.charAt(i);
            // Compares the table's parse weight, so any character that weighs as an apostrophe is
            // doubled. For example, quoted Bob's becomes Bob''s, and unquoted it stays Bob's.
            if (quoted && table.getParseWeight(c) == '\'')
                append(c);
            append(c);
        }
        return this;
    }

    /**
     * Inserts c before position pos; a position past the end appends.
     */
    public void insert(char c, int pos) {
        // Out-of-range positions are clamped instead of throwing. For example, inserting 'B' at 1
        // in AC gives ABC, and at 99 gives ACB.
        if (pos < 0)
            pos = 0;
        if (pos > m_nLength)
            pos = m_nLength;
        growSize(m_nLength + 1);
        System.arraycopy(m_chars, pos, m_chars, pos + 1, m_nLength - pos);
        m_chars[pos] = c;
        m_nLength++;
    }

    //// Reading

    public int length() {
        return m_nLength;
    }

    public int getLength() {
        return m_nLength;
    }

    /**
     * The backing array; it may be longer than the text.
     */
    public char[] getChars() {
        return m_chars;
    }

    public char charAt(int index) {
        // Bounds are checked against the text length, not the array length.
        if (index < 0 || index >= m_nLength)
            throw new StringIndexOutOfBoundsException(index);
        return m_chars[index];
    }

    /**
     * Like charAt, but gives '\0' for a position outside the text.
     */
    public char getChar(int index) {
        return index >= 0 && index < m_nLength ? m_chars[index] : '\0';
    }

    /**
     * The first position at or after start that holds c, or -1.
     */
    public int findChar(int start, char c) {
        // A negative start is treated as 0.
        for (int i = Math.max(start, 0); i < m_nLength; i++)
            if (m_chars[i] == c)
                return i;
        return -1;
    }

    public BiffString substring(int start, int end) {
        if (start < 0 || end > m_nLength || start > end)
            throw new StringIndexOutOfBoundsException("begin " + start + ", end " + end + ", length " + m_nLength);
        // The result has its own copy of the characters.
        return new BiffString(m_chars, start, end - start);
    }

    public BiffString substring(int start) {
        return substring(start, m_nLength);
    }

    //// Comparing

    /**
     * Compares with the context's collation; without a context, by character code.
     */
    public int compare(EngineContext context, BiffString other, boolean ignoreCase) {
        // Falls back to comparing by character code when there is no context or the context has no
        // comparator.
        StringComparator cmp = context != null ? context.getStringComparator() : null;
        if (cmp == null)
            return StringComparator.compareOrdinal(m_chars, m_nLength, other.m_chars, other.m_nLength, ignoreCase);
        return cmp.compare(m_chars, m_nLength, other.m_chars, other.m_nLength, ignoreCase);
    }

    /**
     * Drops the spaces at the end.
     */
    public void trimRight() {
        // Only the space character is dropped; tabs and other white space stay.
        while (m_nLength > 0 && m_chars[m_nLength - 1] == ' ')
            m_nLength--;
    }

    public boolean equalsIgnoreCase(BiffString other) {
        // Different lengths are unequal before any character is looked at.
        if (other == null || other.m_nLength != m_nLength)
            return false;
        for (int i = 0; i < m_nLength; i++)
            if (!StringComparator.equalsIgnoreCase(m_chars[i], other.m_chars[i]))
                return false;
        return true;
    }

    /**
     * Equal when the characters are.
     */
    public boolean equals(BiffString b) {
        if (b == this)
            return true;
        if (b == null || b.m_nLength != m_nLength)
            return false;
        for (int i = 0; i < m_nLength; i++)
            if (m_chars[i] != b.m_chars[i])
                return false;
        return true;
    }

    /**
     * Equal to another buffer or to a String with the same characters.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof BiffString)
            return equals((BiffString) o);
        if (o instanceof String)
            return equals((String) o);
        return false;
    }

    /**
     * Equal to a String with the same characters.
     */
    public boolean equals(String s) {
        if (s == null || s.length() != m_nLength)
            return false;
        for (int i = 0; i < m_nLength; i++)
            if (m_chars[i] != s.charAt(i))
                return false;
        return true;
    }

    /**
     * The same value as String.hashCode of the text.
     */
    public int hashCode() {
        int h = 0;
        // The same formula as String.hashCode. For example, AB gives 31 × 65 + 66 = 2081, so a
        // buffer and an equal String hash alike.
        for (int i = 0; i < m_nLength; i++)
            h = 31 * h + m_chars[i];
        return h;
    }

    public String toString() {
        return new String(m_chars, 0, m_nLength);
    }
}
