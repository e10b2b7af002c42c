/*
 * Defines an error label for pivot ranges. The no-argument constructor falls back to the inherited
 * generic error type.
 */
package app.pivot;

import app.collation.Label;
import app.collation.XmlParseException;

public class PivotRangeError extends Label
{
	public static final XmlParseException.EType eInvalidPivotRange = new XmlParseException.EType (PivotResources.class, 0x40000000 | 42);

	public PivotRangeError ()
	{
		this (eGeneric);
	}

	public PivotRangeError (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotRangeError
