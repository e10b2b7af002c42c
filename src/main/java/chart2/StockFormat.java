/*
 * Builds and copies the stock chart parts of a plot group: each part is created against the owning
 * chart, and copy replaces every part with a clone made through the copy context, so the copy
 * shares no part object with its source.
 */
package chart2;

/**
 * The stock chart parts of a line plot group: drop lines, high-low lines and up and down bars.
 */
public class StockFormat {
    public ChartLine m_dropLines;
    public ChartLine m_highLowLines;
    public UpDownBars m_upBars;
    public UpDownBars m_downBars;
    public boolean m_bOpenCloseBarsVisible;
    public int m_iGapRatio = 150;

    StockFormat(ChartImpl chart) {
        m_dropLines = new ChartLine(chart);
        m_highLowLines = new ChartLine(chart);
        m_upBars = new UpDownBars(chart);
        m_downBars = new UpDownBars(chart);
        // Up and down bars get different auto colors, 9 and 8, and each color is set before that
        // bar's init(false) call.
        m_upBars.m_fill.setAutoColor(9);
        m_upBars.init(false);
        m_downBars.m_fill.setAutoColor(8);
        m_downBars.init(false);
    }

    void copy(StockFormat src, app.collation.CopyContext context) {
        m_dropLines = (ChartLine) ChartUtils.clone(src.m_dropLines, context);
        m_highLowLines = (ChartLine) ChartUtils.clone(src.m_highLowLines, context);
        m_upBars = (UpDownBars) ChartUtils.clone(src.m_upBars, context);
        m_downBars = (UpDownBars) ChartUtils.clone(src.m_downBars, context);
        m_bOpenCloseBarsVisible = src.m_bOpenCloseBarsVisible;
        m_iGapRatio = src.m_iGapRatio;
    }
}
