/*
 * An engine argument or state error, built either without a type or with one passed to
 * XmlParseException.
 */
package app.collation;

/**
 * An engine error raised by a setter or lookup given a bad argument or a bad state.
 */
public class ErrorCode extends XmlParseException {

    public ErrorCode() {
        super();
    }

    public ErrorCode(XmlParseException.EType type) {
        super(type);
    }
}
