/*
 * A holder of fixed Color constants; the private constructor prevents instances, so only the
 * static fields are used.
 */
package com.selnotia;

import java.awt.Color;

/**
 * The system colours a file may name instead of giving a value, with the values of a default
 * desktop, so that a book reads the same on every machine.
 */
public final class SystemColors
{
	/** The colour of text in windows. */
	public static final Color scText = new Color(0x000000);

	private SystemColors()
	{
	}
}
