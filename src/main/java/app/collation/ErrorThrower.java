/*
 * Each static method always throws, so a call never returns normally. The two EType constants are
 * shared, so every bad-argument or invalid-selection error carries the same type object.
 */
package app.collation;

/**
 * Raises the common API errors, so each class reports them in the same way.
 */
public final class ErrorThrower {

    public static final XmlParseException.EType eBadArgument = new XmlParseException.EType(ResourceFactory.class, 0x4000000B);
    public static final XmlParseException.EType eInvalidSelection = new XmlParseException.EType(ResourceFactory.class, 0x4000000C);

    private ErrorThrower() {
    }

    /** An argument is out of range or of the wrong kind. */
    public static void throwBadArgument() throws ErrorCode {
        throw new ErrorCode(eBadArgument);
    }

    /** The selection is not of the kind the call needs. */
    public static void throwInvalidSelection() throws XmlParseException {
        // Unlike the others, this raises OperationException, which the throws clause requires to
        // be an XmlParseException.
        throw new OperationException(eInvalidSelection);
    }

    /** The engine error with the given short code, such as 12 for a file it cannot read. */
    public static void throwSXException(short code) throws XmlParseException {
        throw new XmlParseException(code);
    }

    /** The operation failed for a reason the caller cannot correct, such as a full list. */
    public static void throwGeneralException() throws ErrorCode {
        // Unlike throwBadArgument, this raises an ErrorCode with no type attached.
        throw new ErrorCode();
    }
}
