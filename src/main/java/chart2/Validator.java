/*
 * Offers static range checks that return false for an out-of-range value instead of throwing,
 * leaving the caller to decide how to fail; the private constructor prevents instances.
 */
package chart2;

/**
 * Range checks of the values the chart API accepts.
 */
public final class Validator {

    private Validator() {
    }

    /**
     * Bounds are inclusive: 0 and 500 pass, 501 fails.
     */
    public static boolean checkBarGapRatio(int value) {
        return value >= 0 && value <= 500;
    }

    /** Chart types run from column (0) to surface (13); 12 is not used. */
    public static boolean checkChartType(short type) {
        return type >= 0 && type <= 13 && type != 12;
    }

    /**
     * Uses the same inclusive 0 to 400 bounds as checkExplosion.
     */
    public static boolean checkDataPointExplosion(int value) {
        return value >= 0 && value <= 400;
    }

    /** Empty cells are left as gaps (0), plotted as zero (1) or interpolated (2). */
    public static boolean checkEmptyValuesType(short value) {
        return value >= 0 && value <= 2;
    }

    public static boolean checkExplosion(int value) {
        return value >= 0 && value <= 400;
    }

    /** Legend placements run from bottom (0) to the bottom left corner (9). */
    public static boolean checkLegendPlacement(short placement) {
        return placement >= 0 && placement <= 9;
    }

    public static boolean checkStartAngle(int degrees) {
        // Both 0 and 360 pass, although they give the same angle.
        return degrees >= 0 && degrees <= 360;
    }

    /** A chart has one or two sets of axes. */
    public static boolean checkYAxisCount(int count) {
        return count == 1 || count == 2;
    }
}
