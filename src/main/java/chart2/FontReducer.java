package chart2;

import app.drawing.LayoutContext;

/**
 * A set of font items addressed by index from 0 to getFontItemCount() - 1, whose heights can be
 * read and set.
 */
public interface FontReducer {
    boolean doReduceFonts(LayoutContext context);
    void reduceFontFailed(LayoutContext context);
    boolean isOptimalFontReduction();
    int getOptimalFontReductionPercent();
    void layoutWithCurrentFonts(LayoutContext context);
    int getFontItemCount();
    int getFontHeightReduceMin();
    int getFontItemHeight(int index);
    void setFontItemHeight(int index, int height);
    void initFontItem(LayoutContext context, int index);
}
