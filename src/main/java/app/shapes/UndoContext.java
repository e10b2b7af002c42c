package app.shapes;

/**
 * A drawing object whose edits are recorded for undo: the book hands it an undo client.
 */
public interface UndoContext
{
}
