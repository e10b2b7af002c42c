/*
 * Adds merge-cells, shrink-to-fit and indent accessors to the format settings, together with
 * property keys for merge and indent and three horizontal alignment constants built from the short
 * codes 0, 4 and 6.
 */
package app.sheet;

import app.drawing.FormatSettings;

public interface FormatProperties extends FormatSettings 
{
	public static final EProperty eMergeCells = new EProperty ();
	public static final EProperty eIndent = new EProperty ();
	public static final EHorizontal eHorizontalGeneral = new EHorizontal ((short) 0);
	public static final EHorizontal eHorizontalFill = new EHorizontal ((short) 4);
	public static final EHorizontal eHorizontalCenterAcrossCells = new EHorizontal ((short) 6);

	public boolean isMergeCells ();
	public boolean isShrinkToFit ();
	public void setMergeCells (boolean aMergeCells);
	public void setShrinkToFit (boolean aShrinkToFit);
	
	public int getIndent ();
	public void setIndent (int nIndent);
}
