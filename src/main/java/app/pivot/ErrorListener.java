package app.pivot;
// SKELETON (helper 8b, being written)
public interface ErrorListener extends java.util.EventListener {
 public static class EType {}
}
