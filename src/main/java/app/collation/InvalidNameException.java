/*
 * A name error that defaults to eInvalidName; the second constructor keeps the class but lets the
 * caller give another type.
 */
package app.collation;

/**
 * Raised for a name that is empty or not allowed.
 */
public class InvalidNameException extends XmlParseException {

    public static final XmlParseException.EType eInvalidName = new XmlParseException.EType(ResourceFactory.class, 0x40000003);

    public InvalidNameException() {
        super(eInvalidName);
    }

    public InvalidNameException(XmlParseException.EType type) {
        super(type);
    }
}
