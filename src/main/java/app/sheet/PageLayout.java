package app.sheet;

public class PageLayout {
}
