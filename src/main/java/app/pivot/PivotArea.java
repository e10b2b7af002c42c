package app.pivot;
// SKELETON (helper 8b, being written)
public interface PivotArea {
 public abstract static class Impl implements PivotArea {}
}
