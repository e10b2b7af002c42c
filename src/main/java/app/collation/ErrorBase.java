/*
 * An exception base whose only constructor requires an error type and passes it straight up.
 */
package app.collation;

/**
 * Base of the error groups that are raised by type only.
 */
public class ErrorBase extends XmlParseException {

    public ErrorBase(XmlParseException.EType type) {
        super(type);
    }
}
