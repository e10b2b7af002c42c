/*
 * Builds an array of 65,536 comparison weights, one per UTF-16 code unit, and answers weight and
 * character-class queries from it. init clears the table's ranges, default and fallback, lets the
 * subclass register them in initTables, then resolves every character in a fixed order: range
 * data, then default data, then fallback or folded value. getParseWeight builds the array lazily
 * when init has not run. The is* tests cast a weight back to char, so they classify the character
 * the weight stands for.
 */
package app.collation;

import java.util.ArrayList;

/**
 * Maps characters to the weights the parsers and name tokens compare. Subclasses fill the table in
 * initTables with ranges whose data strings give one weight per character. A character the data
 * does not cover gets the fallback weight, or, with an empty fallback, its own folded value:
 * full-width forms become their ASCII twins and letters their upper case, so the weights of ASCII
 * punctuation and digits are their character codes and a weight of 0 means "no character".
 */
public abstract class CharTable extends TypedObject {

    private static final int objType = allocateId();

    private final ArrayList<Range> ranges = new ArrayList<Range>();
    private String defaultData = "";
    private String fallback = "";
    /**
     * Null until the first build; getParseWeight treats null as the signal to build.
     */
    private short[] weights;

    private static final class Range {
        final char first;
        final char last;
        final String data;

        Range(char first, char last, String data) {
            this.first = first;
            this.last = last;
            this.data = data;
        }
    }

    protected CharTable() {
        super(objType, 0, 0);
    }

    public static int getObjType() {
        return objType;
    }

    /**
     * Adds the ranges, default and fallback of the table.
     */
    protected abstract void initTables();

    /**
     * Builds the table for a locale. Both locale ids of the cache key are set to lcid.
     */
    public void init(int lcid) {
        // Clearing the lists first makes a repeated init rebuild from scratch instead of adding to
        // the ranges registered by an earlier call.
        m_nObjType = objType;
        m_lcidFormat = lcid;
        m_lcidUI = lcid;
        ranges.clear();
        defaultData = "";
        fallback = "";
        initTables();
        buildWeights();
    }

    protected void addRange(char first, char last, String data) {
        ranges.add(new Range(first, last, data != null ? data : ""));
    }

    /**
     * Weights for characters no range covers, one per character from U+0000 on.
     */
    protected void addDefault(String data) {
        defaultData = data != null ? data : "";
    }

    /**
     * The weight, as the first character of data, of characters nothing else covers; empty data
     * leaves them their folded value.
     */
    protected void setFallback(String data) {
        fallback = data != null ? data : "";
    }

    private void buildWeights() {
        short[] w = new short[0x10000];
        boolean[] set = new boolean[0x10000];
        for (Range r : ranges) {
            // c is an int so that a range ending at U+FFFF stops; a char counter would wrap to 0
            // and never end. The first range registered for a character wins, and characters past
            // the end of a range's data stay unset here.
            for (int c = r.first; c <= r.last; c++) {
                int i = c - r.first;
                if (i < r.data.length() && !set[c]) {
                    w[c] = (short) r.data.charAt(i);
                    set[c] = true;
                }
            }
        }
        for (int c = 0; c < defaultData.length(); c++) {
            // Characters inside any range are skipped even when that range's data was too short to
            // reach them, so they drop to the fallback instead of taking default data.
            if (!set[c] && !inRange(c)) {
                w[c] = (short) defaultData.charAt(c);
                set[c] = true;
            }
        }
        // Anything still unset takes the fallback's first character, or its own folded value when
        // the fallback is empty.
        for (int c = 1; c < 0x10000; c++) {
            if (!set[c])
                w[c] = fallback.length() > 0 ? (short) fallback.charAt(0) : foldedWeight((char) c);
        }
        // character 0 ends the text and keeps weight 0
        w[0] = 0;
        weights = w;
    }

    private boolean inRange(int c) {
        for (Range r : ranges)
            if (c >= r.first && c <= r.last)
                return true;
        return false;
    }

    /**
     * Full-width ASCII forms and the ideographic space become ASCII, a no-break space a space,
     * and letters their upper case.
     */
    static short foldedWeight(char c) {
        // Example: U+FF21 minus 0xFEE0 is 0x41, so the full-width A weighs the same as 'A'.
        if (c >= '\uFF01' && c <= '\uFF5E')
            c = (char) (c - 0xFEE0);
        else if (c == '\u3000' || c == '\u00A0')
            c = ' ';
        // Example: dotless i U+0131 upper-cases to 'I', whose lower case 'i' differs from U+0131,
        // so the check below keeps U+0131.
        char u = Character.toUpperCase(c);
        // letters whose upper case is not one character, such as the sharp s, keep their value
        if (Character.toLowerCase(u) != Character.toLowerCase(c))
            u = c;
        // Code units from U+8000 up become negative shorts; casting back to char, as the is*
        // methods do, restores them.
        return (short) u;
    }

    /**
     * The weight the parsers compare for c.
     */
    public short getParseWeight(char c) {
        // Builds on first use with whatever m_lcidFormat holds at that moment.
        if (weights == null)
            init(m_lcidFormat);
        return weights[c];
    }

    public boolean isLetter(short weight) {
        // Weight 0 marks no character, so it never counts as a letter, digit or letter-or-digit.
        return weight != 0 && Character.isLetter((char) weight);
    }

    public boolean isDigit(short weight) {
        return weight != 0 && Character.isDigit((char) weight);
    }

    public boolean isLetterOrDigit(short weight) {
        return weight != 0 && Character.isLetterOrDigit((char) weight);
    }

    public boolean isCombiningChar(short weight) {
        switch (Character.getType((char) weight)) {
            case Character.NON_SPACING_MARK:
            case Character.ENCLOSING_MARK:
            case Character.COMBINING_SPACING_MARK:
                return true;
            default:
                return false;
        }
    }
}
