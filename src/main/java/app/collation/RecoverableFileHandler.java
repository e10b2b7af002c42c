package app.collation;

/**
 * Decides whether reading goes on after damage in a file that can be skipped.
 */
public interface RecoverableFileHandler
{
	/**
	 * Returns true to skip the damaged part and go on reading, false to stop with error.
	 */
	boolean recover (
			Exception error );
}
