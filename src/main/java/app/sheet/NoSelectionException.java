/*
 * Carries no message; its type alone tells the caller that there was no selection.
 */
package app.sheet;

/**
 * Raised by an edit of the selection when nothing is selected.
 */
public class NoSelectionException extends SheetErrorTypes {

    public NoSelectionException() {
        super();
    }
}
