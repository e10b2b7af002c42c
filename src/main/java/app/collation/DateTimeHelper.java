/*
 * Holds one set of date and time parts with a serial number and converts between them in either
 * direction. Callers fill the parts from a Calendar, from the clock or by reading text, then call
 * dateToNumber, timeToNumber or dateTimeToNumber; or they call numberToDate or numberToDateTime to
 * fill the parts from a serial. Both directions run through a proleptic Gregorian day count and
 * its inverse, with serials 0 and 60 handled apart and every later serial shifted by one. Reading
 * text takes two passes: stringToDateTime cuts the text into typed tokens, then interpret splits
 * them into a date part for readDate and a time part for readTime. Those set the parts together
 * with m_bHasDate and m_bHasTime, which dateTimeToNumber later reads to choose what to combine.
 */
package app.collation;

import java.util.Calendar;

/**
 * Converts between serial date numbers and date and time parts, and reads dates and times typed
 * as text. Serial numbers count days in the 1900 date system: 1 is 1 January 1900, the fraction
 * is the time of day, and 60 is the 29 February 1900 that spreadsheets have always counted.
 */
public class DateTimeHelper {

    /**
     * Calendar parts with the month 1 to 12; day 0 is accepted and means the day before the 1st,
     * as 1900-01-00 is serial 0.
     */
    public int m_nYear;
    public int m_nMonth;
    public int m_nDay;
    public int m_nHour;
    public int m_nMinute;
    public int m_nSecond;
    /**
     * Filled by reading a fraction of a second and by numberToDateTime; getTime resets it to 0.
     */
    int m_nMillisecond;
    /**
     * Shared result slot: each ToNumber method writes it only on success, and numberToDate and
     * numberToDateTime overwrite it with the serial they are given.
     */
    public double m_nNumber;
    /** The day of the week, 1 for Sunday to 7 for Saturday, set by numberToDate. */
    int m_nWeekday;

    // which parts the last text read held
    boolean m_bHasDate;
    /**
     * dateTimeToNumber reads these two flags to pick which parts to combine; getExcelTime, getDate
     * and getTime set them as well.
     */
    boolean m_bHasTime;

    /** The highest serial number with a date: 31 December 9999. */
    static final double MAX_DATE = 2958466.0;

    public DateTimeHelper() {
    }

    /**
     * Serial 0, the day 1900-01-00, counts as valid; negative serials do not.
     */
    public static boolean isValidDate(double serial) {
        return serial >= 0 && serial < MAX_DATE;
    }

    /**
     * The serial number of the calendar's local date and time.
     */
    public static double getExcelTime(Calendar calendar) {
        // A fresh helper starts with m_nNumber at 0.0, so a calendar year outside 1900 to 9999
        // makes dateTimeToNumber fail and this returns 0.
        DateTimeHelper h = new DateTimeHelper();
        h.m_nYear = calendar.get(Calendar.YEAR);
        // Calendar months run 0 to 11; the helper uses 1 to 12.
        h.m_nMonth = calendar.get(Calendar.MONTH) + 1;
        h.m_nDay = calendar.get(Calendar.DAY_OF_MONTH);
        h.m_nHour = calendar.get(Calendar.HOUR_OF_DAY);
        h.m_nMinute = calendar.get(Calendar.MINUTE);
        h.m_nSecond = calendar.get(Calendar.SECOND);
        h.m_nMillisecond = calendar.get(Calendar.MILLISECOND);
        // Both flags are set so that dateTimeToNumber adds the time fraction to the date serial.
        h.m_bHasDate = h.m_bHasTime = true;
        h.dateTimeToNumber();
        return h.m_nNumber;
    }

    public static double getCurrentExcelTime() {
        return getExcelTime(Calendar.getInstance());
    }

    /** Sets the date parts to today. */
    public void getDate(EngineContext context) {
        // Only the date parts and m_bHasDate change; m_nNumber waits for a later dateToNumber or
        // dateTimeToNumber.
        Calendar now = Calendar.getInstance();
        m_nYear = now.get(Calendar.YEAR);
        m_nMonth = now.get(Calendar.MONTH) + 1;
        m_nDay = now.get(Calendar.DAY_OF_MONTH);
        m_bHasDate = true;
    }

    /** Sets the time parts to now. */
    public void getTime(EngineContext context) {
        Calendar now = Calendar.getInstance();
        m_nHour = now.get(Calendar.HOUR_OF_DAY);
        m_nMinute = now.get(Calendar.MINUTE);
        m_nSecond = now.get(Calendar.SECOND);
        // Seconds are the finest unit taken from the clock, so a millisecond left over from an
        // earlier read is cleared.
        m_nMillisecond = 0;
        m_bHasTime = true;
    }

    //// Serial number from parts

    /**
     * The serial day of a date, or -1 for a date outside 1900 to 9999. Day 0 of January 1900 is
     * 0 and 29 February 1900 is 60.
     */
    static int dateSerial(int year, int month, int day) {
        // months out of range carry into the year, as DATE does
        year += Math.floorDiv(month - 1, 12);
        // For example, month 13 of 2023 becomes January 2024 and month 0 of 2024 becomes December
        // 2023; floorDiv and floorMod make negative months round down.
        month = Math.floorMod(month - 1, 12) + 1;
        // The range check follows the carry, so month 13 of 1899 passes as January 1900.
        if (year < 1900 || year > 9999)
            return -1;
        // Needed because the general path below would compute 0 here and reject it as below 1.
        if (year == 1900 && month == 1 && day == 0)
            return 0;
        // The proleptic calendar has no 29 February 1900; the general path would give it 61, the
        // same as 1 March.
        if (year == 1900 && month == 2 && day == 29)
            return 60;
        // Counts days after 31 December 1899, so 1 January 1900 gives 1 and 28 February 1900 gives
        // 59. The day is not checked against the month, so 32 January runs on into February.
        long days = daysFromCivil(year, month, 1) + day - 1 - daysFromCivil(1899, 12, 31);
        // every day from 1 March 1900 is one higher for the counted 29 February
        if (days >= 60)
            days++;
        // Only results from 1 up to MAX_DATE minus 1 pass, and within that range the int cast
        // cannot overflow.
        return days < 1 || days >= MAX_DATE ? -1 : (int) days;
    }

    /** Days since 1 January 1970 of a proleptic Gregorian date. */
    private static long daysFromCivil(int y, int m, int d) {
        // Counting years from March puts the leap day at the end of the counted year, so the
        // day-of-year formula needs no leap test.
        y -= m <= 2 ? 1 : 0;
        // era is the 400-year Gregorian cycle of 146097 days; floorDiv keeps years before 0 in the
        // right cycle.
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        // Days since 1 March: March maps to 0, and the expression gives the days before each
        // month, so April gives (153*1+2)/5 = 31.
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 719468 is the day count from 1 March of year 0 to 1 January 1970, so 1970-01-01 gives 0.
        // There y=1969, era 4, yoe 369 and doy 306 sum to exactly 719468.
        return era * 146097 + doe - 719468;
    }

    /**
     * Sets m_nNumber from the date parts; false when the date is not valid.
     */
    public boolean dateToNumber() {
        // checkedDate runs before any write, so a failed date leaves m_nNumber unchanged.
        int serial = checkedDate();
        if (serial < 0)
            return false;
        m_nNumber = serial;
        return true;
    }

    private int checkedDate() {
        // The month is tested first so daysInMonth never sees one outside 1 to 12, and day 0
        // passes. 29 February 1900 fails this test because 1900 is not a leap year, so it is let
        // through here as serial 60.
        if (m_nMonth < 1 || m_nMonth > 12 || m_nDay < 0 || m_nDay > daysInMonth(m_nYear, m_nMonth))
            return m_nYear == 1900 && m_nMonth == 2 && m_nDay == 29 ? 60 : -1;
        return dateSerial(m_nYear, m_nMonth, m_nDay);
    }

    static int daysInMonth(int year, int month) {
        switch (month) {
            case 2:
                // Gregorian rule: 2000 and 2024 give 29, while 1900 and 2100 give 28.
                return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private double timeFraction() {
        // For example, 18:00 gives 64800/86400 = 0.75.
        return (m_nHour * 3600.0 + m_nMinute * 60.0 + m_nSecond + m_nMillisecond / 1000.0) / 86400.0;
    }

    /**
     * Sets m_nNumber from the time parts: only the fraction of the day with timeOnly, else added
     * to the date. False when a part is out of range.
     */
    public boolean timeToNumber(boolean timeOnly) {
        // Hours have no upper bound here, so 30:00 gives a fraction of 1.25; milliseconds are not
        // checked.
        if (m_nHour < 0 || m_nMinute < 0 || m_nMinute > 59 || m_nSecond < 0 || m_nSecond > 59)
            return false;
        if (timeOnly) {
            m_nNumber = timeFraction();
            return true;
        }
        // dateToNumber writes the date serial first and the fraction is added to it, so 1 January
        // 1900 at 12:00 gives 1.5.
        if (!dateToNumber())
            return false;
        m_nNumber += timeFraction();
        return true;
    }

    /**
     * Sets m_nNumber from the parts the last text read held: the date, the time, or both.
     */
    public boolean dateTimeToNumber() {
        double value = 0;
        // With neither flag set the date is still converted, so a helper filled by hand acts like
        // dateToNumber; with only the time flag set, the date parts are ignored.
        if (m_bHasDate || !m_bHasTime) {
            int serial = checkedDate();
            if (serial < 0)
                return false;
            value = serial;
        }
        if (m_bHasTime) {
            if (m_nHour < 0 || m_nMinute < 0 || m_nMinute > 59 || m_nSecond < 0 || m_nSecond > 59)
                return false;
            value += timeFraction();
        }
        // Written once at the end, so any failure leaves the previous m_nNumber.
        m_nNumber = value;
        return true;
    }

    //// Parts from a serial number

    /**
     * Sets the date parts and the weekday of a serial number; dateSystem 1 counts from 1904.
     */
    public void numberToDate(double serial, int dateSystem) {
        long day = (long) Math.floor(serial);
        // Day 0 of the 1904 system is 1 January 1904, which the 1900 count numbers 1462, so the
        // shift puts both systems on one count.
        if (dateSystem == 1)
            day += 1462;
        m_nNumber = serial;
        // Computed on the count that includes the counted 29 February, so day 1 gives
        // floorMod(7,7)+1 = 1 (Sunday) and day 61, 1 March 1900, gives 5 (Thursday).
        m_nWeekday = (int) Math.floorMod(day + 6, 7L) + 1;
        // Days 0 and 60 have no proleptic date, so they are answered directly, mirroring
        // dateSerial.
        if (day == 0) {
            m_nYear = 1900;
            m_nMonth = 1;
            m_nDay = 0;
            return;
        }
        if (day == 60) {
            m_nYear = 1900;
            m_nMonth = 2;
            m_nDay = 29;
            return;
        }
        // Removes the counted leap day so that later serials line up with the real calendar; 61
        // becomes 60, which the inverse reads as 1 March.
        if (day > 60)
            day--;
        // Inverse of daysFromCivil. daysFromCivil(1899,12,31) is -25568, and adding 719468 makes z
        // count days from 1 March of year 0, so serial 1 gives z = 693901.
        long z = day + daysFromCivil(1899, 12, 31) + 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        // Year within the era, correcting for leap days every 4, 100 and 400 years. Serial 1 gives
        // era 4, doe 109513, yoe 299, doy 306 and mp 10, hence day 1, month 1 and year 299+1600+1
        // = 1900.
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        m_nDay = (int) (doy - (153 * mp + 2) / 5 + 1);
        m_nMonth = (int) (mp < 10 ? mp + 3 : mp - 9);
        // January and February belong to the next civil year in the March-based count, hence the
        // +1.
        m_nYear = (int) (yoe + era * 400 + (m_nMonth <= 2 ? 1 : 0));
    }

    /**
     * Sets the parts named by parts (1 the date, 2 the time) of a serial number. The time is
     * rounded to the millisecond.
     */
    public void numberToDateTime(LocaleFormatSpec spec, double serial, int parts) {
        // The fraction is rounded to whole milliseconds, so 0.5 gives 43200000, which is
        // 12:00:00.000.
        long ms = Math.round((serial - Math.floor(serial)) * 86400000.0);
        double day = Math.floor(serial);
        // Rounding can reach a full day when a fraction lies just under 1; the carry moves the
        // value to 00:00 of the next day instead of hour 24.
        if (ms >= 86400000L) {
            ms -= 86400000L;
            day += 1;
        }
        if ((parts & 1) != 0)
            numberToDate(day, 0);
        // numberToDate has just set m_nNumber to the whole day, so the full serial is put back
        // after it.
        m_nNumber = serial;
        if ((parts & 2) != 0) {
            // After the carry, ms is below one day, so the hour is at most 23.
            m_nHour = (int) (ms / 3600000L);
            m_nMinute = (int) (ms / 60000L % 60);
            m_nSecond = (int) (ms / 1000L % 60);
            m_nMillisecond = (int) (ms % 1000L);
        }
    }

    //// Reading text

    /**
     * Reads a date, a time, or both from the parser's current position, in the forms the locale
     * uses: numbers in the locale's date order with '/', '-', '.' or the locale's separator,
     * month names, an ISO year-month-day, and times such as 13:05, 1:05:30 PM. fmt, when given,
     * gets the index of the built-in format that fits what was read. True when the rest of the
     * text was all read.
     */
    public boolean stringToDateTime(EngineContext context, StringParser parser, short[] fmt, DateFormatSpec spec) {
        // Saved so that every failure can put the parser back where it was.
        int start = parser.m_nNext;
        m_bHasDate = m_bHasTime = false;
        // Each token is an int array whose first slot holds its kind.
        java.util.ArrayList<int[]> tokens = new java.util.ArrayList<int[]>();
        // token kinds: 0 number (value, digits), 1 month name (month), 2 AM/PM (0 or 1),
        // 3 separator (char), 4 fraction of a second (milliseconds)
        char dateSep = spec != null && spec.m_ctDateSeparator != null ? spec.m_ctDateSeparator.m_char : '/';
        // Like the date separator, each of these falls back to a default (':' and '.') when the
        // spec or its character is missing.
        char timeSep = spec != null && spec.m_ctTimeSeparator != null ? spec.m_ctTimeSeparator.m_char : ':';
        char decimal = spec != null && spec.m_ctDecimalSeparator != null ? spec.m_ctDecimalSeparator.m_char : '.';
        String text = parser.toString();
        int i = parser.m_nNext;
        int n = parser.m_nLength;
        while (i < n) {
            char c = text.charAt(i);
            // A comma is normally recorded as a separator token. When the locale's decimal mark is
            // a comma and it directly follows hours and minutes, it goes to the fraction branch
            // instead, so 1:05:30,5 reads as half a second past.
            if (Character.isWhitespace(c) || (c == ',' && !(decimal == ',' && lastIsTime(tokens)))) {
                if (c == ',')
                    tokens.add(new int[] {3, ','});
                i++;
            } else if (c >= '0' && c <= '9') {
                int j = i;
                long v = 0;
                // At most nine digits go into one token so that the value fits an int; a longer
                // run splits into further number tokens.
                while (j < n && text.charAt(j) >= '0' && text.charAt(j) <= '9' && j - i < 9)
                    v = v * 10 + (text.charAt(j++) - '0');
                // The digit count is kept because readDate and fullYear treat 4-digit numbers and
                // 1- or 2-digit numbers differently; 05 gives value 5 with 2 digits.
                tokens.add(new int[] {0, (int) v, j - i});
                i = j;
            } else if (c == timeSep || c == ':') {
                tokens.add(new int[] {3, ':'});
                i++;
            } else if (c == decimal && !tokens.isEmpty() && lastIsTime(tokens)) {
                int j = i + 1;
                int ms = 0;
                int digits = 0;
                while (j < n && Character.isDigit(text.charAt(j))) {
                    // Only the first three digits count, and shorter runs are padded: .5 gives
                    // 500, .25 gives 250 and .1234 gives 123.
                    if (digits < 3)
                        ms = ms * 10 + (text.charAt(j) - '0');
                    digits++;
                    j++;
                }
                for (int k = digits; k < 3; k++)
                    ms *= 10;
                tokens.add(new int[] {4, ms});
                i = j;
            } else if (c == dateSep || c == '/' || c == '-' || c == '.') {
                tokens.add(new int[] {3, '/'});
                i++;
            } else if (Character.isLetter(c)) {
                int j = i;
                // Dots are taken into the word so that abbreviations such as Jan. stay whole; bare
                // then drops one trailing dot.
                while (j < n && (Character.isLetter(text.charAt(j)) || text.charAt(j) == '.'))
                    j++;
                String word = text.substring(i, j);
                String bare = word.endsWith(".") ? word.substring(0, word.length() - 1) : word;
                // Month names are tried before AM/PM markers, so a word that is both reads as a
                // month.
                int month = monthOf(bare, spec);
                if (month > 0)
                    tokens.add(new int[] {1, month});
                else if (isMarker(bare, spec, true))
                    tokens.add(new int[] {2, 0});
                else if (isMarker(bare, spec, false))
                    tokens.add(new int[] {2, 1});
                else if (!bare.equalsIgnoreCase("T") || tokens.isEmpty()) {
                    // Any other word fails, as does a T with nothing before it; a T after some
                    // token, as in 2024-01-05T13:05, is skipped.
                    parser.m_nNext = start;
                    return false;
                }
                i = j;
            } else {
                // A character of no known kind, such as '+', fails the whole read.
                parser.m_nNext = start;
                return false;
            }
        }
        // The loop above only collects tokens; interpret sets the parts and the flags.
        if (!interpret(tokens, spec, fmt)) {
            parser.m_nNext = start;
            return false;
        }
        // The loop ends only at n, so success consumes the rest of the text.
        parser.m_nNext = n;
        return true;
    }

    private static boolean lastIsTime(java.util.ArrayList<int[]> tokens) {
        int k = tokens.size();
        // True when the last two tokens are ':' then a number, as after 1:05.
        return k >= 3 && tokens.get(k - 1)[0] == 0 && tokens.get(k - 2)[0] == 3 && tokens.get(k - 2)[1] == ':';
    }

    private static int monthOf(String word, DateFormatSpec spec) {
        // Words under three letters never match, so M or Ma is not taken for May.
        if (word.length() < 3)
            return 0;
        for (int m = 1; m <= 12; m++) {
            // For each month the locale names are tried first, then the English full name or its
            // first three letters; the first month that matches wins.
            if (spec != null && spec.m_longMonthNames != null) {
                String longName = spec.getLongMonthName(m).toString();
                String shortName = spec.getShortMonthName(m).toString();
                // The locale's short name loses its trailing dot so that it can match bare, which
                // has already lost its own.
                if (shortName.endsWith("."))
                    shortName = shortName.substring(0, shortName.length() - 1);
                if (word.equalsIgnoreCase(longName) || word.equalsIgnoreCase(shortName))
                    return m;
            }
            String english = ENGLISH_MONTHS[m - 1];
            if (word.equalsIgnoreCase(english) || word.equalsIgnoreCase(english.substring(0, 3)))
                return m;
        }
        return 0;
    }

    private static final String[] ENGLISH_MONTHS = {
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    };

    private static boolean isMarker(String word, DateFormatSpec spec, boolean am) {
        String name = am ? "AM" : "PM";
        // A or AM and P or PM always match in any case, whatever the locale.
        if (word.equalsIgnoreCase(name) || word.equalsIgnoreCase(name.substring(0, 1)))
            return true;
        LocalizedName local = spec != null ? (am ? spec.m_stAM : spec.m_stPM) : null;
        return local != null && local.m_chars.length > 0 && word.equalsIgnoreCase(local.toString());
    }

    private boolean interpret(java.util.ArrayList<int[]> tokens, DateFormatSpec spec, short[] fmt) {
        // split at the first number followed by ':' into the date part and the time part
        int timeStart = -1;
        // The time begins at the first number followed by ':'. In 5 Jan 2024 1:05 PM, the number 1
        // at token 3 starts it.
        for (int k = 0; k + 1 < tokens.size(); k++)
            if (tokens.get(k)[0] == 0 && tokens.get(k + 1)[0] == 3 && tokens.get(k + 1)[1] == ':') {
                timeStart = k;
                break;
            }
        if (timeStart < 0) {
            // a lone number with AM/PM is an hour
            for (int k = 0; k + 1 < tokens.size(); k++)
                if (tokens.get(k)[0] == 0 && tokens.get(k + 1)[0] == 2) {
                    timeStart = k;
                    break;
                }
        }
        // Both parts are views of the token list; when no time start was found, all the tokens
        // form the date.
        java.util.List<int[]> datePart = timeStart < 0 ? tokens : tokens.subList(0, timeStart);
        java.util.List<int[]> timePart = timeStart < 0 ? java.util.Collections.<int[]>emptyList() : tokens.subList(timeStart, tokens.size());
        boolean named = false;
        if (!datePart.isEmpty()) {
            // readDate's result only tells whether a month name was used, and a false result can
            // still mean a valid date, so m_bHasDate decides success.
            named = readDate(datePart, spec);
            if (!m_bHasDate)
                return false;
        }
        // Must run after readDate, because readTime allows hours up to 9999 only while m_bHasDate
        // is false.
        if (!timePart.isEmpty() && !readTime(timePart))
            return false;
        // Both flags can still be false here only when no tokens were read, as with blank text.
        if (!m_bHasDate && !m_bHasTime)
            return false;
        // Format index by case: 22 for date and time, 21 for a time with nonzero seconds, 20 for
        // other times, 15 for a date with a month name and 14 for a numeric date. 1:05:00 gets 20,
        // since only the value of the seconds is tested.
        if (fmt != null && fmt.length > 0) {
            if (m_bHasDate && m_bHasTime)
                fmt[0] = 22;
            else if (m_bHasTime)
                fmt[0] = (short) (m_nSecond != 0 ? 21 : 20);
            else
                fmt[0] = (short) (named ? 15 : 14);
        }
        return true;
    }

    /**
     * Reads the date part; returns whether it held a month name.
     */
    private boolean readDate(java.util.List<int[]> part, DateFormatSpec spec) {
        java.util.ArrayList<int[]> nums = new java.util.ArrayList<int[]>();
        int month = 0;
        int monthPos = -1;
        // Separators are passed over, while AM/PM and fraction tokens have no place in a date and
        // fail it.
        for (int[] t : part) {
            if (t[0] == 0)
                nums.add(t);
            else if (t[0] == 1) {
                // A second month name fails the date.
                if (month != 0)
                    return false;
                month = t[1];
                // monthPos only reports that a name was present; the name may stand anywhere among
                // the numbers.
                monthPos = nums.size();
            } else if (t[0] != 3)
                return false;
        }
        // Order 1 reads day-month-year and order 2 year-month-day; any other order, and a missing
        // spec, read month-day-year.
        int order = spec != null ? spec.m_eDateOrder : 0;
        int year;
        int day;
        if (month != 0) {
            if (nums.size() == 1) {
                day = nums.get(0)[1];
                year = Calendar.getInstance().get(Calendar.YEAR);
                // A lone number above 31 or with four digits is a year, so Jan 2024 gives 1
                // January 2024; otherwise 5 Jan is the 5th of the current year.
                if (day > 31 || nums.get(0)[2] == 4) {
                    year = fullYear(nums.get(0));
                    day = 1;
                }
            } else if (nums.size() == 2) {
                // A four-digit first number is the year, as in 2024 Jan 5; otherwise the day comes
                // first, so 5 Jan 24 is 5 January 2024.
                if (nums.get(0)[2] == 4) {
                    year = fullYear(nums.get(0));
                    day = nums.get(1)[1];
                } else {
                    day = nums.get(0)[1];
                    year = fullYear(nums.get(1));
                }
            } else
                return false;
            m_nMonth = month;
        } else if (nums.size() == 3) {
            int[] a = nums.get(0), b = nums.get(1), c = nums.get(2);
            // A first number of three or more digits means year-month-day whatever the locale
            // order, so 2024-01-05 always reads as 5 January 2024.
            if (a[2] >= 3 || order == 2) {
                year = fullYear(a);
                m_nMonth = b[1];
                day = c[1];
            } else if (order == 1) {
                day = a[1];
                m_nMonth = b[1];
                year = fullYear(c);
            } else {
                m_nMonth = a[1];
                day = b[1];
                year = fullYear(c);
            }
        } else if (nums.size() == 2) {
            int[] a = nums.get(0), b = nums.get(1);
            // Two numbers with no year take the current year.
            year = Calendar.getInstance().get(Calendar.YEAR);
            if (order == 1) {
                day = a[1];
                m_nMonth = b[1];
            } else {
                m_nMonth = a[1];
                day = b[1];
            }
            // A second number above 31 or with four digits turns the pair into month and year,
            // with a as the month in every order; 3/45 with order 0 gives 1 March 1945.
            if (day > 31 || b[2] == 4) {
                // month and year
                m_nMonth = order == 1 ? a[1] : m_nMonth;
                year = fullYear(b);
                day = 1;
            }
        } else
            return false;
        m_nYear = year;
        m_nDay = day;
        // Day 0 is refused here even though checkedDate alone would allow it; a typed 2/29/1900
        // passes as serial 60.
        if (m_nMonth < 1 || m_nMonth > 12 || m_nDay < 1 || checkedDate() < 0)
            return false;
        m_bHasDate = true;
        return monthPos >= 0;
    }

    private static int fullYear(int[] t) {
        int y = t[1];
        // Only 1- or 2-digit years get a century: 29 gives 2029 and 30 gives 1930. A 3-digit year
        // stays as typed and then fails as before 1900.
        if (t[2] <= 2)
            y += y < 30 ? 2000 : 1900;
        return y;
    }

    private boolean readTime(java.util.List<int[]> part) {
        int[] values = new int[3];
        int count = 0;
        int ampm = -1;
        int ms = 0;
        // Any separator other than ':' fails the time, so a comma or '/' after it is refused.
        for (int k = 0; k < part.size(); k++) {
            int[] t = part.get(k);
            if (t[0] == 0) {
                // A fourth number, or any number after AM/PM, fails, so 1 PM 5 is refused.
                if (count == 3 || ampm >= 0)
                    return false;
                values[count++] = t[1];
            } else if (t[0] == 2)
                ampm = t[1];
            else if (t[0] == 4)
                ms = t[1];
            else if (t[0] != 3 || t[1] != ':')
                return false;
        }
        if (count == 0)
            return false;
        int hour = values[0];
        if (ampm >= 0) {
            if (hour < 1 || hour > 12)
                return false;
            // 12 AM becomes 0, 12 PM stays 12 and 1 PM becomes 13.
            hour = hour % 12 + (ampm == 1 ? 12 : 0);
        }
        m_nHour = hour;
        m_nMinute = count > 1 ? values[1] : 0;
        m_nSecond = count > 2 ? values[2] : 0;
        m_nMillisecond = ms;
        // Without a date the hour may run up to 9999, so 30:00 alone reads as hour 30; with a date
        // it must be 0 to 23.
        if (m_nMinute > 59 || m_nSecond > 59 || (!m_bHasDate && hour > 9999) || (m_bHasDate && hour > 23))
            return false;
        m_bHasTime = true;
        return true;
    }
}
