/*
 * Adds the generic pivot error type next to the specific ones, raised through the same single-type
 * constructor.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * A general pivot error raised while laying out or refreshing.
 */
public class PivotError extends PivotException
{
	public static final XmlParseException.EType eGeneric = new XmlParseException.EType (PivotResources.class, 0x40000057);

	public PivotError (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotError
