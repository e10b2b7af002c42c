// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Rectangle2;

/** Stand-in for the area of the labels around a pie. */
class LabelArea {
    int m_centerX;
    int m_centerY;
    Rectangle2 m_rect = new Rectangle2();
}
