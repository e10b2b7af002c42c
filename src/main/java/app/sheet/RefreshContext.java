package app.sheet;

public interface RefreshContext {
}
