/*
 * Stores a hyperlink's cell block with its corners sorted, plus its target address and type, which
 * are fixed, and its display text and tip, which can change. The class is its own API handle, so
 * getAPI returns the object itself and fromAPI casts back.
 */
package app.hyperlink;

import app.sheet.DrawingContext;
import app.sheet.HyperlinkApi;

/**
 * A hyperlink on a block of cells of a sheet: its target address, the kind of target, the text it
 * shows and its tip. The link is its own API handle (getAPI, fromAPI).
 */
public class Hyperlink implements HyperlinkApi
{
	private final DrawingContext sheet;
	private final int row1;
	private final int col1;
	private final int row2;
	private final int col2;
	private final String address;
	private final int linkType;
	private String text;
	private String tip;

	public Hyperlink(DrawingContext sheet, int nRow1, int nCol1, int nRow2, int nCol2,
		String address, int linkType, String text)
	{
		this.sheet = sheet;
		// Corners are sorted so that row1 <= row2 and col1 <= col2: (5, 3) to (2, 7) is stored as
		// rows 2 to 5 and columns 3 to 7.
		this.row1 = Math.min(nRow1, nRow2);
		this.col1 = Math.min(nCol1, nCol2);
		this.row2 = Math.max(nRow1, nRow2);
		this.col2 = Math.max(nCol1, nCol2);
		this.address = address;
		this.linkType = linkType;
		this.text = text;
	}

	/**
	 * The link a handle stands for.
	 */
	public static Hyperlink fromAPI(HyperlinkApi api)
	{
		// A handle not created by this class throws ClassCastException.
		return (Hyperlink)api;
	}

	public HyperlinkApi getAPI()
	{
		return this;
	}

	public DrawingContext getSheet()
	{
		return sheet;
	}

	public int getRow1()
	{
		return row1;
	}

	public int getCol1()
	{
		return col1;
	}

	public int getRow2()
	{
		return row2;
	}

	public int getCol2()
	{
		return col2;
	}

	public String getAddress()
	{
		return address;
	}

	public int getLinkType()
	{
		return linkType;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text the link shows.
	 */
	public void setLinkShowString(String text)
	{
		this.text = text;
	}

	public String getTip()
	{
		// Null until setTip is called.
		return tip;
	}

	public void setTip(String tip)
	{
		this.tip = tip;
	}
}
