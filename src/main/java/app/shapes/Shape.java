/*
 * Holds one drawing shape's kind, drawing, cell anchor, placement, formats and optional text box.
 * Every setter except setTransient ends in modified(), which marks the owning drawing changed.
 * Copying runs in two steps: sharedNewInstance calls the copy constructor, which moves the shape
 * to the copy of its drawing and gives it an empty text box. sharedCopy then carries over the
 * name, anchor, formats, client data and text. The text is held in the character buffer of the
 * TextContent's rich text. getGroup uses the shape's own lock group and falls back on the
 * drawing's group.
 */
package app.shapes;

import java.util.ArrayList;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.drawing.RichText;
import app.model.LockGroupMember;
import app.shape.CreationInfo;
import app.sheet.AnchorPlacement;
import app.sheet.ShapeClientData;
import app.sheet.TextContent;

/**
 * A shape on a drawing: its kind, name, anchor, fill and line, and its text when it has a text
 * box. Charts, pictures, comments and form controls are shapes.
 */
public class Shape extends LockGroupMember
{
	/** Kind of a cell comment. */
	public static final short eComment = 4;

	/** Kind of a picture. */
	public static final short ePicture = 7;

	/** The drawing holding the shape. */
	public DrawingImpl m_dg;

	/** The text of the shape, or null when it has no text box. */
	public TextContent m_ct;

	/** Data the drawing's client keeps for the shape: its id and lock flag. */
	public ShapeClientData m_cd;

	/** The kind of shape: 1 drawn shape, 3 and 5 text boxes, 4 comment, 7 picture and so on. */
	public short m_eShape;

	/**
	 * Null until a ShapeAnchor comes in as creation info or through setClientAnchor.
	 */
	private ShapeAnchor m_anchor;
	private AnchorPlacement m_placement;
	private String m_name;
	/**
	 * The three formats start at -1 (automatic) and keep that value until a setter is called;
	 * sharedCopy copies them unchanged.
	 */
	private int m_fillColor = -1;
	private int m_lineColor = -1;
	private int m_lineWidth = -1;
	/**
	 * The only setting whose setter does not call modified(), so changing it does not mark the
	 * drawing changed.
	 */
	private boolean m_transient;
	/**
	 * getPreservePicRels hands out this list itself, so callers add to it directly; sharedCopy
	 * gives a copy its own list holding the same elements.
	 */
	private ArrayList m_preservePicRels = new ArrayList();

	/**
	 * A new shape of the given kind on the drawing. An anchor given as creation info places it;
	 * the shape joins the drawing's lock group.
	 */
	public Shape(DrawingImpl dg, CreationInfo info, short eShape, boolean hasText)
	{
		m_dg = dg;
		m_eShape = eShape;
		// Creation info that is not a ShapeAnchor leaves the anchor null; the DrawingML writer
		// then writes a default AnchoredRange.
		if (info instanceof ShapeAnchor)
			m_anchor = (ShapeAnchor) info;
		if (hasText)
			m_ct = new TextContent();
		// The shape joins a group only when both the drawing and its group exist; otherwise
		// getGroup falls back on the drawing's group later.
		if (dg != null && dg.getGroup() != null)
			joinGroup(dg.getGroup());
	}

	public Shape(DrawingImpl dg, CreationInfo info, short eShape)
	{
		this(dg, info, eShape, false);
	}

	/** Called by sharedNewInstance: the copy goes to the drawing that is the source drawing's copy. */
	protected Shape(Shape source, CopyContext copyInfo)
	{
		super(source, copyInfo);
		// getDstCopy maps the source drawing to its copy in this context. If it does not yield a
		// DrawingImpl, the copy stays on the source's drawing.
		Object dg = source.m_dg != null ? source.m_dg.getDstCopy(copyInfo) : null;
		m_dg = dg instanceof DrawingImpl ? (DrawingImpl) dg : source.m_dg;
		m_eShape = source.m_eShape;
		// Only an empty text box is made here; sharedCopy fills in the text.
		if (source.m_ct != null)
			m_ct = new TextContent();
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new Shape(this, copyInfo);
	}

	/** Takes over the name, placement, formats and text of the source shape. */
	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo)
	{
		super.sharedCopy(sourceTarget, copyInfo);
		Shape source = (Shape) sourceTarget;
		m_eShape = source.m_eShape;
		m_name = source.m_name;
		// The anchor and placement objects are shared with the source by reference, so changing
		// either object in place affects both shapes.
		m_anchor = source.m_anchor;
		m_placement = source.m_placement;
		m_fillColor = source.m_fillColor;
		m_lineColor = source.m_lineColor;
		m_lineWidth = source.m_lineWidth;
		m_transient = source.m_transient;
		if (source.m_cd != null) {
			// The copy gets new client data bound to itself, carrying the source's id and lock
			// flag.
			m_cd = new ShapeClientData(this);
			m_cd.shapeId = source.m_cd.shapeId;
			m_cd.locked = source.m_cd.locked;
		}
		m_preservePicRels = new ArrayList(source.m_preservePicRels);
		if (source.m_ct != null) {
			if (m_ct == null)
				m_ct = new TextContent();
			// Goes through setText, so the copy's drawing is also marked modified.
			setText(source.getText());
		}
	}

	/** The lock group of the drawing the shape is on. */
	@Override
	public EngineContext getGroup()
	{
		EngineContext group = super.getGroup();
		// The shape's own lock group wins; the drawing's group is used only when the shape has
		// none.
		if (group == null && m_dg != null)
			group = m_dg.getGroup();
		return group;
	}

	/** The shape's id in its drawing, 0 before the drawing's client has given it one. */
	public int getID()
	{
		return m_cd != null ? m_cd.getID() : 0;
	}

	public ShapeClientData getClientData()
	{
		return m_cd;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
		modified();
	}

	/** The text of the text box, or null when the shape has none. */
	public String getText()
	{
		if (m_ct == null)
			return null;
		// Reads the character buffer of the rich text; a text box with no buffer yields null.
		BiffString chars = m_ct.getMFText().getCharBuffer();
		return chars != null ? chars.toString() : null;
	}

	/** Replaces the text of the text box; a shape without one gets one. */
	public void setText(String text)
	{
		if (m_ct == null)
			m_ct = new TextContent();
		RichText rt = m_ct.getMFText();
		// Null text is stored as an empty BiffString, so the text box always ends up with a
		// buffer.
		rt.setCharBuffer(new BiffString(text != null ? text : ""));
		modified();
	}

	public boolean hasClientTextbox()
	{
		return m_ct != null;
	}

	/** The cell range the shape is anchored to. */
	public ShapeAnchor getClientAnchor()
	{
		return m_anchor;
	}

	/**
	 * Places the shape at the anchor. The anchor is copied when it is a copyable range, since
	 * readers reuse one anchor for every shape they read.
	 */
	public void setClientAnchor(ShapeAnchor anchor)
	{
		// The copy is made with newInstance(null) and then copy(anchor, null), with no copy
		// context. A result that is not a ShapeAnchor leaves the caller's anchor in use.
		if (anchor instanceof CopyTarget) {
			ContextInstance copy = ((CopyTarget) anchor).newInstance(null);
			if (copy instanceof ShapeAnchor) {
				copy.copy((CopyTarget) anchor, null);
				anchor = (ShapeAnchor) copy;
			}
		}
		m_anchor = anchor;
		if (m_dg != null)
			m_dg.invalidateObjLayout();
		modified();
	}

	/** How the shape follows its cells; made on first use, moving and sizing with them. */
	public AnchorPlacement getShapeAnchor()
	{
		// Made on first use; a new AnchorPlacement defaults to eMoveAndSize.
		if (m_placement == null)
			m_placement = new AnchorPlacement();
		return m_placement;
	}

	public void setShapeAnchor(AnchorPlacement placement)
	{
		m_placement = placement;
		modified();
	}

	/** The fill colour as an RGB value, -1 for automatic. */
	public int getFillColor()
	{
		return m_fillColor;
	}

	public void setFillColor(int color)
	{
		m_fillColor = color;
		modified();
	}

	/** The line colour as an RGB value, -1 for automatic. */
	public int getLineColor()
	{
		return m_lineColor;
	}

	public void setLineColor(int color)
	{
		m_lineColor = color;
		modified();
	}

	/** The line width in points, -1 for automatic. */
	public int getLineWidth()
	{
		return m_lineWidth;
	}

	public void setLineWidth(int width)
	{
		m_lineWidth = width;
		modified();
	}

	/** A transient shape (a filter button, a selection frame) is not saved. */
	public boolean isTransient()
	{
		return m_transient;
	}

	public void setTransient(boolean isTransient)
	{
		m_transient = isTransient;
	}

	/** Relations of the shape's source markup (images, hyperlinks) kept for writing it back. */
	public ArrayList getPreservePicRels()
	{
		return m_preservePicRels;
	}

	/** Tells the drawing that the shape has changed. */
	protected void modified()
	{
		// A shape with no drawing changes silently.
		if (m_dg != null)
			m_dg.setModified();
	}
}
