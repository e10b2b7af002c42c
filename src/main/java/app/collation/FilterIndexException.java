/*
 * An index error whose type is always eIndexOutOfRange, one object shared by every instance.
 */
package app.collation;

/**
 * Raised for an index out of range, such as a sheet or field number.
 */
public class FilterIndexException extends XmlParseException {

    public static final XmlParseException.EType eIndexOutOfRange = new XmlParseException.EType(ResourceFactory.class, 0x40000002);

    public FilterIndexException() {
        super(eIndexOutOfRange);
    }
}
