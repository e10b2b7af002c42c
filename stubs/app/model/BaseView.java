// Stand-in for the sheet renderer, which is not rebuilt: the base of a view of a model object.
package app.model;

/**
 * A view of a model object. Stand-in: it only knows its owner.
 */
public class BaseView {

	private final Object owner;

	public BaseView(Object owner) {
		this.owner = owner;
	}
}
