package app.pivot;

// Pivot engine core, still being written (CONVENTIONS.md): summary functions of the data area.
public class AggregateCalculator
{
}
