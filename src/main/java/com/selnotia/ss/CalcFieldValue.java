package com.selnotia.ss;

/**
 * The value a parsed expression is bound to, such as the formula of a pivot table's calculated
 * field or item.
 */
public interface CalcFieldValue {
}
