package com.selnotia;

/**
 * The public handle of a drawing object of a sheet: the object of the model behind it and its
 * kind (5 for a chart).
 */
public class ShapeObj
{
    /** The model object this handle stands for. */
    protected Object grObject;
    private final short objectType;

    ShapeObj(Object grObject, short objectType)
    {
        this.grObject = grObject;
        this.objectType = objectType;
    }
}
