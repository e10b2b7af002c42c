// Stand-in for the sheet renderer, which is not rebuilt: the window that takes key input.
package app.ui;

/**
 * The window a key event comes from. Stand-in: a marker.
 */
public interface InputView {
}
