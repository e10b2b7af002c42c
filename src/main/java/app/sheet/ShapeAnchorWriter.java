/*
 * Base for writers that serialize a shape into a StringWriter. Subclasses supply Serialize, and
 * GetAnchorValue builds the comma-separated anchor text from the shape's cell anchor.
 */
package app.sheet;

import java.io.StringWriter;

import app.drawing.LongRect;

import app.shapes.Shape;

/**
 * Base class to write out a shape.
 */
public abstract class ShapeAnchorWriter
{

    public abstract void Serialize(StringWriter writer, Shape shape, SerialContext shapeType);

    public void SerializeShapeType(StringWriter writer)
    {

    }

    public static String GetAnchorValue(Shape shape)
    {
    	// The client anchor must be an AnchoredRange, and the shape's m_dg must be a
    	// DrawingContainer; otherwise these casts throw.
    	AnchoredRange contextRange = (AnchoredRange)shape.getClientAnchor();
        int rowStart = contextRange.getRow1();
        int rowEnd = contextRange.getRow2();
        int colStart = contextRange.getCol1();
        int colEnd = contextRange.getCol2();

        // get the sizes of the anchor's start and end rows and columns
        LongRect pos = new LongRect();
        ((DrawingContainer) shape.m_dg).getRCSize(contextRange, pos);

        // Each size is scaled by 96/1440 and truncated before the offset fraction is applied:
        // columns use 1024 and rows use 256. For example, pos.left = 2880 gives 192, and m_nC1 =
        // 512 gives 512/1024 × 192 = 96.
        int xStart = ((int) (contextRange.m_nC1 / 1024.0 * (int) (pos.left / 1440.0 * 96.0)));
        int xEnd = ((int) (contextRange.m_nC2 / 1024.0 * (int) (pos.right / 1440.0 * 96.0)));
        int yStart = ((int) (contextRange.m_nR1 / 256.0 * (int) (pos.top / 1440.0 * 96.0)));
        int yEnd = ((int) (contextRange.m_nR2 / 256.0 * (int) (pos.bottom / 1440.0 * 96.0)));

        // The order is start column, x, start row, y, then end column, x, end row, y.
        String anchor = colStart + ", " + xStart + ", " + rowStart + ", " +
        		yStart + ", " + colEnd + ", " + xEnd + ", " + rowEnd + ", " + yEnd;

        return anchor;
    }
}
