package escher;

/**
 * The writer of a drawing's escher stream, handed to the client when the client writes its own
 * records into the stream.
 */
public interface EscherRenderer
{
}
