package app.collation;

/**
 * The owner of managed format objects, such as a cell format or a drawing.
 */
public interface ObjectOwner
{
}
