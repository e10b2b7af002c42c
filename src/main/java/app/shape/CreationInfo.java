package app.shape;

/**
 * What a new shape is created from: where it is placed. A shape anchor is one.
 */
public interface CreationInfo
{
}
