// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Point;

/** Stand-in for the painter of a chart view. */
public class ChartPainter {
    /** Pixels per inch over 72: one point in pixels. */
    public int m_iX72 = 1;
    private final Point globalPoint = new Point();

    public Point getGlobalPoint() {
        return globalPoint;
    }

    public void releaseGlobalPoint() {
    }

    public String formatRscString(int id, String arg) {
        return arg;
    }
}
