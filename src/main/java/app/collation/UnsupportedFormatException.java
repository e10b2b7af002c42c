/*
 * Carries an XmlParseException.EType; eEncryption is a shared type instance, tied to
 * ResourceFactory, that callers can pass in.
 */
package app.collation;

/**
 * Raised for a file format or encryption that cannot be read.
 */
public class UnsupportedFormatException extends XmlParseException {

    public static final XmlParseException.EType eEncryption = new XmlParseException.EType(ResourceFactory.class, 0x4000000A);

    public UnsupportedFormatException(XmlParseException.EType type) {
        super(type);
    }
}
