// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Polygon;

/** Stand-in for a laid-out label shape of a chart view. */
class BookHandle {
    int x;
    int y;
    int width;
    int height;
    int m_iDefaultX;
    int m_iDefaultY;
    Polyline m_polyline = new Polyline();
    ChartPainter m_painter = new ChartPainter();
    BookHandle m_next = this;
    BookHandle m_prev = this;

    int halfWidth() { return width / 2; }
    int halfHeight() { return height / 2; }
    int right() { return x + width; }
    int midX() { return x + width / 2; }
    int midY() { return y + height / 2; }
    int getPointY() { return y; }
    boolean isPolyline() { return false; }
    boolean isAutoLocation() { return true; }

    /** Stand-in for the leader line of a label. */
    static class Polyline extends Polygon {
        void addPoint(int px, int py) {
        }

        void setFirstSegment(int x1, int y1, int x2, int y2) {
        }
    }
}
