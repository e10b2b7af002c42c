/*
 * Builds a fixed table of formula operators once, in a static initializer. The table is both a
 * singly linked list in matching order, starting at s_first, and an array indexed by token, used
 * by getOp. A parser walks the list to match operator text, and looks an operator up by token when
 * it already has the token; that lookup is the only way to reach the intersection operator. The
 * fields are final except m_next, which only the initializer sets.
 */
package app.biff;

/**
 * One formula operator: its token, its text, its precedence level (9 binds loosest, 0 tightest)
 * and whether it is a prefix, a postfix or a reference operator. The operators form a list in
 * matching order, so longer texts such as "<=" are tried before "<".
 */
final class ParseOp
{
    final short m_eOpToken;
    final char[] m_chars;
    final int m_nLevel;
    final boolean m_bPrefix;
    final boolean m_bPostfix;
    final boolean m_bReference;
    /**
     * Null on the last operator of the list, which ends a matching walk.
     */
    ParseOp m_next;

    static final ParseOp s_first;

    // indexed by token, 0 to 20
    private static final ParseOp[] s_ops = new ParseOp[21];

    private ParseOp(int eOpToken, String chars, int nLevel, boolean bPrefix, boolean bPostfix,
                    boolean bReference)
    {
        m_eOpToken = (short) eOpToken;
        m_chars = chars.toCharArray();
        m_nLevel = nLevel;
        m_bPrefix = bPrefix;
        m_bPostfix = bPostfix;
        m_bReference = bReference;
    }

    static
    {
        // in matching order; prefix plus and minus follow their binary forms, and the parser picks
        // by mode
        ParseOp[] list = {
            new ParseOp(14, "<>", 9, false, false, false),
            new ParseOp(10, "<=", 9, false, false, false),
            new ParseOp(12, ">=", 9, false, false, false),
            new ParseOp(9, "<", 9, false, false, false),
            new ParseOp(13, ">", 9, false, false, false),
            new ParseOp(11, "=", 9, false, false, false),
            new ParseOp(8, "&", 8, false, false, false),
            new ParseOp(3, "+", 7, false, false, false),
            new ParseOp(4, "-", 7, false, false, false),
            new ParseOp(5, "*", 6, false, false, false),
            new ParseOp(6, "/", 6, false, false, false),
            new ParseOp(7, "^", 5, false, false, false),
            new ParseOp(20, "%", 4, false, true, false),
            new ParseOp(19, "-", 3, true, false, false),
            new ParseOp(18, "+", 3, true, false, false),
            // the union operator matches the locale's list separator instead of its own text
            new ParseOp(16, ",", 2, false, false, true),
            new ParseOp(17, ":", 0, false, false, true),
        };

        // Each operator links to the one after it, and the last keeps a null m_next. Tokens with
        // no operator keep null entries in s_ops.
        for (int i = 0; i < list.length; i++) {
            if (i + 1 < list.length) {
                list[i].m_next = list[i + 1];
            }
            // The two "-" and the two "+" entries have different tokens, so neither replaces the
            // other in the array.
            s_ops[list[i].m_eOpToken] = list[i];
        }

        // The intersection operator is a space. White space is clipped before operators are
        // matched, so it is not in the list; the parser asks for it by token.
        s_ops[15] = new ParseOp(15, " ", 1, false, false, true);

        // Matching starts at "<>", so a two-character text is always tried before its
        // one-character prefix.
        s_first = list[0];
    }

    /**
     * Returns the operator of the given token, or null if the token is no operator.
     */
    static ParseOp getOp(short eToken)
    {
        // Returns null both outside 0 to 20 and for tokens in range that no operator has, such as
        // 0 to 2.
        return ((eToken >= 0) && (eToken < s_ops.length)) ? s_ops[eToken] : null;
    }

    /**
     * The text written when the operator is unparsed.
     */
    String getText(char chListSeparator)
    {
        // Only the union operator's text depends on the separator; with ';' passed it unparses as
        // ";".
        return (m_eOpToken == 16) ? String.valueOf(chListSeparator) : new String(m_chars);
    }
}
