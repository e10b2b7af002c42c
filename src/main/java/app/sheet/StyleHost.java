package app.sheet;

/**
 * The view that cursor and selection styles are made for; a style keeps its host to know where it
 * is shown.
 */
public interface StyleHost
{
}
