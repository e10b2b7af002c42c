/*
 * Holds one conditional-format rule owned by a CellFormat: a compiled formula, an optional text,
 * and two integer fields set together with the formula. Rule strings are compiled into a
 * FormulaRef through FormulaCompiler, using the owner's book and group locale info, and are
 * printed back relative to a given cell; only the compiled form is kept. Setters mark the matching
 * property, eRule or eText, as defined, and copy and compare work on the same four fields.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.ManagedObject;
import app.collation.PropertyHolder;
import app.collation.XmlParseException;

public class ConditionalRule extends ManagedObject
	implements ConditionalRuleProperty {

    private FormulaRef ruleFormula;
    private int operator;
    private int type;
    private String text;

    protected ConditionalRule(ConditionalRule src, CopyContext ctc) {
        super(src, ctc);
        this.cellFormat = (CellFormat) owner;
    }

    /**
     * The owning format, which supplies the book and locale info for compiling and printing; the
     * copy constructor takes it from the inherited owner.
     */
    private CellFormat cellFormat;

    public ConditionalRule(CellFormat owner) {
        super(owner);
        this.cellFormat = owner;
    }

    @Override
    public void init() {
        super.init();
    }

    public ContextInstance newInstance(CopyContext ctc) {
        return new ConditionalRule(this, ctc);
    }

    /**
     * Returns null until a formula is set; otherwise prints it relative to the given cell.
     * getRuleLocal differs only in using the default getBasicLocaleInfo().
     */
    public String getRule(int cellRow, int cellColumn) {
        if (this.ruleFormula != null) {
            return FormulaCompiler.toFormulaString(cellFormat.getBook(), ruleFormula, cellRow,
                    cellColumn, cellFormat.getGroup().getBasicLocaleInfo(536870912));
        } else {
            return null;
        }
    }

    public String getRuleLocal(int cellRow, int cellColumn) {
        if (this.ruleFormula != null) {
            return FormulaCompiler.toFormulaString(cellFormat.getBook(), ruleFormula, cellRow,
                    cellColumn, cellFormat.getGroup().getBasicLocaleInfo());
        } else {
            return null;
        }
    }

    public String getText() {
        return this.text;
    }

    public void setRule(final String rule, int cellRow, int cellColumn)
            throws XmlParseException {
        // Compiling comes first, so an XmlParseException from bad text leaves the previous
        // formula, integer fields and define flag as they were.
        FormulaRef rf = FormulaCompiler.compile(cellFormat.getBook(), rule, cellRow,
                cellColumn, cellFormat.getGroup().getBasicLocaleInfo(536870912));
        this.setDefineProp(eRule, true);
        this.ruleFormula = rf;
        this.type = cellRow;
        this.operator = cellColumn;
    }

    public void setRuleLocal(final String rule, int cellRow, int cellColumn)
            throws XmlParseException {
        FormulaRef rf = FormulaCompiler.compile(cellFormat.getBook(), rule, cellRow,
                cellColumn, cellFormat.getGroup().getBasicLocaleInfo());
        this.setDefineProp(eRule, true);
        this.ruleFormula = rf;
        this.type = cellRow;
        this.operator = cellColumn;
    }

    public void setText(final String text) {
        this.setDefineProp(eText, true);
        this.text = text;
    }

    public FormulaRef getRuleFormula() {
        return ruleFormula;
    }

    /**
     * Stores the given FormulaRef as is, with no compiling and no locale.
     */
    public void setRule(FormulaRef rule, int cellRow, int cellColumn) {
        this.setDefineProp(eRule, true);
        this.ruleFormula = rule;
        this.type = cellRow;
        this.operator = cellColumn;
    }

    public String toString() {
        return super.toString();
    }

    public void validateProperty(PropertyHolder.EProperty property) throws ErrorCode {
        if (property instanceof ConditionalRuleProperty.EProperty == false) {
            throw new ErrorCode();
        }
    }

    public void copy(CopyTarget src, CopyContext ctc) {
        ConditionalRule htm = (ConditionalRule) src;
        // The formula reference is shared with src rather than compiled again.
        this.ruleFormula = htm.ruleFormula;
        this.operator = htm.operator;
        this.type = htm.type;
        this.text = htm.text;
        super.copy(src, ctc);
    }

    public int compare(CopyTarget cmp, CopyContext ctc) {
        int result = super.compare(cmp, ctc);
        if (result != 0) {
            return result;
        }
        ConditionalRule htm = (ConditionalRule) cmp;
        // Formula and text are compared by reference, so equal strings held in different String
        // objects count as different. Any difference gives 1, never a negative value.
        if (this.ruleFormula != htm.ruleFormula
                || this.operator != htm.operator
                || this.type != htm.type
                || this.text != htm.text) {
            return 1;
        }


        return 0;
    }

}
