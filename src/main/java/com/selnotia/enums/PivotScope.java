/*
 * Reordering these constants would change the xlsb codes their ordinals give.
 */
package com.selnotia.enums;

/**
 * The scope of a conditional format on a pivot table: the selected cells, the data values, or
 * the whole field. The constant names are the values of the xlsx scope attribute, and the
 * ordinals are the xlsb codes.
 */
public enum PivotScope
{
	selection,
	data,
	field
}
