/*
 * Decides which points of a pie series go into the second plot and holds the split settings behind
 * that decision. isSecondary reads each point's value from the series' data source at value row 1
 * and applies the active split rule. While m_bAutoSplit is set, the position rule is used whatever
 * m_sSplitType holds.
 */
package chart2;

import java.util.BitSet;

/**
 * The second plot of a pie of pie or bar of pie chart: which points go into it (split by
 * position 1, value 2, percent 3, custom 4, or automatic), its size and the gap to the pie.
 */
public class BarOfPie {
    public boolean m_bBarOfPie;
    public boolean m_bAutoSplit = true;
    public short m_sSplitType = 1;
    public int m_iSplitPosition = 2;
    public double m_dSplitValue;
    public int m_iSplitPercent = 10;
    public int m_iSizePercent = 75;
    public int m_iGapRatio = 100;
    /**
     * One bit per point index, read only by the custom split. An unset bit keeps the point in the
     * main pie.
     */
    BitSet m_custom = new BitSet();
    final PlotGroup group;

    BarOfPie(PlotGroup group) {
        this.group = group;
    }

    void copy(BarOfPie src) {
        m_bBarOfPie = src.m_bBarOfPie;
        m_bAutoSplit = src.m_bAutoSplit;
        m_sSplitType = src.m_sSplitType;
        m_iSplitPosition = src.m_iSplitPosition;
        m_dSplitValue = src.m_dSplitValue;
        m_iSplitPercent = src.m_iSplitPercent;
        m_iSizePercent = src.m_iSizePercent;
        m_iGapRatio = src.m_iGapRatio;
        // The bit set is cloned, so later custom choices on either object do not reach the other.
        m_custom = (BitSet) src.m_custom.clone();
    }

    /** Back to the automatic split. */
    void reset() {
        // Custom bits, split value, percent, size and gap are left as they are.
        m_bAutoSplit = true;
        m_sSplitType = 1;
        m_iSplitPosition = 2;
    }

    public boolean isSplitCustom(int pointIndex) {
        return m_custom.get(pointIndex);
    }

    void setSplitCustom(int pointIndex, boolean value) {
        m_custom.set(pointIndex, value);
    }

    /**
     * Whether the point goes into the second plot: the last points by position, points below a
     * value or below a percent of the total, or the points chosen by hand.
     */
    boolean isSecondary(DataPoint point) {
        ChartSeries series = point.series;
        int count = series.getPointCountForPlot();
        PaletteHolder data = series.getDataSource();
        double value = 0;
        if (data != null) {
            // A missing or non-numeric value counts as 0. Under the value rule it then goes to the
            // second plot whenever the split value is above 0.
            app.collation.CellValue v = data.getPointValue(series.getIndex(), 1, point.getIndex());
            if (v != null && v.isNumber())
                value = v.getNumber();
        }
        short type = m_bAutoSplit ? 1 : m_sSplitType;
        switch (type) {
        case 2:
            return value < m_dSplitValue;
        case 3: {
            // Percent uses absolute values: with values 5, 35 and 60 the total is 100, and at 10
            // percent only the 5 goes to the second plot. A zero total sends nothing.
            double total = 0;
            if (data != null)
                for (int i = 0; i < count; ++i) {
                    app.collation.CellValue v = data.getPointValue(series.getIndex(), 1, i);
                    if (v != null && v.isNumber())
                        total += Math.abs(v.getNumber());
                }
            return total > 0 && Math.abs(value) * 100 / total < m_iSplitPercent;
        }
        case 4:
            return isSplitCustom(point.getIndex());
        default:
            // Position rule: with 8 points and position 2, indexes 6 and 7 go to the second plot.
            return point.getIndex() >= count - m_iSplitPosition;
        }
    }
}
