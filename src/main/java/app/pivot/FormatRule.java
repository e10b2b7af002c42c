package app.pivot;
// SKELETON (helper 8b, being written)
public class FormatRule extends app.collation.CopyableNode {
 public static class Array extends app.collation.ObjectList { public Array(){super(FormatRule.class);} }
}
