package app.pivot;
// SKELETON (helper 8b, being written)
public class FormatEntry {
 public static class Array extends app.collation.ObjectList { public Array(){super(FormatEntry.class);} }
 public static class Record {}
}
