/*
 * An error class built on FormulaException; the no-argument form takes the generic type, the other
 * takes a type the caller picks.
 */
package app.collation;

import app.sheet.FormulaException;

/**
 * An error about a reference or label that cannot be resolved, such as a formula that gives no range.
 * It is a formula error: the formula scanner passes it on from the name sources it reads.
 */
public class Label extends FormulaException {

    public Label() {
        super(XmlParseException.eGeneric);
    }

    public Label(XmlParseException.EType type) {
        super(type);
    }
}
