/*
 * Base of all formula tokens: it holds the token number, whose bits 0x60 carry the operand class,
 * the flags and the link to the next token, and it maps the number between classes. Subclasses
 * supply evaluation, unparsing and writing. The defaults here treat a token as holding no
 * reference, adding no formula flags and belonging to no book.
 */
package app.biff;

import app.sheet.SheetCopyContext;
import app.sheet.Workbook;

/**
 * One token of a parsed formula. The tokens of a formula are linked through m_next in postfix
 * order, as BIFF8 stores them. A token is also the target that jump offsets of attribute tokens
 * are fixed up against while writing (see BiffWriter.addFixup).
 */
public abstract class Label implements Cloneable
{
    short m_eToken;
    int m_nFlags;
    Label m_next;

    Label(short eToken, int nFlags)
    {
        m_eToken = eToken;
        m_nFlags = nFlags;
    }

    /**
     * Maps a token of any operand class to its reference class form (32 to 63). Tokens below 32
     * carry no class and stay as they are. Extended tokens keep their number but take the
     * reference class when they have a class at all.
     */
    static short baseToken(short eToken)
    {
        if (eToken < 32) {
            return eToken;
        }

        if (eToken > 127) {
            // Extended tokens keep their bits outside 0x60: one with class 0x40 moves to 0x20, and
            // one without class bits is unchanged.
            return ((eToken & 0x60) != 0) ? (short)((eToken & ~0x60) | 0x20) : eToken;
        }

        // Keeps the low five bits and sets the reference class, so 0x44 (value class) and 0x64
        // (array class) both become 0x24.
        return (short)((eToken & 0x1f) | 0x20);
    }

    public short getToken()
    {
        return m_eToken;
    }

    public int getAttributes()
    {
        return m_nFlags;
    }

    public int getBaseToken()
    {
        return baseToken(m_eToken);
    }

    public boolean isNameToken()
    {
        int t = getBaseToken();
        // True for tokens whose reference form is 35 or 57, whatever class they carry.
        return (t == 35) || (t == 57);
    }

    public boolean isReference()
    {
        return false;
    }

    public boolean isRefToken()
    {
        return false;
    }

    public boolean isAreaToken()
    {
        return false;
    }

    boolean isValueClass()
    {
        // Only tokens from 32 to 127 whose class bits equal 0x40; extended tokens never count.
        return (m_eToken >= 32) && (m_eToken < 128) && ((m_eToken & 0x60) == 0x40);
    }

    /**
     * Moves the token to another operand class (32 reference, 64 value, 96 array). Tokens
     * without a class are left alone.
     */
    public void setOperandType(short nType)
    {
        if ((m_eToken >= 32) && (m_eToken < 128)) {
            // Only bits 0x60 change: token 0x24 given type 64 becomes 0x44.
            m_eToken = (short)((m_eToken & ~0x60) | (nType & 0x60));
        } else if ((m_eToken > 127) && ((m_eToken & 0x60) != 0)) {
            // An extended token without class bits keeps none.
            m_eToken = (short)((m_eToken & ~0x60) | (nType & 0x60));
        }
    }

    /**
     * Flags the token adds to its formula, such as 1 for a volatile function.
     */
    public int getFormulaFlags()
    {
        return 0;
    }

    Workbook getWorkbook()
    {
        return null;
    }

    /**
     * A copy of the token for another book or place; the copy is not linked to any list.
     */
    public Label clone(SheetCopyContext xSheet)
    {
        try {
            Label t = (Label)super.clone();
            // The link is cleared so the copy does not bring along the rest of the original's
            // list.
            t.m_next = null;
            return t;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as Label implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public boolean equals(Label curToken)
    {
        // An overload taking a Label, not Object.equals: tokens of one class and number match here
        // whatever else they hold.
        return (curToken != null) && (curToken.getClass() == getClass())
                && (curToken.m_eToken == m_eToken);
    }

    /**
     * Adds the token to the hash of its formula.
     */
    public void hashCode(Formula formula)
    {
        // The hash depends on order, being multiplied by 31 before each token's number is added.
        formula.m_nHash = formula.m_nHash * 31 + m_eToken;
    }

    /**
     * Pushes the token's result on the evaluation stack.
     */
    public abstract void evaluate(ArgumentIterator iToken) throws InterruptedException;

    /**
     * Like evaluate, but references stay references instead of being read as values.
     */
    public void look(ArgumentIterator iToken) throws InterruptedException
    {
        // By default a token looks just as it evaluates.
        evaluate(iToken);
    }

    /**
     * Adjusts the references of the token; tokens without references keep theirs.
     */
    public void fixup(ReferenceFixup fixup)
    {
    }

    /**
     * Pushes the token's text on the unparse stack, or combines the texts on top of it.
     */
    public abstract void unparse(UnparseBuffer stemp);

    /**
     * Writes the token bytes.
     */
    public abstract void write(BiffWriter uz);
}
