package app.collation;

/**
 * Marks an object that stands for the locale something is shown in; a null one means the
 * engine's own locale.
 */
public interface LocaleRef {
}
