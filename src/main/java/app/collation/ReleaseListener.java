/*
 * Event listener with one no-argument callback, onRelease.
 */
package app.collation;

import java.util.EventListener;

public interface ReleaseListener extends EventListener {
 public void onRelease();
} // interface ReleaseListener
