/*
 * Read-only: the covered cells run from getRow1 and getCol1 to getRow2 and getCol2, and
 * getLinkType tells how to read getAddress.
 */
package app.sheet;

/**
 * A hyperlink of a sheet as the API hands it out (WorkbookModel.getHyperlinks): the cells it
 * covers, where it leads and the text it shows.
 */
public interface HyperlinkApi
{
	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();

	/** The target: a URL, a file or a place in the book. */
	String getAddress();

	/** The kind of target. */
	int getLinkType();

	/** The text the link shows, or null. */
	String getText();

	/** The tip shown over the link, or null. */
	String getTip();
}
