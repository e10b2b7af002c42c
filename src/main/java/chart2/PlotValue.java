/*
 * Holds one plotted point in plain fields set once by the constructor and read through getters;
 * the index ties the value back to its data point, so a trend line can match values to points.
 */
package chart2;

/**
 * One plotted point: its X and Y values and an extra value (the bubble size, or the end of an
 * error bar).
 */
public class PlotValue {
    double m_dX;
    double m_dY;
    double m_dExtra;
    int m_iIndex;

    public PlotValue(int index, double x, double y, double extra) {
        m_iIndex = index;
        m_dX = x;
        m_dY = y;
        m_dExtra = extra;
    }

    public double getXValue() {
        return m_dX;
    }

    public double getYValue() {
        return m_dY;
    }

    public double getExtraValue() {
        return m_dExtra;
    }

    /** The point index the value belongs to. */
    public int getIndex() {
        return m_iIndex;
    }
}
