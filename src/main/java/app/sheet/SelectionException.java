/*
 * An EngineException whose only constructor always passes eOnlyOneArea, so every instance reports
 * the same error type.
 */
package app.sheet;

import app.collation.EngineException;
import app.collation.XmlParseException;

/**
 * Raised when a selection cannot be used for an edit, such as a format change whose areas
 * overlap. The message is "Only one area" from SheetResources.
 */
public class SelectionException extends EngineException {

    public SelectionException() {
        super(eOnlyOneArea);
    }

    /**
     * Built once and shared by every instance; the resource class and the codes given here pick
     * the message.
     */
    public static final XmlParseException.EType eOnlyOneArea =
        new XmlParseException.EType(SheetResources.class, 0x40000013, (short) 14);
}
