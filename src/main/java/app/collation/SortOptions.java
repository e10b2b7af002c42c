package app.collation;

/**
 * The options a sorted list passes to its elements' compare. Lists that have none pass null.
 */
public interface SortOptions
{
}
