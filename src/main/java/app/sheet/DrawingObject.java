/*
 * Wraps one Shape and lets callers replace a picture's image, either from bytes or from a file
 * read whole into memory. Handles are compared by the shape they wrap, not by the handle object.
 */
package app.sheet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.collation.XmlParseException;
import app.shapes.PictureShape;
import app.shapes.Shape;

/**
 * The API handle of a drawing object on a sheet: a shape, a picture, a text box.
 */
public class DrawingObject
{
	private final Shape shape;

	public DrawingObject(Shape shape)
	{
		this.shape = shape;
	}

	/** The shape behind the handle. */
	public Shape getShapeImpl()
	{
		return shape;
	}

	/** Sets the image of a picture from its bytes; other objects have no image. */
	public void setImage(byte[] data) throws XmlParseException
	{
		// Only a PictureShape holds image data; any other shape raises SheetException with
		// eInvalidObject, and nothing changes.
		if (!(shape instanceof PictureShape))
			throw new SheetException(SheetException.eInvalidObject);
		((PictureShape) shape).setImageData(data);
	}

	/** Sets the image of a picture from an image file. */
	public void setImageFileName(String fileName) throws XmlParseException
	{
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(fileName));
		}
		catch (IOException e) {
			// Read errors are wrapped in XmlParseException, so callers deal with a single
			// exception type.
			throw new XmlParseException(e);
		}
		// The image is set before naming, so a non-picture throws after the file has been read and
		// keeps its name.
		setImage(data);
		// An unnamed shape takes the last part of the path, so images/logo.png names it logo.png;
		// an existing name is kept.
		if (shape.getName() == null)
			shape.setName(Paths.get(fileName).getFileName().toString());
	}

	@Override
	public boolean equals(Object other)
	{
		// Two handles made for the same shape are equal, and hashCode uses the shape's identity
		// hash so that it agrees with equals.
		return other instanceof DrawingObject && ((DrawingObject) other).shape == shape;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(shape);
	}
}
