/*
 * Lets a shape hold the raw markup it was read from, so it is written back unchanged.
 */
package app.shapes;

/**
 * A shape that keeps the markup it was read from, so that it is written back as it was.
 */
public interface OpenXmlShape
{
	/** The stored markup, or null when the shape has none. */
	String getOpenXMLStringBuffer();

	void setOpenXMLStringBuffer(String markup);
}
