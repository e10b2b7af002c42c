/*
 * Unchecked exception that takes the cause's message as its own, or null when the cause is null.
 */
package app.collation;

/**
 * An unchecked exception that only carries another failure as its cause.
 */
public class WrapperException extends RuntimeException {

    public WrapperException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
