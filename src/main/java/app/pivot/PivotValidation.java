package app.pivot;
// SKELETON (helper 8b, being written)
public class PivotValidation {
 public interface Validator {}
}
