package app.collation;

/**
 * A word a locale accepts in a typed date or time, such as a month name or an AM/PM marker, with
 * the value it stands for.
 */
public class DateTimeInputToken {

    public final LocalizedName m_name;
    public final int m_nValue;

    public DateTimeInputToken(LocalizedName name, int value) {
        m_name = name;
        m_nValue = value;
    }
}
