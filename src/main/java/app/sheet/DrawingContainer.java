/*
 * Extends a shape container so it can add a form control or a chart at a placement; either call
 * may throw OperationException.
 */
package app.sheet;

import app.collation.OperationException;
import app.shapes.Shape;
import app.shape.ShapeContainer;

public interface DrawingContainer extends ShapeContainer 
{
    public Shape addFormControl (FormControl fc, Placement pl) throws OperationException;
    public ChartObject addChart (Placement pl) throws OperationException;
}
