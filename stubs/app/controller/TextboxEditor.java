// Stand-in for the view controllers, which are not rebuilt: edits the text box of a shape on screen.
package app.controller;

/**
 * A controller that can edit a shape's text box in place. Stand-in: no editor calls it, so it
 * names no methods.
 */
public interface TextboxEditor {
}
