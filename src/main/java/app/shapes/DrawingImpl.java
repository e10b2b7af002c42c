/*
 * Keeps the shapes of one drawing in z-order, with index 0 at the bottom, and tells the owning
 * DrawingClient when shapes are added, removed or changed. It hands out shape ids, remembering the
 * highest seen, and marks the layout invalid on every change to the list. Copying goes through the
 * copy constructor, which points client and group at their copies, and then sharedCopy, which
 * clones every shape onto the new drawing.
 */
package app.shapes;

import java.util.ArrayList;

import app.collation.ContextInstance;
import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.EngineContext;
import app.drawing.EdgeRect;
import app.drawing.LongRect;
import app.model.LockGroupMember;
import app.shape.ShapeContainer;

/**
 * The shapes of one drawing, in z-order, with the client that owns the drawing and the book's
 * drawing group. Sheets use the form in app.sheet, which knows row and column sizes.
 */
public class DrawingImpl extends LockGroupMember implements ShapeContainer
{
	/** The book's drawing group. */
	public DrawingGroup m_dgg;

	private DrawingClient m_client;
	private final ArrayList<Shape> m_shapes = new ArrayList<Shape>();
	/** Set when shapes or anchors change, until the placement is worked out again. */
	boolean m_layoutInvalid;

	/** The highest shape id handed out or read so far. */
	private int m_lastShapeId;

	public DrawingImpl(DrawingClient client, DrawingGroup dgg)
	{
		m_client = client;
		m_dgg = dgg;
	}

	/** Called by sharedNewInstance: the copy belongs to the copies of the client and group. */
	protected DrawingImpl(DrawingImpl source, CopyContext copyInfo)
	{
		super(source, copyInfo);
		// Client and group are each replaced by their copy in copyInfo when one exists; otherwise
		// the copy keeps the source's.
		Object client = source.m_client instanceof CopyClient
				? CopyUtil.getDstCopy((CopyClient) source.m_client, copyInfo) : null;
		m_client = client instanceof DrawingClient ? (DrawingClient) client : source.m_client;
		Object dgg = CopyUtil.getDstCopy(source.m_dgg, copyInfo);
		m_dgg = dgg instanceof DrawingGroup ? (DrawingGroup) dgg : source.m_dgg;
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new DrawingImpl(this, copyInfo);
	}

	/** The copy holds copies of the source's shapes, in the same order. */
	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo)
	{
		super.sharedCopy(sourceTarget, copyInfo);
		DrawingImpl source = (DrawingImpl) sourceTarget;
		// The last id is carried over, so ids handed out on the copy start above those of the
		// copied shapes.
		m_lastShapeId = source.m_lastShapeId;
		m_shapes.clear();
		for (Shape shape : source.m_shapes) {
			Shape copy = (Shape) CopyUtil.clone(shape, copyInfo);
			// Each clone is pointed at this drawing, since it was copied from a shape of the
			// source drawing.
			copy.m_dg = this;
			m_shapes.add(copy);
		}
	}

	/** The lock group of the drawing's client. */
	@Override
	public EngineContext getGroup()
	{
		EngineContext group = super.getGroup();
		// Falls back to the client's context when the base class has none.
		if (group == null && m_client != null)
			group = m_client.getGroup();
		return group;
	}

	public DrawingClient getClient()
	{
		return m_client;
	}

	public int getShapeCount()
	{
		return m_shapes.size();
	}

	public Shape getShapeImpl(int index)
	{
		return m_shapes.get(index);
	}

	/**
	 * Puts the shape on top of the others. A shape without client data gets it, with a new id,
	 * from the client, which is then told of the new shape.
	 */
	public void addShape(Shape shape)
	{
		addShape(shape, m_shapes.size());
	}

	/**
	 * Puts the shape at index in the z-order, 0 being the bottom; otherwise as addShape(Shape).
	 * An index past the top puts it on top.
	 */
	public void addShape(Shape shape, int index)
	{
		// Adding a shape that is already here does nothing: no second entry, no new id and no
		// client callback.
		if (m_shapes.contains(shape))
			return;
		shape.m_dg = this;
		if (shape.m_cd == null && m_client != null)
			m_client.initNewShape(shape);
		// Recording the ids of shapes read from a file keeps nextShapeId from handing one of them
		// out again.
		if (shape.getID() > m_lastShapeId)
			m_lastShapeId = shape.getID();
		// The index is clamped to the list: -3 becomes 0, and 10 on a drawing of four shapes
		// becomes 4, the top.
		m_shapes.add(Math.max(0, Math.min(index, m_shapes.size())), shape);
		if (m_client != null)
			m_client.onAddShape(shape);
		invalidateObjLayout();
		setModified();
	}

	/** A shape id not used on this drawing yet; ids start at 1. */
	public int nextShapeId()
	{
		// The increment comes first, so with a last id of 0 the first id is 1, and after shapes
		// read up to id 7 the next is 8.
		return ++m_lastShapeId;
	}

	/** Takes the shape off the drawing; the client is told. */
	public void removeShape(Shape shape)
	{
		// A shape not on the drawing is ignored, with no callback and no change mark.
		if (m_shapes.remove(shape)) {
			if (m_client != null)
				m_client.onDeleteShape(shape);
			invalidateObjLayout();
			setModified();
		}
	}

	/** The placement of the shapes must be worked out again. */
	public void invalidateObjLayout()
	{
		m_layoutInvalid = true;
	}

	/** Tells the client that the drawing has changed. */
	public void setModified()
	{
		if (m_client != null)
			m_client.modified();
	}

	/**
	 * The sizes of the anchor's corner cells in twips. A drawing that has no cells under it (the
	 * shapes of a chart) gives 0.
	 */
	public void getRCSize(ShapeAnchor anchor, LongRect pos)
	{
		pos.left = pos.right = pos.top = pos.bottom = 0;
	}

	/**
	 * Turns offsets read in EMUs (left, top, right, bottom of offsets) into the anchor's offsets
	 * inside its corner cells. A drawing that does not know its cell sizes keeps the anchor's
	 * offsets as they are.
	 */
	public void convertShapeOffsetsFromEmus(ShapeAnchor anchor, EdgeRect offsets)
	{
	}
}
