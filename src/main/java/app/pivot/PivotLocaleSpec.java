package app.pivot;

/**
 * Marks the objects of a pivot that carry captions of their own language: the pivot ranges, whose
 * captions come from the resources of their book's engine context.
 */
public interface PivotLocaleSpec
{
} // PivotLocaleSpec
