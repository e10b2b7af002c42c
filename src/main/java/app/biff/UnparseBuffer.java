/*
 * Builds the text of a formula on a stack of reusable BiffString buffers while its postfix tokens
 * are walked. reset sizes the stack, push and pop move texts on and off it, and peek reads the
 * top. The separators, locale and position fields are settings that the tokens read while they
 * append. Every path that leaves a buffer above the top clears it, so a token can write directly
 * into the next buffer.
 */
package app.biff;

import app.collation.BiffString;
import app.collation.LocaleFormatSpec;
import app.sheet.Workbook;

/**
 * The text stack that a formula is unparsed on. Tokens come in postfix order: an operand pushes
 * its text into the next buffer, an operator or function pops its operands' texts and pushes the
 * combined text. The buffers above the top are kept empty, so a token may append straight into
 * m_bufs[++m_iBuf].
 */
public class UnparseBuffer
{
    BiffString[] m_bufs;
    /**
     * Index of the top text; -1 means the stack is empty.
     */
    int m_iBuf;

    final FormulaContext m_fc;
    Workbook m_book;
    int m_nRow;
    int m_nCol;
    LocaleFormatSpec m_li;
    // the argument and array column separator, and the array row separator
    char m_chList;
    char m_chArrayRow;
    char m_chDecimal;

    UnparseBuffer(FormulaContext fc)
    {
        m_fc = fc;
        m_bufs = new BiffString[0];
        m_iBuf = -1;
    }

    /**
     * Empties the stack and makes room for nDepth texts.
     */
    void reset(int nDepth)
    {
        // Only the slots up to the top need clearing, because the slots above it are already empty
        // under the stack's rule.
        for (int i = 0; i <= m_iBuf; i++) {
            m_bufs[i].clear();
        }

        m_iBuf = -1;

        // The array only grows. Existing buffers are kept for reuse, and a push deeper than nDepth
        // runs past the end of the array.
        if (m_bufs.length < nDepth) {
            BiffString[] bufs = new BiffString[nDepth];
            System.arraycopy(m_bufs, 0, bufs, 0, m_bufs.length);
            for (int i = m_bufs.length; i < nDepth; i++) {
                bufs[i] = new BiffString();
            }
            m_bufs = bufs;
        }
    }

    void push(CharSequence s)
    {
        // Clearing again here also covers a buffer that a token filled above the top without
        // pushing.
        BiffString bsz = m_bufs[++m_iBuf];
        bsz.clear();
        append(bsz, s);
    }

    /**
     * Takes the top text off the stack.
     */
    String pop()
    {
        BiffString bsz = m_bufs[m_iBuf--];
        String s = toString(bsz);
        // Clearing on pop keeps the slot empty for the next token that appends above the top.
        bsz.clear();
        return s;
    }

    String peek()
    {
        return toString(m_bufs[m_iBuf]);
    }

    /**
     * Whether the text is for an .xlsx part (the locales with 0x40000000): a book other than
     * this one is written by its place among the file's external books, "[1]Sheet1!A1".
     */
    boolean isBookIndexForm()
    {
        // Tests a single flag bit of the locale's format identifier. Without a locale the answer
        // is false.
        return (m_li != null) && ((m_li.m_lcidFormat & 0x40000000) != 0);
    }

    static void append(BiffString bsz, CharSequence s)
    {
        for (int i = 0; i < s.length(); i++) {
            bsz.append(s.charAt(i));
        }
    }

    static String toString(BiffString bsz)
    {
        // Uses only the first m_nLength characters, since the backing array may hold leftovers
        // from longer texts.
        return new String(bsz.m_chars, 0, bsz.m_nLength);
    }
}
