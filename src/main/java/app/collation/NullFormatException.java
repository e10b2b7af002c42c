/*
 * Every instance carries one shared EType constant, made with ResourceFactory.class and a fixed
 * code.
 */
package app.collation;

/**
 * Raised when a null format string is given.
 */
public class NullFormatException extends XmlParseException {

    public static final XmlParseException.EType eNullFormat = new XmlParseException.EType(ResourceFactory.class, 0x40000005);

    public NullFormatException() {
        super(eNullFormat);
    }
}
