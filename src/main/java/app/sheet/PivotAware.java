package app.sheet;

import app.drawing.Fill;

/**
 * Adds the pivot range button property to Fill.
 */
public interface PivotAware extends Fill {

    /**
     * Interface fields are implicitly public static final, so all implementers share this one
     * EProperty.
     */
    EProperty ePivotRangeButton = new EProperty();

    /**
     * Returns true if pivot range button is true, false - in other case
     * @return whether the pivot range button is set
     */
    boolean isPivotRangeButton();

    void setPivotRangeButton(boolean on);

}
