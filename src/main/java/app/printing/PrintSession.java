package app.printing;

/**
 * One print job shared by the sheets printed in it.
 */
public class PrintSession
{
}
