/*
 * An engine state or selection error; both constructors forward to Label, with or without a type.
 */
package app.collation;

/**
 * Base of the errors raised by the sheet engine for a bad state or selection.
 */
public class EngineException extends Label {

    public EngineException() {
        super();
    }

    public EngineException(XmlParseException.EType type) {
        super(type);
    }
}
