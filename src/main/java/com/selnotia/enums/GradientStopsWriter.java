/*
 * Walks a GradientStops in index order and writes a:gradFill. It holds an a:gsLst with one a:gs
 * per stop, then an a:lin carrying the stored angle.
 */
package com.selnotia.enums;

import app.collation.XmlWriter;

/**
 * Writes GradientStops as a DrawingML a:gradFill element.
 */
public class GradientStopsWriter {

    public void Serialize(XmlWriter xml, GradientStops stops) {
        xml.startElement("a:gradFill");
        xml.writeAttribute("rotWithShape", "1");
        xml.startElement("a:gsLst");
        for (int i = 0; i < stops.getCount(); i++) {
            xml.startElement("a:gs");
            xml.writeAttribute("pos", stops.getPosition(i));
            // Six uppercase hex digits with leading zeros: 0x336699 becomes 336699, and 0xFF
            // becomes 0000FF.
            xml.writeElement("a:srgbClr", "val", String.format("%06X", stops.getColor(i)));
            xml.finishElement();
        }
        // Elements close in reverse order of opening: this closes a:gsLst, and the final call
        // closes a:gradFill.
        xml.finishElement();
        xml.startElement("a:lin");
        xml.writeAttribute("ang", stops.getAngle());
        xml.writeAttribute("scaled", "1");
        xml.finishElement();
        xml.finishElement();
    }
}
