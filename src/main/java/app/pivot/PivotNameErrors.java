/*
 * Declares error types for invalid pivot item, field and pivot range names, each tied to a
 * PivotResources code, and an error built from one of them.
 */
package app.pivot;

import app.collation.ErrorBase;
import app.collation.XmlParseException;

public class
PivotNameErrors
extends ErrorBase
{
	public static final XmlParseException.EType eInvalidItemName = 
							new XmlParseException.EType(PivotResources.class,0x4000000D);
	public static final XmlParseException.EType eInvalidFieldName = 
							new XmlParseException.EType(PivotResources.class,0x4000000C);
	public static final XmlParseException.EType eInvalidPivotRangeName = 
							new XmlParseException.EType(PivotResources.class,0x40000014);

	public PivotNameErrors(XmlParseException.EType ev){ super(ev); }
}
