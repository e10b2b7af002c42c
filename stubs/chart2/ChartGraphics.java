// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import app.drawing.Region;

/** Stand-in for the graphics a chart view draws with. */
public class ChartGraphics {

    public static void addToRegion(Region region, Object segment, boolean closed, boolean outline) {
    }
}
