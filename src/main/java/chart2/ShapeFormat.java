package chart2;

import app.controller.ShapeProperties;
import drawing.Fill;
import app.drawing.Pen;

/**
 * A null fill or pen context means that format is not used by the shape.
 */
public class ShapeFormat implements ShapeProperties {
    private final ChartImpl owner;
    private final FillFormat fillContext;
    private final LineStyle penContext;

    public ShapeFormat(ChartImpl owner, FillFormat fillContext, LineStyle penContext) {
        this.owner = owner;
        this.fillContext = fillContext;
        this.penContext = penContext;
    }

    /**
     * Whether this is the fill format used by the shape.
     */
    public boolean isFillUsed() {
        return this.fillContext != null;
    }


    /**
     * Whether this is the line format used by the shape.
     */
    public boolean isLineUsed() {
        return this.penContext != null;
    }


    /**
     * Fill used by the shape.
     */
    public Fill getFill() {
        // Requires isFillUsed(); the same applies to getPen with isLineUsed().
        return this.fillContext.getRWFill();
    }


    /**
     * Line used by the shape.
     */
    public Pen getPen() {
        return this.penContext.getRWPen();
    }


    /**
     * Whether all formats used by the shape are automatic.
     */
    public boolean isDefaultFormat() {
        // Formats that are not used don't count, so a shape that uses neither reports true.
        boolean defaults = true;

        if (this.isFillUsed())
            defaults &= this.fillContext.isAuto();

        if (this.isLineUsed())
            defaults &= this.penContext.isAuto();

        return defaults;
    }

    public void setExcel2007ShapePropertiesDefaults() {
    }

    /**
     * Whether the line used by the shape has a shadow.
     */
    public boolean isShadow() {
        // A shape without a line reports no shadow, and setShadow ignores it.
        if (this.isLineUsed())
            return this.penContext.isShadow();
        else
            return false;
    }

    public void setShadow(boolean enableShadow) {
        if (this.isLineUsed())
            this.penContext.setShadow(enableShadow);
    }

    /**
     * Both contexts must be non-null here.
     */
    public void setAuto() {
        this.fillContext.setAuto();
        this.penContext.setAuto();
    }
}
