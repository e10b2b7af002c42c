package app.sheet;

import java.awt.Color;

/**
 * Structure for data bars settings.
 */
public class DataBarSettings {

    /**
     * The default bar color.
     */
    private static Color defaultBarColor = new Color(99, 142, 198);

    /**
     * Settings for color of the bar.
     */
    private Color barColor;

    /**
     * Settings for showing a value on the bar.
     */
    private boolean showValue;

    /**
     * Setting for maximum percentage length of the bar.
     */
    private int percentMax;

    /**
     * Setting for minimal percentage length of the bar.
     */
    private int percentMin;

    /**
     * Setting for maximum CFVO point structure of the bar.
     */
    private Cfvo maxPoint;

    /**
     * Setting for minimal CFVO point structure of the bar.
     */
    private Cfvo minPoint;

    /**
     * Constructor.
     */
    public DataBarSettings() {
        // All instances start with the one static default color. java.awt.Color is immutable, so
        // sharing it cannot spread changes.
        barColor = defaultBarColor;
        showValue = true;
        // By default the bar length runs from 10 to 90 percent and the value is shown.
        percentMax = 90;
        percentMin = 10;
        maxPoint = new Cfvo(2, "0");
        minPoint = new Cfvo(1, "0");
    }

    /**
     * Clone of data bars settings.
     * 
     * @return clone
     */
    @Override
    public DataBarSettings clone() {
        // Starts from the defaults and then overwrites every field. The Cfvo points end up shared
        // with this object rather than copied.
        DataBarSettings clone = new DataBarSettings();
        clone.barColor = this.barColor;
        clone.showValue = this.showValue;
        clone.percentMax = this.percentMax;
        clone.percentMin = this.percentMin;
        clone.maxPoint = this.maxPoint;
        clone.minPoint = this.minPoint;
        return clone;
    }

    /**
     * Sets color of the bar.
     * 
     * @param barColor New value of color of the bar.
     */
    public void setBarColor(Color barColor) {
        // Not checked, so null is stored as given.
        this.barColor = barColor;
    }

    /**
     * Gets color of the bar.
     * 
     * @return Color of the bar.
     */
    public Color getBarColor() {
        return barColor;
    }

    /**
     * Sets maximal point.
     * 
     * @param maxPoint New value of the maximal point.
     */
    public void setMaxPoint(Cfvo maxPoint) {
        this.maxPoint = maxPoint;
    }

    /**
     * Gets maximal point.
     * 
     * @return the maxPoint.
     */
    public Cfvo getMaxPoint() {
        return maxPoint;
    }

    /**
     * Sets minimal point.
     * 
     * @param minPoint New value of the minimal point.
     */
    public void setMinPoint(Cfvo minPoint) {
        this.minPoint = minPoint;
    }

    /**
     * Gets minimal point.
     * 
     * @return the minPoint
     */
    public Cfvo getMinPoint() {
        return minPoint;
    }

    /**
     * Sets percent max.
     * 
     * @param percentMax the percentMax to set
     */
    public void setPercentMax(int percentMax) {
        // Not checked against percentMin, so min can end up above max.
        this.percentMax = percentMax;
    }

    /**
     * Gets percent max.
     * 
     * @return the percentMax
     */
    public int getPercentMax() {
        return percentMax;
    }

    /**
     * Sets percent min.
     * 
     * @param percentMin the percentMin to set
     */
    public void setPercentMin(int percentMin) {
        this.percentMin = percentMin;
    }

    /**
     * Gets percent min.
     * 
     * @return the percentMin
     */
    public int getPercentMin() {
        return percentMin;
    }

    /**
     * Sets show value.
     * 
     * @param showValue the showValue to set
     */
    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    /**
     * Gets show value.
     * 
     * @return the showValue
     */
    public boolean getShowValue() {
        return showValue;
    }

}
