package app.drawing;

/**
 * Marker interface for a part of a whole format (its fill, font or alignment).
 */
public interface FormatComponent {
}
