package testutil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.io.OleStorage;
import app.sheet.DataInputRecord;

/** The parts of a saved file: a part of an .xlsx package, the records of an .xls file. */
public final class FileParts {

	private FileParts() {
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

	/** The records of the Workbook stream of an .xls file. */
	public static DataInputRecord workbookRecords(byte[] xls) throws Exception {
		OleStorage storage = OleStorage.open(xls, 16);
		byte[] data = storage.openStream("Workbook", 16).toByteArray();
		storage.release();
		return new DataInputRecord(data, data.length);
	}
}
