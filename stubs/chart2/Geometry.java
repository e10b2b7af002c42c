// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Plane geometry the label layout of the renderer uses. Angles are in radians. */
final class Geometry {

    private Geometry() {
    }

    static double getRadius(int x1, int y1, int x2, int y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    static double getAdjacent(double hypotenuse, double angle) {
        return hypotenuse * Math.cos(angle);
    }

    static double getOpposite(double hypotenuse, double angle) {
        return hypotenuse * Math.sin(angle);
    }

    /**
     * Whether the point (px, py) and the bend point (bx, by) lie on different sides of the
     * tangent line through (x1, y1) and (x2, y2).
     */
    static boolean onOutsideOfTangentLine(int px, int py, int bx, int by, int x1, int y1, int x2, int y2) {
        long sideP = side(px, py, x1, y1, x2, y2);
        long sideB = side(bx, by, x1, y1, x2, y2);
        return sideP != 0 && sideB != 0 && (sideP > 0) != (sideB > 0);
    }

    private static long side(int px, int py, int x1, int y1, int x2, int y2) {
        return (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
    }
}
