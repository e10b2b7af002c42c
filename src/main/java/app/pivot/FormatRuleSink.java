/*
 * Takes format rules one at a time through addRule.
 */
package app.pivot;

/**
 * Takes the format rules of a pivot range that reach a region of its sheet.
 */
public interface FormatRuleSink
{
	public void addRule (FormatRule rule);
} // FormatRuleSink
