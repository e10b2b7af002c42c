package app.shapes;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.shape.CreationInfo;

/**
 * A shape with a text box: a drawn shape, a text box, or (kind 4) the note of a cell, which knows
 * its cell and author. A shape read from a drawing part keeps its markup to be written back.
 */
public class CommentShape extends Shape implements OpenXmlShape
{
	private int m_row;
	private int m_col;
	private String m_author;
	private boolean m_visible;
	private String m_openXml;

	public CommentShape(DrawingImpl dg, CreationInfo info, short eShape)
	{
		super(dg, info, eShape, true);
	}

	protected CommentShape(CommentShape source, CopyContext copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new CommentShape(this, copyInfo);
	}

	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo)
	{
		super.sharedCopy(sourceTarget, copyInfo);
		CommentShape source = (CommentShape) sourceTarget;
		m_row = source.m_row;
		m_col = source.m_col;
		m_author = source.m_author;
		m_visible = source.m_visible;
		m_openXml = source.m_openXml;
	}

	/** The row of the cell a note belongs to. */
	public int getRow()
	{
		return m_row;
	}

	/** The column of the cell a note belongs to. */
	public int getCol()
	{
		return m_col;
	}

	/** Ties a note to its cell. */
	public void setCell(int row, int col)
	{
		m_row = row;
		m_col = col;
		modified();
	}

	public String getAuthor()
	{
		return m_author;
	}

	public void setAuthor(String author)
	{
		m_author = author;
		modified();
	}

	/** Whether a note is always shown, rather than only when its cell is pointed at. */
	public boolean isVisible()
	{
		return m_visible;
	}

	public void setVisible(boolean visible)
	{
		m_visible = visible;
		modified();
	}

	public String getOpenXMLStringBuffer()
	{
		return m_openXml;
	}

	public void setOpenXMLStringBuffer(String markup)
	{
		m_openXml = markup;
	}
}
