// Stand-in for the view controllers, which are not rebuilt: the view a hit-test controller works for.
package app.sheet;

/**
 * The view a hit-test controller tests the parts of. Stand-in: a marker.
 */
public interface HitTestOwner {
}
