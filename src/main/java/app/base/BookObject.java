package app.base;

/**
 * Marker interface for an object that belongs to a workbook.
 */
public interface BookObject {
}
