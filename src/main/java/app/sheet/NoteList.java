package app.sheet;

/**
 * The data extensions that the formulas of a book use, handed to the formulas when they are
 * marked before a write.
 */
public class NoteList
{
}
