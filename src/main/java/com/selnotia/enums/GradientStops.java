/*
 * Collects gradient stops as position/colour pairs in a list, together with one angle, for
 * GradientStopsWriter to emit in index order.
 */
package com.selnotia.enums;

import java.util.ArrayList;

/**
 * The stops of a linear gradient fill: positions from 0 to 100000 (thousandths of a percent) with
 * their RGB colours, and the direction in 60000ths of a degree.
 */
public class GradientStops {
    private ArrayList<int[]> stops = new ArrayList<int[]>();
    private int angle;

    /**
     * Adds a stop; stops are kept in the order added.
     */
    public void add(int position, int rgb) {
        // Only the low 24 bits of rgb are kept, so an alpha byte is dropped: 0xFF336699 is stored
        // as 0x336699. Positions are neither checked nor sorted.
        stops.add(new int[] { position, rgb & 0xFFFFFF });
    }

    public int getCount() {
        return stops.size();
    }

    public int getPosition(int index) {
        return stops.get(index)[0];
    }

    public int getColor(int index) {
        return stops.get(index)[1];
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
