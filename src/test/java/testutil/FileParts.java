package testutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.io.OleStorage;
import app.sheet.DataInputRecord;
import app.sheet.WorkbookModel;

/** Books saved to and opened from each format; the parts of a saved file: a part of an .xlsx package, the records of an .xls file. */
public final class FileParts {

	/** The formats a book is saved in, by the name save and open take. */
	public static final String[] FORMATS = { "xlsx", "xls", "xlsb" };

	private FileParts() {
	}

	/** The book saved as format ("xlsx", "xls" or "xlsb"). */
	public static byte[] save(WorkbookModel model, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (format.equals("xlsx"))
			model.writeXLSX(out);
		else if (format.equals("xls"))
			model.write(out, (short) 11);
		else
			model.writeXLSB(out);
		return out.toByteArray();
	}

	/** A new book opened from a file of format ("xlsx", "xls" or "xlsb"). */
	public static WorkbookModel open(byte[] file, String format) throws Exception {
		WorkbookModel read = new WorkbookModel();
		read.initWorkbook();
		if (format.equals("xlsx"))
			read.readXLSX(new ByteArrayInputStream(file));
		else if (format.equals("xls"))
			read.read(new ByteArrayInputStream(file));
		else
			read.readXLSB(new ByteArrayInputStream(file));
		return read;
	}

	/** The part of the package by its name, as text, or null where the package has none. */
	public static String part(byte[] zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				if (e.getName().equals(name))
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The package with from replaced by to in the parts whose names start with prefix, both the bytes of the part read as ISO-8859-1. */
	public static byte[] replaceInParts(byte[] zip, String prefix, String from, String to) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream patched = new ZipOutputStream(out)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String part = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
				if (e.getName().startsWith(prefix))
					part = part.replace(from, to);
				patched.putNextEntry(new ZipEntry(e.getName()));
				patched.write(part.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return out.toByteArray();
	}

	/** The records of the Workbook stream of an .xls file. */
	public static DataInputRecord workbookRecords(byte[] xls) throws Exception {
		OleStorage storage = OleStorage.open(xls, 16);
		byte[] data = storage.openStream("Workbook", 16).toByteArray();
		storage.release();
		return new DataInputRecord(data, data.length);
	}
}
