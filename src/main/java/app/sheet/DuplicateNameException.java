package app.sheet;

/**
 * The handle of a book view (BookViewInfo) as the API hands it out: the book's sheet commands
 * that act on the selected sheets of a view (Workbook.deleteSheet, moveSheet, copySheet,
 * insertSheet) take it, and BookViewInfo.fromAPI turns it back into the view.
 */
public interface DuplicateNameException
{
}
