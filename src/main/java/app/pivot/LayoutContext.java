package app.pivot;

/**
 * What an area of a pivot range lays its cells out with in Separator.layoutCells. Nothing makes
 * one: the areas lay their cells out through render, so it carries nothing.
 */
public class LayoutContext
{
} // LayoutContext
