package app.shapes;

/**
 * An object that owns undo records: the book's drawing-group client.
 */
public interface UndoableObject
{
}
