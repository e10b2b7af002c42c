// Stand-in for the chart renderer, which is not rebuilt: called members only.
package com.selnotia;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import chart2.ChartImpl;

/**
 * Stand-in for the component that draws a chart into an image. With no renderer, the image it
 * encodes is blank, at the component's size.
 */
class ChartComponent {

    static ChartComponent create(ChartImpl chart, int width, int height) {
        ChartComponent component = new ChartComponent();
        component.size = new Dimension(width, height);
        return component;
    }

    void setPreferredSize(Dimension dim) {
    }

    void setSize(Dimension dim) {
        size = new Dimension(dim);
    }

    void encode(String format, Object options, OutputStream out, Object observer, int xDpi, int yDpi)
        throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
            BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, format, out);
    }

    private Dimension size;
}
