// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Point;

/** Stand-in for the position of a point along its axis. */
class PointPosition {
    Segment m_segment = new Segment();
    int direction;

    void locate(Point pt, double value, boolean stacked) {
    }

    static class Segment {
        int x1;
        int y1;
    }
}
