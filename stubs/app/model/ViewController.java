// Stand-in for the view controllers, which are not rebuilt: the controller of a chart or shape view.
package app.model;

import app.ui.InputView;

/**
 * The controller of a view that takes keys as well as the mouse. Stand-in: keys are not taken.
 */
public class ViewController extends BaseController {

	public ViewController(Object view) {
		super(view);
	}

	public boolean keyPressed(InputView key, int code) {
		return false;
	}
}
