/*
 * Defines the error kinds that sheet operations report, as shared XmlParseException.EType
 * constants that the second constructor hands to OperationException.
 */
package app.sheet;

import app.collation.OperationException;
import app.collation.XmlParseException;

/** error types raised by sheet operations */
@SuppressWarnings( "serial")
public class SheetOperationException extends OperationException {
    /**
     * Each kind pairs SheetResources.class with an int code; three also pass a short, 35 or 14,
     * and eOnlyOneArea and eOnlyOneCell share the 14.
     */
    public static final XmlParseException.EType
                            eNoSingleRowColumnSource   = new XmlParseException.EType(SheetResources.class, 1073741861),
                            eNoMultipleSheets          = new XmlParseException.EType(SheetResources.class, 1073741840, (short) 35),
                            eOnlyOneArea               = new XmlParseException.EType(SheetResources.class, 1073741843, (short) 14),
                            eOnlyOneCell               = new XmlParseException.EType(SheetResources.class, 1073741850, (short) 14),
                            eLastSheet                 = new XmlParseException.EType(SheetResources.class, 1073741851),
                            eCopyPasteOverlap		   = new XmlParseException.EType(SheetResources.class, 1073741852),
                            eSheetsMustBeAdjacent	   = new XmlParseException.EType(SheetResources.class, 1073741868),
                            eCannotDeleteLastSheet	   = new XmlParseException.EType(SheetResources.class, 1073741869);
    
	/**
	 * The no-argument form passes no error kind to the superclass.
	 */
	public SheetOperationException() {}
    public SheetOperationException( XmlParseException.EType eType) {
        super( eType);
    }
}
