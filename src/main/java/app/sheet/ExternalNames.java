package app.sheet;

public interface ExternalNames {
}
