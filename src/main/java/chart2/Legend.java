/*
 * Keeps the legend's settings and its list of entries. The entries are neither copied nor kept
 * with the settings. getItemImpl asks the chart to refresh the legend when the list is empty, and
 * clearItems and addItem are the means to refill the list. setVisible asks for the same refresh
 * when the visibility changes.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectList;
import app.drawing.Rectangle2;

/**
 * The legend of a chart: visibility, placement and the entries built from the series (or from
 * the points of a single series whose points vary in colour) and their trend lines.
 */
public class Legend extends SubLabel {
    /** Whether the legend overlays the plot; null when the file did not say. */
    public Boolean bOverLay;
    public Rectangle2 m_twipsCoordinates = new Rectangle2();
    boolean m_bVisible;
    short m_sPlacement = 3;
    ObjectList m_items = new ObjectList(LegendItem.class);

    Legend(ChartImpl model) {
        super(model);
    }

    protected Legend(Legend text, CopyContext context) {
        super(text, context);
    }

    @Override
    public ContextInstance sharedNewInstance(CopyContext context) {
        return new Legend(this, context);
    }

    @Override
    public void sharedCopy(CopyTarget copy, CopyContext context) {
        super.sharedCopy(copy, context);
        Legend src = (Legend) copy;
        bOverLay = src.bOverLay;
        // A new rectangle is built from the source's, so the copy does not share it.
        m_twipsCoordinates = new Rectangle2(src.m_twipsCoordinates);
        m_bVisible = src.m_bVisible;
        m_sPlacement = src.m_sPlacement;
        // the entries belong to the series and are collected again
        m_items = new ObjectList(LegendItem.class);
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setVisible(boolean visible) {
        if (m_bVisible != visible) {
            // Only a real change refreshes the chart legend, and only when the legend belongs to a
            // chart.
            m_bVisible = visible;
            if (chart != null)
                chart.refreshChartLegend();
        }
    }

    /** One of the placements 0 (bottom) to 9 (bottom left corner); 7 is not docked. */
    public short getPlacement() {
        return m_sPlacement;
    }

    public void setPlacement(short placement) {
        m_sPlacement = placement;
        // Any call, even with the current placement, re-initialises m_location.
        m_location.init(true);
    }

    /** Whether the entries are stacked: the legend sits on the left or right side. */
    public boolean isVertical() {
        // Every placement other than 0 and 2 counts as vertical, including the default 3 and 7.
        return m_sPlacement != 0 && m_sPlacement != 2;
    }

    /**
     * What the entries stand for: 0 the series, 1 the points of the series.
     */
    public short getType() {
        // Without a chart, the entries stand for the series.
        return (short) (chart != null && chart.usesPointLegend() ? 1 : 0);
    }

    public int getItemCount() {
        // Does not refresh, so the count can be 0 until getItemImpl or a chart refresh has filled
        // the list.
        return m_items.getSize();
    }

    /** The entry at index, or null past the end. */
    public LegendItem getItemImpl(int index) {
        // An empty list is refreshed first; if the refresh adds nothing, or the index is out of
        // range, the result is null.
        if (chart != null && m_items.getSize() == 0)
            chart.refreshChartLegend();
        return index >= 0 && index < m_items.getSize() ? (LegendItem) m_items.getObject(index) : null;
    }

    void clearItems() {
        m_items.setSize(0, false);
    }

    void addItem(LegendItem item) {
        m_items.add(item);
    }
}
