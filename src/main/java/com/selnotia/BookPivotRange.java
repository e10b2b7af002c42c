/*
 * Lets a public object reach the pivot table model behind a pivot range.
 */
package com.selnotia;

import app.pivot.PivotTable;

/**
 * A pivot table of a book, as the public objects that take one as a data source see it.
 */
public interface BookPivotRange
{
	public PivotTable getPivotTable ();
} // BookPivotRange
