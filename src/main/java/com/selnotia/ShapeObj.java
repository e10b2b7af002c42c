/*
 * Wraps the model object of a drawing object, so public API subclasses can reach it through the
 * protected grObject field.
 */
package com.selnotia;

/**
 * The public handle of a drawing object of a sheet: the object of the model behind it. The kind
 * a subclass names (5 for a chart) is not kept.
 */
public class ShapeObj
{
    /** The model object this handle stands for. */
    protected Object grObject;

    ShapeObj(Object grObject, short objectType)
    {
        this.grObject = grObject;
    }
}
