// Stand-in for the view controllers, which are not rebuilt: moves and sizes shapes with the mouse.
package app.controller;

import app.model.ViewController;

/**
 * Drags, sizes and edits the shapes of a view. Stand-in: it does nothing with the controller and
 * tools it is made for.
 */
public class DrawingController {

	public DrawingController(ViewController controller, DrawingModule module) {
	}
}
