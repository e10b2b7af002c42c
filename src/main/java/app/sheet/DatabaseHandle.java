package app.sheet;

public interface DatabaseHandle {
}
