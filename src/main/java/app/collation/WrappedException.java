/*
 * Unchecked subtype of WrapperException whose message and cause both come from the wrapped
 * failure.
 */
package app.collation;

/**
 * Carries a checked engine exception out of a method that cannot declare it.
 */
public class WrappedException extends WrapperException {

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
