// Stand-in for the sheet renderer, which is not rebuilt: an object on a sheet as a view shows it.
package app.objects;

/**
 * An object on a sheet as a view shows it. Stand-in: a marker.
 */
public interface SheetObject {
}
