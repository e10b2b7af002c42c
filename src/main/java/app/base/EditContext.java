package app.base;

/**
 * Marker interface for the context an in-cell editor is opened in.
 */
public interface EditContext {
}
