package app.model;

/**
 * Marker interface for one element of a view style, such as a cursor or a colour.
 */
public interface StyleElement {
}
