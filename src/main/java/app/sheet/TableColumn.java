/*
 * Stores one table column's header name, id, sheet position, total row label and function, and its
 * calculated formula. The formula is held in two independent fields: the text and the compiled
 * FormulaRef. The owning table and the position are fixed at construction, while the name, id and
 * the rest can change later.
 */
package app.sheet;

/**
 * A column of a table: its id and header name, its position, the label or function of its total
 * row and, for a calculated column, the formula written into each of its rows.
 */
public class TableColumn
{
    /** Column properties read from the file as raw XML, written back unchanged. */
    public String m_xmlColumnPr;

    private String name;
    private int id;
    /**
     * The owning table is fixed for the column's lifetime.
     */
    private final Table table;
    /**
     * Unlike the id, the sheet column cannot change after construction.
     */
    private final int index;
    private String uniqueName;
    private String totalRowLabel;
    private String totalsCalculation;
    private String calculatedFormula;
    private FormulaRef calculatedFormulaRef;

    /**
     * @param name the header text
     * @param id the column id, counted from 1
     * @param table the table the column belongs to
     * @param index the sheet column of the column, counted from 1
     */
    public TableColumn(String name, int id, Table table, int index)
    {
        this.name = name;
        this.id = id;
        this.table = table;
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getIndex()
    {
        return index;
    }

    public String getUniqueName()
    {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName)
    {
        this.uniqueName = uniqueName;
    }

    public String getTotalRowLabel()
    {
        return totalRowLabel;
    }

    public void setTotalRowLabel(String label)
    {
        this.totalRowLabel = label;
    }

    /** The total row function by its file name, such as "sum", or null. */
    public String getTotalscalculation()
    {
        return totalsCalculation;
    }

    public void setTotalcalculation(String function)
    {
        this.totalsCalculation = function;
    }

    /** Sets the total row function by its position in AggregateFunction. */
    public void setTotalcalculation(int id)
    {
        // The id is an ordinal of AggregateFunction; for example, 0 stores the name of its first
        // constant. An id outside the enum's range throws ArrayIndexOutOfBoundsException.
        this.totalsCalculation = AggregateFunction.values()[id].name();
    }

    /** The text of the calculated column formula, or null. */
    public String getCalculatedFormula()
    {
        return calculatedFormula;
    }

    public void setCalculatedFormula(String formula)
    {
        // Setting the text leaves the compiled form untouched, so the two forms can differ.
        this.calculatedFormula = formula;
    }

    /** The compiled calculated column formula, when it was read as tokens. */
    public FormulaRef getCalCulaFormulaPlaceholder()
    {
        return calculatedFormulaRef;
    }

    public void setCalculatedFormula(FormulaRef formula)
    {
        // Setting the compiled form leaves the text untouched.
        this.calculatedFormulaRef = formula;
    }
}
