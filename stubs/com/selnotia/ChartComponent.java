// Stand-in for the chart renderer, which is not rebuilt (PLAN.md): called members only.
package com.selnotia;

import java.awt.Dimension;
import java.io.OutputStream;

import chart2.ChartImpl;

/**
 * Stand-in for the component that draws a chart into an image. Encoding is not available.
 */
class ChartComponent {

    static ChartComponent create(ChartImpl chart, int width, int height) {
        return new ChartComponent();
    }

    void setPreferredSize(Dimension dim) {
    }

    void setSize(Dimension dim) {
    }

    void encode(String format, Object options, OutputStream out, Object observer, int xDpi, int yDpi) {
        throw new UnsupportedOperationException("the chart renderer is not available");
    }
}
