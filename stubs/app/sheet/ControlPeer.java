// Stand-in for the sheet renderer, which is not rebuilt: the widget that shows a form control.
package app.sheet;

/**
 * The widget that shows a form control on the screen. Stand-in: a marker.
 */
public interface ControlPeer {
}
