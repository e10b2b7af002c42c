package app.sheet;

/**
 * The model side of a book that the file readers fill and the API works on: WorkbookModel.
 */
public interface BookSink
{
}
