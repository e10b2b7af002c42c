package app.collation;

/**
 * Decides whether reading goes on after damage in a file that can be skipped.
 */
public interface RecoverableFileHandler
{
}
