/*
 * Records, before shapes are copied, which drawing a source drawing's copy should land on, through
 * setDstCopy on the source drawing.
 */
package app.shape;

import app.collation.CopyContext;
import app.shapes.DrawingImpl;

/**
 * Helpers for copying drawings.
 */
public final class DrawingUtil
{
	private DrawingUtil()
	{
	}

	/**
	 * Records the destination drawing as the copy of the source drawing, so that shapes copied
	 * in the context land on the destination drawing.
	 */
	public static void initCopyInfo(CopyContext copyInfo, DrawingImpl source, DrawingImpl dest)
	{
		// Nothing is recorded when a drawing is missing or is copied onto itself.
		if (source != null && dest != null && source != dest)
			source.setDstCopy(dest, copyInfo);
	}
}
