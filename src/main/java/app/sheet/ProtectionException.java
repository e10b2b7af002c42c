package app.sheet;

import app.collation.ResourceFactory;
import app.collation.XmlParseException;

/**
 * Raised when protection refuses a change: the book is protected against it, or the password
 * given to change the protection is wrong.
 */
public class ProtectionException extends XmlParseException
{
	public static final XmlParseException.EType eBookIsProtected =
		new XmlParseException.EType(SheetResources.class, 0x40000017);
	public static final XmlParseException.EType eInvalidPassword =
		new XmlParseException.EType(ResourceFactory.class, 0x40000007);

	public ProtectionException(XmlParseException.EType type)
	{
		super(type);
	}
}
