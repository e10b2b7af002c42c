/*
 * Defines the error types for changes to the set of sheets in a book, such as their order or
 * deleting them, along with an EngineException subclass that carries one. Each type pairs
 * SheetResources with a message number, and a caller picks one by passing the constant to the
 * constructor.
 */
package app.sheet;

import app.collation.EngineException;
import app.collation.XmlParseException;

/**
 * Error types raised by changes to the sheets of a book, such as deleting the last sheet.
 */
public class SheetErrorTypes extends EngineException {

    public SheetErrorTypes() {
        super();
    }

    public SheetErrorTypes(XmlParseException.EType eType) {
        super(eType);
    }

    /**
     * Created once when the class loads, so every throw hands the same instances to the
     * constructor.
     */
    public static final XmlParseException.EType
                            eSheetsMustBeAdjacent   = new XmlParseException.EType(SheetResources.class, 0x4000002c),
                            eCannotDeleteLastSheet  = new XmlParseException.EType(SheetResources.class, 0x4000002d);
}
