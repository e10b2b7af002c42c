/*
 * Holds the 64 stored entries of a workbook's colour palette as opaque ARGB ints and answers
 * lookups by index, including the two system indexes that are not stored. Entries are filled
 * either by clear followed by setRGB calls, or by setDefaultRGBs. setRGB forces full alpha, which
 * is what lets isPaletteColor tell a stored colour from a bare index. getNearestPaletteIndex maps
 * any colour back to an entry, and the copy methods duplicate a palette.
 */
package app.drawing;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * The indexed colour palette of a workbook. Entries 0 to 7 are the eight fixed colours, entries 8
 * to 63 the 56 colours that formats refer to by index; indexes from 64 up are system colours
 * (window text, window background, automatic) and are not stored here. Colours are kept as opaque
 * ARGB values.
 */
public class Palette extends ApiBase {

	/** The number of stored entries: 8 fixed colours and the 56 indexed ones. */
	public static final int		COUNT			= 64;

	/** The first of the 56 indexed colours. */
	public static final int		FIRST_INDEXED	= 8;

	/** The colours of entries 8 to 63 in a new workbook; entries 0 to 7 repeat the first eight. */
	private static final int[]	DEFAULT_RGBS	= {
			0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
			0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
			0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
			0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
			0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
			0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
			0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

	/** The colours of the system colour indexes 64 (window text) and 65 (window background). */
	private static final int	SYSTEM_TEXT		= 0xFF000000;

	private static final int	SYSTEM_WINDOW	= 0xFFFFFFFF;

	/**
	 * Starts as all zeros, so a new palette reports 0 for every entry until clear or
	 * setDefaultRGBs runs.
	 */
	private final int[]			rgbs			= new int[COUNT];

	public Palette() {
	}

	protected Palette(Palette source, CopyContext copyContext) {
		System.arraycopy(source.rgbs, 0, this.rgbs, 0, COUNT);
	}

	@Override
	public ContextInstance newInstance(CopyContext copyContext) {
		return new Palette(this, copyContext);
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		// Overwrites this palette with the entries of copyTarget, which must be a Palette or the
		// cast fails.
		System.arraycopy(((Palette)copyTarget).rgbs, 0, this.rgbs, 0, COUNT);
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		// Only equality is reported: 0 for the same entries, 1 for anything else, never a negative
		// value.
		if (copyTarget == this) {
			return 0;
		}
		if ( !(copyTarget instanceof Palette)) {
			return 1;
		}
		return java.util.Arrays.equals(this.rgbs, ((Palette)copyTarget).rgbs) ? 0 : 1;
	}

	/**
	 * Sets every entry to black; a palette read from a file then fills in its own colours.
	 */
	public void clear() {
		java.util.Arrays.fill(this.rgbs, 0xFF000000);
	}

	/**
	 * Puts back the colours of a new workbook.
	 */
	public void setDefaultRGBs() {
		for (int i = 0; i < COUNT; i++) {
			// Entries 0 to 7 take the table's first eight values, and entry i from 8 up takes
			// table value i - 8, so entry 8 equals entry 0 and entry 63 takes the table's last
			// value.
			this.rgbs[i] = 0xFF000000 | DEFAULT_RGBS[i < FIRST_INDEXED ? i : i - FIRST_INDEXED];
		}
	}

	/**
	 * Returns the ARGB colour of an entry. System colour indexes give the window text and window
	 * background colours; any other index outside the palette gives black.
	 */
	public int getRGB(int index) {
		if (index >= 0 && index < COUNT) {
			return this.rgbs[index];
		}
		if (index == 65) {
			return SYSTEM_WINDOW;
		}
		// Index 64, negative indexes and anything above 65 all land here.
		return SYSTEM_TEXT;
	}

	public int getRed(int index) {
		// The alpha byte is masked off; for 0xFF336699 this gives 0x33.
		return (getRGB(index) >> 16) & 0xFF;
	}

	public int getGreen(int index) {
		return (getRGB(index) >> 8) & 0xFF;
	}

	public int getBlue(int index) {
		return getRGB(index) & 0xFF;
	}

	/**
	 * Sets an entry from its red, green and blue parts; each part is taken as an unsigned byte.
	 * Indexes outside the palette are ignored.
	 */
	public void setRGB(int index, int red, int green, int blue) {
		// Masking wraps out-of-range parts, so red 256 becomes 0 and red -1 becomes 255.
		setRGB(index, ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
	}

	/**
	 * Sets an entry from an RGB or ARGB value; the alpha part is ignored and the entry is stored
	 * opaque. Indexes outside the palette are ignored.
	 */
	public void setRGB(int index, int rgb) {
		if (index >= 0 && index < COUNT) {
			this.rgbs[index] = 0xFF000000 | (rgb & 0x00FFFFFF);
		}
	}

	/**
	 * Returns the entry from firstIndex up whose colour is closest to rgb (the smallest sum of
	 * squared differences of red, green and blue); on a tie the lower index wins. An exact match
	 * ends the search.
	 */
	public int getNearestPaletteIndex(int rgb, int firstIndex) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// A negative firstIndex is treated as 0, and the alpha part of rgb plays no role.
		int best = Math.max(firstIndex, 0);
		long bestDistance = Long.MAX_VALUE;
		for (int i = best; i < COUNT; i++) {
			int c = this.rgbs[i];
			int dr = ((c >> 16) & 0xFF) - r;
			int dg = ((c >> 8) & 0xFF) - g;
			int db = (c & 0xFF) - b;
			// For an entry of 0,0,255 and a wanted 0,0,250 the distance is 25; the strict
			// less-than below keeps the earlier index on a tie.
			long distance = (long)dr * dr + (long)dg * dg + (long)db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
				if (distance == 0) {
					break;
				}
			}
		}
		return best;
	}

	/**
	 * Whether an ARGB value stands for a palette index rather than a colour: direct colours are
	 * always stored with an alpha part, index values have none.
	 */
	public static boolean isPaletteColor(int rgb) {
		// 0x00000005 counts as index 5, while a stored black, 0xFF000000, does not.
		return (rgb & 0xFF000000) == 0;
	}

	/**
	 * Whether an index names a system colour (64 and up, including the automatic colour) rather
	 * than a palette entry.
	 */
	public static boolean isExcelSystemColor(byte index) {
		// The byte is read unsigned, so (byte)0x80 gives 128 and counts as a system colour rather
		// than a negative index.
		return (index & 0xFF) >= COUNT;
	}

	/**
	 * Returns the RGB part of an ARGB value.
	 */
	public static int stripAValue(int argb) {
		return argb & 0x00FFFFFF;
	}
}
