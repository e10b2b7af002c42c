// Stand-in for the sheet renderer, which is not rebuilt: an area of the screen.
package app.ui;

/**
 * An area of the screen that an editor takes up. Stand-in: a marker.
 */
public interface ScreenArea {
}
