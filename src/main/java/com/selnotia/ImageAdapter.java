package com.selnotia;

/**
 * The picture of an image object as a widget factory hands it to the sheet view.
 */
public interface ImageAdapter
{
}
