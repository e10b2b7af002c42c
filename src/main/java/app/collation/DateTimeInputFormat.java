package app.collation;

/**
 * One form in which a locale accepts a typed date or time, as a format code such as "d-mmm-yy",
 * with the built-in format a value read in that form is shown in.
 */
public class DateTimeInputFormat {
}
