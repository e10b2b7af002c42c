/*
 * Hands VML shape elements of a sheet to ControlShapeParser and records shape type elements in the
 * context's map. ParseShape copies the relations table into a PartRelations, lets the control
 * parser read the element's shape type against the sheet, and then parses the shape. Any
 * ShapeParseException is wrapped in a DrawingException.
 */
package app.sheet;

import java.util.Hashtable;

import app.collation.DrawingException;
import app.collation.ShapeParseException;
import app.packaging.PartRelation;
import app.packaging.PartRelations;

import org.w3c.dom.Element;

/**
 * Parses VML control shapes (shape type 201 and others): each becomes a form control on the
 * sheet's drawing through the control shape parser.
 */
public class ShapeVmlParser extends ShapeBase
{
	public void ParseShapeType(Element shapeTypeElement, DrawingContext sheet, SerialContext context) throws DrawingException
	{
		recordShapeType(shapeTypeElement, context);
	}

	public void ParseShape(Element shapeElement, DrawingContext sheet, Hashtable relations) throws DrawingException
	{
		PartRelations rels = new PartRelations();
		// A null table gives empty relations.
		if (relations != null) {
			for (Object key : relations.keySet())
				rels.Add((String) key, (PartRelation) relations.get(key));
		}
		ControlShapeParser parser = new ControlShapeParser();
		parser.ParseShapeType(shapeElement, sheet);
		try {
			parser.ParseShape(shapeElement, null, rels, null);
		}
		catch (ShapeParseException e) {
			throw new DrawingException(e);
		}
	}
}
