/*
 * Builds the catalogue of built-in functions once, when the class loads. The static block parses
 * each row of s_table into an entry stored in m_funcs at its function number, then adds the shared
 * entry for number 255. Each entry keeps its argument classes as one letter per argument. argClass
 * picks the letter for a 1-based argument, repeating the last letter, and getArgType, getAggregate
 * and getNeedsReference turn that letter into an operand class or a flag. classOf maps letters to
 * the operand class codes 32, 64 and 96, and sort orders the numbers of an array of cell values.
 */
package app.biff;

import app.collation.CellValue;
import app.collation.EngineContext;

import java.util.Arrays;

/**
 * One entry of the function catalogue: the BIFF function number, the argument counts, the operand
 * class of the result and of each argument, and the number format the result takes. m_funcs holds
 * the built-in functions by number; number 255 stands for calls of user-defined and add-in
 * functions, whose name is written as a name token before the arguments.
 */
class FormulaPosition
{
    final short m_eFuncNum;
    final String m_strName;
    final int m_nMinArgs;
    final int m_nMaxArgs;
    /**
     * True when the least and most argument counts differ, or for number 255: SUM (0 to 30) is
     * variable and SIN (1 and 1) is fixed.
     */
    final boolean m_bVarArgs;
    // restricted functions are refused where only values can be evaluated (pivot formulas)
    final boolean m_bRestricted;
    final boolean m_bVolatile;
    // kind 2: arguments take no forced class and make no arrays
    final int m_eKind;
    /**
     * The format index from the seventh column of the row, or -1 when the row has none; DATE takes
     * 14, and RAND, with an explicit -1, takes none.
     */
    final short m_nFormat;
    /**
     * Operand class code of the result, 32, 64 or 96, from classOf.
     */
    final short m_nReturnClass;
    // class per argument, R reference, V value, A array; r is an aggregated reference and X a
    // reference that must be one; the last class repeats
    private final String m_argClasses;

    /**
     * Indexed by function number; 368 slots cover slot 255 and the highest number in the table,
     * 367. Numbers that have no row stay null.
     */
    static final FormulaPosition[] m_funcs = new FormulaPosition[368];

    /**
     * number, name, least and most arguments, result class, argument classes (the last one
     * repeats), then optionally the result's format index and v for volatile
     */
    private static final String[] s_table = {
        "0,COUNT,0,30,V,r", "1,IF,2,3,R,VR", "2,ISNA,1,1,V,V", "3,ISERROR,1,1,V,V",
        "4,SUM,0,30,V,r", "5,AVERAGE,1,30,V,r", "6,MIN,1,30,V,r", "7,MAX,1,30,V,r",
        "8,ROW,0,1,V,R", "9,COLUMN,0,1,V,R", "10,NA,0,0,V,", "11,NPV,2,30,V,Vr",
        "12,STDEV,1,30,V,r", "13,DOLLAR,1,2,V,V", "14,FIXED,1,3,V,V", "15,SIN,1,1,V,V",
        "16,COS,1,1,V,V", "17,TAN,1,1,V,V", "18,ATAN,1,1,V,V", "19,PI,0,0,V,",
        "20,SQRT,1,1,V,V", "21,EXP,1,1,V,V", "22,LN,1,1,V,V", "23,LOG10,1,1,V,V",
        "24,ABS,1,1,V,V", "25,INT,1,1,V,V", "26,SIGN,1,1,V,V", "27,ROUND,2,2,V,V",
        "28,LOOKUP,2,3,V,VR", "29,INDEX,2,4,R,RV", "30,REPT,2,2,V,V", "31,MID,3,3,V,V",
        "32,LEN,1,1,V,V", "33,VALUE,1,1,V,V", "34,TRUE,0,0,V,", "35,FALSE,0,0,V,",
        "36,AND,1,30,V,r", "37,OR,1,30,V,r", "38,NOT,1,1,V,V", "39,MOD,2,2,V,V",
        "40,DCOUNT,3,3,V,R", "41,DSUM,3,3,V,R", "42,DAVERAGE,3,3,V,R", "43,DMIN,3,3,V,R",
        "44,DMAX,3,3,V,R", "45,DSTDEV,3,3,V,R", "46,VAR,1,30,V,r", "47,DVAR,3,3,V,R",
        "48,TEXT,2,2,V,V", "49,LINEST,1,4,A,AAV", "50,TREND,1,4,A,AAAV", "51,LOGEST,1,4,A,AAV",
        "52,GROWTH,1,4,A,AAAV", "56,PV,3,5,V,V", "57,FV,3,5,V,V", "58,NPER,3,5,V,V",
        "59,PMT,3,5,V,V", "60,RATE,3,6,V,V", "61,MIRR,3,3,V,AV", "62,IRR,1,2,V,AV",
        "63,RAND,0,0,V,,-1,v", "64,MATCH,2,3,V,VRR", "65,DATE,3,3,V,V,14", "66,TIME,3,3,V,V,18",
        "67,DAY,1,1,V,V", "68,MONTH,1,1,V,V", "69,YEAR,1,1,V,V", "70,WEEKDAY,1,2,V,V",
        "71,HOUR,1,1,V,V", "72,MINUTE,1,1,V,V", "73,SECOND,1,1,V,V", "74,NOW,0,0,V,,22,v",
        "75,AREAS,1,1,V,X", "76,ROWS,1,1,V,R", "77,COLUMNS,1,1,V,R", "78,OFFSET,3,5,R,XV,-1,v",
        "82,SEARCH,2,3,V,V", "83,TRANSPOSE,1,1,A,A", "86,TYPE,1,1,V,V", "97,ATAN2,2,2,V,V",
        "98,ASIN,1,1,V,V", "99,ACOS,1,1,V,V", "100,CHOOSE,2,30,R,VR", "101,HLOOKUP,3,4,V,VRRV",
        "102,VLOOKUP,3,4,V,VRRV", "105,ISREF,1,1,V,R", "109,LOG,1,2,V,V", "111,CHAR,1,1,V,V",
        "112,LOWER,1,1,V,V", "113,UPPER,1,1,V,V", "114,PROPER,1,1,V,V", "115,LEFT,1,2,V,V",
        "116,RIGHT,1,2,V,V", "117,EXACT,2,2,V,V", "118,TRIM,1,1,V,V", "119,REPLACE,4,4,V,V",
        "120,SUBSTITUTE,3,4,V,V", "121,CODE,1,1,V,V", "124,FIND,2,3,V,V", "125,CELL,1,2,V,VX,-1,v",
        "126,ISERR,1,1,V,V", "127,ISTEXT,1,1,V,V", "128,ISNUMBER,1,1,V,V", "129,ISBLANK,1,1,V,V",
        "130,T,1,1,V,R", "131,N,1,1,V,R", "140,DATEVALUE,1,1,V,V", "141,TIMEVALUE,1,1,V,V",
        "142,SLN,3,3,V,V", "143,SYD,4,4,V,V", "144,DDB,4,5,V,V", "148,INDIRECT,1,2,R,V,-1,v",
        "162,CLEAN,1,1,V,V", "163,MDETERM,1,1,V,A", "164,MINVERSE,1,1,A,A", "165,MMULT,2,2,A,A",
        "167,IPMT,4,6,V,V", "168,PPMT,4,6,V,V", "169,COUNTA,0,30,V,r", "183,PRODUCT,0,30,V,r",
        "184,FACT,1,1,V,V", "189,DPRODUCT,3,3,V,R", "190,ISNONTEXT,1,1,V,V", "193,STDEVP,1,30,V,r",
        "194,VARP,1,30,V,r", "195,DSTDEVP,3,3,V,R", "196,DVARP,3,3,V,R", "197,TRUNC,1,2,V,V",
        "198,ISLOGICAL,1,1,V,V", "199,DCOUNTA,3,3,V,R", "204,USDOLLAR,1,2,V,V", "205,FINDB,2,3,V,V",
        "206,SEARCHB,2,3,V,V", "207,REPLACEB,4,4,V,V", "208,LEFTB,1,2,V,V", "209,RIGHTB,1,2,V,V",
        "210,MIDB,3,3,V,V", "211,LENB,1,1,V,V", "212,ROUNDUP,2,2,V,V", "213,ROUNDDOWN,2,2,V,V",
        "214,ASC,1,1,V,V", "215,DBCS,1,1,V,V", "216,RANK,2,3,V,VRV", "219,ADDRESS,2,5,V,V",
        "220,DAYS360,2,3,V,V", "221,TODAY,0,0,V,,14,v", "222,VDB,5,7,V,V", "227,MEDIAN,1,30,V,r",
        "228,SUMPRODUCT,1,30,V,A", "229,SINH,1,1,V,V", "230,COSH,1,1,V,V", "231,TANH,1,1,V,V",
        "232,ASINH,1,1,V,V", "233,ACOSH,1,1,V,V", "234,ATANH,1,1,V,V", "235,DGET,3,3,V,R",
        "244,INFO,1,1,V,V,-1,v", "247,DB,4,5,V,V", "252,FREQUENCY,2,2,A,A", "261,ERROR.TYPE,1,1,V,V",
        "269,AVEDEV,1,30,V,r", "270,BETADIST,3,5,V,V", "271,GAMMALN,1,1,V,V", "272,BETAINV,3,5,V,V",
        "273,BINOMDIST,4,4,V,V", "274,CHIDIST,2,2,V,V", "275,CHIINV,2,2,V,V", "276,COMBIN,2,2,V,V",
        "277,CONFIDENCE,3,3,V,V", "278,CRITBINOM,3,3,V,V", "279,EVEN,1,1,V,V", "280,EXPONDIST,3,3,V,V",
        "281,FDIST,3,3,V,V", "282,FINV,3,3,V,V", "283,FISHER,1,1,V,V", "284,FISHERINV,1,1,V,V",
        "285,FLOOR,2,2,V,V", "286,GAMMADIST,4,4,V,V", "287,GAMMAINV,3,3,V,V", "288,CEILING,2,2,V,V",
        "289,HYPGEOMDIST,4,4,V,V", "290,LOGNORMDIST,3,3,V,V", "291,LOGINV,3,3,V,V",
        "292,NEGBINOMDIST,3,3,V,V", "293,NORMDIST,4,4,V,V", "294,NORMSDIST,1,1,V,V",
        "295,NORMINV,3,3,V,V", "296,NORMSINV,1,1,V,V", "297,STANDARDIZE,3,3,V,V", "298,ODD,1,1,V,V",
        "299,PERMUT,2,2,V,V", "300,POISSON,3,3,V,V", "301,TDIST,3,3,V,V", "302,WEIBULL,4,4,V,V",
        "303,SUMXMY2,2,2,V,A", "304,SUMX2MY2,2,2,V,A", "305,SUMX2PY2,2,2,V,A", "306,CHITEST,2,2,V,A",
        "307,CORREL,2,2,V,A", "308,COVAR,2,2,V,A", "309,FORECAST,3,3,V,VA", "310,FTEST,2,2,V,A",
        "311,INTERCEPT,2,2,V,A", "312,PEARSON,2,2,V,A", "313,RSQ,2,2,V,A", "314,STEYX,2,2,V,A",
        "315,SLOPE,2,2,V,A", "316,TTEST,4,4,V,AAV", "317,PROB,3,4,V,AAV", "318,DEVSQ,1,30,V,r",
        "319,GEOMEAN,1,30,V,r", "320,HARMEAN,1,30,V,r", "321,SUMSQ,0,30,V,r", "322,KURT,1,30,V,r",
        "323,SKEW,1,30,V,r", "324,ZTEST,2,3,V,RV", "325,LARGE,2,2,V,RV", "326,SMALL,2,2,V,RV",
        "327,QUARTILE,2,2,V,RV", "328,PERCENTILE,2,2,V,RV", "329,PERCENTRANK,2,3,V,RV",
        "330,MODE,1,30,V,A", "331,TRIMMEAN,2,2,V,RV", "332,TINV,2,2,V,V", "336,CONCATENATE,0,30,V,V",
        "337,POWER,2,2,V,V", "342,RADIANS,1,1,V,V", "343,DEGREES,1,1,V,V", "344,SUBTOTAL,2,30,V,VX",
        "345,SUMIF,2,3,V,XVX", "346,COUNTIF,2,2,V,XV", "347,COUNTBLANK,1,1,V,X", "350,ISPMT,4,4,V,V",
        "351,DATEDIF,3,3,V,V", "352,DATESTRING,1,1,V,V", "353,NUMBERSTRING,2,2,V,V",
        "354,ROMAN,1,2,V,V", "358,GETPIVOTDATA,2,30,V,VRV", "359,HYPERLINK,1,2,V,V",
        "360,PHONETIC,1,1,V,X", "361,AVERAGEA,1,30,V,r", "362,MAXA,1,30,V,r", "363,MINA,1,30,V,r",
        "364,STDEVPA,1,30,V,r", "365,VARPA,1,30,V,r", "366,STDEVA,1,30,V,r", "367,VARA,1,30,V,r",
    };

    static {
        for (int i = 0; i < s_table.length; i++) {
            // The limit -1 keeps trailing empty columns, so a row such as "10,NA,0,0,V," still has
            // a sixth column, its empty argument classes; without it f[5] would be out of bounds.
            String[] f = s_table[i].split(",", -1);
            int nFunc = Integer.parseInt(f[0]);
            // Columns past the sixth are optional: "63,RAND,0,0,V,,-1,v" gives format -1 and
            // volatile, while "65,DATE,3,3,V,V,14" gives format 14 and not volatile.
            short nFormat = (f.length > 6) ? Short.parseShort(f[6]) : -1;
            boolean bVolatile = (f.length > 7) && f[7].equals("v");
            m_funcs[nFunc] = new FormulaPosition(nFunc, f[1],
                    Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4].charAt(0), f[5], nFormat,
                    bVolatile);
        }

        // Calls by name share this entry: 0 to 30 arguments, each an aggregated reference, with a
        // value result. It is added after the loop, so it replaces any row numbered 255.
        m_funcs[255] = new FormulaPosition(255, "", 0, 30, 'V', "r", (short) -1,
                false);
    }


    /**
     * chReturn is one class letter and argClasses the letter string, as in the table's fifth and
     * sixth columns.
     */
    FormulaPosition(int eFuncNum, String strName, int nMinArgs, int nMaxArgs, char chReturn,
                    String argClasses, short nFormat, boolean bVolatile)
    {
        m_eFuncNum = (short)eFuncNum;
        m_strName = strName;
        m_nMinArgs = nMinArgs;
        m_nMaxArgs = nMaxArgs;
        m_bVarArgs = (nMinArgs != nMaxArgs) || (eFuncNum == 255);
        m_nReturnClass = classOf(chReturn);
        m_argClasses = argClasses;
        m_nFormat = nFormat;
        m_bVolatile = bVolatile;
        m_eKind = 0;
        // A function is restricted when it returns a reference, takes an argument that must be
        // one, or is volatile; IF (result R), AREAS (argument X) and NOW (volatile) all are.
        m_bRestricted = (m_nReturnClass == 32) || (argClasses.indexOf('X') >= 0) || bVolatile;
    }

    /**
     * R, r and X give 32, A gives 96, and V or any other letter falls to 64.
     */
    private static short classOf(char ch)
    {
        switch (ch) {
            case 'R':
            case 'r':
            case 'X':
                return 32;
            case 'A':
                return 96;
            default:
                return 64;
        }
    }

    private char argClass(int nArg)
    {
        // A function with no argument classes treats every argument as a value.
        if (m_argClasses.length() == 0) {
            return 'V';
        }

        // Arguments past the end of the string take its last letter: NPV with "Vr" gives V for
        // argument 1 and r for argument 5 (min(4, 1) = 1). The max with 0 keeps an argument number
        // of 0 or below on the first letter.
        int i = Math.min(nArg - 1, m_argClasses.length() - 1);
        return m_argClasses.charAt(Math.max(i, 0));
    }

    /**
     * The operand class of the 1-based argument: 32, 64 or 96.
     */
    short getArgType(int nArg)
    {
        return classOf(argClass(nArg));
    }

    boolean getSpecial(int nArg)
    {
        // Always false, for every entry and argument.
        return false;
    }

    /**
     * Aggregated arguments, such as the ranges of SUM or the arrays of SUMPRODUCT, are
     * evaluated as arrays.
     */
    boolean getAggregate(int nArg)
    {
        char ch = argClass(nArg);
        // 'r' and 'A' both count, so every argument of SUM and of SUMPRODUCT is aggregated.
        return (ch == 'r') || (ch == 'A');
    }

    boolean getNeedsReference(int nArg)
    {
        // True only for class X, as for the first argument of AREAS or of COUNTIF.
        return argClass(nArg) == 'X';
    }

    int getReturnType()
    {
        // The code stored from the table's result letter: 32 for INDEX, 64 for SUM, 96 for
        // TRANSPOSE.
        return m_nReturnClass;
    }

    /**
     * The entry for an add-in or newer function called by name, or null when the name is none.
     */
    static FormulaPosition getAddin(FuncLists fl, String strName, EngineContext group)
    {
        return fl.findAddin(strName);
    }

    /**
     * Sorts the numbers of the first n values, ascending, or descending when bDescending is set.
     */
    static void sort(CellValue[] values, int n, boolean bDescending)
    {
        // Only the numbers move: each value keeps its other fields and takes the number of its new
        // rank. The first n entries must exist, and n of 0 leaves the array unchanged.
        double[] d = new double[n];
        for (int i = 0; i < n; i++) {
            d[i] = values[i].m_nNumber;
        }

        // Arrays.sort orders doubles numerically and puts NaN last.
        Arrays.sort(d);

        for (int i = 0; i < n; i++) {
            // Descending reads the sorted copy from its end: numbers 3, 1, 2 give d = 1, 2, 3, and
            // the values become 3, 2, 1.
            values[i].m_nNumber = bDescending ? d[n - 1 - i] : d[i];
        }
    }
}
