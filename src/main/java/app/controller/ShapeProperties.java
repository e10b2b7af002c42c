package app.controller;

import format.LineFillFormat;

/**
 * The fill and line format of a shape as the format dialogs and the file readers edit it.
 */
public interface ShapeProperties extends LineFillFormat
{
}
