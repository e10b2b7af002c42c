/*
 * Scopes a ConditionalFormat to a sheet by casting the Worksheet to DrawingContext, so a Worksheet
 * that is not a DrawingContext fails with ClassCastException.
 */
package app.sheet;

/**
 * A conditional format rule scoped to a sheet, as a pivot table's formats are: the rule and its
 * differential format, set on the sheet over the ranges the pivot table gives it.
 */
public class SheetScope extends ConditionalFormat
{
	public SheetScope(Worksheet sheet)
	{
		super((DrawingContext) sheet);
	}
}
