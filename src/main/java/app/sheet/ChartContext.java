/*
 * Gathers what chart code needs from one ChartObject: the chart, its plot area and its palette,
 * plus an enabled flag. It also keeps three scratch objects, each made once. Each getter resets
 * its object before handing it back, so every caller gets the same instance, and a later call
 * wipes whatever an earlier caller left in it.
 */
package app.sheet;

import chart2.ChartImpl;
import chart2.ChartModelSource;
import chart2.ChartSourceBuilder;
import chart2.PlotArea;

import app.drawing.Palette;
import app.drawing.Rectangle2;

class ChartContext implements SupplementaryMarker
{
    ChartObject owner;
    PlotArea plot;
    ChartImpl chart;
    Palette palette;
    boolean enabled;
    private ChartSourceBuilder sourceBuilder;
    private ChartModelSource modelSourceCopy;
    private Rectangle2 paletteBounds;
    
    ChartContext(ChartObject ch, boolean enabled)
    {
        owner = ch;
        chart = owner.chart;
        plot = chart.m_plot;
        palette = chart.getModelSource().getPalette();
        this.enabled = enabled;
        sourceBuilder = new ChartSourceBuilder(chart);
        modelSourceCopy = new ChartModelSource();
        paletteBounds = new Rectangle2();
    }
    
    ChartSourceBuilder getSourceBuilder() { 
        sourceBuilder.init();
        return sourceBuilder;
    }
    
    
    ChartModelSource getModelSourceCopy() { modelSourceCopy.init(false); return modelSourceCopy; }
    
    /**
     * The rectangle is zeroed on each call, so callers always start from empty bounds.
     */
    Rectangle2 getPaletteBounds() {
        paletteBounds.setBounds(0, 0, 0, 0);
        return paletteBounds;
    }
}
