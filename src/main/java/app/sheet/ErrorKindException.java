/*
 * ReadException subtype for package open failures; its constructor passes the given error type to
 * ReadException unchanged.
 */
package app.sheet;

import app.collation.ReadException;
import app.collation.XmlParseException;

/**
 * Raised when an Open XML package cannot be opened, such as an encrypted one whose password is
 * wrong (ErrorKind).
 */
public class ErrorKindException extends ReadException
{
	public ErrorKindException(XmlParseException.EType type)
	{
		super(type);
	}
}
