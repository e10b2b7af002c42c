// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Point;

/** Stand-in for the model of a label whose offset a view moves. */
interface CopyHinted {
    Point getOffset();

    void setOffset(int x, int y);

    boolean isAutoLocation();
}
