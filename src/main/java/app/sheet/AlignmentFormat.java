/*
 * Adds merge, shrink-to-fit and indent to AlignFormat. Each setter stores the value and sets the
 * matching defined-property flag. init clears all three fields, copy takes them from the source
 * before the base copies its own fields, and compare checks them only after the base compare finds
 * the two equal.
 */
package app.sheet;

import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.drawing.AlignFormat;
import app.drawing.FormatOwner;

/**
 * The alignment part of a cell format: the alignment of AlignFormat plus the settings only cells
 * have, merging, shrink to fit and indent. Each setter marks its property defined.
 */
public class AlignmentFormat extends AlignFormat implements FormatProperties
{
    /**
     * The three fields are reset by init and are otherwise changed only through the setters and
     * copy.
     */
    private boolean mergeCells;
    private boolean shrinkToFit;
    private int indent;

    public AlignmentFormat(FormatOwner owner)
    {
        super(owner);
    }

    protected AlignmentFormat(AlignmentFormat src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public void init()
    {
        super.init();
        mergeCells = false;
        shrinkToFit = false;
        indent = 0;
    }

    public boolean isMergeCells()
    {
        return mergeCells;
    }

    public void setMergeCells(boolean aMergeCells)
    {
        mergeCells = aMergeCells;
        setDefineProp(eMergeCells, true);
    }

    /** Shrink to fit is kept with word wrap, under the same property. */
    public boolean isShrinkToFit()
    {
        return shrinkToFit;
    }

    public void setShrinkToFit(boolean aShrinkToFit)
    {
        shrinkToFit = aShrinkToFit;
        // Defining shrink-to-fit sets the eWordWrap flag; no eShrinkToFit flag is used.
        setDefineProp(eWordWrap, true);
    }

    public int getIndent()
    {
        return indent;
    }

    public void setIndent(int nIndent)
    {
        indent = nIndent;
        setDefineProp(eIndent, true);
    }

    @Override
    public void copy(CopyTarget copyTarget, CopyContext copyContext)
    {
        AlignmentFormat src = (AlignmentFormat) copyTarget;
        mergeCells = src.mergeCells;
        shrinkToFit = src.shrinkToFit;
        indent = src.indent;
        // This class's fields are copied first, then the base copy handles the AlignFormat fields.
        super.copy(copyTarget, copyContext);
    }

    @Override
    public int compare(CopyTarget copyTarget, CopyContext copyContext)
    {
        int result = super.compare(copyTarget, copyContext);
        if (result != 0)
            return result;
        AlignmentFormat other = (AlignmentFormat) copyTarget;
        // Any difference in these fields gives 1 and never -1, so the result shows only equal or
        // unequal. For example, indents 2 and 3 compare as 1 in either order.
        return (mergeCells == other.mergeCells && shrinkToFit == other.shrinkToFit && indent == other.indent) ? 0 : 1;
    }
}
