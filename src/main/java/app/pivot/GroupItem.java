package app.pivot;
// SKELETON (helper 8b, being written)
public class GroupItem extends app.collation.CopyableNode {
 public static class Array extends app.collation.ObjectList { public Array(){super(GroupItem.class);} }
}
