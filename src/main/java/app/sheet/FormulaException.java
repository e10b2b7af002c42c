/*
 * Defines an error code type for formula failures and three shared error types, each built from
 * SheetResources and a numeric id, two of them with an extra short value.
 */
package app.sheet;

import app.collation.ErrorCode;
import app.collation.XmlParseException;

public class FormulaException extends ErrorCode {

    // constructor
    public FormulaException(XmlParseException.EType paramEType) {
        super(paramEType);
    }

    //fields
    public static final XmlParseException.EType eIllegalRange  =
        new XmlParseException.EType(SheetResources.class, 0x4000001d);
    public static final XmlParseException.EType eBadFormula    =
        new XmlParseException.EType(SheetResources.class, 0x40000018, (short) 4);
    public static final XmlParseException.EType eBadRC         =
        new XmlParseException.EType(SheetResources.class, 0x40000011, (short) 7);
}
