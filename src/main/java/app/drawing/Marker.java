package app.drawing;

/**
 * Marker interface.
 *
 */

public interface Marker
{
}
