/*
 * Holds a value axis's display unit, its divisor and a label flag on top of AxisScale. It carries
 * them across copies and resets all three together whenever the unit is set.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The scale of a value axis, with its display unit: 0 none, 1 hundreds to 9 trillions, -1 a
 * custom unit given in displayUnitValue.
 */
public class ValueScale extends AxisScale {
    /**
     * Divisors indexed by displayUnit: index 0 is 1, so unit 0 leaves values unscaled, and index 9
     * jumps from 1e9 to 1e12.
     */
    private static final double[] kUnits = { 1, 100, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e12 };

    public short displayUnit;
    public double displayUnitValue = 1;
    /** Whether the display unit is labelled on the chart. */
    public byte isShowLabels;

    ValueScale(Axis axis) {
        super(axis);
    }

    protected ValueScale(ValueScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ValueScale(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        super.sharedCopy(from, context);
        ValueScale src = (ValueScale) from;
        displayUnit = src.displayUnit;
        displayUnitValue = src.displayUnitValue;
        isShowLabels = src.isShowLabels;
    }

    @Override
    public short getType() {
        return 1;
    }

    /**
     * Sets the display unit and whether it is labelled; a custom unit (-1) takes its value from
     * visibility, as the chart XML gives it.
     */
    public void setValueScaleDisplayUnit(short units, short visibility) {
        displayUnit = units;
        if (units == -1) {
            displayUnitValue = visibility;
            isShowLabels = 1;
        }
        else {
            // A unit other than -1 that falls outside 0..9 gets divisor 1. For example, unit 4
            // gives kUnits[4] = 1e4, while unit 12 gives 1.
            displayUnitValue = units >= 0 && units < kUnits.length ? kUnits[units] : 1;
            isShowLabels = (byte) (visibility != 0 ? 1 : 0);
        }
        // Runs last, so it sees the new unit, divisor and flag together.
        refresh();
    }
}
