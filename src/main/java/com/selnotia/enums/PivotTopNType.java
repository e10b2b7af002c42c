/*
 * Reordering these constants would change the xlsb codes their ordinals give.
 */
package com.selnotia.enums;

/**
 * Which top-N evaluation a conditional format on a pivot table applies: none, over all values,
 * per row or per column. The constant names are the values of the xlsx type attribute, and the
 * ordinals are the xlsb codes.
 */
public enum PivotTopNType
{
	none,
	all,
	row,
	column
}
