// Stand-in for the view controllers, which are not rebuilt: moves and sizes shapes with the mouse.
package app.controller;

import app.model.ViewController;

/**
 * Drags, sizes and edits the shapes of a view. Stand-in: it keeps the controller and tools it
 * was made for.
 */
public class DrawingController {

	private final ViewController controller;
	private final DrawingModule module;

	public DrawingController(ViewController controller, DrawingModule module) {
		this.controller = controller;
		this.module = module;
	}
}
