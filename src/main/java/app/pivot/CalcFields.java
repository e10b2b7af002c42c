package app.pivot;
// SKELETON (helper 8b, being written)
public class CalcFields {
 public static class Field {}
 public static class Item {}
 public static class Array extends app.collation.ObjectList { public Array(){super(Object.class);} }
}
