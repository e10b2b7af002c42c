/*
 * Holds per-locale date and time data for formatting and parsing: month and day name tables, date
 * field text in several calendar variants, digit counts, AM/PM flags, and a table of value format
 * strings. The name accessors turn 1-based month and day numbers into array reads.
 * getAutomaticFormat picks a format string for a small format id according to the inherited
 * m_eDateTimeType, either as a literal or as an entry of m_valueFormats. The constructor passes
 * the class-wide objType and both locale ids to the base and builds fresh registries; most fields
 * are public and not set by this class.
 */
package app.collation;

public class DateFormatSpec extends LocaleFormatSpec {

    //// Fields follow

    //
    //  locale data
    //

    public LocalizedName m_longMonthNames[];
    public LocalizedName m_shortMonthNames[];
    public LocalizedName m_longDayNames[];
    public LocalizedName m_shortDayNames[];
    public LocalizedName m_altLongDayNames[];
    public LocalizedName m_altShortDayNames[];

    /**
     * Created per instance and final, so only their contents change; formats and tokens are keyed
     * by the DateTimeInputFormat and DateTimeInputToken classes.
     */
    public final ParserRegistry m_dateTimeInputFormats;

    public final ParserRegistry m_dateTimeInputTokens;

    public int m_valueFormatMapping[];
    public boolean m_valueFormatIsCurrency[];
    public boolean m_valueFormatHidden[];

    public String m_strLeftDateField;
    public String m_strMiddleDateField;
    public String m_strRightDateField;
    public String m_strLeftShortEraDateField;
    public String m_strMiddleShortEraDateField;
    public String m_strRightShortEraDateField;
    public String m_strLeftLongEraDateField;
    public String m_strMiddleLongEraDateField;
    public String m_strRightLongEraDateField;
    public String m_strLeftFeLongDateField;
    public String m_strMiddleFeLongDateField;
    public String m_strRightFeLongDateField;
    public String m_strLeftThaiDateField;
    public String m_strMiddleThaiDateField;
    public String m_strRightThaiDateField;
    public String m_strLeftBhuddistDateField;
    public String m_strMiddleBhuddistDateField;
    public String m_strRightBhuddistDateField;

    public int m_nMonthDigits;
    public int m_nDayDigits;
    public int m_nYearDigits;

    public String m_strLeftDateFieldDesc;
    public String m_strMiddleDateFieldDesc;
    public String m_strRightDateFieldDesc;

    public String m_strLeftDateFieldDescHan;
    public String m_strMiddleDateFieldDescHan;
    public String m_strRightDateFieldDescHan;

    /**
     * getAutomaticFormat reads the fixed indexes 0, 14, 16, 17, 18 to 21, 31 to 33 and 55 to 57,
     * so this table must hold at least 58 entries.
     */
    public String m_valueFormats[];
    public byte[] m_valueFormatsToWrite;

    // date time info...
    public int m_nHourDigits;
    /**
     * m_bWantAMPM chooses between paired time formats, and m_bLeftAMPM puts the marker before the
     * hour instead of after it.
     */
    public boolean m_bWantAMPM;
    public boolean m_bLeftAMPM;


    //// Construction follows

    public DateFormatSpec(int lcidFormat, int lcidUI) {
        super(objType, lcidFormat, lcidUI);
        m_dateTimeInputFormats = new ParserRegistry(DateTimeInputFormat.class);
        m_dateTimeInputTokens = new ParserRegistry(DateTimeInputToken.class);
    }


    //// Implementation follows

    //
    // date time formatting/parsing
    //

    public final LocalizedName getLongMonthName(int nMonth) {
        // Month numbers are 1-based: nMonth 1 reads element 0, and 0 throws
        // ArrayIndexOutOfBoundsException; the day accessors below work the same way.
        return m_longMonthNames[nMonth - 1];
    }

    public final LocalizedName getShortMonthName(int nMonth) {
        return m_shortMonthNames[nMonth -1];
    }

    public final LocalizedName getLongDayName(int nDay) {
        return m_longDayNames[nDay - 1];
    }

    public final LocalizedName getShortDayName(int nDay) {
        return m_shortDayNames[nDay - 1];
    }

    public final LocalizedName getAltLongDayName(int nDay) {
        return m_altLongDayNames[nDay - 1];
    }

    public final LocalizedName getAltShortDayName(int nDay) {
        return m_altShortDayNames[nDay - 1];
    }

    public final short getPreferredTimeFormatIndex(boolean bSeconds) {
        // With seconds it returns 19 or 21, without them 18 or 20, taking the lower of each pair
        // when AM/PM is wanted; getAutomaticFormat uses these same indexes for ids 4 and 5 in its
        // default case.
        return (bSeconds) ? (m_bWantAMPM ? (short) 19 : (short) 21) : (short) (m_bWantAMPM ? 18 : 20);
    }


    /**
     * Returns the automatic format string for the given format id,
     * adapted to the date/time type of this locale.
     *
     * @param formatId format id
     * @return Returns string describing the format.
     */

    public final String getAutomaticFormat(short formatId) {
        // Ids 1, 2, 4, 5 and 13 set index and fall to the final table lookup, the other listed ids
        // return directly, and any id without a case reads m_valueFormats[0].
        int index = 0;
        switch (formatId) {
            case 0:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                    case 8:
                        // Only exactly four year digits give yyyy, so m_nYearDigits 2 gives yy;
                        // types 5, 6 and 8 append the same quoted literal, and type 9 appends a
                        // quoted question mark.
                        return (m_nYearDigits != 4) ? "yy\"\u5e74\"" : "yyyy\"\u5e74\"";
                    case 9:
                        return (m_nYearDigits != 4) ? "yy\"?\"" : "yyyy\"?\"";
                    default:
                        return (m_nYearDigits != 4) ? "yy" : "yyyy";
                }
            case 1:
                switch (m_eDateTimeType) {
                    case 5:
                        index = 57;
                        break;
                    case 6:
                        // Type 6 builds the year-month string inline, while the other types take
                        // it from entry 57, 55 or 17.
                        return (m_nYearDigits != 4) ? "yy\"\u5e74\"m\"\u6708\"" : "yyyy\"\u5e74\"m\"\u6708\"";
                    case 8:
                        index = 55;
                        break;
                    case 9:
                        index = 17;
                        break;
                    default:
                        index = 17;
                        break;
                }
                break;
            case 2:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        index = 31;
                        break;
                    default:
                        index = 14;
                        break;
                }
                break;
            case 3:
            case 12:
                switch (m_eDateTimeType) {
                    case 3:
                        // Type 3 with AM/PM gets its own period-separated form; without AM/PM it
                        // breaks out to the generic rule below.
                        if (m_bWantAMPM) {
                            return "h\\." + m_stAMPM.toString();
                        }
                        break;
                    case 5:
                    case 8:
                        return "h\"\u6642\"";
                    case 6:
                        if (m_bWantAMPM) {
                            return m_stAMPM.toString() + "h\"\u6642\"";
                        }
                        return "h\"\u6642\"";
                    case 9:
                        return "h\"?\"";
                }
                if (m_bWantAMPM) {
                    // With m_bLeftAMPM true the result is marker, escaped space, h; with it false
                    // it is h, escaped space, marker.
                    return (m_bLeftAMPM) ? m_stAMPM.toString() + "\\ h" : "h\\ " + m_stAMPM;
                }
                return "h";
            case 4:
                switch (m_eDateTimeType) {
                    case 5:
                    case 8:
                    case 9:
                        index = 32;
                        break;
                    case 6:
                        // Type 6 switches to entry 55 only when AM/PM is wanted, and id 5 switches
                        // to entry 56 the same way.
                        if (m_bWantAMPM) {
                            index = 55;
                            break;
                        }
                        index = 32;
                        break;
                    default:
                        // Same index as getPreferredTimeFormatIndex(false).
                        index = (m_bWantAMPM) ? 18 : 20;
                        break;
                }
                break;
            case 5:
                switch (m_eDateTimeType) {
                    case 5:
                    case 8:
                    case 9:
                        index = 33;
                        break;
                    case 6:
                        if (m_bWantAMPM) {
                            index = 56;
                            break;
                        }
                        index = 33;
                        break;
                    default:
                        // Same index as getPreferredTimeFormatIndex(true).
                        index = (m_bWantAMPM) ? 19 : 21;
                        break;
                }
                break;
            case 13:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                        return "m\"\u6708\"d\"\u65e5\"";
                    case 8:
                        index = 56;
                        break;
                    case 9:
                        return "m\"?\"d\"?\"";
                    default:
                        index = 16;
                        break;
                }
                break;
            case 14:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                    case 8:
                        return "m\"\u6708\"";
                    case 9:
                        return "m\"?\"";
                    default:
                        return "mmm";
                }
            case 16:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        // Ids 16 and 17 prefix "<" or ">" to the entry that id 2 selects: 31 for
                        // types 5, 6, 8 and 9, and 14 otherwise.
                        return "<" + m_valueFormats[31];
                    default:
                        return "<" + m_valueFormats[14];
                }
            case 17:
                switch (m_eDateTimeType) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        return ">" + m_valueFormats[31];
                    default:
                        return ">" + m_valueFormats[14];
                }
        }
        // Reached for ids 1, 2, 4, 5 and 13, and for ids with no case, where index is still 0.
        return m_valueFormats[index];
    }

    /**
     * Drawn once from TypedObject's counter when the class initializes, before any constructor
     * passes it on, so every DateFormatSpec shares one type id.
     */
    private static int objType = allocateId();
    public static int getObjType() {
        return objType;
    }


}
