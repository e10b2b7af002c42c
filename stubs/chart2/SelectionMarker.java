// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.LayoutContext;
import app.drawing.Region;

/** Stand-in for the selection handles of a chart element. */
class SelectionMarker {
    ChartPainter m_painter;
    private ChartElement element;

    SelectionMarker(ChartPainter painter) {
        m_painter = painter;
    }

    void attach(SelectionMarker owner, boolean first) {
    }

    void layout(LayoutContext context, ChartGraphics graphics) {
    }

    ChartElement getElement() {
        return element;
    }

    void setElement(ChartElement element) {
        this.element = element;
    }

    void setHit(int hit) {
    }

    void setRect(int x, int y, int width, int height, int index) {
    }

    int getSegmentCount() {
        return 0;
    }

    Object getSegment(int index) {
        return null;
    }

    public void delete() {
    }

    public void getAPISelectionParams(int[] params) {
    }

    public void getSelectionRgn(Region rgn) {
    }

    public String getSelectedTip() {
        return null;
    }

    public short getSelectedType() {
        return 0;
    }
}
