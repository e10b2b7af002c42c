/*
 * Carries an error type for cell edits that would cut through a merged cell or array formula,
 * touch locked cells, or hit an invalid object. A caller selects the case by passing one of the
 * shared constants to the constructor. The no-argument constructor leaves the type to whatever
 * EngineException sets by default.
 */
package app.sheet;

import app.collation.EngineException;
import app.collation.XmlParseException;

/**
 * Error types raised by edits of a sheet that would break a merged cell, an array formula, a
 * protected area or an object. Their messages are resolved through SheetResources.
 */
public class SheetException extends EngineException {

    public SheetException() {
        super();
    }

    /**
     * Use one of the constants below as eType so the message is found through SheetResources.
     */
    public SheetException(XmlParseException.EType eType) {
        super(eType);
    }

    public static final XmlParseException.EType
                            eLockedCells           = new XmlParseException.EType(SheetResources.class, 0x4000000c),
                            ePartialMergedCell     = new XmlParseException.EType(SheetResources.class, 0x4000000e),
                            ePartialArrayFormula   = new XmlParseException.EType(SheetResources.class, 0x4000000f),
                            eInvalidObject         = new XmlParseException.EType(SheetResources.class, 0x4000001f);
}
