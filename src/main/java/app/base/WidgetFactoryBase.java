/*
 * An abstract base with no state or methods of its own.
 */
package app.base;

/**
 * The base of the factories that make the widgets of a view; the factories add their own create
 * methods.
 */
public abstract class WidgetFactoryBase {

	protected WidgetFactoryBase() {
	}
}
