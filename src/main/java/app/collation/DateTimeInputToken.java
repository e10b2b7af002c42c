package app.collation;

/**
 * A word a locale accepts in a typed date or time, such as a month name or an AM/PM marker, with
 * the value it stands for.
 */
public class DateTimeInputToken {
}
