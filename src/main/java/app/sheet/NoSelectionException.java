package app.sheet;

import app.collation.EngineException;

/**
 * Raised by an edit of the selection when nothing is selected.
 */
public class NoSelectionException extends EngineException {

    public NoSelectionException() {
        super();
    }
}
