/*
 * A formula parse error made through the base's no-argument constructor.
 */
package app.collation;

/**
 * Raised for a formula that cannot be parsed.
 */
public class FormulaSyntaxException extends XmlParseException {

    public FormulaSyntaxException() {
        super();
    }
}
