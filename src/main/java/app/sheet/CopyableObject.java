package app.sheet;

public interface CopyableObject {
}
