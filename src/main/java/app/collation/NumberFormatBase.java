/*
 * Holds one immutable short code per constant object, -1 when none is given, and prints as the
 * subclass's simple name with the code in parentheses.
 */
package app.collation;

/**
 * Base of the typed constants the API uses instead of bare codes, such as the format types of a
 * cell or the patterns of a fill. Each constant is its own object and carries an optional short
 * code.
 */
public class NumberFormatBase {

    private final short value;

    public NumberFormatBase() {
        this((short) -1);
    }

    public NumberFormatBase(short value) {
        this.value = value;
    }

    /** The code given when the constant was made, or -1. */
    public short getValue() {
        return value;
    }

    public String toString() {
        // Example: a subclass named Pattern made with 3 prints Pattern(3).
        return getClass().getSimpleName() + "(" + value + ")";
    }
}
