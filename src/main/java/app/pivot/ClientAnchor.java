package app.pivot;
// SKELETON (helper 8b, being written)
public class ClientAnchor {
 public static class EType {}
}
