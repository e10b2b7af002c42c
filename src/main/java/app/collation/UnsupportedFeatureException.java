package app.collation;

/**
 * Raised when a feature is not supported for the object at hand.
 */
public class UnsupportedFeatureException extends XmlParseException {

    public static final XmlParseException.EType eUnsupportedFeature = new XmlParseException.EType(ResourceFactory.class, 0x40000009);

    public UnsupportedFeatureException() {
        super(eUnsupportedFeature);
    }
}
