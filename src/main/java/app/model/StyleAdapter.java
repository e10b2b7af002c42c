package app.model;

/**
 * The host side of view styles: it turns resources into the handles a view uses.
 */
public interface StyleAdapter {

	/**
	 * Makes the cursor that resource id of resources describes and returns its handle.
	 */
	short createCursor(Object resources, int resourceId);
}
