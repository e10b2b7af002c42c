package app.collation;

/**
 * The options an ItemList passes to its elements' compare when it looks for a value. Lists that
 * have none pass null.
 */
public interface AutoFiller
{
}
