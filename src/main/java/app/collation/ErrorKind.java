/*
 * Holds book-level error types as constants; the private constructor prevents instances.
 */
package app.collation;

/**
 * Error types of the book-level API.
 */
public final class ErrorKind {

    /** The password given for a protected or encrypted book is wrong. */
    public static final XmlParseException.EType eInvalidPassword = ReadException.eInvalidPassword;

    private ErrorKind() {
    }
}
