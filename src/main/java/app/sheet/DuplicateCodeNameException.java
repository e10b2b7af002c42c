/*
 * Subtype of InvalidCodeNameException that declares eDuplicateCodeName, an error type tied to
 * SheetResources, and passes the type it is given to its parent's constructor.
 */
package app.sheet;

import app.collation.XmlParseException;

/**
 * Raised for a code name that the book or another sheet already has.
 */
public class DuplicateCodeNameException extends InvalidCodeNameException
{
	public static final XmlParseException.EType eDuplicateCodeName =
		new XmlParseException.EType(SheetResources.class, 0x4000000a);

	public DuplicateCodeNameException(XmlParseException.EType type)
	{
		super(type);
	}
}
