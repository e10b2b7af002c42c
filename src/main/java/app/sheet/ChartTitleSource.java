package app.sheet;

/**
 * Where the writers find the title of a chart: the text of the title, or the reference of a title
 * taken from a cell.
 */
public interface ChartTitleSource
{
	/** The title text, or its reference formula without '='; null when the chart has no title. */
	String getTitle();
}
