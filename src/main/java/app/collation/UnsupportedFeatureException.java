/*
 * Extends RuntimeException, so callers need not catch or declare it; it carries no message.
 */
package app.collation;

/**
 * Raised when a feature is not supported for the object at hand. Setters throw it without
 * declaring it, so it is unchecked.
 */
public class UnsupportedFeatureException extends RuntimeException {

    public UnsupportedFeatureException() {
        super();
    }
}
