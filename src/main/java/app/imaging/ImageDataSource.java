/*
 * Wraps a picture shape and hands out its image bytes, giving a fresh empty array instead of null.
 */
package app.imaging;

import app.shapes.PictureShape;

/**
 * The image bytes of a picture, as they are written to a media part.
 */
public class ImageDataSource
{
	private final PictureShape picture;

	public ImageDataSource(PictureShape picture)
	{
		this.picture = picture;
	}

	/** The bytes as read from the file the picture came from; empty when it has none. */
	public byte[] getImageData()
	{
		byte[] data = picture.getImageData();
		return data != null ? data : new byte[0];
	}
}
