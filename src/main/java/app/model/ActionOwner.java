package app.model;

/**
 * Marker interface for the object an action runs for, such as a view frame.
 */
public interface ActionOwner {
}
