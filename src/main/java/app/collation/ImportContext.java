package app.collation;

/**
 * The reader a book is being imported through, handed to the book while it builds its sheets.
 */
public interface ImportContext
{
}
