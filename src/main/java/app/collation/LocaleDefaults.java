/*
 * Answers locale queries by LCID from a fixed table that is indexed once on first use, with Java's
 * locale data supplying the number, currency and date conventions. getBasicLocaleInfo and
 * getExtendedLocaleInfo look first in the engine context, then in a cache shared by all contexts.
 * Only on a miss do they build a spec with fillBasic, and fillExtended where needed, and store it
 * in both places. Internal and unknown ids resolve to Locale.US and fixed US-style values, so
 * every query has an answer. Most entry points call setDefaultLocaleInfoFactory first, so no
 * separate setup call is needed.
 */
package app.collation;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Locale facts by Windows locale id (LCID): the default locale, code pages, and the number and
 * date conventions of a locale, taken from the Java platform's locale data. Ids with bit
 * 0x20000000 or 0x40000000 set are the engine's internal locales, used for the format codes
 * stored in files; they follow US English conventions with the negative amounts of a format
 * code in parentheses. 1415342 is the id the engine falls back to; it behaves as US English too.
 */
public final class LocaleDefaults {

    /**
     * Used as the weight-table id for internal and unknown locales.
     */
    private static final int FALLBACK = 1415342;
    /**
     * The default LCID when the platform locale matches no row.
     */
    private static final int ENGLISH_US = 0x0409;

    /** LCID, language tag and ANSI code page of the locales known here. */
    private static final Object[][] LOCALES = {
        {0x0401, "ar-SA", 1256}, {0x0402, "bg-BG", 1251}, {0x0403, "ca-ES", 1252},
        {0x0404, "zh-TW", 950}, {0x0405, "cs-CZ", 1250}, {0x0406, "da-DK", 1252},
        {0x0407, "de-DE", 1252}, {0x0408, "el-GR", 1253}, {0x0409, "en-US", 1252},
        {0x040A, "es-ES", 1252}, {0x040B, "fi-FI", 1252}, {0x040C, "fr-FR", 1252},
        {0x040D, "he-IL", 1255}, {0x040E, "hu-HU", 1250}, {0x040F, "is-IS", 1252},
        {0x0410, "it-IT", 1252}, {0x0411, "ja-JP", 932}, {0x0412, "ko-KR", 949},
        {0x0413, "nl-NL", 1252}, {0x0414, "nb-NO", 1252}, {0x0415, "pl-PL", 1250},
        {0x0416, "pt-BR", 1252}, {0x0418, "ro-RO", 1250}, {0x0419, "ru-RU", 1251},
        {0x041A, "hr-HR", 1250}, {0x041B, "sk-SK", 1250}, {0x041D, "sv-SE", 1252},
        {0x041E, "th-TH", 874}, {0x041F, "tr-TR", 1254}, {0x0421, "id-ID", 1252},
        {0x0422, "uk-UA", 1251}, {0x0424, "sl-SI", 1250}, {0x0425, "et-EE", 1257},
        {0x0426, "lv-LV", 1257}, {0x0427, "lt-LT", 1257}, {0x042A, "vi-VN", 1258},
        {0x0804, "zh-CN", 936}, {0x0807, "de-CH", 1252}, {0x0809, "en-GB", 1252},
        {0x080A, "es-MX", 1252}, {0x080C, "fr-BE", 1252}, {0x0810, "it-CH", 1252},
        {0x0813, "nl-BE", 1252}, {0x0816, "pt-PT", 1252}, {0x0C07, "de-AT", 1252},
        {0x0C09, "en-AU", 1252}, {0x0C0A, "es-ES", 1252}, {0x0C0C, "fr-CA", 1252},
        {0x1009, "en-CA", 1252}, {0x100C, "fr-CH", 1252}, {0x1409, "en-NZ", 1252},
        {0x1809, "en-IE", 1252}, {0x1C09, "en-ZA", 1252}, {0x4009, "en-IN", 1252},
    };

    /**
     * The key is the 16-bit LCID; row looks ids up with the upper bits masked off.
     */
    private static final HashMap<Integer, Object[]> byLcid = new HashMap<Integer, Object[]>();
    /**
     * Maps a full tag and a bare language to the first LCID in table order that carries it. So
     * "en" gives 0x0409, and "es-ES" gives 0x040A, not 0x0C0A.
     */
    private static final HashMap<String, Integer> byTag = new HashMap<String, Integer>();
    /**
     * Shared by every engine context, so a spec built for one context is found by the others.
     */
    private static final LocaleObjCache sharedCache = new LocaleObjCache(32);
    private static boolean initialized;
    private static int defaultLcid;

    private LocaleDefaults() {
    }

    /**
     * Loads the locale table; done once, before any other query of an engine context.
     */
    public static synchronized void setDefaultLocaleInfoFactory() {
        // Runs only once; later calls return here, which keeps it cheap for every query to call
        // it.
        if (initialized)
            return;
        for (Object[] row : LOCALES) {
            byLcid.put((Integer) row[0], row);
            String tag = (String) row[1];
            if (!byTag.containsKey(tag))
                byTag.put(tag, (Integer) row[0]);
            // Every tag in the table has a hyphen, so this yields the language part, such as "pt"
            // from "pt-BR".
            String lang = tag.substring(0, tag.indexOf('-'));
            if (!byTag.containsKey(lang))
                byTag.put(lang, (Integer) row[0]);
        }
        Locale loc = Locale.getDefault();
        // Tries language-country first, then language alone. A platform locale de_LU has no row,
        // falls back to "de" and gets 0x0407.
        Integer id = byTag.get(loc.getLanguage() + "-" + loc.getCountry());
        if (id == null)
            id = byTag.get(loc.getLanguage());
        defaultLcid = id != null ? id : ENGLISH_US;
        initialized = true;
    }

    private static Object[] row(int lcid) {
        setDefaultLocaleInfoFactory();
        // The mask drops the internal flag bits, so 0x20000409 finds the en-US row. Callers that
        // must treat internal ids separately test isAnyInternalLocale first.
        return byLcid.get(lcid & 0xFFFF);
    }

    /** The LCID of the platform's default locale; US English when it is not known here. */
    public static int getDefault() {
        setDefaultLocaleInfoFactory();
        return defaultLcid;
    }

    /** True for the engine's internal locales, whose conventions are those of stored formats. */
    public static boolean isAnyInternalLocale(int lcid) {
        // Either flag bit makes an id internal: 0x20000409 is internal, 0x0409 is not.
        return (lcid & 0x60000000) != 0 || lcid == FALLBACK;
    }

    /** True for a locale id of a country or region that this table knows. */
    public static boolean isKindOfRegionalLocale(int lcid) {
        // Regional means neither internal nor missing from the table; 0x0409 qualifies, 0x0999
        // does not.
        return !isAnyInternalLocale(lcid) && row(lcid) != null;
    }

    public static boolean isAvailableUILocale(int lcid) {
        return isKindOfRegionalLocale(lcid);
    }

    /** The ANSI code page of the locale; 1252 for ids not known here. */
    public static short getCodePage(int lcid) {
        // Internal ids give 1252 even when their low bits match a row. The result always fits in a
        // short.
        Object[] r = isAnyInternalLocale(lcid) ? null : row(lcid);
        return (short) (r != null ? (Integer) r[2] : 1252);
    }

    static Locale getJavaLocale(int lcid) {
        Object[] r = isAnyInternalLocale(lcid) ? null : row(lcid);
        // Internal and unknown ids become Locale.US, so getLanguage and getCountry then give "en"
        // and "US".
        return r != null ? Locale.forLanguageTag((String) r[1]) : Locale.US;
    }

    /** The ISO 639 language code, such as "en". */
    public static String getLanguage(int lcid) {
        return getJavaLocale(lcid).getLanguage();
    }

    /** The ISO 3166 country code, such as "US". */
    public static String getCountry(int lcid) {
        return getJavaLocale(lcid).getCountry();
    }

    /**
     * The factor by which the default font size of the locale differs from 10 points; East Asian
     * locales use 11 points.
     */
    public static double getFontScale(int lcid) {
        String lang = getLanguage(lcid);
        // Japanese, Chinese and Korean give 1.1, that is 11 points. Everything else, internal ids
        // included, gives 1.0.
        return lang.equals("ja") || lang.equals("zh") || lang.equals("ko") ? 1.1 : 1.0;
    }

    /** The sans serif font of new documents in the locale. */
    public static String getDocFontSansSerif(int lcid) {
        String lang = getLanguage(lcid);
        if (lang.equals("ja"))
            return "MS PGothic";
        // Chinese splits on country: CN gets one font, and every other Chinese locale gets
        // another.
        if (lang.equals("zh"))
            return getCountry(lcid).equals("CN") ? "SimSun" : "PMingLiU";
        if (lang.equals("ko"))
            return "Gulim";
        // Any language not listed, internal ids included, gets the Latin default.
        return "Arial";
    }

    public static StringComparator getStringComparator(EngineContext context) {
        // Collation follows the context's format locale, or the platform default when there is no
        // context.
        int lcid = context != null ? context.getFormatLocale() : getDefault();
        return new StringComparator(getJavaLocale(lcid));
    }

    public static TextConverter getTextConverter(EngineContext context) {
        // With a context, its own code page wins; otherwise the default locale's code page is
        // used.
        return new TextConverter(context != null ? context.getCodePage() : getCodePage(getDefault()));
    }

    //// Locale information

    public static LocaleFormatSpec getBasicLocaleInfo(EngineContext context, int lcid) {
        // The one-id form uses the same LCID for format and interface.
        return getBasicLocaleInfo(context, lcid, lcid);
    }

    public static LocaleFormatSpec getBasicLocaleInfo(EngineContext context, int lcidFormat, int lcidUI) {
        // A spec is keyed by its type and both ids, so the same format locale with another UI
        // locale is built separately.
        TypedObject found = lookup(context, LocaleFormatSpec.getObjType(), lcidFormat, lcidUI);
        if (found != null)
            return (LocaleFormatSpec) found;
        // Built only on a miss, then stored in the shared cache and in the context.
        LocaleFormatSpec spec = new LocaleFormatSpec(lcidFormat, lcidUI);
        fillBasic(context, spec, lcidFormat);
        store(context, spec);
        return spec;
    }

    public static DateFormatSpec getExtendedLocaleInfo(EngineContext context, int lcidFormat, int lcidUI) {
        TypedObject found = lookup(context, DateFormatSpec.getObjType(), lcidFormat, lcidUI);
        if (found != null)
            return (DateFormatSpec) found;
        DateFormatSpec spec = new DateFormatSpec(lcidFormat, lcidUI);
        // DateFormatSpec is passed where a LocaleFormatSpec is expected, so it gets the basic
        // fields first. fillExtended's format strings read the currency affixes that these set.
        fillBasic(context, spec, lcidFormat);
        fillExtended(context, spec, lcidFormat);
        store(context, spec);
        return spec;
    }

    private static TypedObject lookup(EngineContext context, int type, int lcidFormat, int lcidUI) {
        TypedObject found = context != null ? context.getLocaleObj(type, lcidFormat, lcidUI) : null;
        if (found == null) {
            // A hit in the shared cache is also added to the context, so the next lookup there
            // ends in the first step.
            found = sharedCache.get(type, lcidFormat, lcidUI);
            if (found != null && context != null)
                context.addLocaleObj(found);
        }
        return found;
    }

    private static void store(EngineContext context, TypedObject spec) {
        sharedCache.add(spec);
        if (context != null)
            context.addLocaleObj(spec);
    }

    private static DecimalSeparator sep(EngineContext context, int lcid, char c) {
        return new DecimalSeparator(context, lcid, c);
    }

    private static boolean isSpace(char c) {
        // Plain space, no-break space and narrow no-break space all count as the gap between a
        // number and its symbol.
        return c == ' ' || c == '\u00A0' || c == '\u202F';
    }

    private static void fillBasic(EngineContext context, LocaleFormatSpec spec, int lcid) {
        Locale locale = getJavaLocale(lcid);
        // The weight table comes from the locale itself only for known regional ids; all others
        // use FALLBACK's table.
        int wtLcid = isKindOfRegionalLocale(lcid) ? lcid : FALLBACK;
        CharTable table = WeightTable.getWeightTable(context, wtLcid);
        // Unlike isAnyInternalLocale, this also counts ids missing from the table, matching
        // getJavaLocale's fallback to Locale.US.
        boolean internal = isAnyInternalLocale(lcid) || row(lcid) == null;

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        char decimal = symbols.getDecimalSeparator();
        char grouping = symbols.getGroupingSeparator();
        // A narrow no-break space used as the grouping separator is stored as the ordinary
        // no-break space.
        if (grouping == '\u202F')
            grouping = '\u00A0';

        DatePattern date = DatePattern.of(locale);

        spec.m_ctDateSeparator = sep(context, wtLcid, date.separator);
        spec.m_eDateOrder = date.order;
        spec.m_eDateTimeType = dateTimeType(locale);
        spec.m_bDateSeparatorMismatch = false;
        // Internal and unknown ids keep the fixed AM and PM. Others take the locale's own strings,
        // entries 0 and 1 of Java's AM/PM array.
        spec.m_stAM = new LocalizedName(table, internal ? "AM" : DateFormatSymbols.getInstance(locale).getAmPmStrings()[0]);
        spec.m_stPM = new LocalizedName(table, internal ? "PM" : DateFormatSymbols.getInstance(locale).getAmPmStrings()[1]);
        spec.m_stAMPM = new LocalizedName(table, "AM/PM");
        spec.m_ctTimeSeparator = sep(context, wtLcid, date.timeSeparator);

        spec.m_ctDecimalSeparator = sep(context, wtLcid, decimal);
        spec.m_ctThousandsSeparator = sep(context, wtLcid, grouping);
        // Index 0 holds the positive pattern and index 1 the negative, matching the loop below.
        spec.m_currencySymbolOnRight = new boolean[2];
        spec.m_currencySymbolSeparated = new boolean[2];

        // Internal and unknown ids get fixed values: a dollar sign, two decimal places and
        // negatives in parentheses.
        if (internal) {
            spec.m_stCurrencySymbol = new LocalizedName(table, "$");
            spec.m_nCurrencyDecimalPlaces = 2;
            spec.m_bCurrencySymbolOutsideNegative = false;
            spec.m_bNegativeOnRight = false;
            spec.m_bNegativeParentheses = true;
            spec.m_bPercentSignSeparated = false;
        } else {
            DecimalFormat cf = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            String symbol = cf.getDecimalFormatSymbols().getCurrencySymbol();
            Currency currency = cf.getCurrency();
            spec.m_stCurrencySymbol = new LocalizedName(table, symbol);
            // Currencies without minor units, such as the yen, give 0. A negative default, used by
            // pseudo-currencies, falls back to 2.
            spec.m_nCurrencyDecimalPlaces = currency != null && currency.getDefaultFractionDigits() >= 0
                    ? currency.getDefaultFractionDigits() : 2;
            String[] affixes = {cf.getPositivePrefix(), cf.getPositiveSuffix(), cf.getNegativePrefix(), cf.getNegativeSuffix()};
            for (int i = 0; i < 2; i++) {
                String prefix = affixes[2 * i];
                String suffix = affixes[2 * i + 1];
                // The symbol counts as right only when it is in the suffix and not in the prefix.
                // A prefix "$" with an empty suffix gives left. A suffix of a no-break space and
                // the euro sign gives right and separated.
                boolean right = suffix.contains(symbol) && !prefix.contains(symbol);
                String affix = right ? suffix : prefix;
                spec.m_currencySymbolOnRight[i] = right;
                boolean separated = false;
                // Any space anywhere in that affix marks the symbol as separated, not only a space
                // next to the symbol.
                for (int k = 0; k < affix.length(); k++)
                    if (isSpace(affix.charAt(k)))
                        separated = true;
                spec.m_currencySymbolSeparated[i] = separated;
            }
            String negPrefix = affixes[2];
            String negSuffix = affixes[3];
            // Parentheses are read from the negative prefix alone. A prefix "($" sets them and
            // rules out a sign on the right.
            spec.m_bNegativeParentheses = negPrefix.indexOf('(') >= 0;
            // The sign is on the right only when the suffix has a hyphen-minus or U+2212.
            spec.m_bNegativeOnRight = !spec.m_bNegativeParentheses
                    && (negSuffix.indexOf('-') >= 0 || negSuffix.indexOf('\u2212') >= 0);
            String signSide = spec.m_bNegativeOnRight ? negSuffix : negPrefix;
            // Compares where the sign and the symbol sit on the sign side. Prefix "-$" gives sign
            // 0 and symbol 1, so the symbol is inside. Prefix "$-" gives symbol 0 and sign 1, so
            // it is outside. On the right side the test is reversed.
            int signPos = Math.max(signSide.indexOf('-'), Math.max(signSide.indexOf('\u2212'), signSide.indexOf('(')));
            int symbolPos = signSide.indexOf(symbol);
            spec.m_bCurrencySymbolOutsideNegative = signPos >= 0 && symbolPos >= 0
                    && (spec.m_bNegativeOnRight ? symbolPos > signPos : symbolPos < signPos);
            DecimalFormat pf = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            String pSuffix = pf.getPositiveSuffix();
            // A percent suffix of a no-break space and "%" counts as separated; a bare "%" does
            // not.
            spec.m_bPercentSignSeparated = pSuffix.length() > 1 && isSpace(pSuffix.charAt(0));
        }

        // The list separator avoids clashing with the decimal one. A comma decimal gives ";" for
        // lists and "." between array columns. A point decimal gives "," for both. Array rows
        // always use ";".
        char list = decimal == ',' ? ';' : ',';
        spec.m_ctUserEscape = sep(context, wtLcid, '\\');
        spec.m_ctAutoFillSeparator = sep(context, wtLcid, ' ');
        spec.m_ctListSeparator = sep(context, wtLcid, list);
        spec.m_listSepAsArray = new char[] {list};
        spec.m_ctArrayColSeparator = sep(context, wtLcid, decimal == ',' ? '.' : ',');
        spec.m_ctArrayRowSeparator = sep(context, wtLcid, ';');

        String country = locale.getCountry();
        // Internal and unknown ids resolve to country US, so they get letter paper and non-metric
        // units. Every country not listed gets A4.
        boolean usLetter = country.equals("US") || country.equals("CA") || country.equals("MX")
                || country.equals("PH") || country.equals("CL") || country.equals("CO");
        spec.m_bA4Paper = !usLetter;
        // Only US, LR and MM are non-metric.
        spec.m_bMetric = !(country.equals("US") || country.equals("LR") || country.equals("MM"));
    }

    private static short dateTimeType(Locale locale) {
        // Non-zero only for Japanese, Chinese and Korean, with mainland China kept apart from
        // other Chinese. The builder below treats any non-zero value as East Asian.
        String lang = locale.getLanguage();
        if (lang.equals("ja"))
            return 5;
        if (lang.equals("zh"))
            return locale.getCountry().equals("CN") ? (short) 6 : (short) 8;
        if (lang.equals("ko"))
            return 9;
        return 0;
    }

    private static void fillExtended(EngineContext context, DateFormatSpec spec, int lcid) {
        Locale locale = getJavaLocale(lcid);
        int wtLcid = isKindOfRegionalLocale(lcid) ? lcid : FALLBACK;
        CharTable table = WeightTable.getWeightTable(context, wtLcid);
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        DatePattern date = DatePattern.of(locale);

        // Java's month arrays carry a thirteenth, empty entry for Gregorian calendars; only the
        // first twelve are taken.
        spec.m_longMonthNames = names(table, symbols.getMonths(), 0, 12);
        spec.m_shortMonthNames = names(table, symbols.getShortMonths(), 0, 12);
        // Java's weekday arrays start with an empty entry, then Sunday
        spec.m_longDayNames = names(table, symbols.getWeekdays(), 1, 7);
        spec.m_shortDayNames = names(table, symbols.getShortWeekdays(), 1, 7);
        // The alternative day names share the same arrays, not copies.
        spec.m_altLongDayNames = spec.m_longDayNames;
        spec.m_altShortDayNames = spec.m_shortDayNames;

        spec.m_nMonthDigits = date.monthDigits;
        spec.m_nDayDigits = date.dayDigits;
        // Years are always four digits, whatever the locale's short pattern uses.
        spec.m_nYearDigits = 4;
        spec.m_nHourDigits = date.hourDigits;
        spec.m_bWantAMPM = date.ampm;
        spec.m_bLeftAMPM = date.leftAmpm;

        String[] fields = date.fields();
        spec.m_strLeftDateField = fields[0];
        spec.m_strMiddleDateField = fields[1];
        spec.m_strRightDateField = fields[2];
        // Descriptions reuse the field codes, and all era and calendar-specific fields stay empty.
        spec.m_strLeftDateFieldDesc = fields[0];
        spec.m_strMiddleDateFieldDesc = fields[1];
        spec.m_strRightDateFieldDesc = fields[2];
        spec.m_strLeftDateFieldDescHan = fields[0];
        spec.m_strMiddleDateFieldDescHan = fields[1];
        spec.m_strRightDateFieldDescHan = fields[2];
        spec.m_strLeftShortEraDateField = spec.m_strMiddleShortEraDateField = spec.m_strRightShortEraDateField = "";
        spec.m_strLeftLongEraDateField = spec.m_strMiddleLongEraDateField = spec.m_strRightLongEraDateField = "";
        spec.m_strLeftFeLongDateField = spec.m_strMiddleFeLongDateField = spec.m_strRightFeLongDateField = "";
        spec.m_strLeftThaiDateField = spec.m_strMiddleThaiDateField = spec.m_strRightThaiDateField = "";
        spec.m_strLeftBhuddistDateField = spec.m_strMiddleBhuddistDateField = spec.m_strRightBhuddistDateField = "";

        // Internal and unknown ids get US-style formats here as well.
        String[] formats = builtInFormats(spec, date, isAnyInternalLocale(lcid) || row(lcid) == null);
        int n = formats.length;
        spec.m_valueFormats = formats;
        spec.m_valueFormatMapping = new int[n];
        spec.m_valueFormatIsCurrency = new boolean[n];
        spec.m_valueFormatHidden = new boolean[n];
        spec.m_valueFormatsToWrite = new byte[n];
        // East Asian here means any non-zero date-time type, that is ja, zh or ko.
        boolean eastAsian = spec.m_eDateTimeType != 0;
        for (int i = 0; i < n; i++) {
            spec.m_valueFormatMapping[i] = i;
            // Formats 5 to 8, and the two accounting formats that include the symbol, 42 and 44,
            // are marked as currency. 41 and 43 are built without the symbol.
            boolean currency = (i >= 5 && i <= 8) || i == 42 || i == 44;
            spec.m_valueFormatIsCurrency[i] = currency;
            // Formats 23 to 36 and 50 upward are hidden except in East Asian locales.
            spec.m_valueFormatHidden[i] = (i >= 23 && i <= 36 && !eastAsian) || (i >= 50 && !eastAsian);
            // locale-dependent formats are written out with the book
            spec.m_valueFormatsToWrite[i] = (byte) ((i >= 5 && i <= 8) || (i >= 41 && i <= 44) || i >= 23 && i <= 36 || i >= 50 ? 1 : 0);
        }
    }

    private static LocalizedName[] names(CharTable table, String[] src, int from, int count) {
        LocalizedName[] out = new LocalizedName[count];
        // Shorter source arrays are padded with empty names. from skips leading entries, such as
        // the empty first weekday.
        for (int i = 0; i < count; i++)
            out[i] = new LocalizedName(table, from + i < src.length ? src[from + i] : "");
        return out;
    }

    /**
     * The built-in number formats 0 to 58 for the locale. The currency formats follow the
     * locale's currency conventions; the date and time ones its date order and separators.
     */
    private static String[] builtInFormats(DateFormatSpec s, DatePattern date, boolean internal) {
        // Indexes run from 0 to 58, and several slots reuse another slot's string.
        String[] f = new String[59];
        // Internal ids use m/d/yyyy. Others build the short date from the locale's pattern, so
        // German gives dd.mm.yyyy.
        String shortDate = internal ? "m/d/yyyy" : date.shortDate();
        // AM/PM is added only when the locale's short time pattern has an am/pm marker.
        String time = internal ? "h:mm" : (date.ampm ? "h:mm AM/PM" : "h:mm");
        f[0] = "General";
        f[1] = "0";
        f[2] = "0.00";
        f[3] = "#,##0";
        f[4] = "#,##0.00";
        // Currency formats read the spec's affixes, so fillBasic must have filled the currency
        // fields before this runs.
        f[5] = currency(s, "#,##0", false);
        f[6] = currency(s, "#,##0", true);
        f[7] = currency(s, "#,##0.00", false);
        f[8] = currency(s, "#,##0.00", true);
        f[9] = "0%";
        f[10] = "0.00%";
        f[11] = "0.00E+00";
        f[12] = "# ?/?";
        f[13] = "# ??/??";
        f[14] = shortDate;
        f[15] = "d-mmm-yy";
        f[16] = "d-mmm";
        f[17] = "mmm-yy";
        f[18] = "h:mm AM/PM";
        f[19] = "h:mm:ss AM/PM";
        f[20] = "h:mm";
        f[21] = "h:mm:ss";
        f[22] = shortDate + " " + time;
        // Slots 23 to 26 are placeholders.
        for (int i = 23; i <= 26; i++)
            f[i] = "General";
        f[27] = "yyyy\"\u5e74\"m\"\u6708\"";
        f[28] = "m\"\u6708\"d\"\u65e5\"";
        f[29] = "m\"\u6708\"d\"\u65e5\"";
        f[30] = "m/d/yy";
        f[31] = "yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\"";
        f[32] = "h\"\u6642\"mm\"\u5206\"";
        f[33] = "h\"\u6642\"mm\"\u5206\"ss\"\u79d2\"";
        f[34] = "yyyy\"\u5e74\"m\"\u6708\"";
        f[35] = "m\"\u6708\"d\"\u65e5\"";
        f[36] = f[27];
        // The _) code leaves room for a closing parenthesis so positives line up with
        // parenthesised negatives. 38 and 40 add red negatives.
        f[37] = "#,##0_);\\(#,##0\\)";
        f[38] = "#,##0_);[Red]\\(#,##0\\)";
        f[39] = "#,##0.00_);\\(#,##0.00\\)";
        f[40] = "#,##0.00_);[Red]\\(#,##0.00\\)";
        // Each has four sections: positive, negative, zero shown as a dash, and text. The ?? after
        // the dash pads it to the width of two decimals.
        f[41] = accounting(s, "#,##0", "\"-\"", false);
        f[42] = accounting(s, "#,##0", "\"-\"", true);
        f[43] = accounting(s, "#,##0.00", "\"-\"??", false);
        f[44] = accounting(s, "#,##0.00", "\"-\"??", true);
        f[45] = "mm:ss";
        f[46] = "[h]:mm:ss";
        f[47] = "mm:ss.0";
        f[48] = "##0.0E+0";
        f[49] = "@";
        f[50] = f[27];
        f[51] = f[28];
        f[52] = f[34];
        f[53] = f[35];
        f[54] = f[28];
        f[55] = "AM/PM h\"\u6642\"mm\"\u5206\"";
        f[56] = "AM/PM h\"\u6642\"mm\"\u5206\"ss\"\u79d2\"";
        f[57] = f[27];
        f[58] = f[28];
        return f;
    }

    private static String currency(LocaleFormatSpec s, String number, boolean red) {
        // Builds only positive and negative sections, with [Red] before the negative one when
        // asked. The first flag is false where accounting passes true, and the symbol is always
        // included.
        return s.getPosPrefix(false, true).toString() + number + s.getPosSuffix(false, true) + ";"
                + (red ? "[Red]" : "")
                + s.getNegPrefix(false, true) + number + s.getNegSuffix(false, true);
    }

    private static String accounting(LocaleFormatSpec s, String number, String zero, boolean withCurrency) {
        // The text section wraps @ in the spec's alignment affixes.
        return s.getPosPrefix(true, withCurrency).toString() + number + s.getPosSuffix(true, withCurrency) + ";"
                + s.getNegPrefix(true, withCurrency) + number + s.getNegSuffix(true, withCurrency) + ";"
                + s.getPosPrefix(true, withCurrency) + zero + s.getPosSuffix(true, withCurrency) + ";"
                + s.getAccountingAlignPrefix() + "@" + s.getAccountingAlignSuffix();
    }

    /**
     * The order, separators and digit counts of a locale's short date and time patterns.
     */
    private static final class DatePattern {
        short order;            // 0 month-day-year, 1 day-month-year, 2 year-month-day
        char separator = '/';
        char timeSeparator = ':';
        int monthDigits = 1;
        int dayDigits = 1;
        int hourDigits = 1;
        boolean ampm;
        boolean leftAmpm;

        static DatePattern of(Locale locale) {
            DatePattern p = new DatePattern();
            // A DateFormat that is not a SimpleDateFormat has no pattern to read, so a US-style
            // default is used.
            String datePattern = pattern(DateFormat.getDateInstance(DateFormat.SHORT, locale), "M/d/yy");
            String timePattern = pattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale), "h:mm a");
            int m = datePattern.indexOf('M');
            int d = datePattern.indexOf('d');
            int y = datePattern.indexOf('y');
            // Order comes from the first letter positions. "dd.MM.yy" gives d 0, M 3 and y 6, so
            // day comes first. "y/MM/dd" gives year first, and "M/d/yy" gives month first.
            if (y >= 0 && y < m && y < d)
                p.order = 2;
            else if (d >= 0 && d < m)
                p.order = 1;
            else
                p.order = 0;
            // The separator is the first character outside quotes that is neither a letter nor
            // whitespace, such as "." in "dd.MM.yy". Quoted literal text is skipped.
            boolean quoted = false;
            for (int i = 0; i < datePattern.length(); i++) {
                char c = datePattern.charAt(i);
                if (c == '\'')
                    quoted = !quoted;
                else if (!quoted && !Character.isLetter(c) && !Character.isWhitespace(c)) {
                    p.separator = c;
                    break;
                }
            }
            // Two or more pattern letters mean two digits, so "dd.MM.yy" gives 2 and 2.
            p.monthDigits = count(datePattern, 'M') >= 2 ? 2 : 1;
            p.dayDigits = count(datePattern, 'd') >= 2 ? 2 : 1;
            int h = firstOf(timePattern, "hHkK");
            int a = timePattern.indexOf('a');
            p.ampm = a >= 0;
            // An am/pm marker before the hour, as in "a h:mm", puts AM/PM on the left.
            p.leftAmpm = a >= 0 && h >= 0 && a < h;
            // A doubled hour letter, as in "HH:mm", means two hour digits.
            p.hourDigits = h >= 0 && h + 1 < timePattern.length() && timePattern.charAt(h + 1) == timePattern.charAt(h) ? 2 : 1;
            // Without an hour letter, h is -1, the loop never runs and ':' stays. Otherwise the
            // first non-letter, non-quote character after the hour wins.
            for (int i = h + 1; h >= 0 && i < timePattern.length(); i++) {
                char c = timePattern.charAt(i);
                if (!Character.isLetter(c) && c != '\'') {
                    p.timeSeparator = c;
                    break;
                }
            }
            return p;
        }

        private static String pattern(DateFormat f, String dflt) {
            return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : dflt;
        }

        private static int count(String s, char c) {
            int n = 0;
            for (int i = 0; i < s.length(); i++)
                if (s.charAt(i) == c)
                    n++;
            return n;
        }

        private static int firstOf(String s, String chars) {
            for (int i = 0; i < s.length(); i++)
                if (chars.indexOf(s.charAt(i)) >= 0)
                    return i;
            return -1;
        }

        String[] fields() {
            String mm = monthDigits == 2 ? "mm" : "m";
            String dd = dayDigits == 2 ? "dd" : "d";
            switch (order) {
                case 1:
                    return new String[] {dd, mm, "yyyy"};
                case 2:
                    return new String[] {"yyyy", mm, dd};
                default:
                    return new String[] {mm, dd, "yyyy"};
            }
        }

        /** The short date as a format code, such as m/d/yyyy or dd.mm.yyyy. */
        String shortDate() {
            String[] f = fields();
            // Slash, hyphen and point are written bare. Any other separator is backslash-escaped
            // so the format code takes it as a literal, as "\," for a comma.
            String s = separator == '/' || separator == '-' || separator == '.' ? String.valueOf(separator)
                    : "\\" + separator;
            return f[0] + s + f[1] + s + f[2];
        }
    }
}
