/*
 * Builds, per engine context and locale, a catalogue from the shared entries of FormulaPosition.
 * It holds the built-in entries with their localized names, sorted for matching, and a map from
 * add-in function names to entries of number 255. getFuncLists creates each catalogue once and
 * hands out the cached one afterwards. findAddin resolves the names that FormulaPosition.getAddin
 * asks for, while getName and getFunc read FormulaPosition.m_funcs directly.
 */
package app.biff;

import app.collation.CharTable;
import app.collation.EngineContext;
import app.collation.LocalizedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The function catalogue of one locale: the built-in functions by their BIFF8 function number,
 * with argument counts and operand classes, and their names with the weights the parser matches.
 * m_builtInNames is sorted by first weight and parallel to m_builtInFuncs.
 */
class FuncLists
{
    LocalizedName[] m_builtInNames;
    FormulaPosition[] m_builtInFuncs;
    /**
     * Upper-case function names mapped to entries of number 255, filled by the constructor from
     * s_addins.
     */
    private final HashMap m_addins = new HashMap();

    /**
     * Functions that BIFF8 calls by name through function 255: the analysis add-ins and the
     * functions newer than the format.
     */
    private static final String[] s_addins = {
        "ACCRINT", "ACCRINTM", "AMORDEGRC", "AMORLINC", "AVERAGEIF", "AVERAGEIFS", "BESSELI",
        "BESSELJ", "BESSELK", "BESSELY", "BIN2DEC", "BIN2HEX", "BIN2OCT", "COMPLEX", "CONVERT",
        "COUNTIFS", "COUPDAYBS", "COUPDAYS", "COUPDAYSNC", "COUPNCD", "COUPNUM", "COUPPCD",
        "CUMIPMT", "CUMPRINC", "DEC2BIN", "DEC2HEX", "DEC2OCT", "DELTA", "DISC", "DOLLARDE",
        "DOLLARFR", "DURATION", "EDATE", "EFFECT", "EOMONTH", "ERF", "ERFC", "FACTDOUBLE",
        "FVSCHEDULE", "GCD", "GESTEP", "HEX2BIN", "HEX2DEC", "HEX2OCT", "IFERROR", "IMABS",
        "IMAGINARY", "IMARGUMENT", "IMCONJUGATE", "IMCOS", "IMDIV", "IMEXP", "IMLN", "IMLOG10",
        "IMLOG2", "IMPOWER", "IMPRODUCT", "IMREAL", "IMSIN", "IMSQRT", "IMSUB", "IMSUM", "INTRATE",
        "ISEVEN", "ISODD", "LCM", "MDURATION", "MROUND", "MULTINOMIAL", "NETWORKDAYS", "NOMINAL",
        "OCT2BIN", "OCT2DEC", "OCT2HEX", "ODDFPRICE", "ODDFYIELD", "ODDLPRICE", "ODDLYIELD",
        "PRICE", "PRICEDISC", "PRICEMAT", "QUOTIENT", "RANDBETWEEN", "RECEIVED", "SERIESSUM",
        "SQRTPI", "SUMIFS", "TBILLEQ", "TBILLPRICE", "TBILLYIELD", "WEEKNUM", "WORKDAY", "XIRR",
        "XNPV", "YEARFRAC", "YIELD", "YIELDDISC", "YIELDMAT",
    };

    /**
     * Keyed weakly by engine context, so a context's catalogues can go once nothing else holds the
     * context; each value maps a locale id to its catalogue.
     */
    private static final Map s_cache = new WeakHashMap();

    private FuncLists(CharTable ct)
    {
        ArrayList l = new ArrayList();
        for (int i = 0; i < FormulaPosition.m_funcs.length; i++) {
            FormulaPosition pos = FormulaPosition.m_funcs[i];
            // Number 255 has no name of its own and stays out of the name lists.
            if ((pos != null) && (i != 255)) {
                l.add(pos);
            }
        }

        final LocalizedName[] names = new LocalizedName[l.size()];
        Integer[] order = new Integer[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new LocalizedName(ct, ((FormulaPosition)l.get(i)).m_strName);
            order[i] = Integer.valueOf(i);
        }

        // sorted by first weight, as matchBuiltin expects
        Arrays.sort(order, (a, b) -> names[a.intValue()].m_weights[0] - names[b.intValue()].m_weights[0]);

        // Both arrays are filled through the same sorted index, so position i of the names and of
        // the functions always belongs to one function.
        m_builtInNames = new LocalizedName[names.length];
        m_builtInFuncs = new FormulaPosition[names.length];
        for (int i = 0; i < names.length; i++) {
            m_builtInNames[i] = names[order[i].intValue()];
            m_builtInFuncs[i] = (FormulaPosition)l.get(order[i].intValue());
        }

        for (int i = 0; i < s_addins.length; i++) {
            // Each add-in name gets its own entry, shaped like the shared one in slot 255 but
            // carrying the name.
            m_addins.put(s_addins[i], new FormulaPosition(255, s_addins[i], 0, 30, 'V', "r",
                    (short) -1, false));
        }
    }

    /**
     * The catalogue for the given UI locale, made once per context and locale.
     */
    static synchronized FuncLists getFuncLists(EngineContext group, int lcid)
    {
        // The method is synchronized because both levels of the cache are plain maps shared by all
        // callers.
        Map byLocale = (Map)s_cache.get(group);
        if (byLocale == null) {
            byLocale = new HashMap();
            s_cache.put(group, byLocale);
        }

        Integer key = Integer.valueOf(lcid);
        FuncLists fl = (FuncLists)byLocale.get(key);
        if (fl == null) {
            // The weights come from the context's table; the locale id serves only as the cache
            // key here.
            fl = new FuncLists(group.getWeightTable());
            byLocale.put(key, fl);
        }

        return fl;
    }

    FormulaPosition findAddin(String strName)
    {
        // Matching ignores case, and the six-character prefix is cut after upper-casing, so
        // "_xlfn.iferror" and "IFERROR" find the same entry; any other name gives null.
        String s = strName.toUpperCase();
        // names of newer functions are stored with the _xlfn. prefix
        if (s.startsWith("_XLFN.")) {
            s = s.substring(6);
        }

        return (FormulaPosition)m_addins.get(s);
    }

    /**
     * The name of a built-in function, or null for an unknown number.
     */
    static String getName(int nFunc)
    {
        if ((nFunc < 0) || (nFunc >= FormulaPosition.m_funcs.length)
                || (FormulaPosition.m_funcs[nFunc] == null)) {
            return null;
        }

        return FormulaPosition.m_funcs[nFunc].m_strName;
    }

    static FormulaPosition getFunc(int nFunc)
    {
        // Unlike getName, this returns the slot as it is, so a number in range that has no row
        // gives null from the empty slot.
        if ((nFunc < 0) || (nFunc >= FormulaPosition.m_funcs.length)) {
            return null;
        }

        return FormulaPosition.m_funcs[nFunc];
    }
}
