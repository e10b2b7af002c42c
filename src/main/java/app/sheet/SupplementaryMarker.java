/*
 * Marker interface adding no members of its own to BookObject.
 */
package app.sheet;

import app.base.BookObject;

public interface SupplementaryMarker extends BookObject {}
