/*
 * A shape view for tests with no screen: the owner goes to the base with null as the second
 * argument, and both factories return null, so no controller or view is built.
 */
package app.sheet;

import app.model.BaseController;
import app.model.BaseView;

/**
 * The view of a shape on a sheet view without a screen, for tests of controls that are given
 * the view their choice is made in.
 */
public class HeadlessShapeView extends ShapeViewBase {

	public HeadlessShapeView(ShapeOwner owner) {
		super(owner, null);
	}

	@Override
	BaseController createController(FormulaParseState fs) {
		return null;
	}

	@Override
	BaseView createView(FormulaParseState fs) {
		return null;
	}
}
