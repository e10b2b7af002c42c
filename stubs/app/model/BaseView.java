// Stand-in for the sheet renderer, which is not rebuilt: the base of a view of a model object.
package app.model;

/**
 * A view of a model object. Stand-in: it holds nothing.
 */
public class BaseView {

	public BaseView(Object owner) {
	}
}
