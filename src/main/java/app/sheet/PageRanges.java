package app.sheet;

public class PageRanges {
}
