package chart2;

import app.drawing.Point;
import app.drawing.Polygon;

/**
 * Places a chart shape inside a plot box and builds the polyline that leads from a data point at
 * (left, top) to the shape.
 */
public class ConnectorLayout {
    BookHandle shape;

    public double m_dAngle;

    public ConnectorLayout(BookHandle shape) {
        this.shape = shape;
    }

    /**
     * Model 2 centres the shape at 75% across and down the box, and model 3 centres it in the box;
     * any other model leaves the position as it is. For example, left 0 and right 200 put the
     * centre at x 150, so shape.x becomes 150 minus half the width. Integer division truncates.
     */
    public void layoutAuto(short model, int left, int top, int right, int bottom) {
        switch (model) {
        case 2:
            shape.x = left + (right - left) * 75 / 100 - shape.halfWidth();
            shape.y = top + (bottom - top) * 75 / 100 - shape.halfHeight();
            break;
        case 3:
            shape.x = left + (right - left) * 50 / 100 - shape.halfWidth();
            shape.y = top + (bottom - top) * 50 / 100 - shape.halfHeight();
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing unless the shape draws a polyline. The first segment ends at the shape's left
     * edge when inside, at its right edge otherwise, and at its vertical middle.
     */
    public void layoutLine4BestFit(int left, int top, boolean inside) {
        if (shape.isPolyline()) {
            int x = (inside ? shape.x : shape.right());
            int y = shape.midY();
            shape.m_polyline.setFirstSegment(left, top, x, y);
        }
    }

    /**
     * Rebuilds the polyline in this order: the point, a bend point, up to two extra points, then
     * the shape edge. R serves both as the minimum leg length and as the margin beside the label.
     * A non-null l supplies the bend point as its second vertex.
     */
    public void layoutLine4Stacked(int left, int top, boolean inside, int itop, int ibottom, LabelArea dataLabel, Polygon l) {
        if (shape.isPolyline()) {
            int R = shape.m_painter.m_iX72;
            int dY = 2; // small shift for neighboring point

            int midX = dataLabel.m_centerX;
            int midY = dataLabel.m_centerY;
            // True when the point's y is not below the label centre y. It picks which neighbour
            // chain to scan and whether the shift moves the bend up or down.
            boolean occupied = top <= midY;

            int x = (inside ? shape.x : shape.right());
            int y = shape.midY();

            // Clears the old vertices, so every call starts from the data point.
            shape.m_polyline.npoints = 0;
            shape.m_polyline.addPoint(left, top);

            // shift the connection up/down while neighboring shapes share
            // almost the same point y, so that their lines do not overlap
            int shift = 0;
            BookHandle bar = inside
                    ? (occupied ? shape.m_next : shape.m_prev)
                    : (occupied ? shape.m_prev : shape.m_next);
            // Adds dY for each consecutive neighbour whose point y is within 2 of top. The shift
            // is clamped so that top minus or plus (R + shift) stays inside itop..ibottom. Every
            // link visited must be non-null, because the loop only stops on a far neighbour or on
            // the clamp.
            while (Math.abs(bar.getPointY() - top) <= dY) {
                shift += dY;
                if ((occupied) && (top - R - shift) < itop) {
                    shift = Math.abs(top - R - itop);
                    break;
                } else if ((!occupied) && (top + R + shift) > ibottom) {
                    shift = Math.abs(ibottom - top - R);
                    break;
                }
                bar = inside
                        ? (occupied ? bar.m_next : bar.m_prev)
                        : (occupied ? bar.m_prev : bar.m_next);
            }
            BookHandle bar2 = inside
                    ? (occupied ? shape.m_next : shape.m_prev)
                    : (occupied ? shape.m_prev : shape.m_next);
            // Only considered when no l is given. A full-distance bend sits at the shape's y and
            // needs no extra vertices.
            boolean fullDistance = (l == null)
                    ? (occupied ? (top >= y) : (top <= y))
                    : false;
            int distance = R + shift;
            int cx;
            int cy;

            // compute the point where the connection line bends
            if (l == null) {
                // Compares squared lengths, so both legs must be at least R long without taking a
                // square root.
                if (left == midX) {
                    // perfectly vertical
                    fullDistance = fullDistance
                            && ((y - top) * (y - top) >= R * R)
                            && ((left - x) * (left - x) >= R * R);
                    cx = left;
                    cy = fullDistance ? y
                            : (top + (top <= midY ? (-R - shift) : (R + shift)));
                } else if (top == midY) {
                    // perfectly horizontal
                    fullDistance = fullDistance
                            && ((x - left) * (x - left) >= R * R)
                            && ((top - y) * (top - y) >= R * R);
                    cx = fullDistance ? x : (left + (left <= midX ? (-R - shift) : (R + shift)));
                    cy = top;
                } else {
                    // slope of the line through (left,top) and (midX,midY)
                    double k = (top - midY) / ((double) (left - midX));
                    // This is where the line from the point through the label centre reaches y.
                    // For example, with point (100,50), centre (120,70) and y 90: k is 1, so cx =
                    // 140. Adding 0.5 before the cast rounds only for non-negative values.
                    cx = (int) (left + (y - top) / k + 0.5);
                    cy = y;
                    fullDistance = fullDistance
                            && ((cy - top) * (cy - top) + (cx - left) * (cx - left) >= R * R)
                            && ((cy - y) * (cy - y) + (cx - x) * (cx - x) >= R * R);

                    if (fullDistance) {
                        // bend point beyond the shape edge: bend at the data label instead
                        if ((inside && (cx >= x))
                                || (!inside && (cx <= x))) {
                            // The bend would fall past the shape edge, so it moves to one margin
                            // beyond the label edge, staying on the same line.
                            cx = inside
                                    ? (dataLabel.m_rect.right() + shape.m_painter.m_iX72)
                                    : (dataLabel.m_rect.x - shape.m_painter.m_iX72);
                            cy = (int) (top + k * (cx - left) + 0.5);
                            fullDistance = false;
                        }
                    } else {
                        // Steps R + shift along the line from the point, where 1/sqrt(k*k+1) is
                        // the x share of a unit step. For example, k 0.75 and distance 10 give dx
                        // 8 and dy 6.
                        cx = inside
                                ? (int) (left + distance / Math.sqrt(k * k + 1) + 0.5)
                                : (int) (left - distance / Math.sqrt(k * k + 1) + 0.5);
                        cy = inside
                                ? (int) (top + k * distance / Math.sqrt(k * k + 1) + 0.5)
                                : (int) (top - k * distance / Math.sqrt(k * k + 1) + 0.5);
                    }
                }
            } else {
                cx = l.xpoints[1];
                cy = l.ypoints[1];
            }
            shape.m_polyline.addPoint(cx, cy);

            if (!fullDistance) {
                // run horizontally to the data label edge, unless the bend point lies beyond it
                int m = cx;
                // Never runs back past the bend point. The second added point stays R outside the
                // shape, at the shape's y.
                int edgeX = inside
                        ? (dataLabel.m_rect.right() + shape.m_painter.m_iX72)
                        : (dataLabel.m_rect.x - shape.m_painter.m_iX72);
                if ((inside && (edgeX < m))
                        || (!inside && (edgeX > m))) {
                    edgeX = m;
                }
                shape.m_polyline.addPoint(edgeX, cy);

                edgeX = inside
                        ? (shape.x - R)
                        : (shape.right() + R);
                shape.m_polyline.addPoint(edgeX, y);
            }
            shape.m_polyline.addPoint(x, y);
        }
    }

    /**
     * Needs at least two vertices, since it reads index 1. If the bend differs from the point, the
     * segment is collapsed to zero length at the point. That happens unless the shape is manually
     * placed and the point lies outside the tangent line.
     */
    public void layoutLine(int left, int top, int x1, int y1, int x2, int y2) {
        if (shape.isPolyline()) {
            int xtanto = shape.m_polyline.xpoints[1];
            int ytanto = shape.m_polyline.ypoints[1];
            if (!((left == xtanto)
                    && (top == ytanto))) {
                boolean onTangent = false;
                if (shape.isAutoLocation() == false) {
                    onTangent = Geometry.onOutsideOfTangentLine(left, top, xtanto, ytanto, x1, y1, x2, y2);
                }
                if (onTangent == false) {
                    shape.m_polyline.setFirstSegment(left, top, left, top);
                }
            }
        }
    }

    public void model2ViewXYOffset(CopyHinted shapeModel,
                                   int axisX, int axisY, int R) {
        Point offset = shapeModel.getOffset();
        addPoint(offset.x, offset.y, axisX, axisY, R);
    }

    /**
     * Stores the angle offset in whole degrees and the radius offset in thousandths of R, both
     * relative to the default position. For example, with R 200 and a label 30 farther out than
     * the default, the radius offset is 1000*30/200 = 150. Auto-located shapes always store 0, 0.
     */
    public void view2ModelXYOffset(CopyHinted m, int axisX, int axisY, int R) {
        int offset1 = 0; // angle
        int offset2 = 0; // radius
        if (!m.isAutoLocation()) {
            int labelX = shape.midX();
            int labelY = shape.midY();
            // angle offset relative to the default position, in degrees
            double angle = angleDegrees(labelX, labelY, axisX, axisY)
                    - defaultAngle(axisX, axisY);
            // Rounds half away from zero, so -2.5 becomes -3.
            offset1 = angle >= 0.0 ? (int) (angle + 0.5) : (int) (angle - 0.5);
            // radius offset in thousandths of R
            double distance = 1000 * (Geometry.getRadius(axisX, axisY, labelX, labelY)
                    - abs(axisX, axisY)) / R;
            offset2 = distance >= 0 ? (int) (distance + 0.5) : (int) (distance - 0.5);
            addPoint(offset1, offset2, axisX, axisY, R);
        }
        m.setOffset(offset1, offset2);
    }

    private static double angleDegrees(int x, int y, int x2, int y2) {
        // The result is in degrees, from -180 to 180, measured from (x2, y2) to (x, y).
        return Math.atan2(y - y2, x - x2) * 180 / Math.PI;
    }

    private int defaultAngle(int left, int top) {
        // The cast truncates toward zero.
        return (int) angleDegrees(shape.m_iDefaultX, shape.m_iDefaultY, left, top);
    }

    private int abs(int left, int top) {
        return (int) Geometry.getRadius(left, top, shape.m_iDefaultX, shape.m_iDefaultY);
    }

    /**
     * Both offsets at zero leave the shape where it is. For example, R 200 and offset2 150 add 30
     * to the default radius.
     */
    private void addPoint(int offset1, int offset2, int axisX, int axisY, int R) {
        if (!((offset1 == 0)
                && (offset2 == 0))) {
            int angle = defaultAngle(axisX, axisY) + offset1;
            int distance = abs(axisX, axisY) + (R * offset2) / 1000;
            shape.x = axisX + (int) (Geometry.getAdjacent(distance, angle) + 0.5)
                    - shape.halfWidth();
            shape.y = axisY + (int) (Geometry.getOpposite(distance, angle) + 0.5)
                    - shape.halfHeight();
        }
    }
}
