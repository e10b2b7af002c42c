/*
 * A plain holder of a width and a height in EMUs, with no checks.
 */
package app.drawing;

/**
 * The size of a drawing object in EMUs, as an anchor's ext element gives it.
 */
public class Extent {

	/** The width in EMUs. */
	public long	cx;

	/** The height in EMUs. */
	public long	cy;

	public Extent() {
	}
}
