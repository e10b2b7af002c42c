/*
 * Collects static checks and helpers used across the chart model. clone and getDstCopy go through
 * CopyUtil: clone makes a new copy in the context, and getDstCopy looks up a copy already made and
 * falls back to the original. The automatic series colours cycle through two blocks of eight
 * palette entries. initLimit and isLimitSet let a caller start a running minimum or maximum at the
 * opposite extreme and later tell whether any value moved it.
 */
package chart2;

import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;

/**
 * Static helpers shared by the chart model: cloning of owned parts, type and index checks, and
 * the automatic series colours.
 */
public final class ChartUtils {

    /** First palette index of the automatic series fills. */
    static final int kFirstSeriesFill = 24;

    /** First palette index of the automatic series lines. */
    static final int kFirstSeriesLine = 32;

    private ChartUtils() {
    }

    /**
     * A copy of src made in the copy context; null stays null.
     */
    public static CopyTarget clone(CopyTarget src, CopyContext si) {
        return CopyUtil.clone(src, si);
    }

    /**
     * The copy already made of src in the copy context, or src itself when none was made.
     */
    public static CopyClient getDstCopy(CopyClient src, CopyContext si) {
        if (src == null)
            return null;
        CopyClient dst = CopyUtil.getDstCopy(src, si);
        // Null in gives null out; when no copy is recorded, the original object comes back, so
        // callers keep a link to the source rather than null.
        return dst != null ? dst : src;
    }

    /**
     * Only column, line, area and stepped area groups can be combined in one chart.
     */
    public static boolean checkValidCombinationType(short type) {
        return type >= 0 && type <= 3;
    }

    /**
     * Error bar types run from 1 (X plus) to 4 (Y minus).
     */
    public static boolean checkErrorBarType(short type) {
        return type >= 1 && type <= 4;
    }

    /**
     * A series sits on the primary (0) or the secondary (1) axes.
     */
    public static boolean checkSeriesYAxisIndex(int index) {
        return index == 0 || index == 1;
    }

    /**
     * The automatic palette index of a series: lines take their colour from the line range of the
     * palette, fills from the fill range; both repeat after eight series.
     */
    public static int getSeriesAutoPaletteIndex(int seriesIndex, boolean lineDisplay) {
        // Java's % keeps the sign, so a negative index is moved into 0..7: -3 % 8 is -3, adding 8
        // gives 5, and a fill gets 24 + 5 = 29. Series 10 drawn as a line gets 32 + 2 = 34.
        int i = seriesIndex % 8;
        if (i < 0)
            i += 8;
        return (lineDisplay ? kFirstSeriesLine : kFirstSeriesFill) + i;
    }

    /**
     * The starting value of a running minimum (bMin) or maximum.
     */
    public static double initLimit(boolean bMin) {
        return bMin ? Double.MAX_VALUE : -Double.MAX_VALUE;
    }

    /**
     * Whether a limit computed from initLimit was changed by any value.
     */
    static boolean isLimitSet(double value) {
        // A minimum that really ends at Double.MAX_VALUE, or a maximum at -Double.MAX_VALUE, also
        // reads as not set.
        return value != Double.MAX_VALUE && value != -Double.MAX_VALUE;
    }
}
