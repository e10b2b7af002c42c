package app.collation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * A number format: a format code such as "General", "#,##0.00", "0%", "m/d/yyyy h:mm",
 * "[Red]0.0;(0.0)" or "@", parsed into up to four sections (positive, negative, zero and text,
 * or sections chosen by [conditions]). It formats values into text and writes its code back in
 * the form of a locale.
 *
 * A format is made empty (type 9) and gets its code from parse. Codes are read in the form of
 * the locale given to parse, whose decimal and thousands separators stand for the decimal point
 * and grouping; the format keeps them locale-free, so unparse can write the code for any locale.
 */
public class ValueFormat extends CopyableNode {

    /** The built-in format id or index code the book gave this format. */
    public int m_nIndexCode;
    /** Hidden formats are not offered in format lists. */
    public boolean m_bHidden;
    /** Makes the format count as a currency format even without a currency symbol. */
    public boolean m_bAssumeCurrencyType;
    /** The text of a code that did not parse, kept to show it again. */
    public BiffString m_cbBadFormat;

    /** Type codes as getType gives them. */
    static final short TYPE_GENERAL = 0, TYPE_NUMBER = 1, TYPE_CURRENCY = 2, TYPE_DATE = 3, TYPE_TIME = 4,
            TYPE_PERCENT = 5, TYPE_FRACTION = 6, TYPE_SCIENTIFIC = 7, TYPE_TEXT = 8, TYPE_NONE = 9;

    // The parsed sections, and the code in locale-free form; null until parsed.
    private Section[] sections;
    private String code;
    private short type = TYPE_NONE;

    public ValueFormat() {
        this(0, false);
    }

    public ValueFormat(int indexCode, boolean hidden) {
        super();
        m_nIndexCode = indexCode;
        m_bHidden = hidden;
    }

    protected ValueFormat(ValueFormat source, CopyContext context) {
        super(source, context);
        copyFrom(source);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        return new ValueFormat(this, context);
    }

    @Override
    protected void sharedCopy(CopyTarget source, CopyContext context) {
        copyFrom((ValueFormat) source);
        super.sharedCopy(source, context);
    }

    private void copyFrom(ValueFormat source) {
        m_nIndexCode = source.m_nIndexCode;
        m_bHidden = source.m_bHidden;
        m_bAssumeCurrencyType = source.m_bAssumeCurrencyType;
        m_cbBadFormat = source.m_cbBadFormat != null ? new BiffString(source.m_cbBadFormat) : null;
        // sections are never changed after parse, so copies share them
        sections = source.sections;
        code = source.code;
        type = source.type;
    }

    /**
     * 0 when both formats have the same code, else 1.
     */
    @Override
    public int compare(CopyTarget other, CopyContext context) {
        return equals(other) ? 0 : 1;
    }

    /**
     * Formats are equal when their codes are; unparsed formats by their index code.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ValueFormat))
            return false;
        ValueFormat that = (ValueFormat) o;
        if (code == null || that.code == null)
            return code == null && that.code == null && m_nIndexCode == that.m_nIndexCode;
        return code.equals(that.code) && m_bAssumeCurrencyType == that.m_bAssumeCurrencyType;
    }

    public int hashCode() {
        return code != null ? code.hashCode() : m_nIndexCode;
    }

    public String toString() {
        return code != null ? code : "";
    }

    public boolean isHidden() {
        return m_bHidden;
    }

    /**
     * The kind of format: 0 General, 1 number, 2 currency, 3 date, 4 time, 5 percentage,
     * 6 fraction, 7 scientific, 8 text, and 9 for a format without a code.
     */
    public short getType() {
        if (type == TYPE_NUMBER && m_bAssumeCurrencyType)
            return TYPE_CURRENCY;
        return type;
    }

    //// Parsing and writing the code

    /**
     * Reads a format code written in the form of the given locale. On failure the format is left
     * as it was, and errorPos, when given, gets the position of the fault.
     */
    public boolean parse(EngineContext context, BiffString text, int[] errorPos, LocaleFormatSpec localeInfo) {
        char decimal = localeInfo != null && localeInfo.m_ctDecimalSeparator != null ? localeInfo.m_ctDecimalSeparator.m_char : '.';
        char thousands = localeInfo != null && localeInfo.m_ctThousandsSeparator != null ? localeInfo.m_ctThousandsSeparator.m_char : ',';
        int start = text instanceof StringParser ? Math.max(((StringParser) text).m_nNext, 0) : 0;
        String s = new String(text.m_chars, start, Math.max(text.m_nLength - start, 0));
        Parser p = new Parser(s, decimal, thousands);
        Section[] parsed = p.parse();
        if (parsed == null) {
            if (errorPos != null && errorPos.length > 0)
                errorPos[0] = start + p.pos;
            return false;
        }
        if (text instanceof StringParser)
            ((StringParser) text).m_nNext = text.m_nLength;
        sections = parsed;
        code = p.canonical.toString();
        type = typeOf(parsed);
        m_cbBadFormat = null;
        return true;
    }

    /**
     * Writes the code in the form of the given locale: its decimal and thousands separators in
     * place of '.' and ','.
     */
    public void unparse(EngineContext context, LocaleFormatSpec localeInfo, BiffString out) {
        if (code == null) {
            if (m_cbBadFormat != null)
                out.append(m_cbBadFormat);
            else if (type == TYPE_NONE)
                out.append("General");
            return;
        }
        char decimal = localeInfo != null && localeInfo.m_ctDecimalSeparator != null ? localeInfo.m_ctDecimalSeparator.m_char : '.';
        char thousands = localeInfo != null && localeInfo.m_ctThousandsSeparator != null ? localeInfo.m_ctThousandsSeparator.m_char : ',';
        if (decimal == '.' && thousands == ',') {
            out.append(code);
            return;
        }
        // the canonical code marks its separators; swap them for the locale's
        Parser p = new Parser(code, '.', ',');
        p.localDecimal = decimal;
        p.localThousands = thousands;
        p.parse();
        out.append(p.localized.toString());
    }

    //// Formatting

    /**
     * Writes the value as this format shows it. Numbers go through the section that fits them,
     * text through the text section, and other values (logical, error) as their own text.
     */
    public void format(EngineContext context, CellValue value, TextBuffer out) {
        out.clear();
        if (value == null)
            return;
        if (value.isNumber()) {
            formatNumber(context, value.m_nNumber, out);
            return;
        }
        BiffString text = value.getCharBuffer(context);
        if (value.isText()) {
            Section s = textSection();
            if (s != null) {
                new Writer(context, out).writeText(s, text);
                return;
            }
        }
        if (text != null)
            out.append(text);
    }

    /**
     * Writes a number as this format shows it.
     */
    void formatNumber(EngineContext context, double v, TextBuffer out) {
        Writer w = new Writer(context, out);
        if (sections == null) {
            w.writeGeneral(v);
            return;
        }
        boolean[] dropSign = new boolean[1];
        Section s = sectionFor(v, dropSign);
        if (s == null) {
            w.writeGeneral(v);
            return;
        }
        w.writeNumber(s, dropSign[0] ? Math.abs(v) : v);
    }

    /**
     * Rounds the number of the cell to what this format shows, for books that calculate with
     * the precision shown.
     */
    public void setPrecisionAsDisplayed(EngineContext context, CellValue value) {
        if (value == null || !value.isNumber() || sections == null)
            return;
        double v = value.m_nNumber;
        Section s = sectionFor(v, null);
        if (s == null || s.kind != Section.NUMBER || s.general || s.exponent || s.fraction)
            return;
        double scaled = v * Math.pow(100, s.percent) / Math.pow(1000, s.scaleCommas);
        double rounded = round(scaled, s.decimalDigits());
        value.setValue(rounded / Math.pow(100, s.percent) * Math.pow(1000, s.scaleCommas));
    }

    /**
     * The section that shows v, or null when none does. dropSign, when given, gets whether that
     * section is the negative one, which shows the number without its sign.
     */
    private Section sectionFor(double v, boolean[] dropSign) {
        ArrayList<Section> numeric = new ArrayList<Section>();
        for (Section s : sections)
            if (s.kind != Section.TEXT || numeric.size() < 3)
                numeric.add(s);
        // a lone text section does not take numbers
        if (numeric.size() == 1 && numeric.get(0).kind == Section.TEXT)
            return null;
        int count = Math.min(numeric.size(), 3);
        boolean conditions = false;
        for (int i = 0; i < count; i++)
            if (numeric.get(i).condition != null)
                conditions = true;
        if (conditions) {
            for (int i = 0; i < count; i++) {
                Section s = numeric.get(i);
                if (s.condition == null || s.condition.matches(v))
                    return s;
            }
            return null;
        }
        if (count == 1 || v > 0 || (v == 0 && count == 2))
            return numeric.get(0);
        if (v < 0) {
            if (dropSign != null)
                dropSign[0] = true;
            return numeric.get(1);
        }
        return numeric.get(2);
    }

    private Section textSection() {
        if (sections == null)
            return null;
        if (sections.length >= 4)
            return sections[3];
        for (Section s : sections)
            if (s.kind == Section.TEXT)
                return s;
        return null;
    }

    private static short typeOf(Section[] parsed) {
        Section s = parsed[0];
        if (s.kind == Section.TEXT)
            return TYPE_TEXT;
        if (s.kind == Section.DATE)
            return s.hasDate ? TYPE_DATE : TYPE_TIME;
        if (s.general)
            return TYPE_GENERAL;
        if (s.fraction)
            return TYPE_FRACTION;
        if (s.exponent)
            return TYPE_SCIENTIFIC;
        if (s.percent > 0)
            return TYPE_PERCENT;
        if (s.currency)
            return TYPE_CURRENCY;
        return TYPE_NUMBER;
    }

    static double round(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return v;
        return new BigDecimal(Double.toString(v)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
    }

    //// The parsed form

    /** One item of a section. */
    private static final class Token {
        static final int LITERAL = 0, PAD = 1, FILL = 2, DIGIT = 3, DECIMAL = 4, EXP = 5, SLASH = 6,
                TEXT = 7, GENERAL = 8, DATE = 9, AMPM = 10;
        final int kind;
        final String text;     // literal text, the digit placeholder, or the date part
        Token(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Condition {
        final String op;
        final double value;
        Condition(String op, double value) {
            this.op = op;
            this.value = value;
        }
        boolean matches(double v) {
            switch (op) {
                case "<": return v < value;
                case "<=": return v <= value;
                case ">": return v > value;
                case ">=": return v >= value;
                case "=": return v == value;
                case "<>": return v != value;
                default: return false;
            }
        }
    }

    private static final class Section {
        static final int NUMBER = 0, DATE = 1, TEXT = 2;
        final ArrayList<Token> tokens = new ArrayList<Token>();
        int kind = NUMBER;
        int color = -1;
        Condition condition;
        boolean general;
        boolean grouping;
        int scaleCommas;
        int percent;
        boolean exponent;
        boolean fraction;
        boolean currency;
        boolean hasDate;
        boolean ampm;
        int fixedDenominator;

        int decimalDigits() {
            int n = 0;
            boolean after = false;
            for (Token t : tokens) {
                if (t.kind == Token.DECIMAL)
                    after = true;
                else if (t.kind == Token.EXP)
                    break;
                else if (after && t.kind == Token.DIGIT)
                    n++;
            }
            return n;
        }
    }

    private static final String[] COLORS = {"Black", "White", "Red", "Green", "Blue", "Yellow", "Magenta", "Cyan"};

    /**
     * Reads a format code into sections, writing the code back both locale-free (canonical) and,
     * when local separators are set, in a locale's form (localized).
     */
    private static final class Parser {
        final String s;
        final char decimal;
        final char thousands;
        char localDecimal = '.';
        char localThousands = ',';
        int pos;
        final StringBuilder canonical = new StringBuilder();
        final StringBuilder localized = new StringBuilder();

        Parser(String s, char decimal, char thousands) {
            this.s = s;
            this.decimal = decimal;
            this.thousands = thousands;
        }

        private void emit(String canon, String local) {
            canonical.append(canon);
            localized.append(local);
        }

        private void emit(String both) {
            emit(both, both);
        }

        // where the current section wrote separators, to write them back as they were typed when
        // the section turns out not to be a number section
        private final ArrayList<int[]> separators = new ArrayList<int[]>();

        private void separator(char typed, char canon, char local) {
            separators.add(new int[] {canonical.length(), localized.length(), typed});
            emit(String.valueOf(canon), String.valueOf(local));
        }

        private void restoreSeparators(Section sec) {
            if (sec.kind != Section.NUMBER)
                for (int[] p : separators) {
                    canonical.setCharAt(p[0], (char) p[2]);
                    localized.setCharAt(p[1], (char) p[2]);
                }
            separators.clear();
        }

        Section[] parse() {
            ArrayList<Section> list = new ArrayList<Section>();
            Section cur = new Section();
            int len = s.length();
            if (len == 0)
                return null;
            while (pos < len) {
                char c = s.charAt(pos);
                if (c == ';') {
                    finish(cur);
                    list.add(cur);
                    if (list.size() >= 4)
                        return null;
                    cur = new Section();
                    emit(";");
                    pos++;
                    continue;
                }
                if (!readItem(cur))
                    return null;
            }
            finish(cur);
            list.add(cur);
            // an empty section shows nothing, which finish already allows
            return list.toArray(new Section[0]);
        }

        private boolean readItem(Section sec) {
            char c = s.charAt(pos);
            int len = s.length();
            switch (c) {
                case '"': {
                    int end = s.indexOf('"', pos + 1);
                    if (end < 0)
                        return false;
                    String lit = s.substring(pos + 1, end);
                    sec.tokens.add(new Token(Token.LITERAL, lit));
                    emit(s.substring(pos, end + 1));
                    pos = end + 1;
                    return true;
                }
                case '\\':
                case '_':
                case '*': {
                    if (pos + 1 >= len)
                        return false;
                    char x = s.charAt(pos + 1);
                    sec.tokens.add(new Token(c == '\\' ? Token.LITERAL : (c == '_' ? Token.PAD : Token.FILL), String.valueOf(x)));
                    emit(s.substring(pos, pos + 2));
                    pos += 2;
                    return true;
                }
                case '[':
                    return readBracket(sec);
                case '@':
                    sec.tokens.add(new Token(Token.TEXT, "@"));
                    emit("@");
                    pos++;
                    return true;
                case '0':
                case '#':
                case '?':
                    sec.tokens.add(new Token(Token.DIGIT, String.valueOf(c)));
                    emit(String.valueOf(c));
                    pos++;
                    return true;
                case '%':
                    sec.percent++;
                    sec.tokens.add(new Token(Token.LITERAL, "%"));
                    emit("%");
                    pos++;
                    return true;
                case '/':
                    sec.tokens.add(new Token(Token.SLASH, "/"));
                    emit("/");
                    pos++;
                    return true;
                default:
                    break;
            }
            if (c == decimal && (decimal != thousands)) {
                sec.tokens.add(new Token(Token.DECIMAL, String.valueOf(c)));
                separator(c, '.', localDecimal);
                pos++;
                return true;
            }
            if (c == thousands || (thousands == '\u00A0' && c == ' ' && isDigitNext(sec))) {
                // marked, and decided in finish: grouping, scaling or a plain character
                sec.tokens.add(new Token(Token.LITERAL, "\u0001" + c));
                separator(c, ',', localThousands);
                pos++;
                return true;
            }
            if ((c == 'E' || c == 'e') && pos + 1 < len && (s.charAt(pos + 1) == '+' || s.charAt(pos + 1) == '-')
                    && hasDigitBefore(sec)) {
                sec.tokens.add(new Token(Token.EXP, s.substring(pos, pos + 2).toUpperCase()));
                sec.exponent = true;
                emit(s.substring(pos, pos + 2).toUpperCase());
                pos += 2;
                return true;
            }
            if (s.regionMatches(true, pos, "General", 0, 7)) {
                sec.tokens.add(new Token(Token.GENERAL, "General"));
                sec.general = true;
                emit("General");
                pos += 7;
                return true;
            }
            if (s.regionMatches(true, pos, "AM/PM", 0, 5)) {
                sec.tokens.add(new Token(Token.AMPM, s.substring(pos, pos + 5)));
                sec.ampm = true;
                emit(s.substring(pos, pos + 5));
                pos += 5;
                return true;
            }
            if (s.regionMatches(true, pos, "A/P", 0, 3)) {
                sec.tokens.add(new Token(Token.AMPM, s.substring(pos, pos + 3)));
                sec.ampm = true;
                emit(s.substring(pos, pos + 3));
                pos += 3;
                return true;
            }
            char lc = Character.toLowerCase(c);
            if (lc == 'y' || lc == 'm' || lc == 'd' || lc == 'h' || lc == 's' || lc == 'e') {
                int end = pos;
                while (end < len && Character.toLowerCase(s.charAt(end)) == lc)
                    end++;
                String part = s.substring(pos, end).toLowerCase();
                if (lc == 'e')
                    part = "yyyy";
                sec.tokens.add(new Token(Token.DATE, part));
                emit(s.substring(pos, end));
                pos = end;
                return true;
            }
            // any other character shows as it is
            String lit = String.valueOf(c);
            sec.tokens.add(new Token(Token.LITERAL, lit));
            if (c == localDecimal || c == localThousands)
                emit(lit, "\\" + c);
            else
                emit(lit);
            pos++;
            return true;
        }

        private boolean isDigitNext(Section sec) {
            return hasDigitBefore(sec) && pos + 1 < s.length() && "0#?".indexOf(s.charAt(pos + 1)) >= 0;
        }

        private static boolean hasDigitBefore(Section sec) {
            for (Token t : sec.tokens)
                if (t.kind == Token.DIGIT)
                    return true;
            return false;
        }

        private boolean readBracket(Section sec) {
            int end = s.indexOf(']', pos);
            if (end < 0)
                return false;
            String in = s.substring(pos + 1, end);
            String raw = s.substring(pos, end + 1);
            pos = end + 1;
            if (in.length() == 0)
                return false;
            char first = in.charAt(0);
            if (first == '$') {
                // [$symbol-locale]: the symbol shows as it is
                int dash = in.indexOf('-', 1);
                String symbol = dash >= 0 ? in.substring(1, dash) : in.substring(1);
                if (symbol.length() > 0) {
                    sec.tokens.add(new Token(Token.LITERAL, symbol));
                    sec.currency = true;
                }
                emit(raw);
                return true;
            }
            if (first == '<' || first == '>' || first == '=') {
                int i = 1;
                while (i < in.length() && "<>=".indexOf(in.charAt(i)) >= 0)
                    i++;
                String op = in.substring(0, i);
                try {
                    String num = in.substring(i).trim().replace(decimal, '.');
                    sec.condition = new Condition(op, Double.parseDouble(num));
                } catch (NumberFormatException e) {
                    return false;
                }
                if (!op.equals("<") && !op.equals("<=") && !op.equals(">") && !op.equals(">=")
                        && !op.equals("=") && !op.equals("<>"))
                    return false;
                String value = in.substring(i).trim();
                emit("[" + op + value.replace(decimal, '.') + "]", "[" + op + value.replace(decimal, localDecimal) + "]");
                return true;
            }
            String lower = in.toLowerCase();
            if (lower.matches("h+|m+|s+")) {
                sec.tokens.add(new Token(Token.DATE, "[" + lower + "]"));
                emit(raw);
                return true;
            }
            for (int i = 0; i < COLORS.length; i++)
                if (in.equalsIgnoreCase(COLORS[i])) {
                    sec.color = i;
                    emit("[" + COLORS[i] + "]");
                    return true;
                }
            if (lower.startsWith("color")) {
                try {
                    int n = Integer.parseInt(in.substring(5).trim());
                    if (n < 1 || n > 56)
                        return false;
                    sec.color = 7 + n;
                    emit("[Color" + n + "]");
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            // other bracket codes (calendar, number system) are kept but do not change the output
            emit(raw);
            return true;
        }

        /**
         * Settles the section: its kind, the meaning of its commas and of 'm' (month or minute),
         * and the fraction and currency flags.
         */
        private void finish(Section sec) {
            settle(sec);
            restoreSeparators(sec);
        }

        private void settle(Section sec) {
            ArrayList<Token> t = sec.tokens;
            boolean date = false;
            boolean digits = false;
            boolean text = false;
            for (Token k : t) {
                if (k.kind == Token.DATE || k.kind == Token.AMPM)
                    date = true;
                if (k.kind == Token.DIGIT || k.kind == Token.GENERAL)
                    digits = true;
                if (k.kind == Token.TEXT)
                    text = true;
                if (k.kind == Token.LITERAL && (k.text.indexOf('$') >= 0 || k.text.indexOf('\u20AC') >= 0
                        || k.text.indexOf('\u00A3') >= 0 || k.text.indexOf('\u00A5') >= 0))
                    sec.currency = true;
            }
            if (date) {
                sec.kind = Section.DATE;
                resolveMinutes(sec);
                unmark(t);
                for (Token k : t)
                    if (k.kind == Token.DATE && (k.text.startsWith("y") || k.text.startsWith("d")
                            || k.text.equals("m") || k.text.equals("mm") || k.text.startsWith("mmm")))
                        sec.hasDate = true;
                sec.currency = false;
                return;
            }
            if (text && !digits) {
                sec.kind = Section.TEXT;
                unmark(t);
                return;
            }
            sec.kind = Section.NUMBER;
            // commas: between digit placeholders they group, right after the last one they scale
            int lastDigit = -1;
            int firstDigit = -1;
            for (int i = 0; i < t.size(); i++)
                if (t.get(i).kind == Token.DIGIT || t.get(i).kind == Token.DECIMAL) {
                    if (firstDigit < 0)
                        firstDigit = i;
                    lastDigit = i;
                }
            int decimalAt = -1;
            for (int i = 0; i < t.size(); i++)
                if (t.get(i).kind == Token.DECIMAL || t.get(i).kind == Token.EXP) {
                    decimalAt = i;
                    break;
                }
            for (int i = 0; i < t.size(); i++) {
                Token k = t.get(i);
                if (!isMark(k))
                    continue;
                boolean scaling = true;
                for (int j = i + 1; j < t.size() && scaling; j++) {
                    int kk = t.get(j).kind;
                    if (kk == Token.DIGIT || (kk == Token.DECIMAL && j > i + 1))
                        scaling = false;
                    if (kk == Token.DECIMAL)
                        break;
                }
                boolean afterDigit = firstDigit >= 0 && i > firstDigit;
                boolean inInteger = afterDigit && (decimalAt < 0 || i < decimalAt) && i < lastDigit;
                if (inInteger && !isDecimalNext(t, i)) {
                    sec.grouping = true;
                    t.remove(i--);
                } else if (afterDigit && (scaling || isDecimalNext(t, i))) {
                    sec.scaleCommas++;
                    t.remove(i--);
                    lastDigit--;
                    if (decimalAt > i)
                        decimalAt--;
                } else
                    t.set(i, new Token(Token.LITERAL, k.text.substring(1)));
            }
            // a '/' between digit placeholders makes a fraction
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).kind != Token.SLASH)
                    continue;
                boolean before = false;
                for (int j = i - 1; j >= 0; j--)
                    if (t.get(j).kind == Token.DIGIT) {
                        before = true;
                        break;
                    }
                int fixed = 0;
                boolean after = false;
                int j = i + 1;
                StringBuilder num = new StringBuilder();
                while (j < t.size() && (t.get(j).kind == Token.LITERAL || (num.length() > 0 && t.get(j).kind == Token.DIGIT))
                        && t.get(j).text.length() == 1
                        && Character.isDigit(t.get(j).text.charAt(0)) && (num.length() > 0 || t.get(j).text.charAt(0) != '0'))
                    num.append(t.get(j++).text);
                for (int k = j; k < t.size(); k++)
                    if (t.get(k).kind == Token.DIGIT)
                        after = true;
                if (before && (after || num.length() > 0)) {
                    sec.fraction = true;
                    if (num.length() > 0 && !after) {
                        fixed = Integer.parseInt(num.toString());
                        for (int k = i + 1; k < j; k++)
                            t.set(k, new Token(Token.LITERAL, t.get(k).text));
                    }
                    sec.fixedDenominator = fixed;
                    break;
                }
            }
            for (int i = 0; i < t.size(); i++)
                if (t.get(i).kind == Token.SLASH && !sec.fraction)
                    t.set(i, new Token(Token.LITERAL, "/"));
        }

        private static boolean isMark(Token k) {
            return k.kind == Token.LITERAL && k.text.length() == 2 && k.text.charAt(0) == '\u0001';
        }

        private static boolean isDecimalNext(ArrayList<Token> t, int i) {
            return i + 1 < t.size() && t.get(i + 1).kind == Token.DECIMAL;
        }

        private static void unmark(ArrayList<Token> t) {
            for (int i = 0; i < t.size(); i++) {
                Token k = t.get(i);
                if (isMark(k))
                    t.set(i, new Token(Token.LITERAL, k.text.substring(1)));
                else if (k.kind == Token.DECIMAL)
                    t.set(i, new Token(Token.LITERAL, k.text));
                else if (k.kind == Token.SLASH)
                    t.set(i, new Token(Token.LITERAL, "/"));
            }
        }

        /**
         * An "m" or "mm" right after an hour or right before seconds is minutes.
         */
        private static void resolveMinutes(Section sec) {
            ArrayList<Token> t = sec.tokens;
            for (int i = 0; i < t.size(); i++) {
                Token k = t.get(i);
                if (k.kind != Token.DATE || !(k.text.equals("m") || k.text.equals("mm")))
                    continue;
                boolean minute = false;
                for (int j = i - 1; j >= 0; j--) {
                    Token p = t.get(j);
                    if (p.kind == Token.DATE) {
                        minute = p.text.startsWith("h") || p.text.startsWith("[h");
                        break;
                    }
                }
                if (!minute)
                    for (int j = i + 1; j < t.size(); j++) {
                        Token n = t.get(j);
                        if (n.kind == Token.DATE) {
                            minute = n.text.startsWith("s") || n.text.startsWith("[s");
                            break;
                        }
                    }
                if (minute)
                    t.set(i, new Token(Token.DATE, k.text.equals("m") ? "n" : "nn"));
            }
        }
    }

    //// Writing values

    /**
     * Writes one value through a section into a text buffer, with the separators and names of
     * the context's locale.
     */
    private static final class Writer {
        final EngineContext context;
        final TextBuffer out;
        final char decimal;
        final char thousands;

        Writer(EngineContext context, TextBuffer out) {
            this.context = context;
            this.out = out;
            LocaleFormatSpec spec = context != null ? context.getBasicLocaleInfo() : null;
            decimal = spec != null && spec.m_ctDecimalSeparator != null ? spec.m_ctDecimalSeparator.m_char : '.';
            thousands = spec != null && spec.m_ctThousandsSeparator != null ? spec.m_ctThousandsSeparator.m_char : ',';
        }

        void writeText(Section s, BiffString text) {
            out.m_nColor = s.color;
            for (Token t : s.tokens) {
                if (t.kind == Token.TEXT) {
                    if (text != null)
                        out.append(text);
                }
                else if (t.kind == Token.PAD || t.kind == Token.FILL)
                    literal(t);
                else
                    out.append(t.text);
            }
        }

        /**
         * General: up to 11 characters, in scientific form for very large or small numbers.
         */
        void writeGeneral(double v) {
            out.append(general(v));
        }

        String general(double v) {
            if (Double.isNaN(v) || Double.isInfinite(v))
                return "#NUM!";
            if (v == 0)
                return "0";
            double a = Math.abs(v);
            String s;
            if (a >= 1e11 || a < 1e-9) {
                BigDecimal bd = new BigDecimal(v).round(new java.math.MathContext(6, RoundingMode.HALF_UP));
                int exp = bd.precision() - bd.scale() - 1;
                BigDecimal mant = bd.movePointLeft(exp).stripTrailingZeros();
                String m = mant.toPlainString();
                s = m + "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
            } else {
                int intDigits = a >= 1 ? (int) Math.floor(Math.log10(a)) + 1 : 1;
                int decimals = Math.max(0, 10 - intDigits);
                BigDecimal bd = new BigDecimal(Double.toString(v)).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
                s = bd.toPlainString();
            }
            return s.replace('.', decimal);
        }

        void writeNumber(Section s, double v) {
            out.m_nColor = s.color;
            if (s.kind == Section.DATE) {
                writeDate(s, v);
                return;
            }
            if (s.kind == Section.TEXT) {
                // a text section used for a number shows the number in General
                writeText(s, new BiffString(general(v)));
                return;
            }
            if (s.general) {
                for (Token t : s.tokens)
                    if (t.kind == Token.GENERAL)
                        out.append(general(v));
                    else
                        literal(t);
                return;
            }
            double x = v * Math.pow(100, s.percent) / Math.pow(1000, s.scaleCommas);
            if (s.exponent)
                writeScientific(s, x);
            else if (s.fraction)
                writeFraction(s, x);
            else
                writeFixed(s, x);
        }

        private void literal(Token t) {
            switch (t.kind) {
                case Token.PAD:
                    out.appendPad(t.text.charAt(0));
                    break;
                case Token.FILL:
                    out.appendFill(t.text.charAt(0));
                    break;
                case Token.LITERAL:
                    out.append(t.text);
                    break;
                case Token.SLASH:
                    out.append('/');
                    break;
                default:
                    break;
            }
        }

        private static String plain(BigDecimal bd) {
            return bd.toPlainString();
        }

        /**
         * Fixed-point numbers: the integer digits fill their placeholders from the right, the
         * decimals from the left; literals stay where they are.
         */
        void writeFixed(Section s, double x) {
            int decimals = s.decimalDigits();
            BigDecimal bd = new BigDecimal(Double.toString(Math.abs(x))).setScale(decimals, RoundingMode.HALF_UP);
            boolean negative = x < 0 && bd.signum() != 0;
            String str = plain(bd);
            int dot = str.indexOf('.');
            String intDigits = dot >= 0 ? str.substring(0, dot) : str;
            String fracDigits = dot >= 0 ? str.substring(dot + 1) : "";
            if (intDigits.equals("0"))
                intDigits = "";
            writeDigits(s.tokens, 0, s.tokens.size(), intDigits, fracDigits, s.grouping, negative);
        }

        /**
         * Writes the tokens from..to, placing the integer digits and decimals into the digit
         * placeholders.
         */
        private void writeDigits(ArrayList<Token> tokens, int from, int to, String intDigits, String fracDigits,
                boolean grouping, boolean negative) {
            // the integer placeholders, in order
            StringBuilder slots = new StringBuilder();
            for (int i = from; i < to; i++) {
                Token t = tokens.get(i);
                if (t.kind == Token.DECIMAL)
                    break;
                if (t.kind == Token.DIGIT)
                    slots.append(t.text.charAt(0));
            }
            int n = slots.length();
            int len = intDigits.length();
            int total = Math.max(len, n);
            if (negative)
                out.append('-');
            int slot = 0;
            int fracPos = 0;
            boolean afterDecimal = false;
            boolean shown = false;
            for (int i = from; i < to; i++) {
                Token t = tokens.get(i);
                if (t.kind == Token.DECIMAL) {
                    afterDecimal = true;
                    out.append(decimal);
                    continue;
                }
                if (t.kind != Token.DIGIT) {
                    literal(t);
                    continue;
                }
                char ph = t.text.charAt(0);
                if (!afterDecimal) {
                    // the first placeholder also takes the digits that have no placeholder
                    int first = slot == 0 ? 0 : total - n + slot;
                    int last = total - n + slot;
                    for (int j = first; j <= last; j++) {
                        int di = j - (total - len);
                        char c;
                        if (di >= 0)
                            c = intDigits.charAt(di);
                        else {
                            int si = j - (total - n);
                            char p = si >= 0 ? slots.charAt(si) : '#';
                            c = p == '0' ? '0' : (p == '?' ? ' ' : '\0');
                        }
                        if (c == '\0')
                            continue;
                        out.append(c);
                        if (c != ' ')
                            shown = true;
                        int fromRight = total - 1 - j;
                        if (grouping && shown && fromRight > 0 && fromRight % 3 == 0)
                            out.append(thousands);
                    }
                    slot++;
                } else {
                    char d = fracPos < fracDigits.length() ? fracDigits.charAt(fracPos) : '0';
                    boolean trailingZero = true;
                    for (int k = fracPos; k < fracDigits.length(); k++)
                        if (fracDigits.charAt(k) != '0')
                            trailingZero = false;
                    fracPos++;
                    if (trailingZero && ph == '#')
                        continue;
                    out.append(trailingZero && ph == '?' ? ' ' : d);
                }
            }
        }

        void writeScientific(Section s, double x) {
            ArrayList<Token> t = s.tokens;
            int expAt = -1;
            for (int i = 0; i < t.size(); i++)
                if (t.get(i).kind == Token.EXP) {
                    expAt = i;
                    break;
                }
            int intSlots = 0;
            int decimals = 0;
            boolean after = false;
            for (int i = 0; i < expAt; i++) {
                Token k = t.get(i);
                if (k.kind == Token.DECIMAL)
                    after = true;
                else if (k.kind == Token.DIGIT) {
                    if (after)
                        decimals++;
                    else
                        intSlots++;
                }
            }
            int exp = 0;
            double a = Math.abs(x);
            if (a != 0) {
                exp = (int) Math.floor(Math.log10(a));
                // '#' integer placeholders ask for exponents that are multiples of their count
                int step = Math.max(intSlots, 1);
                boolean engineering = intSlots > 1 && t.get(0).kind == Token.DIGIT && t.get(0).text.equals("#");
                if (engineering)
                    exp = Math.floorDiv(exp, step) * step;
                else
                    exp = exp - (Math.max(intSlots, 1) - 1);
            }
            BigDecimal mant = new BigDecimal(Double.toString(a)).movePointLeft(exp).setScale(decimals, RoundingMode.HALF_UP);
            // rounding may carry into another digit
            if (a != 0 && mant.precision() - mant.scale() > Math.max(intSlots, 1)) {
                exp += 1;
                mant = new BigDecimal(Double.toString(a)).movePointLeft(exp).setScale(decimals, RoundingMode.HALF_UP);
            }
            String str = plain(mant);
            int dot = str.indexOf('.');
            String intDigits = dot >= 0 ? str.substring(0, dot) : str;
            String fracDigits = dot >= 0 ? str.substring(dot + 1) : "";
            if (intDigits.equals("0"))
                intDigits = "";
            writeDigits(t, 0, expAt, intDigits, fracDigits, false, x < 0);
            Token e = t.get(expAt);
            out.append('E');
            if (exp < 0)
                out.append('-');
            else if (e.text.charAt(1) == '+')
                out.append('+');
            int expSlots = 0;
            for (int i = expAt + 1; i < t.size(); i++)
                if (t.get(i).kind == Token.DIGIT)
                    expSlots++;
            String expDigits = Integer.toString(Math.abs(exp));
            writeDigits(t, expAt + 1, t.size(), expDigits.equals("0") && expSlots > 0 ? "" : expDigits, "", false, false);
        }

        void writeFraction(Section s, double x) {
            ArrayList<Token> t = s.tokens;
            int slash = -1;
            for (int i = 0; i < t.size(); i++)
                if (t.get(i).kind == Token.SLASH) {
                    slash = i;
                    break;
                }
            // the numerator is the run of digit placeholders just before the slash
            int numStart = slash;
            while (numStart > 0 && t.get(numStart - 1).kind == Token.DIGIT)
                numStart--;
            boolean hasInteger = false;
            for (int i = 0; i < numStart; i++)
                if (t.get(i).kind == Token.DIGIT)
                    hasInteger = true;
            int denSlots = 0;
            for (int i = slash + 1; i < t.size(); i++)
                if (t.get(i).kind == Token.DIGIT)
                    denSlots++;
            double a = Math.abs(x);
            long whole = hasInteger ? (long) Math.floor(a) : 0;
            double rest = a - whole;
            long num;
            long den;
            if (s.fixedDenominator > 0) {
                den = s.fixedDenominator;
                num = Math.round(rest * den);
            } else {
                long maxDen = (long) Math.pow(10, Math.max(denSlots, 1)) - 1;
                long[] best = bestFraction(rest, maxDen);
                num = best[0];
                den = best[1];
            }
            if (hasInteger && num == den) {
                whole++;
                num = 0;
            }
            boolean negative = x < 0 && (whole != 0 || num != 0);
            if (negative)
                out.append('-');
            if (hasInteger) {
                writeDigits(t, 0, numStart, whole == 0 && num != 0 ? "" : Long.toString(whole), "", s.grouping, false);
            }
            if (hasInteger && num == 0) {
                // no fraction part: blanks in its place
                for (int i = numStart; i < t.size(); i++)
                    if (t.get(i).kind == Token.DIGIT || t.get(i).kind == Token.SLASH)
                        out.appendPad(' ');
                    else if (i > slash)
                        literal(t.get(i));
                return;
            }
            writeDigits(t, numStart, slash, Long.toString(num), "", false, false);
            out.append('/');
            if (s.fixedDenominator > 0) {
                int i = slash + 1;
                while (i < t.size() && t.get(i).kind == Token.LITERAL && t.get(i).text.length() == 1
                        && Character.isDigit(t.get(i).text.charAt(0)))
                    out.append(t.get(i++).text);
                for (; i < t.size(); i++)
                    literal(t.get(i));
            } else {
                // the denominator is written left-aligned; '?' slots it does not fill become spaces
                String d = Long.toString(den);
                int slots = 0;
                for (int i = slash + 1; i < t.size(); i++) {
                    Token k = t.get(i);
                    if (k.kind != Token.DIGIT) {
                        literal(k);
                        continue;
                    }
                    if (slots == 0)
                        out.append(d);
                    else if (slots >= d.length() && k.text.equals("?"))
                        out.append(' ');
                    slots++;
                }
            }
        }

        /** The closest fraction to v (0 to 1) with a denominator up to maxDen. */
        private static long[] bestFraction(double v, long maxDen) {
            long bestNum = Math.round(v);
            long bestDen = 1;
            double bestErr = Math.abs(v - bestNum);
            for (long d = 2; d <= maxDen && bestErr > 0; d++) {
                long n = Math.round(v * d);
                double err = Math.abs(v - (double) n / d);
                if (err < bestErr - 1e-12) {
                    bestErr = err;
                    bestNum = n;
                    bestDen = d;
                }
            }
            return new long[] {bestNum, bestDen};
        }

        /**
         * Dates and times: a serial number shown through date and time parts. Numbers that are
         * no date show as '#'.
         */
        void writeDate(Section s, double v) {
            boolean elapsed = false;
            int fractionDigits = 0;
            for (int i = 0; i < s.tokens.size(); i++) {
                Token t = s.tokens.get(i);
                if (t.kind == Token.DATE && t.text.startsWith("["))
                    elapsed = true;
                if (t.kind == Token.LITERAL && (t.text.equals(".") || t.text.equals(",")) && i > 0 && s.tokens.get(i - 1).kind == Token.DATE
                        && s.tokens.get(i - 1).text.startsWith("s")) {
                    int k = i + 1;
                    while (k < s.tokens.size() && s.tokens.get(k).kind == Token.DIGIT && s.tokens.get(k).text.equals("0")) {
                        fractionDigits++;
                        k++;
                    }
                }
            }
            if (v < 0 && !elapsed || !elapsed && v >= DateTimeHelper.MAX_DATE) {
                out.append("########");
                return;
            }
            DateTimeHelper dt = new DateTimeHelper();
            double unit = Math.pow(10, Math.min(fractionDigits, 3));
            double seconds = Math.round(Math.abs(v) * 86400.0 * unit) / unit;
            double day = Math.floor(seconds / 86400.0);
            double within = seconds - day * 86400.0;
            dt.numberToDate(day, 0);
            dt.m_nHour = (int) (within / 3600);
            dt.m_nMinute = (int) (within / 60 % 60);
            dt.m_nSecond = (int) (within % 60);
            double subSecond = within - Math.floor(within);
            DateFormatSpec names = context != null ? context.getExtendedLocaleInfo() : null;
            LocaleFormatSpec spec = context != null ? context.getBasicLocaleInfo() : null;
            for (int i = 0; i < s.tokens.size(); i++) {
                Token t = s.tokens.get(i);
                if (t.kind == Token.AMPM) {
                    boolean pm = dt.m_nHour >= 12;
                    if (t.text.length() == 3) {
                        char c = pm ? t.text.charAt(2) : t.text.charAt(0);
                        out.append(c);
                    } else {
                        LocalizedName n = spec != null ? (pm ? spec.m_stPM : spec.m_stAM) : null;
                        out.append(n != null && n.m_chars.length > 0 ? n.toString() : (pm ? "PM" : "AM"));
                    }
                    continue;
                }
                if (t.kind == Token.LITERAL && (t.text.equals(".") || t.text.equals(",")) && i > 0 && s.tokens.get(i - 1).kind == Token.DATE
                        && s.tokens.get(i - 1).text.startsWith("s") && i + 1 < s.tokens.size()
                        && s.tokens.get(i + 1).kind == Token.DIGIT) {
                    out.append(decimal);
                    int k = i + 1;
                    double f = subSecond;
                    while (k < s.tokens.size() && s.tokens.get(k).kind == Token.DIGIT) {
                        f *= 10;
                        int d = (int) Math.floor(f + 1e-7);
                        out.append((char) ('0' + Math.min(d, 9)));
                        f -= d;
                        k++;
                    }
                    i = k - 1;
                    continue;
                }
                if (t.kind != Token.DATE) {
                    if (t.kind == Token.DIGIT)
                        out.append(t.text.equals("0") ? "0" : "");
                    else
                        literal(t);
                    continue;
                }
                String p = t.text;
                int hour12 = s.ampm ? (dt.m_nHour % 12 == 0 ? 12 : dt.m_nHour % 12) : dt.m_nHour;
                switch (p) {
                    case "yy":
                    case "y":
                        out.append(two(dt.m_nYear % 100));
                        break;
                    case "m":
                        out.append(Integer.toString(dt.m_nMonth));
                        break;
                    case "mm":
                        out.append(two(dt.m_nMonth));
                        break;
                    case "mmm":
                        out.append(monthName(names, dt.m_nMonth, false));
                        break;
                    case "mmmmm":
                        out.append(monthName(names, dt.m_nMonth, true).substring(0, 1));
                        break;
                    case "d":
                        out.append(Integer.toString(dt.m_nDay));
                        break;
                    case "dd":
                        out.append(two(dt.m_nDay));
                        break;
                    case "ddd":
                        out.append(dayName(names, dt.m_nWeekday, false));
                        break;
                    case "h":
                        out.append(Integer.toString(hour12));
                        break;
                    case "hh":
                        out.append(two(hour12));
                        break;
                    case "n":
                        out.append(Integer.toString(dt.m_nMinute));
                        break;
                    case "nn":
                        out.append(two(dt.m_nMinute));
                        break;
                    case "s":
                        out.append(Integer.toString(dt.m_nSecond));
                        break;
                    case "ss":
                        out.append(two(dt.m_nSecond));
                        break;
                    default:
                        if (p.startsWith("yyy"))
                            out.append(Integer.toString(dt.m_nYear));
                        else if (p.startsWith("mmmmmm") || p.equals("mmmm"))
                            out.append(monthName(names, dt.m_nMonth, true));
                        else if (p.startsWith("dddd"))
                            out.append(dayName(names, dt.m_nWeekday, true));
                        else if (p.startsWith("[h")) {
                            long h = (long) Math.floor(seconds / 3600);
                            out.append(pad(h, p.length() - 2));
                        } else if (p.startsWith("[m")) {
                            long m = (long) Math.floor(seconds / 60);
                            out.append(pad(m, p.length() - 2));
                        } else if (p.startsWith("[s")) {
                            long sec = (long) Math.floor(seconds);
                            out.append(pad(sec, p.length() - 2));
                        } else if (p.startsWith("h"))
                            out.append(two(hour12));
                        else if (p.startsWith("s"))
                            out.append(two(dt.m_nSecond));
                        else if (p.startsWith("n"))
                            out.append(two(dt.m_nMinute));
                        else if (p.startsWith("d"))
                            out.append(dayName(names, dt.m_nWeekday, true));
                        break;
                }
            }
            if (v < 0 && elapsed)
                out.insert('-', 0);
        }

        private static String two(int n) {
            return n < 10 ? "0" + n : Integer.toString(n);
        }

        private static String pad(long n, int digits) {
            String s = Long.toString(n);
            while (s.length() < digits)
                s = "0" + s;
            return s;
        }

        private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
        private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};

        private static String monthName(DateFormatSpec names, int month, boolean full) {
            if (month < 1 || month > 12)
                month = 1;
            if (names != null && names.m_longMonthNames != null) {
                String n = (full ? names.getLongMonthName(month) : names.getShortMonthName(month)).toString();
                if (n.length() > 0)
                    return n;
            }
            return full ? MONTHS[month - 1] : MONTHS[month - 1].substring(0, 3);
        }

        private static String dayName(DateFormatSpec names, int weekday, boolean full) {
            if (weekday < 1 || weekday > 7)
                weekday = 1;
            if (names != null && names.m_longDayNames != null) {
                String n = (full ? names.getLongDayName(weekday) : names.getShortDayName(weekday)).toString();
                if (n.length() > 0)
                    return n;
            }
            return full ? DAYS[weekday - 1] : DAYS[weekday - 1].substring(0, 3);
        }
    }
}
