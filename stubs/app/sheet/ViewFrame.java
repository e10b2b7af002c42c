// Stand-in for the sheet renderer, which is not rebuilt: the frame around a sheet view.
package app.sheet;

import app.model.ActionOwner;

/**
 * The frame around a sheet view, which actions run for.
 */
public interface ViewFrame extends ActionOwner {

	/** The sheet view shown in the frame. */
	ShapeOwner getSSView();
}
