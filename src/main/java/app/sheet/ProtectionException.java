/*
 * Signals refused protection changes through two fixed error types, one for a protected book and
 * one for a wrong password, each built on ErrorCode.
 */
package app.sheet;

import app.collation.ErrorCode;
import app.collation.ResourceFactory;
import app.collation.XmlParseException;

/**
 * Raised when protection refuses a change: the book is protected against it, or the password
 * given to change the protection is wrong. An engine error, as the sheet moves and copies that
 * a protected book structure refuses declare.
 */
public class ProtectionException extends ErrorCode
{
	/**
	 * The two types are tied to different resource classes: the sheet resources for the protected
	 * book, the shared factory for the password.
	 */
	public static final XmlParseException.EType eBookIsProtected =
		new XmlParseException.EType(SheetResources.class, 0x40000017);
	public static final XmlParseException.EType eInvalidPassword =
		new XmlParseException.EType(ResourceFactory.class, 0x40000007);

	public ProtectionException(XmlParseException.EType type)
	{
		super(type);
	}
}
