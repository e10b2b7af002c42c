package app.drawing;

/**
 * An object whose formats can be edited and copied: a drawn shape, or the cell format that stands
 * for a range of cells.
 */
public interface DrawingObject extends FormatOwner {
}
