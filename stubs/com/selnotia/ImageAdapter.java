// Stand-in for the sheet renderer, which is not rebuilt: shows the picture of a sheet object.
package com.selnotia;

/**
 * Turns picture data into an image on the screen. Stand-in: a marker.
 */
public interface ImageAdapter {
}
