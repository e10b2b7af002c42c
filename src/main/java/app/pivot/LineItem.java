package app.pivot;

// Pivot engine core, still being written (CONVENTIONS.md): one header line of a row or column area.
public class LineItem
{
  public static class Array
  {
  }

  public static class Record
  {
  }
}
