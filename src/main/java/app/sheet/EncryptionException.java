/*
 * ReadException subtype whose only constructor hands the given error type to ReadException
 * unchanged.
 */
package app.sheet;

import app.collation.ReadException;
import app.collation.XmlParseException;

/**
 * Raised when an encrypted file cannot be decrypted, such as for a wrong password (FileErrors).
 */
public class EncryptionException extends ReadException
{
	public EncryptionException(XmlParseException.EType type)
	{
		super(type);
	}
}
