/*
 * Declares the public operations on one pivot item or on a summary of the data area. They read and
 * change its name, visibility, detail display and, for a calculated item, its formula. Each setter
 * may throw XmlParseException.
 */
package app.pivot;

import app.collation.XmlParseException;

/**
 * Public view of an item of a pivot field or of a summary of the data area: its name, visibility,
 * detail and the formula of a calculated item. Each method holds the book lock while it runs.
 */
public interface ItemApi
{
	/**
	 * The caption of the item, or the value it stands for when it has no caption.
	 */
	public String getName ();

	public void setName (String name) throws XmlParseException;

	public boolean isVisible ();

	public void setVisible (boolean visible) throws XmlParseException;

	public boolean isShowingDetail ();

	public void setShowingDetail (boolean show) throws XmlParseException;

	public boolean isCalculated ();

	/**
	 * The formula of a calculated item, or null.
	 */
	public String getFormula ();

	public void setFormula (String formula) throws XmlParseException;
} // ItemApi
