/*
 * One callback method, handed each visited part typed only as Object.
 */
package app.collation;

/**
 * Visits the parts of a model object, such as the labels and points of a chart series.
 */
public interface Visitor
{
	void visit (
			Object part );
}
