/*
 * Static helpers that pass rule text to the book's calc engine and back. They always pass no
 * sheet, so rules are read and written at book scope relative to the given cell.
 */
package app.sheet;

import app.collation.LocaleFormatSpec;
import app.collation.XmlParseException;

/**
 * A data validation rule of the book's rule table, and the compiling of rule text: rule text is
 * parsed relative to a cell and turned back into text relative to another.
 */
public class FormulaCompiler extends ValidationRule
{
    public FormulaCompiler()
    {
    }

    /**
     * Parses the rule text, with or without a leading '=', for the given cell.
     */
    public static FormulaRef compile(Workbook book, String rule, int nRow, int nCol,
                                     LocaleFormatSpec li)
            throws XmlParseException
    {
        // A null rule gives a null formula without calling the engine.
        if (rule == null) {
            return null;
        }

        // Only one leading '=' is removed: "=A1>0" and "A1>0" parse alike, while "==A1" reaches
        // the parser as "=A1".
        String s = rule.startsWith("=") ? rule.substring(1) : rule;
        return book.getCalcEngine().parse(s, book, null, nRow, nCol, 0, null, li);
    }

    /**
     * The text of the rule formula as seen from the given cell.
     */
    public static String toFormulaString(Workbook book, FormulaRef formula, int nRow, int nCol,
                                         LocaleFormatSpec li)
    {
        // A null formula gives null text without calling the engine.
        if (formula == null) {
            return null;
        }

        return book.getCalcEngine().unparse(formula, book, null, nRow, nCol, li).toString();
    }
}
