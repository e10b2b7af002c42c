/*
 * Extends the category scale with date units and intervals, copies them in sharedCopy after the
 * parent's fields, and reports type 2. Setting a unit marks the matching value as no longer
 * automatic and lays the scale out again through refresh; autoScale then fills in only the values
 * that are still automatic.
 */
package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

/**
 * The scale of a date axis: the base unit and the major and minor units are days (3), months (5)
 * or years (7), with an interval of units between ticks.
 */
public class TimeScale extends CategoryScale {
    public short m_sBaseUnit = 3;
    public short m_sMajorUnit = 3;
    public short m_sMinorUnit = 3;
    public int m_iMajorUnitInterval = 1;
    public int m_iMinorUnitInterval = 1;
    public boolean m_bAutoBase = true;

    TimeScale(Axis axis) {
        super(axis);
    }

    protected TimeScale(TimeScale src, CopyContext context) {
        super(src, context);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new TimeScale(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget from, CopyContext context) {
        super.sharedCopy(from, context);
        TimeScale src = (TimeScale) from;
        m_sBaseUnit = src.m_sBaseUnit;
        m_sMajorUnit = src.m_sMajorUnit;
        m_sMinorUnit = src.m_sMinorUnit;
        m_iMajorUnitInterval = src.m_iMajorUnitInterval;
        m_iMinorUnitInterval = src.m_iMinorUnitInterval;
        m_bAutoBase = src.m_bAutoBase;
    }

    @Override
    public short getType() {
        return 2;
    }

    public int getMajorUnitInterval() {
        return m_iMajorUnitInterval;
    }

    /** The unit of the major ticks: 3 days, 5 months, 7 years. */
    public short getMajorUnitType() {
        return m_sMajorUnit;
    }

    public void setBaseUnit(short unit) {
        m_sBaseUnit = unit;
        m_bAutoBase = false;
        refresh();
    }

    /** Sets the unit of the major ticks. */
    public void setMajorUnit(short unit) {
        m_sMajorUnit = unit;
        m_bAutoMajor = false;
        refresh();
    }

    /**
     * Also writes the interval into the numeric major unit and turns automatic major off, but does
     * not refresh; setMajorUnitAndInterval calls this and refreshes afterwards.
     */
    public void setMajorUnitInterval(int interval) {
        m_iMajorUnitInterval = interval;
        m_dMajorUnit = interval;
        m_bAutoMajor = false;
    }

    public void setMinorUnitInterval(int interval) {
        m_iMinorUnitInterval = interval;
        m_dMinorUnit = interval;
        m_bAutoMinor = false;
    }

    @Override
    public void setMajorUnitAndInterval(short units, int interval) throws XmlParseException {
        if (interval < 1)
            app.collation.ErrorThrower.throwBadArgument();
        // The unit is stored here and setMajorUnitInterval stores the interval; units 5 with
        // interval 3 give a major tick every 3 months, with m_dMajorUnit 3.
        m_sMajorUnit = units;
        setMajorUnitInterval(interval);
        refresh();
    }

    @Override
    public void setMinorUnitAndInterval(short units, int interval) throws XmlParseException {
        if (interval < 1)
            app.collation.ErrorThrower.throwBadArgument();
        m_sMinorUnit = units;
        setMinorUnitInterval(interval);
        refresh();
    }

    /** Dates are serial numbers; the range follows the category values. */
    @Override
    void autoScale() {
        // Rounds the data range outward to whole serial numbers, so data from 10.5 to 13.2 gives a
        // range of 10 to 14.
        if (m_bAutoMin)
            m_dMinimum = Math.floor(m_dDataMin);
        if (m_bAutoMax)
            m_dMaximum = Math.ceil(m_dDataMax);
        // An automatic unit is just the interval count, 1 by default, counted in the major or
        // minor unit type.
        if (m_bAutoMajor)
            m_dMajorUnit = m_iMajorUnitInterval;
        if (m_bAutoMinor)
            m_dMinorUnit = m_iMinorUnitInterval;
    }
}
