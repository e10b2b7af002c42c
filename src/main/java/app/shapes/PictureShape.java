/*
 * Holds a picture's image bytes and works out the image kind from them when asked, rather than
 * storing the kind. setImageData reports the change through modified, while setEmf only sets how
 * unrecognised data is taken. A copy takes the same byte array as its source.
 */
package app.shapes;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A picture: the image bytes as read from the file, and the kind of image they hold.
 */
public class PictureShape extends Shape
{
	/** Image kinds, as picture part names use them. */
	public static final int eEmf = 2;
	public static final int eWmf = 3;
	public static final int eJpeg = 5;
	public static final int ePng = 6;
	public static final int eBmp = 7;
	public static final int eGif = -1;

	private byte[] m_imageData;
	private boolean m_emf;

	public PictureShape(DrawingImpl dg, ShapeAnchor anchor)
	{
		super(dg, anchor, ePicture);
	}

	protected PictureShape(PictureShape source, CopyContext copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new PictureShape(this, copyInfo);
	}

	@Override
	protected void sharedCopy(CopyTarget sourceTarget, CopyContext copyInfo)
	{
		super.sharedCopy(sourceTarget, copyInfo);
		PictureShape source = (PictureShape) sourceTarget;
		// The array reference is shared, not duplicated, so writing into the bytes of one picture
		// changes its copy too; setImageData replaces the array instead.
		m_imageData = source.m_imageData;
		m_emf = source.m_emf;
	}

	public byte[] getImageData()
	{
		return m_imageData;
	}

	public void setImageData(byte[] data)
	{
		m_imageData = data;
		modified();
	}

	/** Marks data of an unknown kind to be treated as a metafile. */
	public void setEmf(boolean emf)
	{
		m_emf = emf;
	}

	/**
	 * The kind of image, found from the leading bytes of the data: eJpeg, eGif, eBmp, ePng, eWmf
	 * or eEmf. Data of no known kind is a metafile when marked so, else taken as PNG.
	 */
	public int getImageType()
	{
		byte[] d = m_imageData;
		// Data shorter than four bytes skips every test. The tests run in order and the first
		// match wins; the last test also needs 44 bytes.
		if (d != null && d.length >= 4) {
			if ((d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8)
				return eJpeg;
			if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
				return eGif;
			if (d[0] == 'B' && d[1] == 'M')
				return eBmp;
			if ((d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
				return ePng;
			if ((d[0] & 0xFF) == 0xD7 && (d[1] & 0xFF) == 0xCD && (d[2] & 0xFF) == 0xC6 && (d[3] & 0xFF) == 0x9A)
				return eWmf;
			if (d.length >= 44 && d[0] == 1 && d[1] == 0 && d[2] == 0 && d[3] == 0
					&& d[40] == ' ' && d[41] == 'E' && d[42] == 'M' && d[43] == 'F')
				return eEmf;
		}
		// Unrecognised or missing data counts as PNG unless setEmf(true) was called.
		return m_emf ? eEmf : ePng;
	}
}
