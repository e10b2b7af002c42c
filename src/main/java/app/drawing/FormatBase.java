/*
 * Shared base of the format parts. It links each part to its owner so that colours can be mapped
 * onto the owner's palette; FontFormat calls toPaletteIndex before reading or handing out a
 * colour.
 */
package app.drawing;

import app.collation.CopyContext;
import app.collation.ManagedObject;

/**
 * The base of the parts of a format (fill, line, font, alignment). On top of the defined and used
 * flags of ManagedObject it knows its owner's palette, so that colours can be turned into palette
 * indexes.
 */
public abstract class FormatBase extends ManagedObject {

	protected FormatBase(FormatOwner owner) {
		super(owner);
	}

	protected FormatBase(FormatBase source, CopyContext copyContext) {
		super(source, copyContext);
	}

	/**
	 * The owner's palette, or null when the format has no owner.
	 */
	public Palette getPalette() {
		// An owner that is not a FormatOwner yields no palette, the same as having no owner.
		return (this.owner instanceof FormatOwner) ? ((FormatOwner)this.owner).getPalette() : null;
	}

	/**
	 * Gives a colour that holds an RGB value the index of the nearest palette colour, in place.
	 * Colours that are already indexes, automatic colours and formats without a palette are left
	 * as they are.
	 */
	public void toPaletteIndex(ColorValue color) {
		if (color == null || color.isIndexOnly() || color.isAuto()) {
			return;
		}
		int rgb = color.getRGB();
		// RGB values that are already palette colours are left as RGB.
		if (Palette.isPaletteColor(rgb)) {
			return;
		}
		Palette palette = getPalette();
		if (palette != null) {
			// The colour object itself is changed, so every holder of it sees the index
			// afterwards.
			color.setIndex(palette.getNearestPaletteIndex(rgb, Palette.FIRST_INDEXED));
		}
	}
}
