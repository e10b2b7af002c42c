/*
 * Keeps plot values in insertion order; getValue looks up by list position, not by
 * PlotValue.getIndex, and throws when the position is out of range.
 */
package chart2;

import java.util.ArrayList;

/**
 * The plotted values of a series, a trend line or an error bar, in order.
 */
public class PlotValues {
    private final ArrayList<PlotValue> values = new ArrayList<PlotValue>();

    public int getValueCount() {
        return values.size();
    }

    public PlotValue getValue(int index) {
        return values.get(index);
    }

    public void add(PlotValue value) {
        values.add(value);
    }
}
