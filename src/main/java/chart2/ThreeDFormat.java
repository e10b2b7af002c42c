/*
 * Holds the 3-D view settings as public fields with their defaults (rotation 20, elevation 15,
 * distance 30, height and depth at 100 percent, series gap 150), read through getters and copied
 * field by field from another instance.
 */
package chart2;

/**
 * The 3-D view of a chart: rotation, elevation, perspective distance, height and depth of the
 * plot in percent of its width, and the gap between series.
 */
public class ThreeDFormat {
    public int m_iRotation = 20;
    public int m_iElevation = 15;
    public int m_iDistance = 30;
    public int m_iHeightRatio = 100;
    public int m_iDepthRatio = 100;
    /**
     * Gap between series in depth, in percent; no getter is shown here, so it is read straight
     * from the field.
     */
    public int m_iZGapRatio = 150;
    public boolean m_bUsePerspective = true;
    public boolean m_bClustered;
    public boolean m_bAutoScaling = true;
    public boolean m_b2DWallsGridLines;

    /**
     * Copies all ten settings, including those without getters, so the two instances match
     * afterwards; a new field has to be added here as well or copies will lose it.
     */
    void copy(ThreeDFormat src) {
        m_iRotation = src.m_iRotation;
        m_iElevation = src.m_iElevation;
        m_iDistance = src.m_iDistance;
        m_iHeightRatio = src.m_iHeightRatio;
        m_iDepthRatio = src.m_iDepthRatio;
        m_iZGapRatio = src.m_iZGapRatio;
        m_bUsePerspective = src.m_bUsePerspective;
        m_bClustered = src.m_bClustered;
        m_bAutoScaling = src.m_bAutoScaling;
        m_b2DWallsGridLines = src.m_b2DWallsGridLines;
    }

    public int getRotation() {
        return m_iRotation;
    }

    public int getElevation() {
        return m_iElevation;
    }

    public int getDistance() {
        return m_iDistance;
    }

    public int getHeightRatio() {
        return m_iHeightRatio;
    }

    public int getDepthRatio() {
        return m_iDepthRatio;
    }

    public boolean doUsePerspective() {
        return m_bUsePerspective;
    }

    /** Whether the series of a 3-D column chart stand side by side rather than in depth. */
    public boolean doClustered() {
        return m_bClustered;
    }
}
