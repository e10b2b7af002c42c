/*
 * Holds the settings of an icon-set conditional formatting rule. The icon set number decides how
 * many thresholds exist, and setIconSet rebuilds them as evenly spaced values whenever the set
 * changes; the three flags are plain properties.
 */
package app.sheet;

/**
 * iconSetRule defines the icon set CF rule
 */
public class IconSetRule {
    // icon set value
    private int iconSet;

    // array size depend on icon set
    private Cfvo[] iconCriteria;

    // percentiles=true : percentile; false: percent
    private boolean percentileValues;

    private boolean reverseOrder;

    private boolean showIconOnly;

    /**
     * Sets 0 to 7 get 3 thresholds, 8 to 12 get 4 and 13 to 16 get 5, while any other value gives
     * an empty array. Each threshold is a Cfvo of type 3 with value round(i*100/n), so 4 icons
     * give 0, 25, 50, 75 and 3 icons give 0, 33, 67.
     */
    private void buildCriteria() {
        int array = 0;
        if (this.iconSet >= 0 && this.iconSet <= 7)
            array = 3;
        else if (this.iconSet >= 8 && this.iconSet <= 12)
            array = 4;
        else if (this.iconSet >= 13 && this.iconSet <= 16)
            array = 5;
        iconCriteria = new Cfvo[array];
        for (int i = 0; i < array; i++) {
            int value = (int)Math.round((double)(i * 100) / array);
            iconCriteria[i] = new Cfvo(3, String.valueOf(value));
        }
    }

    public Cfvo[] getIconCriteria() {
        // Builds the criteria on first read by switching to icon set 3, so getIconSet returns 3
        // afterwards.
        if (this.iconCriteria == null)
            setIconSet(3);
        return this.iconCriteria;
    }

    public void setIconSet(int value) {
        // The null check forces a build on the first call, even when value equals the default 0.
        if (this.iconSet != value || this.iconCriteria == null) {
            this.iconSet = value;
            buildCriteria();
        }
    }

    @Override
    public IconSetRule clone() {
        // Only the icon set number carries over; the copy's thresholds are rebuilt from it and its
        // flags start false.
        IconSetRule copy = new IconSetRule();
        copy.setIconSet(this.iconSet);
        return copy;
    }

    public int getIconSet() {
        return this.iconSet;
    }

    public void setPercentileValues(boolean value) {
        this.percentileValues = value;
    }

    public boolean getPercentileValues() {
        return this.percentileValues;
    }

    public void setReverseOrder(boolean value) {
        this.reverseOrder = value;
    }

    public boolean getReverseOrder() {
        return this.reverseOrder;
    }

    public void setShowIconOnly(boolean value) {
        this.showIconOnly = value;
    }

    public boolean getShowIconOnly() {
        return this.showIconOnly;
    }
}
