/*
 * Serialize writes one shape that points at the shared type _x0000_t201 from SerializeShapeType.
 * It then writes the client data, taken from the control and its ListControlModel, in a fixed
 * order: object type, anchor, fixed print and fill settings, cell link, item range, selection,
 * shading and single selection type.
 */
package app.sheet;

import java.io.StringWriter;

import app.shapes.Shape;

/**
 * Writes a list box or drop-down (kind 20) form control as a VML shape: its anchor, the range its
 * items come from, the cell its choice is linked to and the chosen item, in the client data.
 */
public class ListBoxVmlWriter extends ShapeAnchorWriter
{
	protected ListBoxVmlWriter()
	{
	}

	@Override
	public void SerializeShapeType(StringWriter sb)
	{
		sb.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");
	}

	@Override
	public void Serialize(StringWriter sb, Shape shape, SerialContext context)
	{
		ControlHost control = (ControlHost) shape;
		ListControlModel model = control.getModel();
		sb.write("<v:shape id=\"_x0000_s" + shape.getID() + "\" type=\"#_x0000_t201\" "
				+ "style=\"mso-direction-alt:auto\" stroked=\"f\" strokecolor=\"windowText [64]\" o:insetmode=\"auto\">");
		sb.write("<x:ClientData ObjectType=\"" + (control.m_eControl == 20 ? "Drop" : "List") + "\">");
		// Only an anchor tied to cells (AnchoredRange) is written; any other anchor leaves Anchor
		// out.
		if (shape.getClientAnchor() instanceof AnchoredRange)
			sb.write("<x:Anchor>" + GetAnchorValue(shape) + "</x:Anchor>");
		sb.write("<x:PrintObject>False</x:PrintObject><x:AutoFill>False</x:AutoFill><x:AutoLine>False</x:AutoLine>");
		String link = control.getCellLink();
		// A missing or empty link writes no FmlaLink.
		if (link != null && link.length() > 0)
			sb.write("<x:FmlaLink>" + AnchorSerializer.escape(link) + "</x:FmlaLink>");
		FormulaRef range = model.getPrimaryFormula();
		if (range != null) {
			Workbook book = control.m_sheet.getBook();
			// The range formula is turned back into text with the book's engine, relative to row 0
			// and column 0 of the control's sheet.
			String text = book.getCalcEngine().unparse(range, book, control.m_sheet, 0, 0,
				book.getGroup().getBasicLocaleInfo(536870912)).toString();
			sb.write("<x:FmlaRange>" + AnchorSerializer.escape(text) + "</x:FmlaRange>");
		}
		// A selection of 0 writes no Sel element.
		if (model.getSelection() > 0)
			sb.write("<x:Sel>" + model.getSelection() + "</x:Sel>");
		if (!model.has3DShading())
			sb.write("<x:NoThreeD/>");
		sb.write("<x:SelType>Single</x:SelType>");
		sb.write("</x:ClientData></v:shape>");
	}
}
