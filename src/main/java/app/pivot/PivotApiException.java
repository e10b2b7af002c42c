/*
 * Adds a generic error type, defined against PivotResources, for failing API calls; the
 * constructor passes any type on to PivotException.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Error reported through the public pivot API when a call cannot be carried out.
 */
public class PivotApiException extends PivotException
{
	public static final XmlParseException.EType eGeneric = new XmlParseException.EType (PivotResources.class, 0x40000056);

	public PivotApiException (XmlParseException.EType type)
	{
		super (type);
	}
} // PivotApiException
