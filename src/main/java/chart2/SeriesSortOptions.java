/*
 * Carries one immutable flag, fixed at construction, that tells a SortOptions user whether series
 * are ordered by index; false means display order.
 */
package chart2;

import app.collation.SortOptions;

/**
 * Sort options of a series list: by series index, or else by display order.
 */
public class SeriesSortOptions implements SortOptions {
    private final boolean sortByIndex;

    public SeriesSortOptions(boolean sortByIndex) {
        this.sortByIndex = sortByIndex;
    }

    public boolean isSortSeriesByIndex() {
        return sortByIndex;
    }
}
