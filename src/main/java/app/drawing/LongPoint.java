/*
 * A mutable point with long coordinates that takes part in the copy framework. compare reports
 * only equal (0) or different (1).
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A point with long x and y coordinates.
 * 
 */
public class LongPoint extends ApiBase implements Cloneable {

  public long x;
  public long y;

  public LongPoint() {

  }

  public LongPoint(long nx, long ny) {
    set(nx, ny);
  }

  @Override
  public ContextInstance newInstance(CopyContext supportContext) {
    return new LongPoint();
  }

  @Override
  public int compare(CopyTarget other) {
    LongPoint other_lp = (LongPoint) other;
    // The OR of the two differences is zero only when both are zero; for example, (3,4) against
    // (3,5) gives 1.
    long diff = (other_lp.x - x) | (other_lp.y - y);
    return (diff == 0) ? 0 : 1;
  }

  @Override
  public void copy(CopyTarget copyFrom, CopyContext ctx) {
    copy((LongPoint) copyFrom);
  }

  public void copy(LongPoint rhd) {
    x = rhd.x;
    y = rhd.y;
  }

  public void offset(long dx, long dy) {
    // Coordinates use plain long addition, with no bounds check.
    x += dx;
    y += dy;
  }

  public void set(long nx, long ny) {
    x = nx;
    y = ny;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
