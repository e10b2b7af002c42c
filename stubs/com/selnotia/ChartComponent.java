// Stand-in for the chart renderer, which is not rebuilt (PLAN.md): called members only.
package com.selnotia;

import java.awt.Dimension;
import java.io.OutputStream;

import chart2.ChartImpl;

/**
 * Stand-in for the component that draws a chart into an image. Encoding is not available.
 */
class ChartComponent {
    private Dimension size;

    static ChartComponent create(ChartImpl chart, int width, int height) {
        ChartComponent c = new ChartComponent();
        c.size = new Dimension(width, height);
        return c;
    }

    void setPreferredSize(Dimension dim) {
        size = dim;
    }

    void setSize(Dimension dim) {
        size = dim;
    }

    void encode(String format, Object options, OutputStream out, Object observer, int xDpi, int yDpi) {
        throw new UnsupportedOperationException("the chart renderer is not available");
    }
}
