/*
 * Serves as the ModelSource of a chart with no owning object. It keeps its own palette filled with
 * default colours, a data source and the plot-visible-values flag, and it makes a default font and
 * a default number format when they are first asked for. makeFont and makeValueFormat hand back
 * their argument unchanged, so fonts and formats are not pooled here. The two setters tell the
 * model through invalidateData only when the value actually changes.
 */
package chart2;

import app.collation.EngineContext;
import app.collation.ValueFormat;
import app.drawing.Font;
import app.drawing.Palette;

/**
 * The model source of a chart that belongs to no chart object: it keeps its own palette, default
 * font and data options.
 */
public class ClientAnchor implements ModelSource {
    private final ChartImpl model;
    private final EngineContext group;
    private final Palette palette;
    private Font defaultFont;
    private ValueFormat defaultValueFormat;
    private PaletteHolder dataSource;
    /**
     * True by default, the same value ChartModelSource.init gives when it does not keep values.
     */
    private boolean plotVisibleValuesOnly = true;

    public ClientAnchor(ChartImpl model, EngineContext group) {
        this.model = model;
        this.group = group;
        this.palette = new Palette();
        // The palette is filled with its default RGB values before any font colour is matched
        // against it.
        palette.setDefaultRGBs();
    }

    public PaletteHolder getDataSource() {
        return dataSource;
    }

    public void setDataSource(PaletteHolder source) {
        if (dataSource != source) {
            dataSource = source;
            // Setting the same source again does not invalidate the chart's data.
            model.invalidateData();
        }
    }

    public Palette getPalette() {
        return palette;
    }

    /** Arial 10 points, made on first use. */
    public Font getDefaultFont() {
        if (defaultFont == null)
            defaultFont = Font.getLocalSansSerif(group, 200, false, false);
        return defaultFont;
    }

    public Font makeFont(Font font) {
        return font;
    }

    public ValueFormat makeValueFormat(ValueFormat format) {
        return format;
    }

    /** The General format, made on first use. */
    public ValueFormat getDefaultValueFormat() {
        if (defaultValueFormat == null)
            defaultValueFormat = new ValueFormat();
        return defaultValueFormat;
    }

    public EngineContext getGroup() {
        return group;
    }

    public boolean isChartSheet() {
        return false;
    }

    public boolean isPlotVisibleValuesOnly() {
        return plotVisibleValuesOnly;
    }

    public void setPlotVisibleValuesOnly(boolean flag) {
        if (plotVisibleValuesOnly != flag) {
            plotVisibleValuesOnly = flag;
            model.invalidateData();
        }
    }

    /**
     * Does nothing, so no change tracking happens for this source.
     */
    public void modified() {
    }
}
