/*
 * Holds the column and row page splits of one print area and the number of pages it prints on.
 */
package app.sheet;

/**
 * The pages of one print area: its column pages, its row pages and their product, the number of
 * pages the area prints on.
 */
public class AreaPages
{
    public final PageRanges colPages = new PageRanges();
    public final PageRanges rowPages = new PageRanges();
    public int pageCount;

    public AreaPages()
    {
    }
}
