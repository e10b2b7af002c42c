/*
 * Reports a name clash within its scope; the only constructor always attaches the shared
 * eDuplicateName type.
 */
package app.collation;

/**
 * Raised for a name that is already taken in its scope.
 */
public class DuplicateNameException extends InvalidNameException {

    public static final XmlParseException.EType eDuplicateName = new XmlParseException.EType(ResourceFactory.class, 0x40000004);

    public DuplicateNameException() {
        super(eDuplicateName);
    }
}
