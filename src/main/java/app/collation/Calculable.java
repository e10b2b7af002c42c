package app.collation;

/**
 * Something whose value is calculated, such as a formula of a name or a validation rule.
 */
public interface Calculable
{
}
