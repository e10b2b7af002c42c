package app.sheet;

/**
 * A database the book's formula engine opens for queries (Workbook.createDatabase), from which
 * query tables and pivot caches take their rows.
 */
public interface DatabaseHandle
{
}
