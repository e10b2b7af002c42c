/*
 * Evaluates the analysis add-in functions called by name. evaluate looks up the name in a
 * signature table that the static block builds once from s_table, and gives #VALUE! for a count of
 * arguments outside the range. Otherwise it builds an instance over the iterator's stack slots,
 * and run dispatches by name: complex functions first, then the date and coupon cases, then the
 * security, engineering, math and financial groups in turn, each returning false for a name that
 * is not its own. Errors are noted through the iterator's noteError, and evaluate copies any
 * m_eError into the result after run.
 */
package app.biff;

import app.collation.CellValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The add-in functions that BIFF8 calls by name (FuncLists.s_addins) beyond the few that
 * ArgumentIterator.functionAddin evaluates itself: the date, security, complex number, Bessel,
 * engineering, math and financial functions of the analysis add-ins. Each reads its arguments
 * through the iterator as the built-in functions do, and writes its result into the slot of the
 * function's name; an error of an argument comes first, then the function's own.
 */
final class AddinFunctions
{
    /**
     * The iterator whose stack holds the arguments, and whose conversions and error state every
     * reader below uses.
     */
    private final ArgumentIterator m_it;
    // the slot of the first argument, after the function's name
    private final int m_iFirst;
    /**
     * The count of arguments as called, which may be below the signature's most; has treats a slot
     * past it as missing.
     */
    private final int m_nArgs;
    /**
     * Written by setNumber and setText; evaluate overwrites it with the error when one was noted.
     */
    private final FormulaResult m_result;

    /**
     * The arguments an add-in function takes: least and most, and their classes, the last
     * repeating: V a single value, which runs element by element over an array, R a reference
     * or array read whole.
     */
    private static final class Signature
    {
        final int m_nMin;
        final int m_nMax;
        /**
         * One letter per argument; an argument past the end of the string takes the last letter.
         */
        final String m_classes;

        Signature(int nMin, int nMax, String classes)
        {
            m_nMin = nMin;
            m_nMax = nMax;
            m_classes = classes;
        }
    }

    /**
     * Each entry is "name,least,most,classes", split in the static block; for example
     * "XIRR,2,3,RRV" takes 2 or 3 arguments, reads values and dates whole and the guess as a
     * single value.
     */
    private static final String[] s_table = {
        "ACCRINT,6,8,V", "ACCRINTM,3,5,V", "AMORDEGRC,6,7,V", "AMORLINC,6,7,V",
        "AVERAGEIF,2,3,R", "AVERAGEIFS,3,255,R", "BESSELI,2,2,V", "BESSELJ,2,2,V",
        "BESSELK,2,2,V", "BESSELY,2,2,V", "BIN2DEC,1,1,V", "BIN2HEX,1,2,V", "BIN2OCT,1,2,V",
        "COMPLEX,2,3,V", "CONVERT,3,3,V", "COUNTIFS,2,254,R", "COUPDAYBS,3,4,V",
        "COUPDAYS,3,4,V", "COUPDAYSNC,3,4,V", "COUPNCD,3,4,V", "COUPNUM,3,4,V", "COUPPCD,3,4,V",
        "CUMIPMT,6,6,V", "CUMPRINC,6,6,V", "DEC2BIN,1,2,V", "DEC2HEX,1,2,V", "DEC2OCT,1,2,V",
        "DELTA,1,2,V", "DISC,4,5,V", "DOLLARDE,2,2,V", "DOLLARFR,2,2,V", "DURATION,5,6,V",
        "EDATE,2,2,V", "EFFECT,2,2,V", "EOMONTH,2,2,V", "ERF,1,2,V", "ERFC,1,1,V",
        "FACTDOUBLE,1,1,V", "FVSCHEDULE,2,2,VR", "GCD,1,255,R", "GESTEP,1,2,V", "HEX2BIN,1,2,V",
        "HEX2DEC,1,1,V", "HEX2OCT,1,2,V", "IFERROR,2,2,V", "IMABS,1,1,V", "IMAGINARY,1,1,V",
        "IMARGUMENT,1,1,V", "IMCONJUGATE,1,1,V", "IMCOS,1,1,V", "IMDIV,2,2,V", "IMEXP,1,1,V",
        "IMLN,1,1,V", "IMLOG10,1,1,V", "IMLOG2,1,1,V", "IMPOWER,2,2,V", "IMPRODUCT,1,255,R",
        "IMREAL,1,1,V", "IMSIN,1,1,V", "IMSQRT,1,1,V", "IMSUB,2,2,V", "IMSUM,1,255,R",
        "INTRATE,4,5,V", "ISEVEN,1,1,V", "ISODD,1,1,V", "LCM,1,255,R", "MDURATION,5,6,V",
        "MROUND,2,2,V", "MULTINOMIAL,1,255,R", "NETWORKDAYS,2,3,VVR", "NOMINAL,2,2,V",
        "OCT2BIN,1,2,V", "OCT2DEC,1,1,V", "OCT2HEX,1,2,V", "ODDFPRICE,8,9,V", "ODDFYIELD,8,9,V",
        "ODDLPRICE,7,8,V", "ODDLYIELD,7,8,V", "PRICE,6,7,V", "PRICEDISC,4,5,V", "PRICEMAT,5,6,V",
        "QUOTIENT,2,2,V", "RANDBETWEEN,2,2,V", "RECEIVED,4,5,V", "SERIESSUM,4,4,VVVR",
        "SQRTPI,1,1,V", "SUMIFS,3,255,R", "TBILLEQ,3,3,V", "TBILLPRICE,3,3,V",
        "TBILLYIELD,3,3,V", "WEEKNUM,1,2,V", "WORKDAY,2,3,VVR", "XIRR,2,3,RRV", "XNPV,3,3,VR",
        "YEARFRAC,2,3,V", "YIELD,6,7,V", "YIELDDISC,4,5,V", "YIELDMAT,5,6,V",
    };

    /**
     * A raw map from name to Signature; it is filled only in the static block and only read
     * afterwards.
     */
    private static final HashMap s_signatures = new HashMap();

    static {
        for (int i = 0; i < s_table.length; i++) {
            // Every entry must have these four comma-separated fields, or Integer.parseInt or a[3]
            // throws during class initialization.
            String[] a = s_table[i].split(",");
            s_signatures.put(a[0], new Signature(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                    a[3]));
        }
    }

    private AddinFunctions(ArgumentIterator it, int iFirst, int nArgs, FormulaResult result)
    {
        m_it = it;
        m_iFirst = iFirst;
        m_nArgs = nArgs;
        m_result = result;
    }

    /**
     * Whether the argument i (from 0) of an add-in function is a single value, which runs
     * element by element over an array.
     */
    static boolean isValueArgument(String strName, int i)
    {
        Signature s = (Signature)s_signatures.get(strName);
        if (s == null) {
            return false;
        }
        // The index is capped at the last letter: for NETWORKDAYS ("VVR"), arguments 0 and 1 are V
        // and argument 2 or later is R.
        return s.m_classes.charAt(Math.min(i, s.m_classes.length() - 1)) == 'V';
    }

    /**
     * Evaluates the add-in function of the name over the arguments from the slot iFirst into
     * result; #VALUE! for a count of arguments the function does not take. False for a name
     * that is no add-in function.
     */
    static boolean evaluate(ArgumentIterator it, String strName, int iFirst, int nArgs,
                            FormulaResult result)
    {
        Signature s = (Signature)s_signatures.get(strName);
        if (s == null) {
            return false;
        }
        // The count is checked before any argument is read, so a wrong count gives #VALUE! without
        // evaluating anything.
        if ((nArgs < s.m_nMin) || (nArgs > s.m_nMax)) {
            result.setError(ArgumentIterator.eValue);
            return true;
        }
        new AddinFunctions(it, iFirst, nArgs, result).run(strName);
        // Any error noted during run replaces whatever run may already have written into the
        // result.
        if (it.m_eError != 0) {
            result.setError(it.m_eError);
        }
        return true;
    }

    //
    // arguments and results
    //

    private FormulaResult arg(int i)
    {
        // Argument i sits on the iterator's stack at m_iFirst + i, past the function's name.
        return m_it.m_stack[m_iFirst + i];
    }

    private boolean has(int i)
    {
        // A slot past the count given, or one marked missing, counts as absent, so optional,
        // integer and logical fall back to their defaults.
        return (i < m_nArgs) && !arg(i).isMissing();
    }

    private double number(int i)
    {
        return m_it.number(arg(i));
    }

    private double optional(int i, double dDefault)
    {
        return has(i) ? number(i) : dDefault;
    }

    private static double trunc(double d)
    {
        // Cuts toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (d < 0) ? Math.ceil(d) : Math.floor(d);
    }

    /**
     * An argument cut to a whole number, dDefault when it is missing; held within the range of
     * int, which is far past what any function takes.
     */
    private int integer(int i, int nDefault)
    {
        double d = has(i) ? trunc(number(i)) : nDefault;
        // The clamp keeps the cast in range: 1e12 becomes Integer.MAX_VALUE. A NaN passes through
        // min and max and casts to 0.
        return (int)Math.max(Math.min(d, Integer.MAX_VALUE), Integer.MIN_VALUE);
    }

    private boolean logical(int i, boolean bDefault)
    {
        return has(i) ? m_it.toLogical(m_it.value(arg(i))) : bDefault;
    }

    private String text(int i)
    {
        return m_it.text(arg(i));
    }

    /**
     * A value as a serial date cut to the day: a number, or text that reads as a number or a
     * date. Other text and logical values are #VALUE!.
     */
    private double toDate(CellValue v)
    {
        if (v.isText()) {
            CellValue n = new CellValue();
            // Text that reads as a number (using the iterator's m_group) is taken as a serial, for
            // example "45000.7" gives 45000; otherwise dateValue reads the text, and a negative
            // result gives #VALUE!.
            if (n.stringToNumber(m_it.m_fc.m_group, v.m_text, null)) {
                return Math.floor(n.m_nNumber);
            }
            double d = m_it.dateValue(m_it.toText(v));
            if (d < 0) {
                // Returns 0 after noting the error, so the caller can go on reading its other
                // arguments; its ok() check then discards the result.
                fail(ArgumentIterator.eValue);
                return 0;
            }
            return Math.floor(d);
        }
        if (v.isLogical()) {
            fail(ArgumentIterator.eValue);
            return 0;
        }
        // Floors rather than truncates, so -0.5 gives -1, which isDate rejects.
        return Math.floor(m_it.toNumber(v));
    }

    private double date(int i)
    {
        return toDate(m_it.value(arg(i)));
    }

    /**
     * The values of an argument in order, every cell of a reference and element of an array,
     * empty ones left out unless bEmpty.
     */
    private ArrayList values(int i, boolean bEmpty)
    {
        // A missing argument gives an empty list, so an optional holidays argument that is left
        // out gives no holidays.
        ArrayList l = new ArrayList();
        if (!has(i)) {
            return l;
        }
        ArrayList all = m_it.flatValues(arg(i));
        for (int j = 0; j < all.size(); j++) {
            CellValue v = (CellValue)all.get(j);
            if (bEmpty || !v.isEmpty()) {
                l.add(v);
            }
        }
        return l;
    }

    /**
     * The numbers of an argument in order: an empty value gives 0 when bEmpty, else is left
     * out; text must read as a number (or as a date with bDates), logical values are #VALUE!.
     */
    private double[] numbers(int i, boolean bEmpty, boolean bDates)
    {
        ArrayList l = values(i, bEmpty);
        double[] d = new double[l.size()];
        for (int j = 0; j < d.length; j++) {
            CellValue v = (CellValue)l.get(j);
            // A logical value notes #VALUE! but leaves 0 in its place and goes on, so the array
            // keeps its length; the caller stops through ok().
            if (v.isLogical()) {
                fail(ArgumentIterator.eValue);
            } else if (bDates) {
                d[j] = toDate(v);
            } else {
                d[j] = m_it.toNumber(v);
            }
        }
        return d;
    }

    private boolean ok()
    {
        // True only while no error has been noted, including errors from every argument read so
        // far.
        return m_it.m_eError == 0;
    }

    private void fail(short eError)
    {
        m_it.noteError(eError);
    }

    private void setNumber(double d)
    {
        // A NaN or infinite result, such as from an overflowing power, gives #NUM! instead of a
        // value.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            fail(ArgumentIterator.eNum);
        } else {
            m_result.setValue(d);
        }
    }

    private void setText(String s)
    {
        m_result.m_eKind = FormulaResult.eValue;
        m_result.setText(s);
    }

    /**
     * Checks the values a function takes: false, with #NUM!, when one is not so.
     */
    private boolean check(boolean b)
    {
        // Returns b so that it can sit inside a condition after ok().
        if (!b) {
            fail(ArgumentIterator.eNum);
        }
        return b;
    }

    private static boolean isDate(double d)
    {
        // Serials from 0 up to, but not including, DayCount.MAX_DATE.
        return (d >= 0) && (d < DayCount.MAX_DATE);
    }

    private static boolean isBasis(int nBasis)
    {
        return (nBasis >= 0) && (nBasis <= 4);
    }

    private static boolean isFrequency(int nFrequency)
    {
        return (nFrequency == 1) || (nFrequency == 2) || (nFrequency == 4);
    }

    private void run(String strName)
    {
        // Every name starting with IM, and COMPLEX, goes to runComplex before the switch; INTRATE
        // and ISEVEN do not match the two-letter prefix.
        if (strName.startsWith("IM") || strName.equals("COMPLEX")) {
            runComplex(strName);
            return;
        }

        // Each case reads all of its arguments before checking ok(), so an error in any argument
        // is noted before the range checks run.
        switch (strName) {
            // date
            case "EDATE":
            case "EOMONTH": {
                double d = date(0);
                double n = trunc(number(1));
                if (ok() && check(isDate(d))) {
                    // The months are held to ±200000 so that the int cast cannot overflow; a
                    // result before serial 0 then gives #NUM!.
                    n = Math.max(Math.min(n, 200000), -200000);
                    double r = DayCount.addMonths(d, (int)n, strName.equals("EOMONTH"));
                    if (check(r >= 0)) {
                        setNumber(r);
                    }
                }
                break;
            }
            case "YEARFRAC": {
                double d1 = date(0);
                double d2 = date(1);
                int nBasis = integer(2, 0);
                if (ok() && check(isDate(d1) && isDate(d2) && isBasis(nBasis))) {
                    setNumber(DayCount.yearFrac(d1, d2, nBasis));
                }
                break;
            }
            case "WEEKNUM": {
                double d = date(0);
                // The type defaults to 1; a negative week number from DayCount gives #NUM!.
                int nType = integer(1, 1);
                if (ok() && check(isDate(d))) {
                    int n = DayCount.weekNumber(d, nType);
                    if (check(n >= 0)) {
                        setNumber(n);
                    }
                }
                break;
            }
            case "NETWORKDAYS": {
                double d1 = date(0);
                double d2 = date(1);
                // Holidays are read as dates with empty cells left out; when the third argument is
                // missing there are none.
                double[] holidays = numbers(2, false, true);
                if (ok() && check(isDate(d1) && isDate(d2))) {
                    setNumber(DayCount.networkDays(d1, d2, holidays));
                }
                break;
            }
            case "WORKDAY": {
                double d = date(0);
                double n = trunc(number(1));
                double[] holidays = numbers(2, false, true);
                // The offset in days must be smaller in size than MAX_DATE, which keeps the long
                // cast exact, and the resulting day is checked again.
                if (ok() && check(isDate(d) && (Math.abs(n) < DayCount.MAX_DATE))) {
                    double r = DayCount.workDay(d, (long)n, holidays);
                    if (check(r >= 0)) {
                        setNumber(r);
                    }
                }
                break;
            }

            // coupons
            case "COUPDAYBS":
            case "COUPDAYS":
            case "COUPDAYSNC":
            case "COUPNCD":
            case "COUPNUM":
            case "COUPPCD": {
                double settlement = date(0);
                double maturity = date(1);
                int nFrequency = integer(2, 0);
                int nBasis = integer(3, 0);
                // All six functions share these checks: settlement before maturity, a frequency of
                // 1, 2 or 4, and a basis of 0 to 4.
                if (!ok() || !check(isDate(settlement) && isDate(maturity)
                        && (settlement < maturity) && isFrequency(nFrequency) && isBasis(nBasis))) {
                    break;
                }
                // c holds the previous coupon date, the next coupon date and the number of
                // coupons, as the cases below read them; a negative c[0] gives #NUM!.
                double[] c = DayCount.coupons(settlement, maturity, nFrequency);
                if (!check(c[0] >= 0)) {
                    break;
                }
                switch (strName) {
                    case "COUPDAYBS":
                        setNumber(DayCount.days(c[0], settlement, nBasis));
                        break;
                    case "COUPDAYS":
                        setNumber(DayCount.periodDays(c[0], c[1], nFrequency, nBasis));
                        break;
                    case "COUPDAYSNC":
                        setNumber(DayCount.daysToNext(c[0], settlement, c[1], nFrequency, nBasis));
                        break;
                    case "COUPNCD":
                        setNumber(c[1]);
                        break;
                    case "COUPPCD":
                        setNumber(c[0]);
                        break;
                    default:
                        setNumber(c[2]);
                        break;
                }
                break;
            }

            default:
                // Each group returns false for a name that is not its own, and runFinancial takes
                // what remains; a table name that no group handles leaves the result unwritten.
                if (!runSecurity(strName) && !runEngineering(strName) && !runMath(strName)) {
                    runFinancial(strName);
                }
                break;
        }
    }

    /**
     * The bond and security functions; false for another name.
     */
    private boolean runSecurity(String strName)
    {
        switch (strName) {
            case "PRICE":
            case "YIELD": {
                double settlement = date(0);
                double maturity = date(1);
                double rate = number(2);
                double x = number(3);
                double redemption = number(4);
                int nFrequency = integer(5, 0);
                int nBasis = integer(6, 0);
                // x is the yield for PRICE, which may be 0, and the price for YIELD, which must be
                // positive.
                if (ok() && check(isDate(settlement) && isDate(maturity) && (settlement < maturity)
                        && (rate >= 0) && (strName.equals("PRICE") ? (x >= 0) : (x > 0))
                        && (redemption > 0) && isFrequency(nFrequency) && isBasis(nBasis))) {
                    setNumber(strName.equals("PRICE")
                            ? Securities.price(settlement, maturity, rate, x, redemption,
                            nFrequency, nBasis)
                            : Securities.yield(settlement, maturity, rate, x, redemption,
                            nFrequency, nBasis));
                }
                return true;
            }
            case "DURATION":
            case "MDURATION": {
                double settlement = date(0);
                double maturity = date(1);
                double coupon = number(2);
                double yld = number(3);
                int nFrequency = integer(4, 0);
                int nBasis = integer(5, 0);
                if (ok() && check(isDate(settlement) && isDate(maturity) && (settlement < maturity)
                        && (coupon >= 0) && (yld >= 0) && isFrequency(nFrequency)
                        && isBasis(nBasis))) {
                    double d = Securities.duration(settlement, maturity, coupon, yld, nFrequency,
                            nBasis);
                    // MDURATION divides by 1 + yld / frequency: a duration of 4 with a yield of
                    // 0.06 paid twice a year gives 4 / 1.03, about 3.883.
                    setNumber(strName.equals("DURATION") ? d : d / (1 + yld / nFrequency));
                }
                return true;
            }
            case "ACCRINT": {
                double issue = date(0);
                double firstInterest = date(1);
                double settlement = date(2);
                double rate = number(3);
                // par defaults to 1000, and the calculation method to true.
                double par = optional(4, 1000);
                int nFrequency = integer(5, 0);
                int nBasis = integer(6, 0);
                boolean bFromIssue = logical(7, true);
                if (ok() && check(isDate(issue) && isDate(firstInterest) && isDate(settlement)
                        && (issue < settlement) && (rate > 0) && (par > 0)
                        && isFrequency(nFrequency) && isBasis(nBasis))) {
                    setNumber(Securities.accruedInterest(issue, firstInterest, settlement, rate,
                            par, nFrequency, nBasis, bFromIssue));
                }
                return true;
            }
            case "ACCRINTM": {
                double issue = date(0);
                double settlement = date(1);
                double rate = number(2);
                double par = optional(3, 1000);
                int nBasis = integer(4, 0);
                if (ok() && check(isDate(issue) && isDate(settlement) && (issue < settlement)
                        && (rate > 0) && (par > 0) && isBasis(nBasis))) {
                    // For example, a par of 1000 at a rate of 0.1 over half a year gives 50.
                    setNumber(par * rate * DayCount.yearFrac(issue, settlement, nBasis));
                }
                return true;
            }
            case "AMORDEGRC":
            case "AMORLINC": {
                double cost = number(0);
                double purchased = date(1);
                double firstPeriod = date(2);
                double salvage = number(3);
                double period = trunc(number(4));
                double rate = number(5);
                int nBasis = integer(6, 0);
                // Basis 2 is not taken here, and a period below 1e6 keeps the int cast exact.
                if (ok() && check(isDate(purchased) && isDate(firstPeriod)
                        && (purchased <= firstPeriod) && (cost >= 0) && (salvage >= 0)
                        && (salvage <= cost) && (period >= 0) && (period < 1e6) && (rate > 0)
                        && isBasis(nBasis) && (nBasis != 2))) {
                    setNumber(strName.equals("AMORLINC")
                            ? Securities.linearDepreciation(cost, purchased, firstPeriod, salvage,
                            (int)period, rate, nBasis)
                            : Securities.decliningDepreciation(cost, purchased, firstPeriod,
                            salvage, (int)period, rate, nBasis));
                }
                return true;
            }
            case "DISC":
            case "INTRATE":
            case "RECEIVED":
            case "PRICEDISC":
            case "YIELDDISC": {
                double settlement = date(0);
                double maturity = date(1);
                double a = number(2);
                double b = number(3);
                int nBasis = integer(4, 0);
                if (!ok() || !check(isDate(settlement) && isDate(maturity)
                        && (settlement < maturity) && (a > 0) && (b > 0) && isBasis(nBasis))) {
                    return true;
                }
                // t is the year fraction between the two dates; the meaning of a and b differs per
                // function, as the notes below say. For DISC, a price of 97.5, a redemption of 100
                // and t = 0.5 give 2.5 / 100 / 0.5 = 0.05.
                double t = DayCount.yearFrac(settlement, maturity, nBasis);
                switch (strName) {
                    case "DISC":
                        // price, redemption
                        setNumber((b - a) / b / t);
                        break;
                    case "INTRATE":
                        // investment, redemption
                        setNumber((b - a) / a / t);
                        break;
                    case "RECEIVED":
                        // investment, discount
                        if (check(1 - b * t > 0)) {
                            setNumber(a / (1 - b * t));
                        }
                        break;
                    case "PRICEDISC":
                        // discount, redemption
                        setNumber(b - a * b * t);
                        break;
                    default:
                        // price, redemption
                        setNumber((b - a) / a / t);
                        break;
                }
                return true;
            }
            case "PRICEMAT":
            case "YIELDMAT": {
                double settlement = date(0);
                double maturity = date(1);
                double issue = date(2);
                double rate = number(3);
                double x = number(4);
                int nBasis = integer(5, 0);
                boolean bPrice = strName.equals("PRICEMAT");
                if (ok() && check(isDate(settlement) && isDate(maturity) && isDate(issue)
                        && (settlement < maturity) && (rate >= 0) && (bPrice ? (x >= 0) : (x > 0))
                        && isBasis(nBasis))) {
                    setNumber(bPrice
                            ? Securities.priceAtMaturity(settlement, maturity, issue, rate, x, nBasis)
                            : Securities.yieldAtMaturity(settlement, maturity, issue, rate, x,
                            nBasis));
                }
                return true;
            }
            case "TBILLEQ":
            case "TBILLPRICE":
            case "TBILLYIELD": {
                double settlement = date(0);
                double maturity = date(1);
                double x = number(2);
                if (!ok() || !check(isDate(settlement) && isDate(maturity)
                        && (settlement < maturity)
                        && (maturity <= DayCount.addMonths(settlement, 12, false)) && (x > 0))) {
                    return true;
                }
                double nDays = maturity - settlement;
                if (strName.equals("TBILLEQ")) {
                    setNumber(Securities.billEquivalent(nDays, x));
                } else if (strName.equals("TBILLYIELD")) {
                    // A price of 98 over 90 days gives 2 / 98 * 360 / 90, about 0.0816.
                    setNumber((100 - x) / x * 360 / nDays);
                } else {
                    // A discount of 0.09 over 90 days gives 100 * (1 - 0.0225) = 97.75; a price
                    // that is not positive gives #NUM!.
                    double price = 100 * (1 - x * nDays / 360);
                    if (check(price > 0)) {
                        setNumber(price);
                    }
                }
                return true;
            }
            case "ODDFPRICE":
            case "ODDFYIELD": {
                double settlement = date(0);
                double maturity = date(1);
                double issue = date(2);
                double firstCoupon = date(3);
                double rate = number(4);
                double x = number(5);
                double redemption = number(6);
                int nFrequency = integer(7, 0);
                int nBasis = integer(8, 0);
                boolean bPrice = strName.equals("ODDFPRICE");
                // The dates must run issue, then settlement, then first coupon, then maturity,
                // each strictly before the next.
                if (ok() && check(isDate(settlement) && isDate(maturity) && isDate(issue)
                        && isDate(firstCoupon) && (issue < settlement) && (settlement < firstCoupon)
                        && (firstCoupon < maturity) && (rate >= 0) && (bPrice ? (x >= 0) : (x > 0))
                        && (redemption > 0) && isFrequency(nFrequency) && isBasis(nBasis))) {
                    setNumber(bPrice
                            ? Securities.oddFirstPrice(settlement, maturity, issue, firstCoupon,
                            rate, x, redemption, nFrequency, nBasis)
                            : Securities.oddFirstYield(settlement, maturity, issue, firstCoupon,
                            rate, x, redemption, nFrequency, nBasis));
                }
                return true;
            }
            case "ODDLPRICE":
            case "ODDLYIELD": {
                double settlement = date(0);
                double maturity = date(1);
                double lastInterest = date(2);
                double rate = number(3);
                double x = number(4);
                double redemption = number(5);
                int nFrequency = integer(6, 0);
                int nBasis = integer(7, 0);
                boolean bPrice = strName.equals("ODDLPRICE");
                if (ok() && check(isDate(settlement) && isDate(maturity) && isDate(lastInterest)
                        && (lastInterest < settlement) && (settlement < maturity) && (rate >= 0)
                        && (bPrice ? (x >= 0) : (x > 0)) && (redemption > 0)
                        && isFrequency(nFrequency) && isBasis(nBasis))) {
                    // One call serves both functions; its last flag is true for the yield.
                    setNumber(Securities.oddLast(settlement, maturity, lastInterest, rate, x,
                            redemption, nFrequency, nBasis, !bPrice));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * An argument as a complex number: a number is real, text must read as one; null, with
     * #NUM! for text that is none and #VALUE! for a logical value.
     */
    private ComplexNumber complex(CellValue v)
    {
        if (v.isError()) {
            // An error value passes its own code on, held in m_nNumber.
            fail((short)v.m_nNumber);
            return null;
        }
        if (v.isLogical()) {
            fail(ArgumentIterator.eValue);
            return null;
        }
        if (v.isNumber()) {
            return new ComplexNumber(v.m_nNumber, 0);
        }
        // Every kind other than those above is read as text; a null from parse gives #NUM!.
        ComplexNumber z = ComplexNumber.parse(m_it.toText(v));
        if (z == null) {
            fail(ArgumentIterator.eNum);
        }
        return z;
    }

    /**
     * The suffix of a result from its operands: j when they use j, else i; 0, with #VALUE!,
     * when they mix the two.
     */
    private char suffix(ComplexNumber[] operands)
    {
        // ch stays 0 until an operand with a suffix is seen; plain numbers have none and are
        // skipped. "1+2j" with 3 gives j, while "1+i" with "2j" gives #VALUE!.
        char ch = 0;
        for (int i = 0; i < operands.length; i++) {
            char c = operands[i].m_chSuffix;
            if (c == 0) {
                continue;
            }
            if ((ch != 0) && (ch != c)) {
                fail(ArgumentIterator.eValue);
                return 0;
            }
            ch = c;
        }
        return (ch == 0) ? 'i' : ch;
    }

    private void setComplex(ComplexNumber z, char chSuffix)
    {
        // A null or non-finite result gives #NUM!.
        if ((z == null) || !z.isFinite()) {
            fail(ArgumentIterator.eNum);
        } else {
            setText(z.toText(chSuffix));
        }
    }

    private void runComplex(String strName)
    {
        if (strName.equals("COMPLEX")) {
            double re = number(0);
            double im = number(1);
            // An empty or missing suffix means i; anything other than exactly "i" or "j" (so also
            // "I") gives #VALUE!.
            String strSuffix = has(2) ? text(2) : "";
            if (ok()) {
                if (strSuffix.length() == 0) {
                    strSuffix = "i";
                }
                if (!strSuffix.equals("i") && !strSuffix.equals("j")) {
                    fail(ArgumentIterator.eValue);
                } else {
                    setComplex(new ComplexNumber(re, im), strSuffix.charAt(0));
                }
            }
            return;
        }

        if (strName.equals("IMSUM") || strName.equals("IMPRODUCT")) {
            ArrayList l = new ArrayList();
            // Every argument is flattened with empty cells left out; the first value that is not a
            // complex number stops the function with its error.
            for (int i = 0; i < m_nArgs; i++) {
                ArrayList a = values(i, false);
                for (int j = 0; j < a.size(); j++) {
                    ComplexNumber z = complex((CellValue)a.get(j));
                    if (z == null) {
                        return;
                    }
                    l.add(z);
                }
            }
            ComplexNumber[] zs = (ComplexNumber[])l.toArray(new ComplexNumber[l.size()]);
            char ch = suffix(zs);
            if (!ok()) {
                return;
            }
            boolean bSum = strName.equals("IMSUM");
            // The sum starts at 0 and the product at 1, so arguments that hold only empty cells
            // give "0".
            ComplexNumber r = new ComplexNumber(bSum ? 0 : 1, 0);
            for (int i = 0; i < zs.length; i++) {
                r = bSum ? r.add(zs[i]) : r.multiply(zs[i]);
            }
            setComplex(r, ch);
            return;
        }

        // The remaining functions read argument 0 as a single value.
        ComplexNumber z = complex(m_it.value(arg(0)));
        if (z == null) {
            return;
        }
        if (strName.equals("IMSUB") || strName.equals("IMDIV")) {
            ComplexNumber w = complex(m_it.value(arg(1)));
            if (w == null) {
                return;
            }
            char ch = suffix(new ComplexNumber[] { z, w });
            if (ok()) {
                setComplex(strName.equals("IMSUB") ? z.subtract(w) : z.divide(w), ch);
            }
            return;
        }

        // The result keeps the operand's suffix, or i when it has none.
        char ch = (z.m_chSuffix == 0) ? 'i' : z.m_chSuffix;
        boolean bZero = (z.m_real == 0) && (z.m_imaginary == 0);
        switch (strName) {
            case "IMABS":
                setNumber(z.abs());
                break;
            case "IMAGINARY":
                setNumber(z.m_imaginary);
                break;
            case "IMREAL":
                setNumber(z.m_real);
                break;
            case "IMARGUMENT":
                // The argument of zero is undefined and gives #DIV/0!.
                if (bZero) {
                    fail(ArgumentIterator.eDiv0);
                } else {
                    setNumber(z.argument());
                }
                break;
            case "IMCONJUGATE":
                setComplex(z.conjugate(), ch);
                break;
            case "IMCOS":
                setComplex(z.cos(), ch);
                break;
            case "IMSIN":
                setComplex(z.sin(), ch);
                break;
            case "IMEXP":
                setComplex(z.exp(), ch);
                break;
            case "IMSQRT":
                setComplex(z.sqrt(), ch);
                break;
            case "IMLN":
            case "IMLOG10":
            case "IMLOG2": {
                // The log of zero gives #NUM!; base 10 and base 2 divide the natural log by ln 10
                // or ln 2.
                if (check(!bZero)) {
                    ComplexNumber w = z.log();
                    double d = strName.equals("IMLN") ? 1
                            : Math.log(strName.equals("IMLOG10") ? 10 : 2);
                    setComplex(new ComplexNumber(w.m_real / d, w.m_imaginary / d), ch);
                }
                break;
            }
            case "IMPOWER": {
                double n = number(1);
                // Zero raised to a positive power gives 0; zero raised to zero or a negative power
                // gives #NUM!.
                if (ok() && check(!bZero || (n > 0))) {
                    setComplex(bZero ? new ComplexNumber(0, 0) : z.power(n), ch);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The Bessel, base conversion and other engineering functions; false for another name.
     */
    private boolean runEngineering(String strName)
    {
        switch (strName) {
            case "BESSELI":
            case "BESSELJ":
            case "BESSELK":
            case "BESSELY": {
                double x = number(0);
                double n = trunc(number(1));
                boolean bPositive = strName.equals("BESSELK") || strName.equals("BESSELY");
                // The order must be 0 to 100000, and BESSELK and BESSELY need x > 0.
                if (ok() && check((n >= 0) && (n <= 100000) && (!bPositive || (x > 0)))) {
                    switch (strName) {
                        case "BESSELI":
                            setNumber(Bessel.besselI(x, (int)n));
                            break;
                        case "BESSELJ":
                            setNumber(Bessel.besselJ(x, (int)n));
                            break;
                        case "BESSELK":
                            setNumber(Bessel.besselK(x, (int)n));
                            break;
                        default:
                            setNumber(Bessel.besselY(x, (int)n));
                            break;
                    }
                }
                return true;
            }
            case "DELTA": {
                double a = number(0);
                double b = optional(1, 0);
                if (ok()) {
                    setNumber((a == b) ? 1 : 0);
                }
                return true;
            }
            case "GESTEP": {
                double a = number(0);
                double step = optional(1, 0);
                if (ok()) {
                    setNumber((a >= step) ? 1 : 0);
                }
                return true;
            }
            case "ERF": {
                double lower = number(0);
                // NaN marks a missing upper limit, which gives erf(lower) alone; otherwise the
                // difference erf(upper) - erf(lower).
                double upper = optional(1, Double.NaN);
                if (ok()) {
                    setNumber(Double.isNaN(upper) ? Engineering.erf(lower)
                            : Engineering.erf(upper) - Engineering.erf(lower));
                }
                return true;
            }
            case "ERFC": {
                double x = number(0);
                if (ok()) {
                    setNumber(Engineering.erfc(x));
                }
                return true;
            }
            case "CONVERT": {
                double x = number(0);
                String strFrom = text(1);
                String strTo = text(2);
                if (ok()) {
                    double d = Engineering.convert(x, strFrom, strTo);
                    if (Double.isNaN(d)) {
                        // A NaN from Engineering.convert gives #N/A rather than #NUM!.
                        fail(ArgumentIterator.eNA);
                    } else {
                        setNumber(d);
                    }
                }
                return true;
            }
            default:
                break;
        }

        // base conversions: BIN2DEC ... OCT2HEX
        int iTo = strName.indexOf('2');
        // Only names shaped as three letters, 2, three letters pass, such as HEX2BIN, which gives
        // 16 to 2.
        if ((iTo != 3) || (strName.length() != 7)) {
            return false;
        }
        int nFrom = radix(strName.substring(0, 3));
        int nTo = radix(strName.substring(4));
        // An unknown radix, or the same one on both sides, leaves the name to the next group.
        if ((nFrom == 0) || (nTo == 0) || (nFrom == nTo)) {
            return false;
        }

        double d;
        // Decimal input is a number cut to a whole; any other base is read as trimmed text, and a
        // logical value notes #VALUE! and then goes on.
        if (nFrom == 10) {
            d = trunc(number(0));
        } else {
            CellValue v = m_it.value(arg(0));
            if (v.isLogical()) {
                fail(ArgumentIterator.eValue);
            }
            d = Engineering.fromBase(m_it.toText(v).trim(), nFrom);
        }
        int nPlaces = -1;
        if (has(1)) {
            double p = trunc(number(1));
            // -1 means no places were given; a negative count becomes -2, which gives #NUM! below,
            // and counts above 99 are capped at 99.
            nPlaces = (p < 0) ? -2 : (int)Math.min(p, 99);
        }
        if (!ok() || !check(!Double.isNaN(d) && (nPlaces != -2))) {
            return true;
        }
        if (nTo == 10) {
            setNumber(d);
        } else {
            // A null from toBase gives #NUM!.
            String s = Engineering.toBase(d, nTo, nPlaces);
            if (check(s != null)) {
                setText(s);
            }
        }
        return true;
    }

    private static int radix(String s)
    {
        return s.equals("BIN") ? 2 : s.equals("OCT") ? 8 : s.equals("DEC") ? 10
                : s.equals("HEX") ? 16 : 0;
    }

    /**
     * The math functions; false for another name.
     */
    private boolean runMath(String strName)
    {
        switch (strName) {
            case "FACTDOUBLE": {
                double n = trunc(number(0));
                if (ok() && check(n >= 0)) {
                    double f = 1;
                    // Multiplies n, n - 2 and so on while they are above 1, and stops once the
                    // product is infinite: 7 gives 7 * 5 * 3 = 105. An infinite product then gives
                    // #NUM! through setNumber.
                    for (double k = n; (k > 1) && !Double.isInfinite(f); k -= 2) {
                        f *= k;
                    }
                    setNumber(f);
                }
                return true;
            }
            case "GCD":
            case "LCM":
            case "MULTINOMIAL": {
                // The numbers of all arguments together, collected by the iterator.
                double[] d = m_it.collect(m_iFirst, m_nArgs, ArgumentIterator.AGG_NUMBERS);
                if (!ok()) {
                    return true;
                }
                for (int i = 0; i < d.length; i++) {
                    d[i] = trunc(d[i]);
                    // Each value is cut to a whole number and must be from 0 up to below 2^53,
                    // where doubles still hold every integer exactly.
                    if (!check((d[i] >= 0) && (d[i] < 9007199254740992.0))) {
                        return true;
                    }
                }
                if (strName.equals("MULTINOMIAL")) {
                    // the product of the binomial coefficients C(sum + d, d) of each value d
                    // over the sum of those before it
                    double r = 1;
                    // For 2 and 3: the first value adds nothing and sum becomes 2; for the second,
                    // m = 2, and r becomes 4 and then 4 * 5 / 2 = 10, which is C(5, 2). rint
                    // removes the rounding error left by the divisions.
                    double sum = 0;
                    for (int i = 0; i < d.length; i++) {
                        double m = Math.min(sum, d[i]);
                        for (double k = 1; (k <= m) && !Double.isInfinite(r); k++) {
                            r *= (sum + d[i] - m + k) / k;
                        }
                        sum += d[i];
                    }
                    setNumber(Math.rint(r));
                } else if (strName.equals("GCD")) {
                    // Starts at 0 because gcd(0, x) is x, so an empty list gives 0; 12 and 18 give
                    // 6.
                    double g = 0;
                    for (int i = 0; i < d.length; i++) {
                        g = gcd(g, d[i]);
                    }
                    setNumber(g);
                } else {
                    double l = 1;
                    for (int i = 0; (i < d.length) && (l != 0); i++) {
                        // A 0 makes the result 0 and ends the loop; dividing before multiplying
                        // keeps the values smaller. 4 and 6 give 4, then 4 / 2 * 6 = 12.
                        l = (d[i] == 0) ? 0 : l / gcd(l, d[i]) * d[i];
                    }
                    setNumber(l);
                }
                return true;
            }
            case "MROUND": {
                double n = number(0);
                double m = number(1);
                if (!ok()) {
                    return true;
                }
                // A multiple of 0 gives 0; otherwise n and m must have the same sign, or n must be
                // 0, else #NUM!.
                if (m == 0) {
                    setNumber(0);
                } else if (check((n == 0) || ((n > 0) == (m > 0)))) {
                    // the quotient to 14 digits, so that 1.3 / 0.2 rounds as 6.5
                    BigDecimal q = new BigDecimal(n / m).round(new MathContext(14))
                            .setScale(0, RoundingMode.HALF_UP);
                    // The product is rounded to 15 significant digits: 10 with 3 gives a quotient
                    // of 3, then 9.
                    setNumber(new BigDecimal(q.doubleValue() * m).round(new MathContext(15))
                            .doubleValue());
                }
                return true;
            }
            case "RANDBETWEEN": {
                // The bounds are moved inward to whole numbers: 1.5 and 4.2 give a value from 2 to
                // 4; if they cross, the result is #NUM!.
                double bottom = Math.ceil(number(0));
                double top = Math.floor(number(1));
                if (ok() && check(bottom <= top)) {
                    setNumber(bottom + Math.floor(Math.random() * (top - bottom + 1)));
                }
                return true;
            }
            case "SERIESSUM": {
                double x = number(0);
                double n = number(1);
                double m = number(2);
                // Empty cells count as 0 coefficients, so they still use up their power.
                double[] a = numbers(3, true, false);
                if (ok()) {
                    double sum = 0;
                    for (int i = 0; i < a.length; i++) {
                        // For x = 2, n = 1, m = 1 and coefficients 1 and 1, the sum is 2 + 4 = 6.
                        sum += a[i] * Math.pow(x, n + i * m);
                    }
                    setNumber(sum);
                }
                return true;
            }
            case "SQRTPI": {
                double d = number(0);
                if (ok() && check(d >= 0)) {
                    setNumber(Math.sqrt(d * Math.PI));
                }
                return true;
            }
            default:
                return false;
        }
    }

    // the greatest common divisor of two whole numbers
    private static double gcd(double a, double b)
    {
        // Euclid's algorithm on whole doubles with %; gcd(a, 0) is a.
        while (b != 0) {
            double t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /**
     * The financial functions.
     */
    private void runFinancial(String strName)
    {
        switch (strName) {
            case "FVSCHEDULE": {
                double principal = number(0);
                // Empty cells count as a rate of 0 and leave the value unchanged.
                double[] rates = numbers(1, true, false);
                if (ok()) {
                    double d = principal;
                    for (int i = 0; i < rates.length; i++) {
                        d *= 1 + rates[i];
                    }
                    setNumber(d);
                }
                break;
            }
            case "XNPV":
            case "XIRR": {
                boolean bNpv = strName.equals("XNPV");
                // XIRR's guess is argument 2 and defaults to 0.1.
                double rate = bNpv ? number(0) : optional(2, 0.1);
                double[] values = numbers(bNpv ? 1 : 0, false, false);
                double[] dates = numbers(bNpv ? 2 : 1, false, true);
                // The values and dates must be equal in number and not empty.
                if (!ok() || !check((values.length == dates.length) && (values.length > 0))) {
                    break;
                }
                boolean bPositive = false;
                boolean bNegative = false;
                for (int i = 0; i < dates.length; i++) {
                    // Every date must be valid and not before the first date, which is the day
                    // from which discounting starts.
                    if (!check(isDate(dates[i]) && (dates[i] >= dates[0]))) {
                        return;
                    }
                    bPositive |= values[i] > 0;
                    bNegative |= values[i] < 0;
                }
                if (bNpv) {
                    // The rate must be above -1, because 1 + rate is raised to fractional powers.
                    if (check(rate > -1)) {
                        setNumber(xnpv(rate, values, dates));
                    }
                } else if (check(bPositive && bNegative)) {
                    // Securities.solve is given xnpv as a function of the rate, together with the
                    // guess; XIRR also needs at least one positive and one negative value, and a
                    // result not above -1 gives #NUM!.
                    double r = Securities.solve(x -> xnpv(x, values, dates), rate);
                    if (check(r > -1)) {
                        setNumber(r);
                    }
                }
                break;
            }
            case "DOLLARDE":
            case "DOLLARFR": {
                double d = number(0);
                double fraction = trunc(number(1));
                if (!ok() || !check(fraction >= 0)) {
                    break;
                }
                // A fraction of 0 gives #DIV/0!.
                if (fraction == 0) {
                    fail(ArgumentIterator.eDiv0);
                    break;
                }
                // the fraction's digits: 16 is written in 2, 8 in 1
                double scale = 1;
                // scale becomes the smallest power of 10 that is not below the fraction: 16 gives
                // 100, 8 and 10 give 10.
                while (scale < fraction) {
                    scale *= 10;
                }
                // BigDecimal.valueOf goes through the double's shortest decimal string, so the
                // fractional part of 1.02 comes out as 0.02; the sign is put back at the end.
                BigDecimal bd = BigDecimal.valueOf(Math.abs(d));
                BigDecimal whole = new BigDecimal(bd.toBigInteger());
                double part = bd.subtract(whole).doubleValue();
                // DOLLARDE of 1.02 in sixteenths gives 1 + 0.02 * 100 / 16 = 1.125; DOLLARFR of
                // 1.125 gives 1 + 0.125 * 16 / 100 = 1.02.
                double r = whole.doubleValue() + (strName.equals("DOLLARDE")
                        ? part * scale / fraction : part * fraction / scale);
                setNumber((d < 0) ? -r : r);
                break;
            }
            case "EFFECT":
            case "NOMINAL": {
                double rate = number(0);
                double n = trunc(number(1));
                if (ok() && check((rate > 0) && (n >= 1))) {
                    // EFFECT of 0.05 compounded 4 times gives 1.0125^4 - 1, about 0.05095; NOMINAL
                    // inverts it.
                    setNumber(strName.equals("EFFECT") ? Math.pow(1 + rate / n, n) - 1
                            : n * (Math.pow(1 + rate, 1 / n) - 1));
                }
                break;
            }
            case "CUMIPMT":
            case "CUMPRINC": {
                double rate = number(0);
                double nper = number(1);
                double pv = number(2);
                double start = trunc(number(3));
                double end = trunc(number(4));
                double type = trunc(number(5));
                if (!ok() || !check((rate > 0) && (nper > 0) && (pv > 0) && (start >= 1)
                        && (start <= end) && (end <= nper) && ((type == 0) || (type == 1)))) {
                    break;
                }
                // One level payment for a loan of pv paid off to 0 over nper periods, at the start
                // of each period when type is 1.
                double payment = ArgumentIterator.pmt(rate, nper, pv, 0, type);
                double sum = 0;
                for (double per = start; per <= end; per++) {
                    double interest;
                    // Paid at the start, the first period carries no interest and a later period
                    // carries interest on the balance after per - 2 periods, less one payment;
                    // paid at the end, interest is charged on the balance after per - 1 periods.
                    if (type == 1) {
                        interest = (per == 1) ? 0
                                : (ArgumentIterator.fv(rate, per - 2, payment, pv, 1) - payment) * rate;
                    } else {
                        interest = ArgumentIterator.fv(rate, per - 1, payment, pv, 0) * rate;
                    }
                    // The principal part of each payment is the payment less its interest.
                    sum += strName.equals("CUMIPMT") ? interest : payment - interest;
                }
                setNumber(sum);
                break;
            }
            default:
                break;
        }
    }

    /**
     * XNPV: the values discounted at the rate over the days from the first date on a 365-day
     * year.
     */
    private static double xnpv(double rate, double[] values, double[] dates)
    {
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            // Each value is discounted by the whole years from the first date: 100 paid 365 days
            // later at a rate of 0.1 counts as 100 / 1.1, about 90.91.
            sum += values[i] / Math.pow(1 + rate, (dates[i] - dates[0]) / 365);
        }
        return sum;
    }
}
