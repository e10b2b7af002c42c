/*
 * Holds exactly one of a file, a URL or an in-memory byte array, and opens fresh streams over
 * whichever it holds, checking the bytes first, then the URL, then the file. Every
 * getJavaInputStream or getInputStream call returns a new stream that the caller must close.
 * relativize and resolve convert between locations relative to the folder of this one, for files
 * and for URLs.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

/**
 * Where a book was read from: a file (its path may be relative), a URL, or bytes held in memory.
 * A location made from a Java input stream reads the whole stream into memory, so it can be
 * opened again any number of times; its Java stream is then a ByteArrayInputStream.
 */
public class FileLocation {
	private File m_file;
	private URL m_url;
	private byte[] m_data;
	private boolean m_bXLSB;

	private FileLocation(File file, URL url, byte[] data) {
		m_file = file;
		m_url = url;
		m_data = data;
	}

	public static FileLocation getARL(File file) {
		return new FileLocation(file, null, null);
	}

	/**
	 * A location of a file path, absolute or relative.
	 */
	public static FileLocation getARL(String path) {
		return new FileLocation(new File(path), null, null);
	}

	/**
	 * A file: URL becomes a file location; any other URL is kept as it is.
	 */
	public static FileLocation getARL(URL url) {
		if ("file".equalsIgnoreCase(url.getProtocol())) {
			try {
				// File(URI) rejects URIs it can't map, such as one with an authority part, and
				// toURI rejects unescaped characters; either way the raw path text of the URL is
				// used.
				return new FileLocation(new File(url.toURI()), null, null);
			}
			catch (URISyntaxException | IllegalArgumentException e) {
				return new FileLocation(new File(url.getPath()), null, null);
			}
		}
		return new FileLocation(null, url, null);
	}

	/**
	 * Reads everything left in input into memory. The stream is not closed.
	 */
	public static FileLocation getARL(InputStream input) throws IOException {
		return new FileLocation(null, null, input.readAllBytes());
	}

	/**
	 * A location of the bytes of a memory stream.
	 */
	public static FileLocation getARL(ByteArrayStream stream) {
		// Uses ByteArrayStream.bytes, so the location may share the stream's array rather than
		// copy it.
		return new FileLocation(null, null, stream.bytes());
	}

	/**
	 * A new Java stream over the contents: a ByteArrayInputStream for a location in memory.
	 */
	public InputStream getJavaInputStream() throws IOException {
		if (m_data != null)
			return new ByteArrayInputStream(m_data);
		if (m_url != null)
			return m_url.openStream();
		return new FileInputStream(m_file);
	}

	/**
	 * A new SeekableInput over the contents, placed at the start.
	 */
	public SeekableInput getInputStream() throws IOException {
		// The new stream reads m_data directly, without copying it.
		if (m_data != null)
			return new ByteArrayStream(m_data);
		if (m_url != null)
			return new InputStreamSource(m_url.openStream());
		return RandomAccessSource.create(m_file, "r");
	}

	/**
	 * The file of this location, or null when it is not a file.
	 */
	public File getFile() {
		return m_file;
	}

	/**
	 * The path as it was given, relative or absolute; for a URL its text.
	 */
	public String getRelativePath() {
		if (m_file != null)
			return m_file.getPath();
		if (m_url != null)
			return m_url.toString();
		return null;
	}

	/**
	 * The path of target relative to the folder of this location. A location relativized against
	 * itself gives its file name.
	 */
	public FileLocation relativize(FileLocation target) throws IOException {
		if (m_file != null && target.m_file != null) {
			// For /a/b/book.xlsx and target /a/c/d.xlsx the base is /a/b and the result
			// ../c/d.xlsx; a base with no parent leaves the target's absolute path.
			Path base = m_file.getAbsoluteFile().toPath().normalize().getParent();
			Path path = target.m_file.getAbsoluteFile().toPath().normalize();
			return new FileLocation(base == null ? path.toFile() : base.relativize(path).toFile(), null, null);
		}
		if (m_url != null && target.m_url != null) {
			try {
				// URI.relativize returns the target unchanged when the folder is not a prefix of
				// it, so the result then holds the target's whole path.
				URI base = m_url.toURI().resolve(".");
				URI relative = base.relativize(target.m_url.toURI());
				return new FileLocation(new File(relative.getPath()), null, null);
			}
			catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		// Reached for in-memory locations and for a file paired with a URL.
		throw new IOException("location has no path");
	}

	/**
	 * target taken relative to the folder of this location. An absolute target stays as it is.
	 */
	public FileLocation resolve(FileLocation target) throws IOException {
		if (target.m_file == null || target.m_file.isAbsolute())
			return target;
		if (m_file != null)
			return new FileLocation(new File(m_file.getAbsoluteFile().getParentFile(), target.m_file.getPath()), null, null);
		if (m_url != null)
			return getARL(new URL(m_url, target.m_file.getPath().replace(File.separatorChar, '/')));
		throw new IOException("location has no path");
	}

	/**
	 * Marks the location as holding a binary (.xlsb) book.
	 */
	public void setXLSB(boolean xlsb) {
		m_bXLSB = xlsb;
	}
}
