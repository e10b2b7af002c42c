package com.selnotia;

/**
 * A table (list object) of a sheet as the public API sees it.
 */
public interface ITable
{
}
