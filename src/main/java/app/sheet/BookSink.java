package app.sheet;

public interface BookSink {
}
