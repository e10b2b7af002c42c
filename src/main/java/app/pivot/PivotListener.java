package app.pivot;

/**
 * Marks the objects that a pivot cache serves: the pivot ranges built from it.
 */
public interface PivotListener
{
} // PivotListener
