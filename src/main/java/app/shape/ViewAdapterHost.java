/*
 * Serves as the base for shapes a view draws through its own Adapter, such as charts and form
 * controls. A shape is made either from creation info, when it is new, or from a Stub that a file
 * reader fills with anchor, id and name. Adapter is what such a control reports mouse position and
 * UI events through.
 */
package app.shape;

import app.collation.CopyContext;
import app.shapes.DrawingImpl;
import app.shapes.Shape;
import app.shapes.ShapeAnchor;
import app.sheet.ShapeClientData;
import app.sheet.SheetActionContext;

/**
 * A shape that a view shows through an adapter of its own: a chart or a form control.
 */
public abstract class ViewAdapterHost extends Shape
{
	protected ViewAdapterHost(DrawingImpl dg, CreationInfo info, short eShape, boolean hasText)
	{
		super(dg, info, eShape, hasText);
	}

	/** A shape made from the stub a file reader left for it: its anchor, id and name. */
	protected ViewAdapterHost(DrawingImpl dg, Stub stub, short eShape, boolean hasText)
	{
		// A null stub gives a null anchor, and a missing name leaves the name the base class set.
		super(dg, stub != null ? stub.anchor : null, eShape, hasText);
		if (stub != null && stub.name != null)
			setName(stub.name);
		// Only a positive id from the file becomes client data here. Otherwise m_cd stays as the
		// base class left it, and DrawingImpl.addShape gives a shape without client data a new id.
		if (stub != null && stub.id > 0) {
			m_cd = new ShapeClientData(this);
			m_cd.shapeId = stub.id;
		}
	}

	protected ViewAdapterHost(ViewAdapterHost source, CopyContext copyInfo)
	{
		super(source, copyInfo);
	}

	/**
	 * The host of a view: it says whether it takes UI events, where the mouse is, in view pixels,
	 * and takes the events a control fires, such as the request for a filter dialog.
	 */
	public interface Adapter
	{
		boolean wantsUIEvents();

		int getMouseX();

		int getMouseY();

		void fireUIEvent(SheetActionContext context);
	}

	/**
	 * What a file reader knows of a shape before the shape is made: where it is, its id in the
	 * file and its name.
	 */
	public static class Stub
	{
		public ShapeAnchor anchor;
		public int id;
		public String name;

		public Stub(ShapeAnchor anchor, int id, String name)
		{
			this.anchor = anchor;
			this.id = id;
			this.name = name;
		}
	}
}
