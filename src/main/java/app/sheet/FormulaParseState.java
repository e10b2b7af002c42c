/*
 * Gives a drawing object that carries formulas its sheet, a 3-D shading flag and formula access
 * that by default reports none: zero formulas, a null formula and container, and recalc and
 * updateData doing nothing. A copy is made through sharedNewInstance, whose constructor moves it
 * onto the sheet the copy context maps the source sheet to, while sharedCopy carries the shading
 * flag onto an existing target. initDefaultName counts the shapes of the same class on the drawing
 * and passes that count to getDefaultName.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.GroupMember;
import app.shape.CreationInfo;
import app.shape.ViewAdapterHost;
import app.shapes.DrawingImpl;
import app.shapes.Shape;
import app.shapes.ShapeAnchor;

/**
 * A drawing object on a sheet that holds formulas: a chart with its series, a form control with
 * its cell links. The book reaches the formulas through getFormulaCount and getFormula to
 * recalculate them and to follow edits of the sheet.
 */
public class FormulaParseState extends ViewAdapterHost
{
	/** The sheet the object is on. */
	public DrawingContext m_sheet;

	/** Whether a control is drawn with 3-D shading. */
	public boolean m_b3DShading = true;

	/**
	 * A new object on the sheet's drawing, placed as the creation info says. The object is not
	 * added to the drawing here.
	 */
	public FormulaParseState(DrawingContext sheet, DrawingImpl dg, CreationInfo info, short eShape, boolean hasText)
	{
		super(dg, info, eShape, hasText);
		m_sheet = sheet;
	}

	/** An object made from the stub a file reader left for it. */
	public FormulaParseState(DrawingContext sheet, ViewAdapterHost.Stub stub, short eShape)
	{
		// The drawing is taken from the sheet, so sheet must not be null here.
		super(sheet.getDrawingImpl(), stub, eShape, false);
		m_sheet = sheet;
	}

	/** Called by sharedNewInstance: the copy goes on the sheet that is the source sheet's copy. */
	protected FormulaParseState(FormulaParseState source, CopyContext copyInfo)
	{
		super(source, copyInfo);
		// getDstCopy asks the copy context for the copy of the source sheet; a source without a
		// sheet gives null.
		Object sheet = source.m_sheet != null ? source.m_sheet.getDstCopy(copyInfo) : null;
		// Anything that is not a DrawingContext, null included, leaves the copy on the source's
		// sheet.
		m_sheet = sheet instanceof DrawingContext ? (DrawingContext) sheet : source.m_sheet;
		m_b3DShading = source.m_b3DShading;
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new FormulaParseState(this, copyInfo);
	}

	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo)
	{
		super.sharedCopy(sourceTarget, copyInfo);
		// After the base class's state, the shading flag is taken from the source, which must be
		// of this class for the cast.
		m_b3DShading = ((FormulaParseState) sourceTarget).m_b3DShading;
	}

	public DrawingContext getSheet()
	{
		return m_sheet;
	}

	/** The anchor of the object, which the caller only reads. */
	public ShapeAnchor getClientAnchorReadOnly()
	{
		// No copy is made here; keeping the anchor unchanged is up to the caller.
		return getClientAnchor();
	}

	/** The model object behind the shape, which locks with it; the shape itself by default. */
	public GroupMember getModel()
	{
		return this;
	}

	/** The number of formulas the object holds. */
	public int getFormulaCount()
	{
		return 0;
	}

	/** The formula at an index below getFormulaCount. */
	public FormulaRef getFormula(int index)
	{
		return null;
	}

	/** The place holding the formula at an index below getFormulaCount. */
	public FormulaContainer getFormulaContainer(int index)
	{
		return null;
	}

	/** Works out the values the formulas give again. */
	public void recalc()
	{
	}

	/** Takes up the values the formulas gave after a recalculation. */
	void updateData()
	{
	}

	/** Marks the fonts the object uses as used, before the book drops unused fonts. */
	public void setFontsAsUsed()
	{
	}

	/** The name a new object of this kind gets; serial counts the objects of the kind. */
	public String getDefaultName(int serial)
	{
		return "Object " + serial;
	}

	/**
	 * Names the object after the objects of its kind on the sheet's drawing: the first is
	 * numbered 1.
	 */
	protected void initDefaultName()
	{
		// Starts at 1 and adds one for every other shape of exactly this class, so with this
		// object and two more of its class on the drawing the default name is "Object 3"; without
		// a drawing it is "Object 1".
		int serial = 1;
		if (m_dg != null) {
			for (int i = 0; i < m_dg.getShapeCount(); i++) {
				Shape shape = m_dg.getShapeImpl(i);
				if (shape != this && shape.getClass() == getClass())
					serial++;
			}
		}
		setName(getDefaultName(serial));
	}
}
