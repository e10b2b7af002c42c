/*
 * Wraps a failure to read a drawing part, optionally keeping its cause.
 */
package app.collation;

/**
 * Raised when a drawing part cannot be read.
 */
public class DrawingException extends XmlParseException {

    public DrawingException() {
        super();
    }

    public DrawingException(Throwable cause) {
        super(cause);
    }
}
