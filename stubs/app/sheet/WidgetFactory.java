// Stand-in for the sheet renderer, which is not rebuilt: makes the widgets of a sheet view.
package app.sheet;

/**
 * Makes the widgets a sheet view shows (text areas, popups, chart views). Stand-in: a marker.
 */
public interface WidgetFactory {
}
