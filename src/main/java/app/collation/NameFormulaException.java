/*
 * An XmlParseException made with the parent's no-argument constructor and no extra state.
 */
package app.collation;

/**
 * Raised when a defined name does not give a usable formula or range.
 */
public class NameFormulaException extends XmlParseException {

    public NameFormulaException() {
        super();
    }
}
