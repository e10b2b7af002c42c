/*
 * An unchecked UnsupportedFeatureException subtype with no message or cause.
 */
package app.collation;

/**
 * Raised by setters that the object does not support.
 */
public class UnsupportedFeature extends UnsupportedFeatureException {

    public UnsupportedFeature() {
        super();
    }
}
