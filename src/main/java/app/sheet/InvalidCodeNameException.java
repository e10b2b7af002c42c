/*
 * The error type passed in goes on to InvalidNameException; eInvalidCodeName is the ready-made
 * type for a bad code name, built from SheetResources and its own number.
 */
package app.sheet;

import app.collation.InvalidNameException;
import app.collation.XmlParseException;

/**
 * Raised for a code name that does not start with a letter or holds characters other than
 * letters, digits and '_'.
 */
public class InvalidCodeNameException extends InvalidNameException
{
	public static final XmlParseException.EType eInvalidCodeName =
		new XmlParseException.EType(SheetResources.class, 0x40000024);

	public InvalidCodeNameException(XmlParseException.EType type)
	{
		super(type);
	}
}
