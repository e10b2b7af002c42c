package chart2;

import app.drawing.LayoutContext;
import app.drawing.Region;

/**
 * The selection of one chart point, carrying a nested selection for its marker.
 */
class PointSelection extends SelectionMarker {

    ChartPoint point;
    private SelectionMarker markerSelection;
    private OwnerSelection parent;

    PointSelection(OwnerSelection parent) {
        super(parent.m_painter);
        this.parent = parent;
        this.markerSelection = new SelectionMarker(this.m_painter);
        this.markerSelection.attach(this, false);
    }


    @Override
    void layout(LayoutContext context, ChartGraphics graphics) {
        super.layout(context, graphics);
        this.markerSelection.layout(context, graphics);
    }


    @Override
    ChartElement getElement() {
        return this.point;
    }


    @Override
    void setHit(int hit) {
        super.setHit(hit);
        // The marker shows a hit only when the point reports isTeeTop; otherwise it is cleared to
        // 0.
        this.markerSelection.setHit(this.point.isTeeTop() ? hit : 0);
    }


    void setPoint(ChartPoint point) {
        this.point = point;
        this.markerSelection.setElement(point);
    }


    /**
     * Passes the selection rect on to the marker selection.
     */
    void setSelectionRect(int x, int y, int width, int height, int index) {
        // Only the marker selection receives this rectangle.
        this.markerSelection.setRect(x, y, width, height, index);
    }


    @Override
    public void delete() {
        this.point.delete();
    }


    @Override
    public void getAPISelectionParams(int[] params) {
        // Callers must pass an array of at least two slots: the series index, then the point
        // index.
        params[0] = this.point.getSeriesIndex();
        params[1] = this.point.getIndex();
    }


    @Override
    public void getSelectionRgn(Region rgn) {
        // add every segment to the region, last one first
        for (int i = this.getSegmentCount() - 1; i >= 0; --i) {
            ChartGraphics.addToRegion(rgn, getSegment(i),
                    false, true);
        }
    }


    @Override
    public String getSelectedTip() {
        // Wraps the parent's tip in a resource-formatted string.
        return this.m_painter.formatRscString(
                1073741832,
                this.parent.getSelectedTip());
    }


    @Override
    public short getSelectedType() {
        return 23;
    }
}
