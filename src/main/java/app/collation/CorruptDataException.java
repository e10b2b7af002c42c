/*
 * Signals malformed input read by the engine: the plain constructor carries the shared
 * eCorruptData type, and the wrapping one builds a message from the cause.
 */
package app.collation;

/**
 * Raised when read data is not in the expected form.
 */
public class CorruptDataException extends XmlParseException {

    public static final XmlParseException.EType eCorruptData = new XmlParseException.EType(ResourceFactory.class, 0x40000001, (short) 1);

    public CorruptDataException() {
        super(eCorruptData);
    }

    public CorruptDataException(Throwable cause) {
        // A null cause, or one with no message, leaves the message as just "corrupt data".
        super((short) 1, "corrupt data" + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
    }
}
