// Stand-in for the view controllers, which are not rebuilt: the drawing tools of a view.
package app.controller;

/**
 * The drawing tools a drawing controller works with. Stand-in: a marker.
 */
public interface DrawingModule {
}
