/*
 * Holds two chart settings plus a flag. init either puts the settings back to their defaults
 * (visible cells only, not sized with the window) or keeps them, and it marks the object
 * initialized in both cases.
 */
package chart2;

/**
 * The settings of a chart's model source as a binary writer takes a copy of them: whether only
 * visible cells are plotted and whether the chart follows its window.
 */
public class ChartModelSource {
    boolean plotVisibleValuesOnly;
    boolean sizeWithWindow;
    boolean initialized;

    public ChartModelSource() {
    }

    /** Back to the defaults; with bKeep the values taken so far are kept. */
    public void init(boolean bKeep) {
        if (!bKeep) {
            plotVisibleValuesOnly = true;
            sizeWithWindow = false;
        }
        initialized = true;
    }
}
