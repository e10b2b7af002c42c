/*
 * Signals a failed sheet lookup; unlike its sibling exceptions it carries no error type.
 */
package app.sheet;

import app.collation.EngineException;

/**
 * Raised when a name or reference does not lead to a sheet of the book.
 */
public class SheetLookupException extends EngineException {

    public SheetLookupException() {
        super();
    }
}
